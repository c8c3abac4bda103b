package io.github.zaltavel.mareshine;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/** Turns a mod that ships a whole disc image into a file-overlay mod: only the
 *  files that differ from the original disc, and that are not excluded, are
 *  kept. */
final class ModGame {
    interface Progress {
        /** false = cancelled. */
        boolean step(long done, long total);
    }

    private ModGame() {}

    private static final String[] EXCLUDE_PREFIX = {
            "/audiores/__backup/", "/audiores/audio_modding/",
            "/audiores/tool/", "/audiores/_readme", "/kuribo!/"
    };

    private static final String[] EXCLUDE_SUFFIX = {
            ".map", ".bnr", ".bat", ".txt", ".exe", ".dll", ".pdb", ".pdf", ".config"
    };

    /**
     * Matching is case-insensitive. Paths are compared with their leading "/", as the disc reports
     * them, so the prefixes must start with "/" too.
     */
    static boolean keep(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        for (String prefix : EXCLUDE_PREFIX) if (p.startsWith(prefix)) return false;
        for (String suffix : EXCLUDE_SUFFIX) if (p.endsWith(suffix)) return false;
        return true;
    }

    /** Extract every changed, kept file of {@code modifiedIso} (relative to
     *  {@code originalIso}) to {@code outDir}. Returns the bytes written. */
    static long extract(File originalIso, File modifiedIso, File outDir,
                        Progress progress) throws IOException {
        // Disc.files maps each path to {offset, length} within the image's RandomAccessFile f.
        try (LanguagePackBuilder.Disc original = new LanguagePackBuilder.Disc(originalIso);
             LanguagePackBuilder.Disc modified = new LanguagePackBuilder.Disc(modifiedIso)) {
            // Progress counts every file of the modified image, including skipped and unchanged
            // ones, so done ends exactly at total.
            long total = 0;
            for (long[] e : modified.files.values()) total += e[1];

            long written = 0;
            long done = 0;
            // Two 1 MiB buffers are allocated once and reused by same() for every file.
            byte[] buffer = new byte[1 << 20];
            byte[] other = new byte[1 << 20];

            for (var entry : modified.files.entrySet()) {
                String path = entry.getKey();
                long[] span = entry.getValue();
                long[] base = original.files.get(path);
                // Excluded paths, and paths that would resolve outside outDir, are never written.
                // They still count towards progress.
                File out = keep(path) ? within(outDir, path.substring(1)) : null;
                // A file missing from the original is always written. Otherwise it is written only
                // when its bytes differ.
                if (out != null && (base == null ||
                        !same(original.f, base, modified.f, span, buffer, other))) {
                    out.getParentFile().mkdirs();

                    try (var stream = new FileOutputStream(out)) {
                        // same() has just moved this file's position, so it must be seeked again
                        // before copying.
                        modified.f.seek(span[0]);

                        long left = span[1];

                        while (left > 0) {
                            // The cast cannot overflow because the chunk is capped at
                            // buffer.length.
                            int chunk = (int) Math.min(buffer.length, left);
                            modified.f.readFully(buffer, 0, chunk);
                            stream.write(buffer, 0, chunk);
                            left -= chunk;
                        }
                    }
                    written += span[1];
                }

                done += span[1];
                if (progress != null && !progress.step(done, total))
                    throw new IOException("cancelled");
            }
            return written;
        }
    }

    /** The file at {@code path} below {@code dir}, or null when the path leads
     *  outside of it. */
    private static File within(File dir, String path) throws IOException {
        File out = new File(dir, path);
        // The trailing separator stops a sibling from matching. With dir /a/out, "../outX/f" gives
        // /a/outX/f, which is rejected. An empty path resolves to dir itself and is also rejected.
        String root = dir.getCanonicalPath() + File.separator;
        return out.getCanonicalPath().startsWith(root) ? out : null;
    }

    private static boolean same(RandomAccessFile a, long[] at,
                                RandomAccessFile b, long[] bt,
                                byte[] bufferA, byte[] bufferB) throws IOException {
        // Different lengths mean different files, and nothing is read.
        if (at[1] != bt[1]) return false;
        a.seek(at[0]);
        b.seek(bt[0]);

        long left = at[1];

        while (left > 0) {
            int chunk = (int) Math.min(bufferA.length, left);
            a.readFully(bufferA, 0, chunk);
            b.readFully(bufferB, 0, chunk);
            if (!ByteBuffer.wrap(bufferA, 0, chunk).equals(ByteBuffer.wrap(bufferB, 0, chunk)))
                return false;
            left -= chunk;
        }
        return true;
    }

    /** The first six bytes of a disc image: its game id. */
    static String discId(File file) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] magic = new byte[6];
            raf.readFully(magic);
            // ISO-8859-1 maps each byte to one char, so the result always has six chars.
            return new String(magic, StandardCharsets.ISO_8859_1);
        }
    }

    /** Turn an installed mod's disc image into a file-overlay mod in place.
     *  Returns true when it was converted. The overlay is built into
     *  {@code files.tmp} first, so a failure leaves the mod as it was. */
    static boolean convert(Context context, Mods.Mod mod, File iso, Progress progress) {
        File image = mod.image();

        File filesDir = new File(mod.dir, "files");
        File tmp = new File(mod.dir, "files.tmp");
        if (image == null || iso == null || !iso.isFile()) return false;
        try {
            TexturePackActivity.remove(tmp);
            extract(iso, image, tmp, progress);

            // The id is read before the image is deleted below.
            String id = discId(image);

            File json = new File(mod.dir, "mod.json");
            // The JSON is edited in memory first and written only after the rename succeeds, so a
            // failed step leaves mod.json still naming the image.
            JSONObject manifest = new JSONObject(new String(
                    Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8));
            manifest.remove("image");
            manifest.put("game", true).put("disc_id", id);

            Mods.Release release = Mods.release(mod.id);
            if (release != null) manifest.put("author", release.author);

            TexturePackActivity.remove(filesDir);
            if (!tmp.renameTo(filesDir)) throw new IOException("cannot rename " + tmp);

            try (OutputStream stream = new FileOutputStream(json)) {
                stream.write(manifest.toString(2).getBytes(StandardCharsets.UTF_8));
            }
            // The image is removed last, once both the overlay and mod.json are in place.
            image.delete();

            return true;
        } catch (Exception e) {
            TexturePackActivity.remove(tmp);
            return false;
        }
    }

    /** True when the mod can be converted in place: an image is present and its
     *  release is marked as an overlay. */
    static boolean toConvert(Mods.Mod mod) {
        if (mod == null || mod.image() == null) return false;
        Mods.Release release = Mods.release(mod.id);
        return release != null && release.overlay;
    }
}
