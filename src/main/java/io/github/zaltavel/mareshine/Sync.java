package io.github.zaltavel.mareshine;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Keeps the game's saves (the data folder's saves/) the same on several devices through a hub:
 * one zip file that a Remote holds. The newer copy of each file wins by its time.
 */
final class Sync {
    private Sync() {}

    /** SharedPreferences "sync": the sync folder, chosen in the settings. */
    static final String PREFS = "sync";
    static final String FOLDER = "folder";
    /** The hub's name in the sync folder. */
    static final String HUB = "mareshine-sync.zip";
    /** The hub's entry that lists every file with its time, in ms. */
    private static final String INDEX = "sync-index.json";

    /** Where a hub is kept. */
    interface Remote {
        /** Names the other side. */
        String key();
        /** Copies the hub to target; false when there is no hub yet. */
        boolean read(File target) throws Exception;
        /** Replaces the hub with source. */
        void write(File source) throws Exception;
    }

    /** A hub in a local file. */
    static final class LocalFile implements Remote {
        private final File hub;
        private final String key;

        LocalFile(File hub, String key) {
            this.hub = hub;
            this.key = key;
        }

        @Override public String key() { return key; }

        @Override public boolean read(File target) throws Exception {
            if (!hub.isFile()) return false;
            copy(hub, target);
            return true;
        }

        @Override public void write(File source) throws Exception {
            File parent = hub.getAbsoluteFile().getParentFile();
            if (parent != null) parent.mkdirs();
            File part = new File(parent, hub.getName() + ".part");
            copy(source, part);
            if (!part.renameTo(hub)) {
                hub.delete();
                if (!part.renameTo(hub)) throw new IOException("cannot write " + hub);
            }
        }
    }

    /** What a sync moved. */
    static final class Result {
        final int here, there;

        Result(int here, int there) {
            this.here = here;
            this.there = there;
        }

        /** Files here changed. */
        boolean changed() { return here > 0; }

        String summary(Context c) {
            if (here == 0 && there == 0) return L.t("Saves are already in sync.");
            return L.t("Saves synced: %d received, %d sent.", here, there);
        }
    }

    interface Callback {
        void done(String message, boolean changed);
    }

    /** A sync folder is set. */
    static boolean configured(Context c) {
        return folder(c) != null;
    }

    private static String folder(Context c) {
        String folder = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(FOLDER, null);
        return folder == null || folder.isEmpty() ? null : folder;
    }

    static void run(Activity a, Callback callback) {
        run(a, false, callback);
    }

    /** Syncs with the sync folder; always: the message shows even when nothing changed. */
    static void run(Activity a, boolean always, Callback callback) {
        String folder = folder(a);
        if (folder == null) {
            a.runOnUiThread(() -> callback.done(null, false));
            return;
        }
        run(a, new LocalFile(new File(folder, HUB), "folder"), always, callback);
    }

    static void run(Activity a, Remote remote, Callback callback) {
        run(a, remote, true, callback);
    }

    private static void run(Activity a, Remote remote, boolean always, Callback callback) {
        Context app = a.getApplicationContext();
        new Thread(() -> {
            String message;
            boolean changed = false;
            try {
                Result result = syncNow(app, remote);
                changed = result.changed();
                message = always || changed || result.there > 0 ? result.summary(app) : null;
            } catch (Exception e) {
                message = L.t("Sync failed: %s", String.valueOf(e.getMessage()));
            }
            String text = message;
            boolean moved = changed;
            a.runOnUiThread(() -> callback.done(text, moved));
        }, "Sync").start();
    }

    /** Merges the remote's hub with the saves here, one sync at a time. */
    static synchronized Result syncNow(Context c, Remote remote) throws Exception {
        File saves = DataDir.savesDir(c);
        Map<String, Long> local = new TreeMap<>();
        list(saves, "", local);

        File in = new File(c.getCacheDir(), "sync-in.zip");
        File out = new File(c.getCacheDir(), "sync-out.zip");
        in.delete();
        Map<String, Long> hub = new HashMap<>();
        boolean hasHub = remote.read(in);
        int here = 0, there = 0;
        ZipFile zip = hasHub ? new ZipFile(in) : null;
        try {
            if (zip != null) {
                ZipEntry index = zip.getEntry(INDEX);
                if (index == null) throw new IOException(L.t("the hub is not a Mareshine sync file"));
                JSONObject times = new JSONObject(new String(read(zip, index), StandardCharsets.UTF_8));
                for (Iterator<String> it = times.keys(); it.hasNext(); ) {
                    String name = it.next();
                    hub.put(name, times.getLong(name));
                }
            }
            // The hub's newer files come here.
            for (Map.Entry<String, Long> e : hub.entrySet()) {
                Long mine = local.get(e.getKey());
                if (mine != null && mine >= e.getValue()) continue;
                ZipEntry entry = zip.getEntry(e.getKey());
                if (entry == null || !inside(saves, e.getKey())) continue;
                File target = new File(saves, e.getKey());
                target.getParentFile().mkdirs();
                try (InputStream from = zip.getInputStream(entry);
                     OutputStream to = new FileOutputStream(target)) {
                    pipe(from, to);
                }
                target.setLastModified(e.getValue());
                here++;
            }
            // Files the hub lacks, or holds older, go to it, in a hub of the newest copies.
            local.clear();
            list(saves, "", local);
            for (Map.Entry<String, Long> e : local.entrySet()) {
                Long theirs = hub.get(e.getKey());
                if (theirs == null || theirs < e.getValue()) there++;
            }
            if (there > 0) {
                JSONObject times = new JSONObject();
                try (ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(out))) {
                    for (Map.Entry<String, Long> e : local.entrySet()) {
                        times.put(e.getKey(), e.getValue());
                        zo.putNextEntry(new ZipEntry(e.getKey()));
                        try (InputStream from = new FileInputStream(new File(saves, e.getKey()))) {
                            pipe(from, zo);
                        }
                        zo.closeEntry();
                    }
                    zo.putNextEntry(new ZipEntry(INDEX));
                    zo.write(times.toString().getBytes(StandardCharsets.UTF_8));
                    zo.closeEntry();
                }
            }
        } finally {
            if (zip != null) zip.close();
        }
        if (there > 0) remote.write(out);
        in.delete();
        out.delete();
        return new Result(here, there);
    }

    /** Every file below dir, by its path relative to the saves folder, with its time. */
    private static void list(File dir, String prefix, Map<String, Long> out) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) list(f, prefix + f.getName() + "/", out);
            else if (f.isFile()) out.put(prefix + f.getName(), f.lastModified());
        }
    }

    /** A hub entry stays inside the saves folder. */
    private static boolean inside(File saves, String name) throws IOException {
        return new File(saves, name).getCanonicalPath().startsWith(saves.getCanonicalPath() + File.separator);
    }

    private static byte[] read(ZipFile zip, ZipEntry entry) throws IOException {
        try (InputStream in = zip.getInputStream(entry)) {
            return in.readAllBytes();
        }
    }

    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            pipe(in, out);
        }
    }

    private static void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[64 * 1024];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }
}
