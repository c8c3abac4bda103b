package io.github.zaltavel.mareshine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The winter soundtrack as a separate download: the APK only carries the names, sources and
 * hashes (`assets/winter-music.json`); the OGG files are fetched into app storage.
 */
final class WinterMusic {
    private WinterMusic() {
    }

    /**
     * Written by the download thread and read by the UI for progress, so volatile.
     */
    private static volatile boolean sRunning;
    private static volatile long sDone;
    private static volatile long sTotal;

    /** Whether a download is running, and how many bytes of how many are done. */
    static boolean running() {
        return sRunning;
    }

    static long done() {
        return sDone;
    }

    static long total() {
        return sTotal;
    }

    /** Brings the result of a download back to the main thread. */
    private static final Handler sMain = new Handler(Looper.getMainLooper());

    static File dir(Context ctx) {
        // getExternalFilesDir gives null when shared storage is unavailable; the tracks then go to
        // internal storage.
        File base = ctx.getExternalFilesDir(null);
        if (base == null)
            base = ctx.getFilesDir();
        return new File(base, "winter-music");
    }

    static File track(Context ctx, int level) {
        // The name has to match the pattern list() accepts, winter_music_<number>.ogg.
        return new File(dir(ctx), "winter_music_" + level + ".ogg");
    }

    /** The track list from the APK assets: names, sources, hashes, sizes. */
    static List<WinterFrame.Item> list(Context ctx) {
        List<WinterFrame.Item> out = new ArrayList<>();
        try (InputStream in = ctx.getAssets().open("winter-music.json")) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] raw = new byte[16384];
            for (int r; (r = in.read(raw)) > 0; )
                buf.write(raw, 0, r);
            JSONArray files = new JSONObject(buf.toString("UTF-8")).getJSONArray("files");
            for (int i = 0; i < files.length(); i++) {
                JSONObject entry = files.getJSONObject(i);
                WinterFrame.Item item = new WinterFrame.Item();
                item.name = entry.getString("name");
                item.url = WinterFrame.base(ctx, entry.getString("url"));
                // Lowercased so it compares equal to the computed hash when the file lists
                // upper-case hex.
                item.sha256 = entry.getString("sha256").toLowerCase(Locale.ROOT);
                // A missing size reads as 0. This turns off the size check in complete() and adds
                // nothing to the progress total.
                item.size = entry.optLong("size");
                // only entries with a track file name and a full SHA-256 hash are taken
                if (item.name.matches("winter_music_[0-9]+\\.ogg") && item.sha256.length() == 64)
                    out.add(item);
            }
        } catch (Exception e) {
        }
        // Entries read before an error are kept. An unreadable list gives an empty one, which
        // complete() counts as not complete.
        return out;
    }

    /** Is every track in place, with the listed size where one is given? */
    static boolean complete(Context ctx) {
        List<WinterFrame.Item> items = list(ctx);
        if (items.isEmpty())
            return false;
        for (WinterFrame.Item item : items) {
            File f = new File(dir(ctx), item.name);
            // Only existence and size are checked here; the hash is checked in fetch().
            if (!f.isFile() || item.size > 0 && f.length() != item.size)
                return false;
        }
        return true;
    }

    /**
     * Fetches the missing tracks on a background thread, unless a download is already running,
     * winter is off, or all tracks are in place. When every track was fetched, the music is
     * updated on the main thread.
     */
    static void fetchIfNeeded(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (sRunning || !Winter.on(Settings.read(app)) || complete(app))
            return;
        // Set on the calling thread before the thread starts, so an immediate second call returns
        // early.
        sRunning = true;
        sDone = 0;
        sTotal = 0;
        new Thread(() -> {
            boolean done;
            try {
                done = fetch(app);
            } finally {
                // Cleared even if fetch throws; the exception then skips the music update.
                sRunning = false;
            }
            if (done)
                sMain.post(() -> Winter.updateMusic(app));
        }, "winter-music").start();
    }

    /** Fetches every missing or damaged track; `true`, when all of them succeeded. */
    static boolean fetch(Context ctx) {
        File dir = dir(ctx);
        if (!dir.isDirectory() && !dir.mkdirs())
            return false;
        List<WinterFrame.Item> todo = new ArrayList<>();
        long total = 0;
        for (WinterFrame.Item item : list(ctx)) {
            // a track whose hash does not match is fetched again
            File f = new File(dir, item.name);
            if (item.sha256.equals(WinterFrame.sha256(f)))
                continue;
            todo.add(item);
            total += item.size;
        }
        // bytes still to fetch, for the progress display
        sTotal = total;
        boolean ok = true;
        for (WinterFrame.Item item : todo) {
            File f = new File(dir, item.name);
            // Data goes to a .part file and takes the final name only after its hash matches, so
            // the final name never holds a partial or wrong file.
            File part = new File(dir, item.name + ".part");
            try {
                // count the received bytes for the progress display
                WinterFrame.download(item.url, part, item.size,
                        n -> sDone += n);
                if (!item.sha256.equals(WinterFrame.sha256(part)))
                    throw new IOException("SHA-256 differs");
                // The old file is removed first because renameTo can fail while the target exists.
                f.delete();
                if (!part.renameTo(f))
                    throw new IOException("cannot move to " + f);
                Log.i("Mareshine", "winter music: " + item.name + " fetched");
            } catch (IOException e) {
                Log.i("Mareshine", "winter music: " + item.name + " not fetched ("
                        + e.getMessage() + ")");
                // A failed part is thrown away, so the next attempt starts from zero; the
                // remaining tracks are still tried.
                part.delete();
                ok = false;
            }
        }
        return ok;
    }
}
