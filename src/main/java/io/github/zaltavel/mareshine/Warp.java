package io.github.zaltavel.mareshine;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

// A warp to a level, carried out by the native side; offered only on dev versions.

final class Warp {

    private Warp() {
    }

    // Only when the version name contains "dev".
    static boolean available(Context context) {
        // The version name is checked with contains, so "dev" anywhere in it counts.
        return CrashLog.BuildConfigInfo.version(context).contains("dev");
    }

    static final class Entry {
        int area;
        int episode;
        String world;
        String name;
    }

    // The levels the native side lists, one tab-separated line each. null when it has none or fails.
    static List<Entry> list() {
        final String[] raw;
        try {
            raw = nativeList();
            if (raw == null) {
                return null;
            }
        } catch (Throwable ignored) {
            return null;
        }
        final List<Entry> entries = new ArrayList<>();
        for (String line : raw) {
            if (line == null) {
                continue;
            }
            // The limit of 4 keeps any tabs inside the name as part of the name.
            final String[] parts = line.split("\t", 4);
            // Lines with fewer than four fields are skipped.
            if (parts.length < 4) {
                continue;
            }
            final Entry e = new Entry();
            e.area = Integer.parseInt(parts[0]);
            e.episode = Integer.parseInt(parts[1]);
            e.world = parts[2];
            e.name = parts[3];
            entries.add(e);
        }
        return entries;
    }

    // Whether the native side is ready for a warp.
    static boolean ready() {
        try {
            return nativeReady() != 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // only the area and the episode are handed over
    static void go(Entry e) {
        try {
            // A failed warp is ignored, and the caller gets no signal.
            nativeGo(e.area, e.episode);
        } catch (Throwable ignored) {
        }
    }

    static native String[] nativeList();

    static native int nativeReady();

    static native void nativeGo(int area, int episode);
}
