package io.github.zaltavel.mareshine;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Location of the application data directory.
 *
 * Here live the settings, the memory cards (saves), textures/shaders, logs,
 * language packs and, optionally, an ISO. By default it is the app's external
 * files directory, but the user can choose another folder. Its path is saved in
 * the "sunshine" preferences and everything in the application reads it from here.
 */
public final class DataDir {

    private static final String PREFS = "sunshine";
    private static final String KEY_DIR = "data_dir";
    public static final String ROM = "iso";
    public static final String SAVES = "saves";
    public static final String SETTINGS = "settings.txt";
    public static final String TEXTURES = "textures";

    private DataDir() {}

    /** App's external files directory, or the internal one if that is unavailable. */
    public static File defaultDir(Context c) {
        // getExternalFilesDir gives null when shared storage is not available.
        File d = c.getExternalFilesDir(null);
        return d != null ? d : c.getFilesDir();
    }

    /** True if the user has chosen a custom folder. */

    public static boolean isCustom(Context c) {

        // Only whether the key is present matters. reset removes it.
        return prefs(c).getString(KEY_DIR, null) != null;

    }

    /** Active directory: the one the user chose, or the default. */
    public static File get(Context c) {
        String p = prefs(c).getString(KEY_DIR, null);
        return p != null ? new File(p) : defaultDir(c);
    }

    /** Sets a new data folder and remembers it. */
    public static void set(Context c, File dir) {
        // apply updates the in-memory prefs at once, so get(c) returns the new folder right away
        // even before the disk write ends.
        prefs(c).edit().putString(KEY_DIR, dir.getAbsolutePath()).apply();
    }

    /** Back to default directory. */
    public static void reset(Context c) {
        prefs(c).edit().remove(KEY_DIR).apply();
    }

    // Paths that the rest of the application needs.

    public static File settingsFile(Context c) { return new File(get(c), SETTINGS); }

    public static File savesDir(Context c) { return new File(get(c), "saves"); }

    public static File texturesDir(Context c){ return new File(get(c), "textures"); }

    public static File romDir(Context c) { return new File(get(c), "iso"); }

    /** Translated interface-language packs the user can add (Settings > GAME > Language). */

    public static File languagesDir(Context c) { return new File(get(c), "languages"); }

    /**
     * The pal folder sits inside the iso folder, not at the root.
     */
    public static File palDir(Context c) { return new File(romDir(c), "pal"); }

    /**
     * Creates the standard layout (saves, textures, iso, iso/pal, logs, languages),
     * renames a legacy "rom" folder to "iso" and writes a short note
     * (`LEEME-README.txt`) explaining what each one is.
     * Idempotent. True if the directory is ready and writable.
     */
    public static boolean ensureLayout(Context c) {
        File root = get(c);
        boolean ok = root.isDirectory() || root.mkdirs();
        File legacyRom = new File(root, "rom");
        File rom = new File(root, "iso");
        // The rename happens only when no "iso" folder exists yet, so an existing "iso" is never
        // replaced. If the rename fails, the loop below creates an empty "iso".
        if (legacyRom.isDirectory() && !rom.exists()) legacyRom.renameTo(rom);
        String[] sub = {"saves", "textures", "iso", "iso/pal", "logs", "languages"};
        for (String s : sub) {
            File d = new File(root, s);
            // The &= keeps the loop going after a failure, so every folder is still attempted and
            // one failure makes the result false.
            ok &= d.isDirectory() || d.mkdirs();
        }
        if (ok) {
            File readme = new File(root, "LEEME-README.txt");
            // An existing note is never rewritten, so edits to it are kept. A failed write is
            // ignored and does not change the result.
            if (!readme.exists()) {
                try (OutputStream out = new FileOutputStream(readme)) {
                    out.write((
                        "Super Mario Sunshine - Android data folder\n\n" +
                        "settings.txt  settings\n" +
                        "saves/        save games (memory card) and shader cache\n" +
                        "textures/     texture packs in Dolphin format, e.g. textures/GMSE01/...\n" +
                        "iso/          optional: put GMSE01.iso here\n" +
                        "logs/         game.log (this session), game.prev.log, crash-*.log\n" +
                        "languages/    language packs, e.g. languages/de/files/... (Settings > GAME > Language)\n"
                    ).getBytes("UTF-8"));
                } catch (IOException ignored) {}
            }
        }
        // Default settings are written only once the whole layout exists.
        if (ok) Settings.ensureDefaults(c);
        // An existing but read-only root still reports false.
        return ok && root.canWrite();
    }

    /**
     * Copies the most critical data (settings and saves) from the old folder to
     * the new one. It's just a copy: it doesn't delete the originals and does not
     * overwrite files that already exist in the target. Saves come from "saves",
     * or from a legacy "card-a" folder if there is no "saves".
     * Returns false when a file could not be copied; a later call copies it again.
     */
    public static boolean migrate(File oldDir, File newDir) {
        // The folders are compared as path names, so two different spellings of one folder still
        // copy onto themselves. Existing files are skipped, though.
        if (oldDir == null || newDir == null || oldDir.equals(newDir)) return true;
        boolean ok = copyIfMissing(new File(oldDir, "settings.txt"), new File(newDir, "settings.txt"));
        File oldSaves = new File(oldDir, "saves");
        // "card-a" is used only when there is no "saves" directory. The two are never merged.
        if (!oldSaves.isDirectory()) oldSaves = new File(oldDir, "card-a");
        return copyTreeIfMissing(oldSaves, new File(newDir, "saves")) && ok;
    }

    private static boolean copyTreeIfMissing(File src, File dst) {
        File[] kids = src.listFiles();
        // listFiles gives null when src is not a readable directory. Then nothing is created in
        // dst.
        if (kids == null) return true;
        // The target folder is created even when the source folder is empty.
        dst.mkdirs();
        boolean ok = true;
        for (File k : kids) {
            File target = new File(dst, k.getName());
            if (k.isDirectory()) ok &= copyTreeIfMissing(k, target);
            else ok &= copyIfMissing(k, target);
        }
        return ok;
    }

    private static boolean copyIfMissing(File src, File dst) {
        // An existing target is never overwritten, and that includes a directory with the same
        // name. A missing or non-file source copies nothing.
        if (!src.isFile() || dst.exists()) return true;
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } catch (IOException e) {
            // A part-written copy would count as existing and never be copied again.
            dst.delete();
            return false;
        }
        return true;
    }

    /**
     * Converts a tree URI from ACTION_OPEN_DOCUMENT_TREE into a file path.
     * Returns null if the URI is null or is not a tree URI.
     */
    public static File fromTreeUri(Uri treeUri) {
        if (treeUri == null) return null;
        String docId;
        try {
            docId = DocumentsContract.getTreeDocumentId(treeUri);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (docId == null) return null;

        // The document id is split at the first colon. For example, "primary:Games/Sunshine" gives
        // volume "primary" and rest "Games/Sunshine", which maps to Games/Sunshine under external
        // storage.
        int colon = docId.indexOf(':');
        String volume = colon >= 0 ? docId.substring(0, colon) : docId;
        String rest = colon >= 0 ? docId.substring(colon + 1) : "";

        File base;
        if ("primary".equalsIgnoreCase(volume)) {
            base = Environment.getExternalStorageDirectory();
        } else if ("home".equalsIgnoreCase(volume)) {
            base = new File(Environment.getExternalStorageDirectory(), "Documents");
        } else if (volume.startsWith("raw")) {
            // Document id is the direct absolute path.
            return new File(rest.isEmpty() ? volume.substring(3) : rest);
        } else {
            // Any other volume is taken to be mounted under /storage by its name. For example,
            // "ABCD-1234:x" becomes /storage/ABCD-1234/x.
            base = new File("/storage/" + volume);
        }
        return rest.isEmpty() ? base : new File(base, rest);
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
