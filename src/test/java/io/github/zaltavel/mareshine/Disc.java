/*
 * Writes a small test disc image. It puts the ID and a revision byte at the start, a fixed value
 * at 0x1C, and the file table's offset and size at 0x424. At 0x2440 it writes a flat file table,
 * then the names and the file contents back to back, and finally pads the file.
 */
package io.github.zaltavel.mareshine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Small GameCube disc images for tests: a header and a file table holding the given files, padded
 * to 12 MiB, above the size DiscFinder takes for an image.
 */
final class Disc {
    private Disc() {}

    /**
     * Entries are 12 bytes: one root entry holding the entry count, then name offset, data offset
     * and length for each file. For example, files "a" (10 bytes) and "bc" (5 bytes) give 36 entry
     * bytes and 5 name bytes, so data starts at 0x2440 + 36 + 5 = 0x2469, with "a" there and "bc"
     * 10 bytes later.
     */
    static File make(File file, String id, int revision, Map<String, byte[]> files) throws IOException {
        file.getParentFile().mkdirs();
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        ByteBuffer entries = ByteBuffer.allocate(12 * (files.size() + 1));
        entries.putInt(0x01000000).putInt(0).putInt(files.size() + 1);
        int fstAt = 0x2440;
        int nameBytes = 0;
        // Each name counts its characters plus a terminating zero; length() equals the byte count
        // only for ASCII names.
        for (String name : files.keySet()) nameBytes += name.length() + 1;
        long dataAt = fstAt + entries.capacity() + nameBytes;
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            entries.putInt(names.size()).putInt((int) dataAt).putInt(e.getValue().length);
            names.write(e.getKey().getBytes(StandardCharsets.US_ASCII));
            names.write(0);
            dataAt += e.getValue().length;
        }
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(0);
            out.write(id.getBytes(StandardCharsets.US_ASCII));
            out.seek(7);
            out.write(revision);
            out.seek(0x1C);
            out.writeInt(0xC2339F3D);
            out.seek(0x424);
            out.writeInt(fstAt);
            out.writeInt(entries.capacity() + nameBytes);
            out.seek(fstAt);
            out.write(entries.array());
            out.write(names.toByteArray());
            // Contents go out in values() order, the same order entrySet gave for the offsets
            // above.
            for (byte[] data : files.values()) out.write(data);
            out.setLength(Math.max(out.length(), 12 << 20));
        }
        return file;
    }
}
