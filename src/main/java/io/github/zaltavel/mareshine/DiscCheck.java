/*
 * Checks a disc image at three levels of cost. checkHeader and checkStream read only the first
 * 0x8440 bytes, and checkStart classifies them. sha1 hashes the whole file. brokenFiles parses the
 * image's own file table through readFst and hashes only the files listed in a bundled asset. Both
 * long scans report progress through Progress and return null once it says cancelled. Their
 * results can be stored in the "disc_check" preferences, keyed by path, length and modification
 * time.
 */
package io.github.zaltavel.mareshine;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Checks a disc image: what kind it is, whether it is the GMSE01 revision 0 release, and
 * whether its game files match the expected checksums.
 */
public final class DiscCheck {

    /**
     * Expected whole-image digest, in the same lowercase 40-digit hex form that sha1 returns.
     */
    public static final String REDUMP_SHA1 = "8d094f2c5c112aba9660f0478b16c7f2caf63cbf";

    /** Size of a plain GMSE01 revision 0 disc image. */
    public static final long REDUMP_SIZE = 1_459_978_240L;

    /**
     * ok is true only when every header check in checkStart passes; summary then describes the
     * image, otherwise it gives the reason for failing.
     */
    public static final class Result {
        public final boolean ok;
        /** True for a plain ISO (not CISO or NKit) of exactly {@link #REDUMP_SIZE} bytes. */
        public final boolean plainIso;
        public final String summary;

        Result(boolean ok, boolean plainIso, String summary) {
            this.ok = ok;
            this.plainIso = plainIso;
            this.summary = summary;
        }
    }

    private DiscCheck() {}

    /**
     * A short file is not an error here: the byte count read is passed on, and checkStart rejects
     * it. Open or read failures become a failed Result rather than an exception.
     */
    public static Result checkHeader(File file) {
        // room for a CISO block map (0x8000) followed by the disc header and disc info (0x440)
        byte[] h = new byte[0x8440];
        int got;
        try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
            got = readFully(f, h);
        } catch (IOException e) {
            return new Result(false, false, L.t("Cannot open this file: %s", e.getMessage()));
        }
        return checkStart(h, got, file.length());
    }

    /** Same checks on a stream. */
    public static Result checkStream(InputStream in, long size) {
        // The stream has no length of its own, so size must come from the caller; plainIso and the
        // reported size depend on it. The loop refills until the buffer is full, because a single
        // read may return fewer bytes, and it stops early at end of stream.
        byte[] h = new byte[0x8440];
        int got = 0;
        while (got < h.length) {
            try {
                int n = in.read(h, got, h.length - got);
                if (n <= 0) break;
                got += n;
            } catch (IOException e) {
                return new Result(false, false, L.t("Cannot read this file: %s", e.getMessage()));
            }
        }
        return checkStart(h, got, size);
    }

    /**
     * The checks run in a fixed order: wrapper, compressed formats, disc magic, game id, revision.
     * A file passes only by reaching the end. Example: a CISO file of only 0x8100 bytes gives
     * peekGot = 0x100 and fails the 0x440 length test.
     */
    private static Result checkStart(byte[] h, int got, long size) {
        String kind = "ISO image";
        byte[] peek = new byte[0x440];
        // The clamp keeps the copy inside both arrays when fewer than 0x440 bytes, or none, were
        // read.
        int peekGot = Math.max(0, Math.min(got, peek.length));
        System.arraycopy(h, 0, peek, 0, peekGot);
        boolean ciso = false;
        if (peekGot >= 4 && peek[0] == 'C' && peek[1] == 'I' && peek[2] == 'S' && peek[3] == 'O') {
            // Dolphin CISO: a 0x8000-byte block map, then the disc; read the header behind the map
            ciso = true;
            kind = "Dolphin CISO image";
            // got - 0x8000 is negative for a file shorter than the map; max(0, …) turns that into
            // an empty header.
            peekGot = Math.max(0, Math.min(got - 0x8000, peek.length));
            System.arraycopy(h, 0x8000, peek, 0, peekGot);
        }
        // This runs before the magic test, so compressed images get the conversion advice instead
        // of the generic "not a disc" message.
        if (peekGot >= 4) {
            // Dolphin's compressed formats: the game reads uncompressed discs only
            if ((peek[0] == 'R' && peek[1] == 'V' && peek[2] == 'Z' && peek[3] == 1)
                    || (peek[0] == 'W' && peek[1] == 'I' && (peek[2] & 0xff) == 'A' && peek[3] == 1)
                    // GCZ's magic 0xB10BC001 is stored little-endian.
                    || (peek[0] == 1 && (peek[1] & 0xff) == 0xC0
                        && (peek[2] & 0xff) == 0x0B && (peek[3] & 0xff) == 0xB1)) {
                String what = peek[0] == 'R' ? "RVZ" : peek[0] == 'W' ? "WIA" : "GCZ";
                return new Result(false, false,
                        L.t("This file is a %s image (whatever its name says). The game cannot read compressed images. In Dolphin on a PC, right-click the game, choose Convert File and pick ISO, then use the new .iso file.", what));
            }
        }
        // The big-endian word at 0x1C. peek is zero-filled, so reading it before the length check
        // cannot go out of bounds, and short reads fail on the next line anyway.
        long magic = ((peek[0x1C] & 0xFFL) << 24) | ((peek[0x1D] & 0xFFL) << 16)
                | ((peek[0x1E] & 0xFFL) << 8) | (peek[0x1F] & 0xFFL);
        if (peekGot < 0x440 || magic != 0xC2339F3DL) {
            return new Result(false, false, L.t("This is not a GameCube disc image."));
        }
        // The marker only changes the kind label and clears plainIso; it never makes ok false.
        boolean nkit = peek[0x200] == 'N' && peek[0x201] == 'K'
                && peek[0x202] == 'I' && peek[0x203] == 'T';
        if (nkit) kind = "NKit image";
        // The first six header bytes are the game id; index 3 is the region letter used below.
        String id = new String(peek, 0, 6, StandardCharsets.US_ASCII);
        if (!id.startsWith("GMS")) {
            return new Result(false, false, L.t("This is a different GameCube game (%s), not Super Mario Sunshine.", id));
        }
        if (!id.equals("GMSE01")) {
            String what = id.charAt(3) == 'P' ? L.t("This is the European release (%s). The port needs the North American release, GMSE01.", id)
                    : id.charAt(3) == 'J' ? L.t("This is the Japanese release (%s). The port needs the North American release, GMSE01.", id)
                    : L.t("This is another release (%s). The port needs the North American release, GMSE01.", id);
            return new Result(false, false, what);
        }
        // Any nonzero revision byte fails.
        if (peek[7] != 0) {
            return new Result(false, false, L.t("This is revision %d. The port needs revision 0 of GMSE01.", (int) peek[7]));
        }
        // A CISO or marked image, or a plain one of any other length, can still be ok but is not
        // plain.
        boolean plain = !ciso && !nkit && size == REDUMP_SIZE;
        // Decimal gigabytes: REDUMP_SIZE gives 1459978240 / 1e9, shown as 1.46.
        return new Result(true, plain, L.t("Super Mario Sunshine, North America (GMSE01, revision 0), %s, %.2f GB.", L.t(kind), size / 1e9));
    }

    /**
     * Unlike RandomAccessFile.readFully, it returns a short count at end of file instead of
     * throwing.
     */
    private static int readFully(RandomAccessFile f, byte[] buf) throws IOException {
        int got = 0;
        while (got < buf.length) {
            int n = f.read(buf, got, buf.length - got);
            if (n < 0) break;
            got += n;
        }
        return got;
    }

    /** SHA-1 of the whole file, or null if cancelled. */
    public static String sha1(File file, Progress progress) throws IOException {
        // Hashes in 1 MiB chunks. Cancellation is polled after each chunk, so a cancel takes
        // effect within about 1 MiB of reading.
        MessageDigest md;
        try { md = MessageDigest.getInstance("SHA-1"); }
        catch (Exception e) { throw new IOException("SHA-1 is not available"); }
        long size = file.length();
        byte[] buf = new byte[1 << 20];
        long done = 0;
        try (InputStream in = new FileInputStream(file)) {
            // The loop ends on -1 (end of file) and also on a 0-byte read.
            for (int n; (n = in.read(buf)) > 0; ) {
                md.update(buf, 0, n);
                done += n;
                if (progress != null) {
                    if (progress.cancelled()) return null;
                    progress.onProgress(done, size);
                }
            }
        }
        StringBuilder hex = new StringBuilder();
        // With %x, Formatter treats a negative byte as unsigned, so each byte gives exactly two
        // hex digits.
        for (byte b : md.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
        return hex.toString();
    }

    /**
     * onProgress receives cumulative bytes hashed and the planned total. cancelled is polled
     * before each report, and true makes the scan return null.
     */
    public interface Progress {
        void onProgress(long done, long total);
        boolean cancelled();
    }

    /**
     * Names of the game files listed in the disc-files asset that are missing from the image or
     * whose contents don't match the listed SHA-1, or null if cancelled. Files whose size differs
     * from the listed one are not checked.
     */
    public static List<String> brokenFiles(Context context, File iso, Progress progress) throws IOException {
        // Asset lines are path TAB size TAB sha1. Lines starting with "#" or empty are skipped,
        // and lines with any other field count are dropped without notice.
        List<String[]> risky = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                context.getAssets().open("disc-files-gmse01.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("#") || line.isEmpty()) continue;
                String[] p = line.split("\t");
                if (p.length == 3) risky.add(p);
            }
        }
        List<String> broken = new ArrayList<>();
        Map<String, long[]> files = readFst(iso);
        if (files == null) {
            for (String[] p : risky) broken.add(p[0]); // file table unreadable: report every file
            return broken;
        }
        MessageDigest md;
        try { md = MessageDigest.getInstance("SHA-1"); }
        catch (Exception e) { throw new IOException("SHA-1 is not available"); }
        // Used to reject table entries that would extend past the end of the image.
        long size = iso.length();
        // total bytes that will be hashed, for progress
        long total = 0;
        // The total sums only files whose table size equals the listed size, so progress measures
        // what will actually be hashed.
        for (String[] p : risky) {
            long[] loc = files.get(p[0]);
            if (loc != null && loc[1] == Long.parseLong(p[1])) total += loc[1];
        }
        long done = 0;
        byte[] buf = new byte[1 << 20];
        try (RandomAccessFile f = new RandomAccessFile(iso, "r")) {
            for (String[] p : risky) {
                long[] loc = files.get(p[0]);
                // A file missing from the table, or lying beyond the image's end, is reported
                // without any read.
                if (loc == null || loc[0] + loc[1] > size) { broken.add(p[0]); continue; }
                if (loc[1] != Long.parseLong(p[1])) continue; // different size: not checked
                // One digest is reused for every file, so it must be reset before each one.
                md.reset();
                f.seek(loc[0]);
                long left = loc[1];
                while (left > 0) {
                    // Each read is capped at the bytes left for this file. The int cast is within
                    // range, since the value never exceeds buf.length.
                    int n = f.read(buf, 0, (int) Math.min(buf.length, left));
                    if (n <= 0) break;
                    md.update(buf, 0, n);
                    left -= n;
                    done += n;
                    if (progress != null) {
                        if (progress.cancelled()) return null;
                        progress.onProgress(done, total);
                    }
                }
                StringBuilder hex = new StringBuilder();
                for (byte b : md.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
                // A file cut short by an early end of file (left > 0) counts as broken, whatever
                // its partial hash.
                if (left > 0 || !hex.toString().equals(p[2])) broken.add(p[0]);
            }
        }
        return broken;
    }

    /**
     * The file system table, read straight out of the disc image: each file's path mapped to its
     * offset and size. Null when the table can't be read.
     */
    private static Map<String, long[]> readFst(File iso) {
        // readInt is big-endian: the table offset is at 0x424 and its size at 0x428.
        try (RandomAccessFile f = new RandomAccessFile(iso, "r")) {
            f.seek(0x0424);
            long fstOffset = f.readInt() & 0xFFFFFFFFL;
            long fstSize = f.readInt() & 0xFFFFFFFFL;
            // At least 12 bytes holds the root entry. The 8 MiB ceiling bounds the allocation
            // below, and the table must lie inside the file.
            if (fstSize < 12 || fstSize > (8L << 20) || fstOffset + fstSize > f.length()) return null;
            byte[] fst = new byte[(int) fstSize];
            f.seek(fstOffset);
            f.readFully(fst);
            ByteBuffer b = ByteBuffer.wrap(fst);
            // The root entry's third word is the total entry count, root included. Name strings
            // start right after 12 bytes per entry.
            int numEntries = b.getInt(8);
            if (numEntries < 1 || 12L * numEntries > fstSize) return null;
            long namesAt = 12L * numEntries;
            Map<String, long[]> out = new HashMap<>();
            String[] dirs = new String[numEntries];
            int[] dirEnd = new int[numEntries];
            int depth = 0;
            // In each 12-byte entry, the top byte of word0 flags a directory and its low 24 bits
            // give the name offset. For a directory the size word is the index one past its last
            // child. Example: entry 1 is directory "a" with size 4, so entries 2 and 3 get the
            // prefix "a/", and at i = 4 the while loop pops depth back to 0.
            for (int i = 1; i < numEntries; i++) {
                while (depth > 0 && i >= dirEnd[depth - 1]) depth--;
                int word0 = b.getInt(i * 12);
                int nameAt = (int) (namesAt + (word0 & 0xFFFFFF));
                if (nameAt >= fst.length) return null;
                int end = nameAt;
                while (end < fst.length && fst[end] != 0) end++;
                String name = new String(fst, nameAt, end - nameAt, StandardCharsets.US_ASCII);
                // Paths have no leading slash, e.g. "a/b.bin".
                String path = (depth > 0 ? dirs[depth - 1] : "") + name;
                long offset = b.getInt(i * 12 + 4) & 0xFFFFFFFFL;
                long fileSize = b.getInt(i * 12 + 8) & 0xFFFFFFFFL;
                if ((word0 >>> 24) != 0) {
                    if (depth >= numEntries) return null; // more open folders than entries
                    dirs[depth] = path + "/";
                    // The clamp keeps a bad end index from holding a directory open past the
                    // table.
                    dirEnd[depth] = (int) Math.min(fileSize, numEntries);
                    depth++;
                } else {
                    out.put(path, new long[]{offset, fileSize});
                }
            }
            return out;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    // Results are keyed by path, size and modification time, so a replaced file is checked again.
    private static String key(File f) {
        // Example key: "/x/GMSE01.iso|1459978240|" followed by the modification time in
        // milliseconds.
        return f.getAbsolutePath() + "|" + f.length() + "|" + f.lastModified();
    }

    /**
     * Returns null when nothing is cached for this exact path, length and time.
     */
    public static String cachedSha1(Context context, File iso) {
        return context.getSharedPreferences("disc_check", Context.MODE_PRIVATE).getString(key(iso), null);
    }

    public static void cacheSha1(Context context, File iso, String sha1) {
        context.getSharedPreferences("disc_check", Context.MODE_PRIVATE).edit().putString(key(iso), sha1).apply();
    }

    /**
     * The "files|" prefix keeps these entries apart from sha1 entries in the same preferences
     * file. The value is the list joined by newlines.
     */
    public static String cachedBroken(Context context, File iso) {
        return context.getSharedPreferences("disc_check", Context.MODE_PRIVATE).getString("files|" + key(iso), null);
    }

    /**
     * An empty list is stored as an empty string, which is distinct from null, meaning not
     * checked.
     */
    public static void cacheBroken(Context context, File iso, List<String> broken) {
        context.getSharedPreferences("disc_check", Context.MODE_PRIVATE).edit()
                .putString("files|" + key(iso), String.join("\n", broken)).apply();
    }
}
