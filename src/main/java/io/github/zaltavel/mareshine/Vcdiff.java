package io.github.zaltavel.mareshine;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.zip.Adler32;

import org.tukaani.xz.XZInputStream;

// The decoder for vcdiff, with xz for the compressed sections: apply() takes the delta from a stream
// and writes the result to a file, hashing it on the way.

public final class Vcdiff {

    // thrown when a delta is broken or uses what this patcher does not support, or when patching is stopped
    public static final class VcdiffException extends IOException {
        VcdiffException(String m) {
            super(m);
        }
    }

    // update() returns true to keep going and false to stop the patching with an error
    public interface Progress {
        boolean update(long output);
    }

    private Vcdiff() {
    }

    // patch, source → output; the md5 of the result
    public static String apply(File source, InputStream patch, File output, Progress progress)
            throws IOException {
        final MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        // source segments are read straight out of the file; the already decoded part of output is
        // the source for the ones after it
        try (RandomAccessFile src = new RandomAccessFile(source, "r");
             RandomAccessFile out = new RandomAccessFile(output, "rw")) {
            // Shortening the file to zero means nothing from an earlier, longer file stays past
            // the new end.
            out.setLength(0L);
            FileChannel sourceChannel = src.getChannel();
            long sourceSize = sourceChannel.size();

            // The && and || short-circuit, so reading stops at the first byte that does not match.
            if (readUnsignedByte(patch) != 0xD6 || readUnsignedByte(patch) != 0xC3
                    || readUnsignedByte(patch) != 0xC4 || readUnsignedByte(patch) != 0x00) {
                throw new VcdiffException("not a VCDIFF delta");
            }
            final int hdrIndicator = readUnsignedByte(patch);
            // The compressor id byte is only present when bit 0 is set; the && keeps it from being
            // read otherwise.
            if ((hdrIndicator & 0x01) != 0 && readUnsignedByte(patch) != 2) {
                throw new VcdiffException("only LZMA secondary compression is supported");
            }
            // There is one decoder for each section kind (data, instructions, addresses), and it
            // is kept across windows because each one continues a single xz stream.
            final Unlzma[] sections = {new Unlzma(), new Unlzma(), new Unlzma()};
            if ((hdrIndicator & 0x02) != 0) {
                throw new VcdiffException("custom code tables are not supported");
            }
            if ((hdrIndicator & 0x04) != 0) {
                skip(patch, varint(patch)); // the application header, useless here
            }

            long targetOffset = 0L;
            for (;;) {
                final int winIndicator = patch.read();
                if (winIndicator < 0) {
                    break;
                }
                // With no segment the source is empty, so COPY addresses can only point into the
                // window being built.
                byte[] addrBuffer = new byte[0];
                // VCD_SOURCE, and VCD_TARGET that is simply the output from the start anyway
                if ((winIndicator & 0x03) != 0) {
                    final int segSize = length(varint(patch));
                    final long segPos = varint(patch);
                    if (segPos < 0L) {
                        throw new VcdiffException("broken segment position");
                    }
                    if ((winIndicator & 0x01) != 0) {
                        // The segment has to lie entirely inside the source file.
                        if (segPos + segSize > sourceSize) {
                            throw new VcdiffException("source segment past the end of the source");
                        }
                        addrBuffer = new byte[segSize];
                        final ByteBuffer source1 = sourceChannel.map(
                                FileChannel.MapMode.READ_ONLY, segPos, segSize);
                        source1.get(addrBuffer);
                    } else {
                        // A target segment can only reuse output that earlier windows have already
                        // written.
                        if (segPos + segSize > targetOffset) {
                            throw new VcdiffException("target segment past the data decoded so far");
                        }
                        addrBuffer = new byte[segSize];
                        out.seek(segPos);
                        out.readFully(addrBuffer);
                        // The write position goes back to the end of the output, where the next
                        // window is appended.
                        out.seek(targetOffset);
                    }
                }
                varint(patch); // the length of the delta window
                final int winSize = length(varint(patch));
                if (winSize > MAX_WINDOW) {
                    throw new VcdiffException("target window too large");
                }
                final int deltaIndicator = readUnsignedByte(patch);
                // Compressed sections are only allowed when the header declared a secondary
                // compressor.
                if (deltaIndicator != 0 && (hdrIndicator & 0x01) == 0) {
                    throw new VcdiffException("compressed window sections without a secondary compressor");
                }
                final int dataLen = length(varint(patch));
                final int instLen = length(varint(patch));
                final int addrLen = length(varint(patch));
                long winChecksum = -1L;
                // The checksum is four big-endian bytes. Any Adler-32 value is non-negative as a
                // long, so -1 can mark "no checksum".
                if ((winIndicator & 0x04) != 0) {
                    winChecksum = ((long) readUnsignedByte(patch) << 24)
                            | ((long) readUnsignedByte(patch) << 16)
                            | ((long) readUnsignedByte(patch) << 8)
                            | readUnsignedByte(patch);
                }
                byte[] data = read(patch, dataLen);
                byte[] inst = read(patch, instLen);
                byte[] addr = read(patch, addrLen);
                // Decompression happens only after all three sections are read, because the
                // lengths above are the stored (compressed) lengths.
                if ((deltaIndicator & 0x01) != 0) {
                    data = sections[0].section(data);
                }
                if ((deltaIndicator & 0x02) != 0) {
                    inst = sections[1].section(inst);
                }
                if ((deltaIndicator & 0x04) != 0) {
                    addr = sections[2].section(addr);
                }
                final byte[] win = new byte[winSize];
                // The segment length is the size of the source part of the address space, and it
                // is 0 when the window has no segment.
                decodeWindow(win, addrBuffer, addrBuffer.length, data, inst, addr);
                if (winChecksum >= 0L) {
                    final Adler32 adler32 = new Adler32();
                    adler32.update(win, 0, winSize);
                    if (adler32.getValue() != winChecksum) {
                        throw new VcdiffException("checksum mismatch in the window at output offset "
                                + targetOffset);
                    }
                }
                out.write(win);
                md.update(win);
                targetOffset += winSize;
                // Progress is reported after every window, with the total number of bytes written
                // so far.
                if (progress != null && !progress.update(targetOffset)) {
                    throw new VcdiffException("stopped");
                }
            }

            final StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) {
                // Each byte becomes two lowercase hex digits, so the md5 is always 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        }
    }

    // Decoding one window: the instructions say what to write, the data and the addresses are
    // where from
    private static void decodeWindow(byte[] target, byte[] source, int sourceSize, byte[] data,
                                     byte[] inst, byte[] addr) throws VcdiffException {
        final long[] near = new long[4];
        final long[] same = new long[3 * 256];
        int nearPos = 0;
        final int[] addrPos = {0};
        int dataPos = 0;
        final int[] instPos = {0};
        int winPos = 0;
        try {
            while (instPos[0] < inst.length) {
                // One instruction byte can hold two commands, and a single command has NOOP as its
                // second half.
                final int[] cmd = TABLE[inst[instPos[0]++] & 0xff];
                for (int half = 0; half < 2; half++) {
                    int type = cmd[half * 3];
                    int size = cmd[half * 3 + 1];
                    final int mode = cmd[half * 3 + 2];
                    if (type == NOOP) {
                        continue;
                    }
                    if (size == 0) {
                        // the size follows in the instruction section
                        size = length(varint(inst, instPos));
                    }
                    if (type == ADD) {
                        System.arraycopy(data, dataPos, target, winPos, size);
                        dataPos += size;
                        winPos += size;
                    } else if (type == RUN) {
                        // A RUN uses exactly one data byte, however long the run is.
                        Arrays.fill(target, winPos, winPos + size, data[dataPos]);
                        dataPos++;
                        winPos += size;
                    } else {
                        // COPY
                        final long here = sourceSize + winPos;
                        long copyFrom;
                        if (mode == 0) {
                            copyFrom = varint(addr, addrPos);
                        } else if (mode == 1) {
                            copyFrom = here - varint(addr, addrPos);
                        } else if (mode < 6) {
                            copyFrom = near[mode - 2] + varint(addr, addrPos);
                        } else {
                            // Same-cache modes take a single raw byte as the index, not a varint.
                            copyFrom = same[(mode - 6) * 256 + (addr[addrPos[0]++] & 0xff)];
                        }
                        // Both caches are updated for every COPY, in the same order the encoder
                        // used, or later addresses decode wrong.
                        near[nearPos] = copyFrom;
                        nearPos = (nearPos + 1) % 4;
                        same[(int) (copyFrom % (3 * 256))] = copyFrom;
                        if (copyFrom >= here) {
                            throw new VcdiffException("copy address past the data decoded so far");
                        }
                        if (copyFrom < sourceSize) {
                            // the first part comes from the source
                            final int len = (int) Math.min(size, sourceSize - copyFrom);
                            System.arraycopy(source, (int) copyFrom, target, winPos, len);
                            size -= len;
                            winPos += len;
                            copyFrom = sourceSize; // and the rest from the beginning of the target
                        }
                        int fromWin = (int) (copyFrom - sourceSize);
                        // the source of a copy may reach into the part that is being copied -
                        // one segment at a time
                        while (size > 0) {
                            // The step is the distance between the read and write positions. For
                            // example, winPos 10, fromWin 8 and size 6 copy 2 bytes three times,
                            // which repeats the last two bytes.
                            final int len = Math.min(size, winPos - fromWin);
                            System.arraycopy(target, fromWin, target, winPos, len);
                            winPos += len;
                            fromWin += len;
                            size -= len;
                        }
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            throw new VcdiffException("window sections do not add up");
        }
        // The window has to be filled exactly, and the data and address sections used up
        // completely.
        if (winPos != target.length || dataPos != data.length || addrPos[0] != addr.length) {
            throw new VcdiffException("window sections do not add up");
        }
    }

    // a length from the delta, which has to fit an array
    private static int length(long value) throws VcdiffException {
        if (value < 0L || value > Integer.MAX_VALUE) {
            throw new VcdiffException("length out of range");
        }
        return (int) value;
    }

    // a base-128 integer, most significant group first
    private static long varint(byte[] buffer, int[] pos) {
        long value = 0L;
        for (;;) {
            // Running past the end throws ArrayIndexOutOfBoundsException, which the callers turn
            // into a VcdiffException.
            final int b = buffer[pos[0]++];
            // Each byte adds 7 bits. For example, 0x81 0x00 gives 128.
            value = (value << 7) | (b & 0x7f);
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    private static long varint(InputStream is) throws IOException {
        long value = 0L;
        for (;;) {
            final int b = readUnsignedByte(is);
            value = (value << 7) | (b & 0x7f);
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    private static int readUnsignedByte(InputStream is) throws IOException {
        final int b = is.read();
        if (b < 0) {
            throw new VcdiffException("truncated delta");
        }
        return b;
    }

    private static byte[] read(InputStream is, int len) throws IOException {
        // The buffer starts at no more than CHUNK and doubles, so a large claimed length costs
        // memory only as bytes arrive. For example, a length of 200000 grows 65536, 131072,
        // 200000.
        byte[] buf = new byte[Math.min(len, CHUNK)];
        int pos = 0;
        while (pos < len) {
            if (pos == buf.length) {
                buf = Arrays.copyOf(buf, (int) Math.min(len, 2L * buf.length));
            }
            final int n = is.read(buf, pos, buf.length - pos);
            if (n < 0) {
                throw new VcdiffException("truncated delta");
            }
            pos += n;
        }
        return buf;
    }

    private static void skip(InputStream is, long n) throws IOException {
        while (n > 0) {
            long skipped = is.skip(n);
            // skip may return 0 before the end of the stream, so reading one byte is what tells a
            // stall apart from end of stream.
            if (skipped <= 0) {
                if (is.read() < 0) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            n -= skipped;
        }
    }

    // The default code table: which commands the instruction bytes decode into.
    // A command is { first type, first size, first mode, second type, second size, second mode };
    // a size of 0 means that the size follows.

    private static final int[][] TABLE = new int[256][];

    static {
        TABLE[0] = new int[]{2, 0, 0, 0, 0, 0}; // RUN, the size follows

        int code = 1;
        for (int size = 0; size < 18; size++) {
            // Code 1 is ADD with the size following, and codes 2 to 18 are ADD 1 to 17.
            TABLE[code++] = new int[]{1, size, 0, 0, 0, 0}; // ADD
        }
        for (int mode = 0; mode < 9; mode++) {
            TABLE[code++] = new int[]{3, 0, mode, 0, 0, 0};     // COPY, the size follows
            // Sizes built into COPY codes start at 4.
            for (int size = 4; size < 19; size++) {
                TABLE[code++] = new int[]{3, size, mode, 0, 0, 0};
            }
        }
        // "ADD [1..4], COPY [4..6]"
        for (int mode = 0; mode < 6; mode++) {
            for (int add = 1; add < 5; add++) {
                for (int size = 4; size < 7; size++) {
                    TABLE[code++] = new int[]{1, add, 0, 3, size, mode};
                }
            }
        }
        // "ADD [1..4], COPY [4]"
        for (int mode = 6; mode < 9; mode++) {
            for (int add = 1; add < 5; add++) {
                TABLE[code++] = new int[]{1, add, 0, 3, 4, mode};
            }
        }
        // "COPY [4], ADD [1]"
        for (int mode = 0; mode < 9; mode++) {
            TABLE[code++] = new int[]{3, 4, mode, 1, 1, 0};
        }
        // The counts add up to 1 + 18 + 9·16 + 6·4·3 + 3·4 + 9 = 256, so every byte value has a
        // command.
        if (code != 256) {
            throw new IllegalStateException("code table");
        }
    }

    private static final int NOOP = 0, ADD = 1, RUN = 2, COPY = 3;
    private static final int S_NEAR = 4, S_SAME = 3;

    private static final int LZMA_ID = 2;

    // buffers for sizes read from the delta grow in steps as their data arrives
    private static final int CHUNK = 65536;

    // the largest target window decoded: xdelta3 writes windows of at most 16 MiB, and this leaves
    // room for other encoders; a larger claim is a broken delta, refused before its window is made
    private static final int MAX_WINDOW = 64 * 1024 * 1024;

    // A section compressed by the secondary compressor: its decoded size as a varint, then the
    // compressed bytes, read through xz. The decoder stays open across the sections of one kind.
    private static final class Unlzma extends InputStream {
        private byte[] buf = new byte[0];
        private int pos;
        private XZInputStream xz;

        byte[] section(byte[] data) throws IOException {
            final int[] p = {0};
            final long size;
            try {
                size = varint(data, p);
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new VcdiffException("broken LZMA section");
            }
            if (size > Integer.MAX_VALUE) {
                throw new VcdiffException("LZMA section too large");
            }
            if (size < 0L) {
                throw new VcdiffException("broken LZMA section");
            }
            // The xz decoder reads from buf, so switching to the new section's bytes continues the
            // same stream.
            buf = data;
            pos = p[0];
            byte[] out = new byte[(int) Math.min(size, CHUNK)];
            try {
                if (xz == null) {
                    // The decoder is created on the first section, so the stream header is read
                    // from the first section of that kind.
                    xz = new XZInputStream(this);
                }
                int n = 0;
                while (n < size) {
                    if (n == out.length) {
                        out = Arrays.copyOf(out, (int) Math.min(size, 2L * out.length));
                    }
                    final int r = xz.read(out, n, out.length - n);
                    if (r < 0) {
                        // never trust a section that is shorter than its header claims
                        throw new VcdiffException("LZMA section ends early");
                    }
                    n += r;
                }
            } catch (VcdiffException e) {
                // This is passed through unchanged, since otherwise the IOException clause would
                // wrap it again.
                throw e;
            } catch (IOException e) {
                throw new VcdiffException("broken LZMA section: " + e.getMessage());
            }
            return out;
        }

        @Override
        public int read() throws IOException {
            // Throwing instead of returning -1 makes a section that ends too soon an error, not a
            // normal end of stream.
            if (pos >= buf.length) {
                throw new VcdiffException("LZMA section ends early");
            }
            return buf[pos++] & 0xff;
        }

        @Override
        public int read(byte[] out, int off, int len) throws IOException {
            // A zero-length read returns 0 even at the end, as InputStream requires.
            if (len == 0) {
                return 0;
            }
            if (pos >= buf.length) {
                throw new VcdiffException("LZMA section ends early");
            }
            final int n = Math.min(len, buf.length - pos);
            System.arraycopy(buf, pos, out, off, n);
            pos += n;
            return n;
        }
    }
}
