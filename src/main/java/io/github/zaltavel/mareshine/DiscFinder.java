package io.github.zaltavel.mareshine;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Finds the disc image the game boots from.
 */
final class DiscFinder {

    // Files this small are not taken as disc images.
    private static final long MIN_SIZE = 10L * 1024 * 1024;

    private DiscFinder() {}

    /**
     * The result may fail DiscCheck.checkHeader: a folder's fallback image and the fixed paths are
     * taken without a header check.
     */
    static File find(Context context) {
        // romDir is searched before DataDir.get, so an image there wins.
        File[] dirs = { DataDir.romDir(context), DataDir.get(context) };
        // In each folder: GMSE01.iso first, then any other disc image.
        for (File dir : dirs) {
            File expected = new File(dir, "GMSE01.iso");
            if (usable(expected)) return expected;
            File any = anyImageIn(dir);
            if (any != null) return any;
        }
        // Fixed names only, checked for size and readability only.
        for (File f : fallbacks(context)) {
            if (usable(f)) return f;
        }
        return null;
    }

    /** True when the image's game id starts with GMSP, the European release. */
    static boolean isEuropean(File f) {
        // A file shorter than six bytes makes readFully throw and counts as not European. A CISO
        // image starts with CISO, so it never counts as European here.
        byte[] h = new byte[6];
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            in.readFully(h);
        } catch (IOException e) {
            return false;
        }
        // ISO_8859_1 maps each byte to one char, so six bytes give six chars.
        return new String(h, StandardCharsets.ISO_8859_1).startsWith("GMSP");
    }

    private static boolean usable(File f) {
        // The length must be strictly larger than MIN_SIZE, 10,485,760 bytes.
        return f.isFile() && f.canRead() && f.length() > MIN_SIZE;
    }

    private static final String[] IMAGE_ENDINGS = {".iso", ".gcm", ".ciso", ".nkit.iso"};

    private static boolean looksLikeImage(File f) {
        String name = f.getName().toLowerCase(Locale.ROOT);
        for (String ending : IMAGE_ENDINGS) if (name.endsWith(ending)) return true;
        return false;
    }

    /**
     * The first disc image in a folder whose header checks out. If none does, the first image
     * that isn't the European release, or null.
     */
    private static File anyImageIn(File dir) {
        File[] found = dir.listFiles();
        if (found == null) return null;
        // Sorted by path, so the same folder always gives the same pick.
        Arrays.sort(found);
        File wrongRegion = null;
        for (File f : found) {
            if (!looksLikeImage(f) || !usable(f)) continue;
            if (DiscCheck.checkHeader(f).ok) return f;
            // European images are never kept. The first other failing image is kept as a last
            // resort.
            if (wrongRegion == null && !isEuropean(f)) wrongRegion = f;
        }
        return wrongRegion;
    }

    private static List<File> fallbacks(Context context) {
        List<File> out = new ArrayList<>();
        File ext = context.getExternalFilesDir(null);
        if (ext != null) {
            out.add(new File(ext, "GMSE01.iso"));
            out.add(new File(ext, "disc.iso"));
        }
        File data = context.getFilesDir();
        if (data != null) out.add(new File(data, "GMSE01.iso"));
        String sd = Environment.getExternalStorageDirectory().getAbsolutePath();
        for (String dir : new String[]{"/sdcard/Download", "/sdcard/sms", sd + "/Download"}) {
            for (String name : new String[]{"GMSE01.iso", "Super Mario Sunshine (USA).iso", "Super Mario Sunshine.iso"}) {
                out.add(new File(dir, name));
            }
        }
        return out;
    }
}
