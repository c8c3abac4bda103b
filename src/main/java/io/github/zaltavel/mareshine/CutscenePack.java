/*
 * Installs and checks HD cutscene movies and picks the overlay frame shown around them. A bundled
 * JSON catalog lists each movie. apply() rebuilds a movie by taking each frame's JPEG from a
 * downloaded SMP1 patch and its audio from the disc's original THP, which Source reads and
 * validates in place. A rebuilt movie is written to a temporary file, checked against its target
 * digest, then renamed into thpDir(). markChecked() records the digest so that installed() can
 * verify the movie later, and the marker file flags the whole set as done. Overlay PNGs are copied
 * out of the assets, and frameFor() chooses among them according to the frame settings.
 */
package io.github.zaltavel.mareshine;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers and nested types, and the private constructor prevents instances; all
 * on-disk state sits under dir(c).
 */
final class CutscenePack {
    static final String SETTING = "hd_cutscenes";
    /**
     * File name under dir(c); complete() tests only that the file exists, and writeMarker()
     * creates it.
     */
    static final String MARKER = "sms-hd-cutscenes-v1.complete";

    // FRAME_SETTING holds the overlay's path: "0" or empty means no overlay at all.
    static final String FRAME_SETTING = "SMS_CUTSCENE_FRAME";
    // auto | normal | winter. The winter frame is only used once the winter frames are complete.
    static final String FRAME_STYLE_SETTING = "SMS_CUTSCENE_FRAME_STYLE";
    static final String FRAME_OFF_HINT = "The frame is off. Tap again to turn it on.";

    private CutscenePack() {
    }

    /**
     * Root for overlays, the marker, the .checked digest records, downloads and the rebuilt
     * movies.
     */
    static File dir(Context c) {
        return new File(DataDir.get(c), "cutscenes");
    }

    /**
     * Rebuilt movies live here under their name(); installed() looks for them in this folder.
     */
    static File thpDir(Context c) {
        return new File(dir(c), "files/data");
    }

    static File downloadDir(Context c) {
        return new File(dir(c), ".downloads");
    }

    /**
     * Reads the whole asset into memory because JSONObject parses a complete string. A missing key
     * or a wrong type throws JSONException, which is rethrown as IOException, so callers deal with
     * one failure type; a missing asset also fails as IOException from open().
     */
    static List<Movie> catalog(Context c) throws IOException {
        try (InputStream in = c.getAssets().open("cutscene-release.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            JSONArray movies = new JSONObject(out.toString("UTF-8")).getJSONArray("movies");
            List<Movie> result = new ArrayList<>();
            for (int i = 0; i < movies.length(); i++) {
                JSONObject m = movies.getJSONObject(i);
                Movie movie = new Movie();
                movie.discPath = m.getString("disc_path");
                movie.patchFile = m.getString("patch_file");
                movie.url = m.getString("url");
                movie.sourceSha = m.getString("source_sha256");
                movie.targetSha = m.getString("target_sha256");
                movie.patchSha = m.getString("patch_sha256");
                movie.targetBytes = m.getLong("target_bytes");
                movie.patchBytes = m.getLong("patch_bytes");
                movie.width = m.getInt("width");
                movie.height = m.getInt("height");
                movie.frames = m.getInt("frames");
                result.add(movie);
            }
            return result;
        } catch (JSONException error) {
            throw new IOException("bad cutscene catalog: " + error.getMessage());
        }
    }

    /**
     * Sums in a long, so totals above 2 GiB don't wrap.
     */
    static long totalTarget(List<Movie> movies) {
        long total = 0;
        for (Movie movie : movies) total += movie.targetBytes;
        return total;
    }

    static long totalPatch(List<Movie> movies) {
        long total = 0;
        for (Movie movie : movies) total += movie.patchBytes;
        return total;
    }

    static boolean installed(Context c, Movie movie) {
        // The size catches a truncated extract, the recorded digest a same-size swap.
        // The digest is the target's, not the patch's.
        if (new File(thpDir(c), movie.name()).length() != movie.targetBytes) return false;
        // The record is named by stem(), so the record for "intro.thp" is ".checked/intro". A
        // missing movie has length 0 and fails the size test before this file is read.
        File check = new File(new File(dir(c), ".checked"), movie.stem());
        try {
            // The record is trimmed before it is compared, so trailing whitespace doesn't matter.
            // Any read failure, including a missing record, counts as not installed.
            return movie.targetSha.equals(new String(Files.readAllBytes(check.toPath()),
                    StandardCharsets.UTF_8).trim());
        } catch (IOException miss) {
            return false;
        }
    }

    /**
     * Overwrites any earlier record with the bare hex digest. If mkdirs fails, the
     * FileOutputStream throws instead.
     */
    static void markChecked(Context c, Movie movie) throws IOException {
        File dir = new File(dir(c), ".checked");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, movie.stem()))) {
            out.write(movie.targetSha.getBytes(StandardCharsets.UTF_8));
        }
    }

    static boolean complete(Context c) {
        return new File(dir(c), MARKER).isFile();
    }

    /**
     * Parses the catalog again on each call and checks every movie's size and record; a missing or
     * malformed catalog counts as zero.
     */
    static int installedCount(Context c) {
        try {
            int count = 0;
            for (Movie movie : catalog(c)) if (installed(c, movie)) count++;
            return count;
        } catch (IOException missingCatalog) {
            return 0;
        }
    }

    static void writeMarker(Context c) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir(c), MARKER))) {
            out.write("ai-hd-v1\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Each top-level asset named cutscene_frame*.png is copied into dir(c) at most once. Failures
     * are silent, and a failed copy deletes its partial file so the next call retries it instead
     * of keeping a truncated image.
     */
    static void installFrames(Context c) {
        File dir = dir(c);
        dir.mkdirs();
        String[] names;
        try {
            names = c.getAssets().list("");
        } catch (IOException missingAssets) {
            return;
        }
        if (names == null) return;
        for (String name : names) {
            if (!name.startsWith("cutscene_frame") || !name.endsWith(".png")) continue;
            // cutscene_frame.png -> overlay.png (the normal frame). cutscene_frame_winter.png ->
            // overlay_winter.png.
            String style = name.substring("cutscene_frame".length());
            File out = new File(dir, style.equals(".png") ? "overlay.png" : "overlay" + style);
            // An existing overlay is never overwritten, even if the asset has changed.
            if (out.isFile()) continue;
            try (InputStream in = c.getAssets().open(name);
                 OutputStream o = new FileOutputStream(out)) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) o.write(buf, 0, n);
            } catch (IOException failed) {
                out.delete();
            }
        }
    }

    // Anything but an explicit choice reads as auto.
    static String frameStyle(Context c) {
        Map<String, String> vars = Settings.read(c);
        String style = vars.getOrDefault(FRAME_STYLE_SETTING, "auto");
        return style.equals("normal") || style.equals("winter") ? style : "auto";
    }

    static boolean frameOn(Context c) {
        String frame = Settings.read(c).getOrDefault(FRAME_SETTING, "0");
        return !frame.equals("0") && !frame.isEmpty();
    }

    // Stores the overlay's absolute path as the frame setting.
    static boolean turnFrameOn(Context c) {
        installFrames(c);
        File frame = new File(dir(c), "overlay.png");
        if (!frame.isFile()) return false;
        Map<String, String> vars = Settings.read(c);
        vars.put(FRAME_SETTING, frame.getAbsolutePath());
        Settings.write(c, vars);
        return true;
    }

    // The custom frame wins outright, then the winter frame when chosen and complete, then the
    // normal one.
    static File frameFor(Context c) {
        File custom = Mods.frame(c);
        if (custom != null) return custom;
        String style = frameStyle(c);
        // With auto, the choice follows Winter.on() over the current settings; an explicit winter
        // choice forces it.
        boolean winter = style.equals("winter")
                || (style.equals("auto") && Winter.on(Settings.read(c)));
        File frame = new File(WinterFrame.dir(c), "overlay.png");
        // Falls back to the normal overlay when winter isn't selected or WinterFrame.complete(c)
        // is false. Whether the returned file exists is not checked.
        if (!winter || !WinterFrame.complete(c)) frame = new File(dir(c), "overlay.png");
        return frame;
    }

    /**
     * Adds up file bytes recursively; a missing path gives 0, because it is not a file and
     * listFiles() returns null.
     */
    static long size(File node) {
        if (node.isFile()) return node.length();
        long total = 0;
        File[] children = node.listFiles();
        if (children != null) for (File child : children) total += size(child);
        return total;
    }

    /**
     * Two lowercase digits per byte; a byte of -1 prints as "ff". The comparisons with equals()
     * are case-sensitive, so the catalog digests must be lowercase too. Locale.ROOT keeps the
     * digits ASCII on any device locale.
     */
    static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte b : data) out.append(String.format(Locale.ROOT, "%02x", b));
        return out.toString();
    }

    /**
     * Every Java platform must provide SHA-256, so the checked exception becomes an unchecked one.
     */
    static MessageDigest sha() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
    }

    /**
     * Hashes 1 MiB at a time. Cancellation is checked before each block and surfaces as
     * IOException, and progress receives the running byte count; a null progress skips both.
     */
    static String sha256(File file, Progress progress) throws IOException {
        MessageDigest sha = sha();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[1 << 20];
            long done = 0;
            for (int n; (n = in.read(buf)) > 0; ) {
                if (progress != null && progress.cancelled()) {
                    throw new IOException(L.t("Cancelled."));
                }
                sha.update(buf, 0, n);
                done += n;
                if (progress != null) progress.at(done);
            }
        }
        return hex(sha.digest());
    }

    /**
     * Big-endian read with each byte masked against sign extension; bytes 00 00 01 00 give 256.
     * The result is a signed int, so callers mask with 0xffffffffL where a value may exceed
     * 2^31-1.
     */
    static int be32(byte[] data, int position) {
        return ((data[position] & 0xff) << 24)
                | ((data[position + 1] & 0xff) << 16)
                | ((data[position + 2] & 0xff) << 8)
                | (data[position + 3] & 0xff);
    }

    /**
     * Writes only the low 32 bits of value, big-endian; higher bits are dropped.
     */
    static void put32(byte[] data, int position, long value) {
        data[position] = (byte) (value >>> 24);
        data[position + 1] = (byte) (value >>> 16);
        data[position + 2] = (byte) (value >>> 8);
        data[position + 3] = (byte) value;
    }

    /**
     * Keys in the disc map begin with "/". An exact match is tried first, then a case-insensitive
     * scan, which returns the first entry that matches. apply() uses element 0 of the result as
     * the offset and element 1 as the length; null means the file is absent.
     */
    static long[] findOnDisc(LanguagePackBuilder.Disc disc, String discPath) {
        String key = "/" + discPath;
        long[] hit = disc.files.get(key);
        if (hit != null) return hit;
        for (Map.Entry<String, long[]> entry : disc.files.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(key)) return entry.getValue();
        }
        return null;
    }

    // Rebuilds the movie from the disc's THP: each frame's picture comes from the patch, its
    // audio from the disc.
    static void apply(LanguagePackBuilder.Disc disc, Movie movie, File patchFile, File output,
                      Progress progress) throws IOException {
        // Works in two passes. The first validates the patch and computes every output frame's
        // size, so that the header can be finished before any frame is written. The second streams
        // the header and frames to a ".part" file while hashing them, and renames that file onto
        // output only when the digest matches targetSha.
        long[] location = findOnDisc(disc, movie.discPath);
        if (location == null) {
            throw new IOException(L.t("The disc has no %s.", movie.discPath));
        }
        // Hashing the movie's full byte range proves that it is exactly the source the patch was
        // built against.
        Source source = new Source(disc.f, location[0], location[1]);
        if (!movie.sourceSha.equals(source.sha256(null))) {
            throw new IOException(L.t(
                    "%s on your disc is not the original movie this patch needs.", movie.name()));
        }
        // Source guarantees that kinds[0] is the only video component, so components 1 onward are
        // audio.
        int numComp = source.kinds.length;
        long[] picOffset = new long[source.frames];
        int[] picSize = new int[source.frames];
        int[] frameSize = new int[source.frames];
        try (RandomAccessFile patch = new RandomAccessFile(patchFile, "r")) {
            // Patch layout: "SMP1", a 4-byte big-endian JSON length, the JSON header, then for
            // each frame a 4-byte size followed by that many JPEG bytes, with nothing after the
            // last frame.
            byte[] head = new byte[8];
            patch.readFully(head);
            if (head[0] != 'S' || head[1] != 'M' || head[2] != 'P' || head[3] != '1') {
                throw new IOException("not an SMP1 movie patch");
            }
            int jsonLen = be32(head, 4);
            // The 64 KiB cap bounds the allocation made for the JSON.
            if (jsonLen <= 0 || jsonLen > 65536) throw new IOException("bad movie patch header");
            byte[] js = new byte[jsonLen];
            patch.readFully(js);
            try {
                JSONObject patchJson = new JSONObject(new String(js, StandardCharsets.UTF_8));
                if (patchJson.getInt("schema") != 1
                        || patchJson.getInt("frames") != source.frames
                        || !movie.sourceSha.equals(patchJson.getString("source_sha256"))) {
                    throw new IOException("the patch does not belong to this movie");
                }
                // Only the aspect ratio must match; a different one would stretch the movie.
                if ((long) patchJson.getInt("width") * source.height
                        != (long) patchJson.getInt("height") * source.width) {
                    throw new IOException("the patch changes the movie's aspect ratio");
                }
            } catch (JSONException malformed) {
                throw new IOException("bad movie patch header");
            }
            // Each frame header starts with the next frame's size; the first size comes from
            // the file header.
            long pos = ((long) be32(source.prefix, 40)) & 0xffffffffL;
            long dataSize = ((long) be32(source.prefix, 24)) & 0xffffffffL;
            byte[] four = new byte[4];
            long patchPos = 8 + jsonLen;
            // First pass. It reads each source frame header, totals its audio bytes (each audio
            // component's size times tracks) and takes the JPEG size from the patch, without
            // reading the picture itself.
            for (int i = 0; i < source.frames; i++) {
                byte[] frameHead = source.read(pos, 8 + numComp * 4);
                long audioSize = 0;
                for (int comp = 1; comp < numComp; comp++) {
                    audioSize += ((long) be32(frameHead, 8 + comp * 4) & 0xffffffffL)
                            * source.tracks;
                }
                patch.seek(patchPos);
                patch.readFully(four);
                int size = be32(four, 0);
                // Limits each JPEG to between 4 bytes and 32 MiB, so a corrupt size can't force a
                // huge allocation in the second pass.
                if (size < 4 || size > (32 << 20)) throw new IOException("bad frame in the movie patch");
                picOffset[i] = patchPos + 4;
                picSize[i] = size;
                // The output frame holds its header, the JPEG and the audio, rounded up to a
                // multiple of 32. With two components, a 10000-byte JPEG and 3000 audio bytes:
                // 16+10000+3000 = 13016, which rounds up to 13024.
                frameSize[i] = (int) ((8L + numComp * 4L + size + audioSize + 31) & ~31L);
                patchPos += 4 + size;
                pos += dataSize;
                dataSize = ((long) be32(frameHead, 0)) & 0xffffffffL;
            }
            // Every byte of the patch must belong to some frame.
            if (patchPos != patch.length()) {
                throw new IOException("unexpected data after the patch's frames");
            }
            // Works on a copy, so source.prefix keeps the original offsets that the second pass
            // reads again.
            byte[] prefix = source.prefix.clone();
            int maxFrame = 0;
            long video = 0;
            for (int size : frameSize) {
                maxFrame = Math.max(maxFrame, size);
                video += size;
            }
            // The first component's info is the video entry, so the catalog's width and height
            // replace the source's there. Words 8, 24 and 28 receive the largest frame, the first
            // frame's size and the total frame bytes.
            put32(prefix, source.comp + 20, movie.width);
            put32(prefix, source.comp + 24, movie.height);
            put32(prefix, 8, maxFrame);
            put32(prefix, 24, frameSize[0]);
            put32(prefix, 28, video);
            // Offset of the last frame.
            put32(prefix, 44, prefix.length + video - frameSize[source.frames - 1]);

            // Example: a 96-byte prefix and three 13024-byte frames give video 39072, a last-frame
            // offset of 96+39072-13024 = 26144 and a total of 39168, which must equal targetBytes.
            long total = prefix.length + video;
            if (total != movie.targetBytes) {
                // Catch a wrong size before anything is written.
                throw new IOException("the rebuilt movie would have the wrong size");
            }
            long written = 0;
            output.getParentFile().mkdirs();
            // Writing to ".part" keeps a half-written movie from ever sitting at output.
            File temp = new File(output.getPath() + ".part");
            MessageDigest sha = sha();
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(temp), 1 << 20)) {
                out.write(prefix);
                sha.update(prefix);
                written += prefix.length;
                // The second pass restarts from the same first-frame offset and size as the first
                // pass did.
                long readPos = ((long) be32(source.prefix, 40)) & 0xffffffffL;
                long readSize = ((long) be32(source.prefix, 24)) & 0xffffffffL;
                for (int i = 0; i < source.frames; i++) {
                    if (progress != null && progress.cancelled()) {
                        throw new IOException(L.t("Cancelled."));
                    }
                    int metaLen = 8 + numComp * 4;
                    byte[] metaBytes = source.read(readPos, metaLen);
                    int audioSize = 0;
                    for (int comp = 1; comp < numComp; comp++) {
                        audioSize += be32(metaBytes, 8 + comp * 4) * source.tracks;
                    }
                    // The audio follows the source frame's header and its picture, whose size is
                    // word 8 of the original header.
                    byte[] audio = source.read(readPos + metaLen + (((long) be32(metaBytes, 8))
                            & 0xffffffffL), audioSize);
                    int currentSize = frameSize[i];
                    byte[] meta = new byte[metaLen];
                    // The next and previous sizes wrap around. With three frames, frame 0 gets
                    // next = frameSize[1] and previous = frameSize[2].
                    put32(meta, 0, frameSize[(i + 1) % source.frames]);
                    put32(meta, 4, frameSize[(i - 1 + source.frames) % source.frames]);
                    put32(meta, 8, picSize[i]);
                    // The per-component audio sizes are copied unchanged, because the audio bytes
                    // come straight from the disc.
                    System.arraycopy(metaBytes, 12, meta, 12, (numComp - 1) * 4);
                    byte[] pic = new byte[picSize[i]];
                    patch.seek(picOffset[i]);
                    patch.readFully(pic);
                    // Requires the JPEG start-of-image bytes FF D8.
                    if ((pic[0] & 0xff) != 0xff || (pic[1] & 0xff) != 0xd8) {
                        throw new IOException("bad JPEG in the movie patch");
                    }
                    for (byte[] chunk : new byte[][] {
                            meta, pic, audio,
                            new byte[currentSize - metaLen - picSize[i] - audio.length]}) {
                        out.write(chunk);
                        sha.update(chunk);
                        written += chunk.length;
                    }
                    // Progress counts output bytes, header included, out of movie.targetBytes.
                    if (progress != null) progress.at(written);
                    readPos += readSize;
                    readSize = ((long) be32(metaBytes, 0)) & 0xffffffffL;
                }
            }
            // On a mismatch only the temporary file is removed; any existing output is left as it
            // was.
            if (!movie.targetSha.equals(hex(sha.digest()))) {
                temp.delete();
                throw new IOException(L.t("%s failed its final check.", movie.name()));
            }
            // Deleting first matters because File.renameTo onto an existing file fails on some
            // platforms.
            if (output.exists()) output.delete();
            if (!temp.renameTo(output)) {
                throw new IOException("cannot move " + movie.name() + " into place");
            }
        }
    }

    /**
     * cancelled() is polled before each hashed block or rebuilt frame, and at() receives
     * cumulative bytes.
     */
    interface Progress {
        boolean cancelled();
        void at(long bytes);
    }

    /**
     * One catalog entry, filled field by field from the JSON keys in catalog().
     */
    static final class Movie {
        String discPath;
        String patchFile;
        String url;
        String sourceSha;
        String targetSha;
        String patchSha;
        long targetBytes;
        long patchBytes;
        int width;
        int height;
        int frames;

        /**
         * Text after the last slash, or the whole path if there is none; "files/intro.thp" gives
         * "intro.thp".
         */
        String name() {
            return discPath.substring(discPath.lastIndexOf('/') + 1);
        }

        /**
         * Drops the last four characters, so "intro.thp" gives "intro".
         */
        String stem() {
            return name().substring(0, name().length() - 4);
        }
    }

    // The disc's original THP movie, read in place.
    static final class Source {
        /**
         * The file handle belongs to the disc. base and length confine every read to this movie's
         * byte range.
         */
        final RandomAccessFile f;
        final long base;
        final long length;
        /**
         * Every byte before the movie data, header and component info together, used as the
         * template for the output header.
         */
        byte[] prefix;
        /**
         * Offset of the component block inside prefix: its count, up to 16 kind bytes, then the
         * per-component info starting at comp+20.
         */
        int comp;
        int[] kinds;
        int frames;
        /**
         * Defaults to 1; only version 0x00011000 audio info overrides it.
         */
        int tracks = 1;
        int width;
        int height;

        /**
         * Checks the "THP\0" magic and one of two versions, then reads the frame count, the
         * component offset and the movie data offset. Video info is 8 or 12 bytes and audio info
         * 12 or 16 bytes, depending on the version. Exactly one video component, first in order,
         * and a zero word 36 are required.
         */
        Source(RandomAccessFile f, long base, long length) throws IOException {
            this.f = f;
            this.base = base;
            this.length = length;
            // A movie shorter than 64 bytes fails here as truncated.
            byte[] head = read(0, 64);
            if (head[0] != 'T' || head[1] != 'H' || head[2] != 'P' || head[3] != 0) {
                throw new IOException("not a THP movie");
            }
            int version = be32(head, 4);
            if (version != 0x00010000 && version != 0x00011000) {
                throw new IOException("unsupported THP version");
            }
            frames = be32(head, 20);
            comp = be32(head, 32);
            int movieDataOffset = be32(head, 40);
            if (movieDataOffset <= 0 || movieDataOffset > 65536) {
                throw new IOException("bad THP header");
            }
            prefix = read(0, movieDataOffset);
            int numComp = be32(prefix, comp);
            if (numComp < 1 || numComp > 16) throw new IOException("bad THP component count");
            kinds = new int[numComp];
            int position = comp + 20;
            for (int i = 0; i < numComp; i++) {
                kinds[i] = prefix[comp + 4 + i] & 0xff;
                if (kinds[i] == 0) {
                    width = be32(prefix, position);
                    height = be32(prefix, position + 4);
                    position += version == 0x00011000 ? 12 : 8;
                } else if (kinds[i] == 1) {
                    if (version == 0x00011000) tracks = be32(prefix, position + 12);
                    position += version == 0x00011000 ? 16 : 12;
                } else throw new IOException("unsupported THP component");
            }
            if (kinds[0] != 0) throw new IOException("expected a video-first THP");
            for (int i = 1; i < numComp; i++) {
                if (kinds[i] == 0) throw new IOException("expected one video component");
            }
            if (be32(prefix, 36) != 0) {
                throw new IOException("expected a THP without a frame index");
            }
        }

        /**
         * Bounds are checked against the movie's range, not the disc's. Every call seeks first, so
         * an earlier sha256() leaving the pointer elsewhere does no harm.
         */
        byte[] read(long position, int length) throws IOException {
            if (position < 0 || position + length > this.length) {
                throw new IOException("truncated THP");
            }
            byte[] data = new byte[length];
            f.seek(base + position);
            f.readFully(data);
            return data;
        }

        /**
         * Hashes exactly length bytes starting at base, 1 MiB at a time, and moves the shared file
         * pointer while doing so.
         */
        String sha256(Progress progress) throws IOException {
            MessageDigest sha = sha();
            byte[] buf = new byte[1 << 20];
            f.seek(base);
            long remaining = length;
            long done = 0;
            while (remaining > 0) {
                if (progress != null && progress.cancelled()) {
                    throw new IOException(L.t("Cancelled."));
                }
                int n = (int) Math.min(buf.length, remaining);
                f.readFully(buf, 0, n);
                sha.update(buf, 0, n);
                remaining -= n;
                done += n;
                if (progress != null) progress.at(done);
            }
            return hex(sha.digest());
        }
    }
}
