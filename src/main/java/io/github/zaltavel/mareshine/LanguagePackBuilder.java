/*
 * Builds language packs from two disc images by pulling message, layout, texture and archive files
 * out of the European one and fitting them to the North American one. Disc reads the disc's file
 * table and serves files by path, yaz0Decode unpacks them, and Rarc parses archives into folders
 * and entries that can be edited and written back out. The BMG helpers split message files into
 * sections and rebuild European entries with US attributes. The BLO helpers read layout chunks and
 * panes and patch them by byte offset. build drives the whole run into a scratch folder, reporting
 * through Progress, and moves each finished pack into place only at the end.
 */
package io.github.zaltavel.mareshine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds MareShine language packs from your own copies of the European and
 * North American Super Mario Sunshine discs.
 */
final class LanguagePackBuilder {

    /**
     * Receives progress from build as a message and a fraction from 0 to 1. cancelled is polled
     * before each language and each stage, and a true answer makes build return before any pack is
     * moved into place.
     */
    interface Progress {
        void step(String message, double fraction);
        boolean cancelled();
    }

    /**
     * Extends IOException, so callers that catch IOException also get these, and checkDiscs hands
     * its message back as the reason.
     */
    static final class BuildException extends IOException {
        BuildException(String m) { super(m); }
    }

    static final String[] LANG_CODES = {"", "", "", ""};

    /**
     * Maps each language name passed to build to the code used in European file names; insertion
     * order is kept.
     */
    static final Map<String, String> LANGS = new LinkedHashMap<String, String>();
    static {
        LANGS.put("", "");
        LANGS.put("", "");
        LANGS.put("", "");
        LANGS.put("", "");
    }

    /**
     * Archives copied unchanged from the European disc for each language, read as name, underscore
     * and language code. game_6 and guide also get a size check.
     */
    static final String[] WHOLE = {"game_6", "guide", "select", "subtitle", "endsave"};

    /**
     * Message files inside the common archive, each rebuilt for every language by convertBmg with
     * no entry dropped.
     */
    static final String[] COMMON_TEXT = {
        "balloon", "infomess", "savemessage", "scenarioname",
        "stagename", "sys_message",
    };

    /** The loadmessage entry that only the European file has. */
    static final int LOADMESSAGE_PAL_ONLY = 28;

    // ------------------------------------------------------------ byte readers

    static int u8(byte[] b, int off) {
        // The mask undoes Java's sign extension, so the byte 0xF0 reads as 240 rather than -16.
        return b[off] & 0xff;
    }

    /**
     * Big-endian: the bytes 0x12 0x34 give 0x1234.
     */
    static int u16(byte[] b, int off) {
        return (u8(b, off) << 8) | u8(b, off + 1);
    }

    /**
     * The cast to short sign-extends, so 0xFFFE becomes -2; pane coordinates are read this way
     * because they can be negative.
     */
    static int s16(byte[] b, int off) {
        return (short) u16(b, off);
    }

    /**
     * Big-endian into an int, so values of 0x80000000 and up come out negative; Disc masks with
     * 0xffffffffL where it needs them unsigned.
     */
    static int u32(byte[] b, int off) {
        return (u8(b, off) << 24) | (u8(b, off + 1) << 16)
            | (u8(b, off + 2) << 8) | u8(b, off + 3);
    }

    /**
     * Only the low 16 bits are written, so -2 is stored as FF FE and reads back as -2 through s16.
     */
    static void p16(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    static void p32(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    /**
     * to is exclusive; Arrays.copyOfRange pads with zero bytes when to runs past the end of b.
     */
    static byte[] sub(byte[] b, int from, int to) {
        return Arrays.copyOfRange(b, from, to);
    }

    /**
     * Concatenates the parts in order into a new array.
     */
    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /**
     * A negative count gives an empty array, so callers can pass a computed padding without
     * checking it.
     */
    static byte[] zeros(int n) {
        return new byte[Math.max(0, n)];
    }

    /**
     * ISO-8859-1 maps each byte to one char, so tags and names compare byte for byte and the
     * string length equals to - from.
     */
    static String latin1(byte[] b, int from, int to) {
        return new String(b, from, to - from, StandardCharsets.ISO_8859_1);
    }

    static byte[] bytes(String s) {
        // Characters outside Latin-1 become '?' when encoded.
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Plain left-to-right search; returns -1 if there is no match, and an empty needle matches at
     * the clamped start.
     */
    static int indexOf(byte[] hay, byte[] needle, int start) {
        for (int i = Math.max(0, start); i + needle.length <= hay.length; i++) {
            int j = 0;
            while (j < needle.length && hay[i + j] == needle[j]) {
                j++;
            }
            if (j == needle.length) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the zero byte that ends a string starting at from; with no terminator
     * it throws an unchecked IllegalStateException, not a BuildException.
     */
    static int indexOfZero(byte[] b, int from) {
        for (int i = from; i < b.length; i++) {
            if (b[i] == 0) {
                return i;
            }
        }
        throw new IllegalStateException("no terminator");
    }

    // ---------------------------------------------------------------- the yaz0

    static byte[] be16(int v) {
        return new byte[] {(byte) (v >> 8), (byte) v};
    }

    static byte[] be32(int v) {
        return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    /** Decodes Yaz0 data; anything else is returned as it is. */
    static byte[] yaz0Decode(byte[] d) {
        // A Yaz0 header is the four magic bytes, the unpacked size as a big-endian u32 at 4, and
        // eight more bytes; data starts at 16. Input shorter than a header or with other magic is
        // returned as is, so callers can pass packed or unpacked files alike.
        if (d.length < 16 || d[0] != 'Y' || d[1] != 'a' || d[2] != 'z' || d[3] != '0') {
            return d;
        }
        int n = u32(d, 4);
        byte[] out = new byte[n];
        int o = 0, s = 16;
        while (o < n) {
            // Each code byte governs up to eight items, most significant bit first: a set bit
            // copies one literal byte, a clear bit reads a back-reference.
            int code = u8(d, s++);
            for (int bit = 0; bit < 8 && o < n; bit++) {
                if ((code & (0x80 >> bit)) != 0) {
                    out[o++] = d[s++];
                } else {
                    int b1 = u8(d, s++), b2 = u8(d, s++);
                    // Distance is the low 12 bits plus one (1 to 4096). A nonzero high nibble
                    // gives a count of nibble + 2 (3 to 17); a zero nibble takes a third byte + 18
                    // (18 to 273). For b1 = 0x30 and b2 = 0x05: distance 6, count 5.
                    int dist = ((b1 & 0x0f) << 8 | b2) + 1, count = b1 >> 4;
                    count = count != 0 ? count + 2 : u8(d, s++) + 18;
                    // Copied byte by byte so overlapping runs repeat: distance 1 with count 5
                    // writes the last byte five more times. The o < n checks stop exactly at the
                    // declared size.
                    for (int k = 0; k < count && o < n; k++, o++) {
                        out[o] = out[o - dist];
                    }
                }
            }
        }
        return out;
    }

    /**
     * Stored rather than compressed, which the format allows: every block is
     * eight literal bytes behind a header carrying the real size.
     */
    static byte[] yaz0Store(byte[] data) {
        // Capacity guess: one code byte per eight data bytes plus the 16-byte header.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + data.length / 8 + 32);
        out.write('Y');
        out.write('a');
        out.write('z');
        out.write('0');
        out.write(be32(data.length), 0, 4);
        // Eight zero bytes fill the header out to 16, where yaz0Decode starts reading.
        out.write(zeros(8), 0, 8);
        for (int i = 0; i < data.length; i += 8) {
            // 0xff marks all eight items as literals. The last group may be short, and its spare
            // bits are never read because decoding stops at the size. Twenty bytes of data become
            // groups of 8, 8 and 4, a 39-byte result.
            out.write(0xff);
            out.write(data, i, Math.min(8, data.length - i));
        }
        return out.toByteArray();
    }

    // -------------------------------------------------------------------- bmg

    static final class Bmg {
        /**
         * head is the first 32 bytes of the file; each secs element is {4-byte tag, body after the
         * 8-byte section header}. The stored size is dropped and bmgBuild recomputes it.
         */
        byte[] head;
        List<byte[][]> secs = new ArrayList<byte[][]>();
    }

    /**
     * The section count is the u32 at 12 and sections begin at 32. Each section's u32 size at
     * off+4 includes its own 8-byte header, so the next one starts at off + size.
     */
    static Bmg bmgSections(byte[] data) throws BuildException {
        if (!latin1(data, 0, 8).equals("")) {
            throw new BuildException("not a BMG file");
        }
        int count = u32(data, 12);
        Bmg bmg = new Bmg();
        bmg.head = sub(data, 0, 32);
        int off = 32;
        for (int i = 0; i < count; i++) {
            int size = u32(data, off + 4);
            bmg.secs.add(new byte[][] {sub(data, off, off + 4), sub(data, off + 8, off + size)});
            off += size;
        }
        return bmg;
    }

    static byte[] bmgBuild(byte[] head, List<byte[][]> secs) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[][] s : secs) {
            // Tag, a size placeholder and the body, padded to a multiple of 32 before the size is
            // patched in. A 13-byte body gives 21 bytes, padded by 11 to 32, and 32 is stored.
            byte[] mid = cat(s[0], zeros(4), s[1]);
            byte[] ch = cat(mid, zeros(pad32(mid.length)));
            p32(ch, 4, ch.length);
            body.write(ch, 0, ch.length);
        }
        // The header is cloned so the caller's head is left as it was; the total size and section
        // count are then rewritten for the new body.
        byte[] h = head.clone();
        p32(h, 8, 32 + body.size());
        p32(h, 12, secs.size());
        return cat(h, body.toByteArray());
    }

    /**
     * Returns the body of the first section whose tag matches, and throws if none does.
     */
    private static byte[] section(Bmg bmg, String tag) throws BuildException {
        for (byte[][] s : bmg.secs) {
            if (latin1(s[0], 0, 4).equals(tag)) {
                return s[1];
            }
        }
        throw new BuildException("" + tag + " section");
    }

    /**
     * The entry table keeps a u16 count at 0 and a u16 entry size at 2, with entries from byte 8.
     * The entry size goes back through size[0]; each entry is copied out on its own.
     */
    static List<byte[]> bmgEntries(byte[] data, int[] size) throws BuildException {
        byte[] inf = section(bmgSections(data), "");
        int count = u16(inf, 0);
        int s = u16(inf, 2);
        size[0] = s;
        List<byte[]> out = new ArrayList<byte[]>();
        for (int i = 0; i < count; i++) {
            out.add(sub(inf, 8 + i * s, 8 + (i + 1) * s));
        }
        return out;
    }

    /**
     * An entry's first four bytes are an offset into the text section; the text runs from there to
     * the next zero byte, which is left off. The file is parsed twice, once here and once in
     * bmgEntries.
     */
    static byte[] bmgText(byte[] data, int index) throws BuildException {
        Bmg bmg = bmgSections(data);
        byte[] dat = section(bmg, "");
        int off = u32(bmgEntries(data, new int[1]).get(index), 0);
        return sub(dat, off, indexOfZero(dat, off));
    }

    /**
     * Rebuilds a European BMG with the US file's message attributes, after
     * checking that every entry's attributes match the US layout. An entry
     * index of zero or more is dropped from the European file first.
     */
    static byte[] convertBmg(byte[] data, byte[] usData, String label, int skipAttr)
            throws BuildException {
        Bmg bmg = bmgSections(data);
        int inf = -1;
        // The index of the entry table among the sections is kept so its body can be swapped in
        // place later.
        for (int i = 0; i < bmg.secs.size(); i++) {
            if (latin1(bmg.secs.get(i)[0], 0, 4).equals("")) {
                inf = i;
                break;
            }
        }
        int[] size = new int[1];
        int[] usSize = new int[1];
        List<byte[]> entries = bmgEntries(data, size);
        // Removing the entry shifts every later entry down by one, so the remaining ones line up
        // with the US list.
        if (skipAttr >= 0) {
            entries.remove(skipAttr);
        }
        List<byte[]> usEntries = bmgEntries(usData, usSize);
        // The counts and entry sizes have to match exactly, since entries are paired by position.
        if (entries.size() != usEntries.size() || size[0] != usSize[0]) {
            throw new BuildException(label + ": " + entries.size() + " entries of "
                + size[0] + " bytes, the US file " + usEntries.size() + "" + usSize[0]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < entries.size(); i++) {
            byte[] e = entries.get(i), u = usEntries.get(i);
            byte[] rest = sub(e, 4, e.length), usRest = sub(u, 4, u.length);
            boolean eq = Arrays.equals(rest, usRest);
            // For 12-byte entries a second layout is accepted: European bytes 4 to 8 and 10 to 12,
            // then two zero bytes, must equal the US bytes after the offset. European a b c d x y
            // e f matches US a b c d e f 0 0.
            boolean otherLayout = size[0] == 12 && Arrays.equals(
                cat(sub(e, 4, 8), sub(e, 10, 12), zeros(2)), usRest);
            if (!(eq || otherLayout)) {
                throw new BuildException(label + ": message attributes fit no known layout");
            }
            // The European text offset is kept and the US attribute bytes follow it, so each entry
            // still points at European text but carries US attributes.
            out.write(e, 0, 4);
            out.write(usRest, 0, usRest.length);
        }
        byte[] body = bmg.secs.get(inf)[1];
        // The new table body is count, entry size, the original bytes 4 to 8, then the merged
        // entries. The text section is not touched, so a dropped entry's text stays in it with
        // nothing pointing to it.
        bmg.secs.get(inf)[1] = cat(
            be16(entries.size()), be16(size[0]),
            sub(body, 4, 8), out.toByteArray());
        return bmgBuild(bmg.head, bmg.secs);
    }

    // -------------------------------------------------------------------- blo

    static final class Pane {
        /**
         * kind is the chunk tag; off is where the chunk starts in the file the pane was read from;
         * x, y, w and h are the signed 16-bit values at off+16 to off+22; tex is filled only for
         * picture panes.
         */
        String kind;
        int off;
        int x, y, w, h;
        String tex = "";
    }

    static List<int[]> bloChunks(byte[] data) {
        List<int[]> out = new ArrayList<int[]>();
        // Chunks start at 0x20, after the file header; each result is {offset, size}, and the size
        // includes the chunk's 8-byte header.
        int off = 0x20, end = data.length;
        while (off + 8 <= end) {
            int size = u32(data, off + 4);
            // A zero size would never move off forward, so the walk stops there.
            if (size == 0) {
                break;
            }
            out.add(new int[] {off, size});
            off += size;
            // The chunk with this tag ends the walk after it has been added to the list.
            if (latin1(data, off - size, off - size + 4).equals("")) {
                break;
            }
        }
        return out;
    }

    static boolean paneTag(String tag) {
        // The four tags accepted here are the chunks read as panes; everything else is skipped by
        // bloPanes and bloChildren.
        return tag.equals("") || tag.equals("")
            || tag.equals("WIN1") || tag.equals("");
    }

    static String tagOf(byte[] data, int off) {
        // The name is the four bytes at off+12 to off+16, padded on the left with zero bytes that
        // are skipped: 00 00 'a' 'b' gives "ab".
        int i = off + 12;
        while (i < off + 16 && data[i] == 0) {
            i++;
        }
        return latin1(data, i, off + 16);
    }

    /**
     * The texture a picture pane uses, or empty. The name follows a 0x02 byte
     * and its length, and is read through to where its `.bti` ends.
     */
    static String picTexture(byte[] data, int start, int end) {
        // Stops at the first 0x02 byte followed by a length of 1 to 127 whose run of name
        // characters reaches ".bti". If the length byte differs from the characters read, it
        // returns empty at once instead of searching further. 02 08 "tex1.bti" gives "tex1.bti",
        // since the name is eight bytes.
        for (int p = start; p + 2 < end; p++) {
            if (data[p] == 0x02 && u8(data, p + 1) >= 1 && u8(data, p + 1) <= 127) {
                int e = p + 2;
                while (e < end && wordChar(u8(data, e))) {
                    e++;
                    if (e - (p + 2) >= 5 && data[e - 4] == '.' && data[e - 3] == 'b'
                            && data[e - 2] == 't' && data[e - 1] == 'i') {
                        return u8(data, p + 1) == e - (p + 2) ? latin1(data, p + 2, e) : "";
                    }
                }
            }
        }
        return "";
    }

    static boolean wordChar(int c) {
        // The dot is included so the extension stays in the same run as the name.
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
            || (c >= '0' && c <= '9') || c == '_' || c == '.';
    }

    /**
     * Panes are keyed by name; a later pane with the same name replaces the earlier value but
     * keeps the earlier position in the map. The offsets apply only to the array passed in, so
     * after an edit that resizes a chunk callers read the panes again.
     */
    static LinkedHashMap<String, Pane> bloPanes(byte[] data) {
        LinkedHashMap<String, Pane> out = new LinkedHashMap<String, Pane>();
        for (int[] ch : bloChunks(data)) {
            int off = ch[0];
            String kind = latin1(data, off, off + 4);
            if (!paneTag(kind)) {
                continue;
            }
            Pane p = new Pane();
            p.off = off;
            p.kind = kind;
            p.x = s16(data, off + 16);
            p.y = s16(data, off + 18);
            p.w = s16(data, off + 20);
            p.h = s16(data, off + 22);
            if (kind.equals("")) {
                p.tex = picTexture(data, off + 24, off + ch[1]);
            }
            out.put(tagOf(data, off), p);
        }
        return out;
    }

    /**
     * Records only direct children. The stack holds the parent name for each open nesting level;
     * panes at the top level have no parent entry, and an END1 with nothing open is ignored.
     */
    static Map<String, List<String>> bloChildren(byte[] data) {
        Map<String, List<String>> children = new HashMap<String, List<String>>();
        List<String> stack = new ArrayList<String>();
        String last = null;
        for (int[] ch : bloChunks(data)) {
            String t = latin1(data, ch[0], ch[0] + 4);
            if (t.equals("")) {
                // a nesting level opens under the pane read last
                stack.add(last);
            } else if (t.equals("END1")) {
                if (!stack.isEmpty()) {
                    stack.remove(stack.size() - 1);
                }
            } else if (paneTag(t)) {
                last = tagOf(data, ch[0]);
                if (!stack.isEmpty() && stack.get(stack.size() - 1) != null) {
                    List<String> siblings = children.get(stack.get(stack.size() - 1));
                    if (siblings == null) {
                        siblings = new ArrayList<String>();
                        children.put(stack.get(stack.size() - 1), siblings);
                    }
                    siblings.add(last);
                }
            }
        }
        return children;
    }

    /**
     * Replaces the string of the named text box, keeping its other attributes.
     */
    static byte[] bloSetText(byte[] data, String tag, byte[] text) throws BuildException {
        // Only the first text box chunk with the given name is changed. Inside its body the
        // string's u16 length sits 17 bytes after the end of the font name and the string follows
        // at +19.
        byte[] font = bytes("standard_font.bfn");
        for (int[] ch : bloChunks(data)) {
            int off = ch[0];
            if (!latin1(data, off, off + 4).equals("") || !tagOf(data, off).equals(tag)) {
                continue;
            }
            byte[] body = sub(data, off + 8, off + ch[1]);
            int path = indexOf(body, font, 0) + font.length;
            int len = u16(body, path + 17);
            byte[] updated = cat(
                sub(body, 0, path + 17), be16(text.length),
                text, sub(body, path + 19 + len, body.length));
            // Pads so that header plus body is a multiple of 4: a 37-byte body gets 3 zero bytes,
            // and the chunk is 48 bytes.
            updated = cat(updated, zeros((-(updated.length + 8)) & 3));
            byte[] chunk = cat(bytes(""), be32(8 + updated.length), updated);
            // Every chunk after this one shifts when the length changes, so earlier Pane offsets
            // are no longer valid; the file size at 8 is then patched.
            byte[] out = cat(sub(data, 0, off), chunk, sub(data, off + ch[1], data.length));
            p32(out, 8, out.length);
            return out;
        }
        throw new BuildException("no text box " + tag);
    }

    static byte[] bloSetRect(byte[] data, int off, int x, int y, int w, int h) {
        // Works on a copy, writing the fields at the offsets bloPanes reads. The size does not
        // change, so pane offsets stay valid.
        byte[] out = data.clone();
        p16(out, off + 16, x);
        p16(out, off + 18, y);
        p16(out, off + 20, w);
        p16(out, off + 22, h);
        return out;
    }

    // ------------------------------------------------------------- bti (info)

    static int[] btiSize(byte[] e) {
        // Width from the u16 at 2 and height from the u16 at 4.
        return new int[] {u16(e, 2), u16(e, 4)};
    }

    /** Rounds halves to even, as Python's round() does. */
    static int pyRound(double x) {
        // Math.rint ties go to the even integer: 2.5 gives 2 and 3.5 gives 4.
        return (int) Math.rint(x);
    }

    /** Python's floor division, not Java's truncation */
    static int floorDiv(int a, int n) {
        // Rounds toward negative infinity: -3 by 2 gives -2 where Java's / gives -1.
        return Math.floorDiv(a, n);
    }

    // ----------------------------------------------------------- the rarc

    static final class Ent {
        /**
         * A directory entry carries the index of its node and no data; a file entry carries its
         * bytes.
         */
        String name;
        int hash;
        int flags;
        byte[] data;
        boolean dir;
        int node = -1;
    }

    static final class Node {
        /**
         * ents keeps the archive's order, including the "." and ".." entries.
         */
        byte[] type;
        String name;
        int hash;
        List<Ent> ents = new ArrayList<Ent>();
    }

    static final class Rarc {
        final List<Node> nodes = new ArrayList<Node>();
        final int sync;

        Rarc(byte[] d) {
            // Header offsets are stored relative to 0x20, which is added back here; the sync byte
            // at 0x3a decides how build numbers file entries.
            int nodeCount = u32(d, 0x20);
            int nodeBase = u32(d, 0x24) + 0x20;
            int fileBase = u32(d, 0x2c) + 0x20;
            int nameBase = u32(d, 0x34) + 0x20;
            sync = u8(d, 0x3a);
            int fileDataBase = u32(d, 0xc) + 0x20;
            for (int i = 0; i < nodeCount; i++) {
                // Each node is 16 bytes: type, u32 name offset, u16 hash, u16 entry count, u32
                // index of its first entry.
                int no = nodeBase + i * 16;
                Node n = new Node();
                n.type = sub(d, no, no + 4);
                n.name = name(d, nameBase, u32(d, no + 4));
                n.hash = u16(d, no + 8);
                int idx = u16(d, no + 10), first = u32(d, no + 12);
                for (int k = first; k < first + idx; k++) {
                    // Each entry is 20 bytes: u16 at 0 (not read), hash, flags, u16 name offset,
                    // u32 data offset and u32 length.
                    int fo = fileBase + k * 20;
                    Ent e = new Ent();
                    e.hash = u16(d, fo + 2);
                    e.flags = u16(d, fo + 4);
                    e.name = name(d, nameBase, u16(d, fo + 6));
                    int roff = u32(d, fo + 8), rlen = u32(d, fo + 12);
                    // Flag 0x200 marks a folder, whose data-offset field holds a node index
                    // instead of a file position.
                    if ((e.flags & 0x200) != 0) {
                        e.dir = true;
                        e.node = roff;
                    } else {
                        // File bytes are copied out of the archive, so the Rarc holds no reference
                        // to d.
                        e.data = sub(d, fileDataBase + roff, fileDataBase + roff + rlen);
                    }
                    n.ents.add(e);
                }
                nodes.add(n);
            }
        }

        private static String name(byte[] d, int nameBase, int off) {
            // Names are zero-terminated strings in the name table.
            int at = nameBase + off;
            return latin1(d, at, indexOfZero(d, at));
        }

        /** Every file by its lowercased path. */
        Map<String, Ent> files() {
            // Rebuilt on every call, so it reflects earlier puts; the map follows walk's order.
            Map<String, Ent> out = new LinkedHashMap<String, Ent>();
            walk(0, "", out);
            return out;
        }

        private void walk(int node, String path, Map<String, Ent> out) {
            // Depth-first from node 0. "." and ".." are skipped because they point back to this
            // folder and its parent, which would loop forever. Keys are lowercased, so two files
            // differing only in case keep the later one.
            for (Ent e : nodes.get(node).ents) {
                if (e.name.equals(".") || e.name.equals("..")) {
                    continue;
                }
                if (e.dir) {
                    walk(e.node, path + "/" + e.name, out);
                } else {
                    out.put((path + "/" + e.name).toLowerCase(Locale.ROOT), e);
                }
            }
        }

        byte[] get(String path) throws BuildException {
            Ent e = files().get(path.toLowerCase(Locale.ROOT));
            if (e == null) {
                throw new BuildException("" + path + " in the archive");
            }
            // Returns the stored array itself, so writing into it changes what build writes out.
            return e.data;
        }

        boolean has(String path) {
            return files().containsKey(path.toLowerCase(Locale.ROOT));
        }

        /**
         * Replace a file that exists, or add one beside the folder's other
         * files.
         */
        void put(String path, byte[] data) throws BuildException {
            // An existing file keeps its name, hash and flags and only gets new bytes.
            Ent e = files().get(path.toLowerCase(Locale.ROOT));
            if (e != null) {
                e.data = data;
                return;
            }
            String[] parts = Arrays.stream(
                    path.toLowerCase(Locale.ROOT).split("/"))
                .filter(t -> !t.isEmpty()).toArray(String[]::new);
            // Folders are matched by lowercased name one component at a time from the root.
            // "/timg/x.bti" looks for folder "timg" in node 0; a path with one component stays at
            // node 0.
            int node = 0;
            for (int k = 0; k < parts.length - 1; k++) {
                int found = -1;
                for (Ent c : nodes.get(node).ents) {
                    if (c.dir && c.name.toLowerCase(Locale.ROOT).equals(parts[k])) {
                        found = c.node;
                        break;
                    }
                }
                node = found;
                if (node < 0) {
                    throw new BuildException("no folder for " + path);
                }
            }
            // The name keeps the caller's case, while the hash below is computed over the
            // lowercased name.
            String filename = path.substring(path.lastIndexOf('/') + 1);
            List<Ent> ents = nodes.get(node).ents;
            // the RARC filename hash, byte for byte
            int hash = 0;
            for (byte b : bytes(parts[parts.length - 1])) {
                // Each byte adds to three times the previous value, modulo 65536: "ab" gives 97,
                // then 97 * 3 + 98 = 389.
                hash = (hash * 3 + (b & 0xff)) & 0xffff;
            }
            // The new entry copies the flags of the folder's first file, so the folder needs at
            // least one file.
            Ent sample = null;
            for (Ent x : ents) {
                if (x.data != null) {
                    sample = x;
                    break;
                }
            }
            if (sample == null) {
                throw new BuildException("no file next to " + path);
            }
            // The new file goes in front of the first "." or ".." entry, or at the end if there is
            // none.
            int insert = ents.size();
            for (int i = 0; i < ents.size(); i++) {
                if (ents.get(i).name.equals(".") || ents.get(i).name.equals("..")) {
                    insert = i;
                    break;
                }
            }
            Ent added = new Ent();
            added.name = filename;
            added.flags = sample.flags;
            added.hash = hash;
            added.data = data;
            ents.add(insert, added);
        }

        /** Writes the archive back out, each name stored once in the string table. */
        byte[] build() {
            // "." and ".." take offsets 0 and 2 at the start of the table, so those entries never
            // add their names again.
            ByteArrayOutputStream sblock = new ByteArrayOutputStream();
            sblock.write(bytes(""), 0, 5);
            Map<String, Integer> soff = new HashMap<String, Integer>();
            soff.put(".", 0);
            soff.put("..", 2);
            ByteArrayOutputStream dirs = new ByteArrayOutputStream();
            ByteArrayOutputStream fs = new ByteArrayOutputStream();
            ByteArrayOutputStream fdata = new ByteArrayOutputStream();
            int nfiles = 0;
            // Nodes are written in list order, so the node indexes stored in folder entries stay
            // correct; each node's first-entry index is the running count of entries.
            for (Node n : nodes) {
                dirs.write(n.type, 0, 4);
                dirs.write(be32(soff(n.name, soff, sblock)), 0, 4);
                dirs.write(be16(n.hash), 0, 2);
                dirs.write(be16(n.ents.size()), 0, 2);
                dirs.write(be32(nfiles), 0, 4);
                for (Ent e : n.ents) {
                    if (e.dir) {
                        // A folder entry has id 0xffff, the node index in its data field and 16 as
                        // its size.
                        fs.write(be16(0xffff), 0, 2);
                        fs.write(be16(e.hash), 0, 2);
                        fs.write(be16(e.flags), 0, 2);
                        fs.write(be16(soff(e.name, soff, sblock)), 0, 2);
                        fs.write(be32(e.node), 0, 4);
                        fs.write(be32(16), 0, 4);
                        fs.write(be32(0), 0, 4);
                    } else {
                        // Each file's data starts on a 32-byte boundary within the data block, and
                        // that aligned offset is what gets recorded.
                        fdata.write(zeros(pad32(fdata.size())), 0, pad32(fdata.size()));
                        // With sync set, a file's id is its running entry index, which also counts
                        // folders and the "." and ".." entries.
                        fs.write(be16(sync != 0 ? nfiles : 0), 0, 2);
                        fs.write(be16(e.hash), 0, 2);
                        fs.write(be16(e.flags), 0, 2);
                        fs.write(be16(soff(e.name, soff, sblock)), 0, 2);
                        fs.write(be32(fdata.size()), 0, 4);
                        fs.write(be32(e.data.length), 0, 4);
                        fs.write(be32(0), 0, 4);
                        fdata.write(e.data, 0, e.data.length);
                    }
                    nfiles++;
                }
            }
            fdata.write(zeros(pad32(fdata.size())), 0, pad32(fdata.size()));
            byte[] dBlock = padded(dirs.toByteArray());
            byte[] fBlock = padded(fs.toByteArray());
            byte[] sBlock = padded(sblock.toByteArray());
            // The info header is 0x20 bytes, so the node table follows it directly; offsets are
            // relative to 0x20, as the constructor expects. The sync byte lands at 0x1a in the
            // info, 0x3a in the file.
            int nodeBase = 0x20, fileBase = nodeBase + dBlock.length;
            int nameBase = fileBase + fBlock.length;
            byte[] info = cat(
                be32(nodes.size()), be32(nodeBase),
                be32(nfiles), be32(fileBase),
                be32(sBlock.length), be32(nameBase),
                be16(nfiles), new byte[] {(byte) sync, 0}, zeros(4));
            byte[] out = fdata.toByteArray();
            info = cat(info, dBlock, fBlock, sBlock);
            // The data-offset field at 0xc holds the info length; the constructor adds 0x20 to it,
            // so data begins right after the string table.
            byte[] header = cat(bytes("RARC"), be32(0x20 + info.length + out.length),
                be32(0x20), be32(info.length),
                be32(out.length), be32(out.length),
                be32(0), be32(0));
            return cat(header, info, out);
        }

        private static int soff(String s, Map<String, Integer> soff, ByteArrayOutputStream sblock) {
            // Names are shared: the first use appends the name and a zero byte, and its offset is
            // the table size before appending.
            Integer o = soff.get(s);
            if (o == null) {
                o = sblock.size();
                soff.put(s, o);
                byte[] sb = bytes(s);
                sblock.write(sb, 0, sb.length);
                sblock.write(0);
            }
            return o;
        }

        private static byte[] padded(byte[] b) {
            // Pads to a 32-byte boundary.
            return cat(b, zeros(pad32(b.length)));
        }
    }

    // -------------------------------------------------------------- the disc

    static final class Disc implements AutoCloseable {
        /**
         * id is the first six bytes of the disc. files maps paths such as "/data/option.szs" to
         * {disc offset, length}; the TreeMap keeps them sorted, which fixes the stage order in
         * build.
         */
        final String id;
        final Map<String, long[]> files = new TreeMap<String, long[]>();
        final RandomAccessFile f;

        Disc(File file) throws IOException {
            f = new RandomAccessFile(file, "");
            // A disc that fails here is closed, since no caller gets it to close.
            try {
                byte[] boot = new byte[0x440];
                f.readFully(boot);
                // Compressed image formats are rejected by their leading magic before any table is
                // read.
                if (boot[0] == 'C' && boot[1] == 'I' && boot[2] == 'S' && boot[3] == 'O'
                        || boot[0] == 'R' && boot[1] == 'V' && boot[2] == 'Z') {
                    throw new BuildException(file.getName()
                        + " is a compressed image; it needs to be a plain .iso or .gcm");
                }
                id = latin1(boot, 0, 6);
                // The file table's offset and size are unsigned u32 values at 0x424 and 0x428 of
                // the boot block.
                long fstOff = u32(boot, 0x424) & 0xffffffffL;
                int fstSize = (int) (u32(boot, 0x428) & 0xffffffffL);
                byte[] fst = new byte[fstSize];
                f.seek(fstOff);
                f.readFully(fst);
                // The root entry's third word is the total entry count; the name table follows the
                // entries at count * 12. Entry 0 is the root, so walking starts at 1.
                int rootCount = u32(fst, 8);
                walk(fst, rootCount * 12, 1, rootCount, "/");
            } catch (IOException | RuntimeException e) {
                f.close();
                throw e;
            }
        }

        private int walk(byte[] fst, int names, int i, int end, String prefix) {
            while (i < end) {
                // Each 12-byte entry has a folder flag in its top byte and a name offset in its
                // low 24 bits. A folder's third word is the index just past its last entry, so a
                // folder at 5 with 9 covers entries 6 to 8 and the loop resumes at 9.
                int off = i * 12;
                int word = u32(fst, off);
                long a = u32(fst, off + 4) & 0xffffffffL, b = u32(fst, off + 8) & 0xffffffffL;
                int no = names + (word & 0xffffff);
                String name = latin1(fst, no, indexOfZero(fst, no));
                if ((word >>> 24) != 0) {
                    walk(fst, names, i + 1, (int) b, prefix + name + "/");
                    i = (int) b;
                } else {
                    // For files, a is the disc offset and b the length.
                    files.put(prefix + name, new long[] {a, b});
                    i++;
                }
            }
            return i;
        }

        boolean has(String path) {
            return files.containsKey(path);
        }

        byte[] read(String path) throws IOException {
            long[] loc = files.get(path);
            if (loc == null) {
                throw new BuildException("the disc has no " + path);
            }
            // The whole file is read into memory, with the length cast to int.
            byte[] out = new byte[(int) loc[1]];
            f.seek(loc[0]);
            f.readFully(out);
            return out;
        }

        @Override
        public void close() throws IOException {
            f.close();
        }
    }

    // --------------------------------------------------------------- options

    /**
     * Returns the language's option archive, built from the US one with the
     * European layouts, textures and guide text.
     */
    static byte[] buildOption(byte[] baseArc, byte[] basePal, String code)
            throws BuildException {
        // arc is the US option archive being edited; pal lists the European option archive's files
        // by lowercased path.
        Rarc arc = new Rarc(baseArc);
        Map<String, Ent> pal = new Rarc(basePal).files();

        // timgPal holds the language's own textures and timgOur all US textures, both by bare file
        // name; timgPal is sorted.
        Map<String, byte[]> timgPal = new TreeMap<String, byte[]>();
        Map<String, byte[]> timgOur = new HashMap<String, byte[]>();
        for (Map.Entry<String, Ent> en : pal.entrySet()) {
            if (en.getKey().startsWith("/timg/" + code + "/")) {
                timgPal.put(en.getKey().substring(en.getKey().lastIndexOf('/') + 1), en.getValue().data);
            }
        }
        for (Map.Entry<String, Ent> en : arc.files().entrySet()) {
            if (en.getKey().startsWith("/timg/")) {
                timgOur.put(en.getKey().substring(en.getKey().lastIndexOf('/') + 1), en.getValue().data);
            }
        }

        // the language's own loadmessage, without its European-only entry
        Ent msg = pal.get("/loadmessage_" + code + "");
        if (msg == null) {
            throw new BuildException("no loadmessage_" + code + ".bmg on the European disc");
        }
        byte[] loadmsgBmg = msg.data;
        // The US loadmessage is replaced with the language's file minus the European-only entry,
        // carrying US attributes.
        arc.put("/loadmessage.bmg", convertBmg(loadmsgBmg, arc.get("/loadmessage.bmg"), "loadmessage", LOADMESSAGE_PAL_ONLY));

        // the European-only entry is the guide text, with its help icons marked
        byte[] guideText = rstripSpaces(bmgText(loadmsgBmg, LOADMESSAGE_PAL_ONLY));
        guideText = replaceFirst(guideText, bytes("*"), helpIcon(bytes("*")));
        guideText = replaceFirst(guideText, bytes("@"), helpIcon(bytes("@")));

        // These two European layouts replace the US ones whole, and each texture they use is
        // copied in as well: the language's own copy first, then a shared one under /timg/.
        for (String name : new String[] {"title_1", "load_score"}) {
            String c = "" + name + "_" + code + "";
            Ent src = pal.get(c);
            if (src == null) {
                throw new BuildException("" + c + " on the European disc");
            }
            arc.put("" + name + "", src.data);
            for (Pane p : bloPanes(src.data).values()) {
                String tex = p.tex.toLowerCase(Locale.ROOT);
                if (tex.isEmpty()) {
                    continue;
                }
                byte[] e = timgPal.get(tex);
                if (e == null && pal.containsKey("/timg/" + tex)) {
                    e = pal.get("/timg/" + tex).data;
                }
                if (e != null) {
                    arc.put("/timg/" + tex, e);
                }
            }
        }
        // Every language texture that also exists among the US textures replaces it, even where no
        // copied layout uses it.
        for (Map.Entry<String, byte[]> e : timgPal.entrySet()) {
            if (timgOur.containsKey(e.getKey())) {
                arc.put("/timg/" + e.getKey(), e.getValue());
            }
        }

        for (String screen : new String[] {"load", "option"}) {
            byte[] layout = arc.get("" + screen + "");
            // Nesting is worked out once per screen; resizing panes never changes it, while
            // offsets are read again at each step.
            Map<String, List<String>> children = bloChildren(layout);
            Map<String, String> parent = new HashMap<String, String>();
            for (Map.Entry<String, List<String>> e : children.entrySet()) {
                for (String c : e.getValue()) {
                    parent.put(c, e.getKey());
                }
            }

            // scale picture panes to the European texture size, kept on screen
            for (Map.Entry<String, Pane> entry : new ArrayList<Map.Entry<String, Pane>>(bloPanes(layout).entrySet())) {
                String tag = entry.getKey();
                Pane p = entry.getValue();
                String tex = p.tex.toLowerCase(Locale.ROOT);
                if (!p.kind.equals("") || !timgPal.containsKey(tex) || !timgOur.containsKey(tex)) {
                    continue;
                }
                int[] os = btiSize(timgOur.get(tex));
                int[] ps = btiSize(timgPal.get(tex));
                // A 100-wide pane with a 64-wide US and an 80-wide European texture becomes 125
                // wide, and dx = -floorDiv(25, 2) = -12 keeps it centred.
                int nw = pyRound((double) p.w * ps[0] / os[0]);
                int nh = pyRound((double) p.h * ps[1] / os[1]);
                int dx = -floorDiv(nw - p.w, 2);
                int realLeft = left(layout, tag, parent);
                int newLeft = realLeft + dx;
                // Clamped in screen coordinates to 6 at the left and 594 at the right edge:
                // newLeft 590 with width 20 would end at 610, so it moves back by 16 to 574.
                newLeft += Math.max(0, 6 - newLeft) - Math.max(0, newLeft + nw - 594);
                // The vertical shift centres the new height and is not clamped.
                layout = move(layout, tag, newLeft - realLeft,
                    -floorDiv(nh - p.h, 2), nw, nh, children);
            }

            if (screen.equals("load")) {
                // Each box is widened to its widest child plus 52, centred on its old centre and
                // kept between 24 and 576. Box x 100, width 200, widest child 230: width 282 and x
                // = 100 - 41 = 59. A box with no children gets at least 52.
                for (String tag : new String[] {"", "", ""}) {
                    Map<String, Pane> panes = bloPanes(layout);
                    Pane box = panes.get(tag);
                    int widest = 0;
                    for (String c : children.getOrDefault(tag, new ArrayList<String>())) {
                        widest = Math.max(widest, panes.get(c).w);
                    }
                    widest += 40 + 12;
                    int width = Math.max(box.w, widest);
                    int sx = Math.min(Math.max(box.x - floorDiv(width - box.w, 2), 24), 576 - width);
                    layout = bloSetRect(layout, box.off, sx, box.y, width, box.h);
                    // The signed 16-bit value at off+33 moves right by the width gained, so it
                    // follows the box's new right edge.
                    int glowX = s16(layout, box.off + 33);
                    p16(layout, box.off + 33, glowX + width - box.w);
                    // Children are placed relative to the box and centred: x = floorDiv(width - w,
                    // 2).
                    for (String c : children.getOrDefault(tag, new ArrayList<String>())) {
                        Pane child = bloPanes(layout).get(c);
                        layout = bloSetRect(layout, child.off, floorDiv(width - child.w, 2),
                            child.y, child.w, child.h);
                    }
                }
            }

            if (screen.equals("option")) {
                // bloSetText resizes chunks, so each call gets the layout written by the one
                // before.
                for (String tag : new String[] {"", ""}) {
                    layout = bloSetText(layout, tag, guideText);
                }
            }
            arc.put("" + screen + "", layout);
        }
        return arc.build();
    }

    /**
     * Adds x up the parent chain to get a pane's position on screen; it stops at the top or at a
     * name with no pane.
     */
    private static int left(byte[] blo, String tag, Map<String, String> parent) {
        Map<String, Pane> panes = bloPanes(blo);
        int acc = 0;
        while (tag != null && panes.containsKey(tag)) {
            acc += panes.get(tag).x;
            tag = parent.get(tag);
        }
        return acc;
    }

    /**
     * Children are positioned relative to their parent, so moving them back by the parent's shift
     * keeps them where they were on screen. Only the direct children are touched.
     */
    private static byte[] move(byte[] blo, String tag, int left, int top, int w, int h,
                               Map<String, List<String>> children) {
        Pane p = bloPanes(blo).get(tag);
        byte[] out = bloSetRect(blo, p.off, p.x + left, p.y + top, w, h);
        for (String c : children.getOrDefault(tag, new ArrayList<String>())) {
            Pane child = bloPanes(out).get(c);
            out = bloSetRect(out, child.off, child.x - left, child.y - top,
                child.w, child.h);
        }
        return out;
    }

    // ------------------------------------------------------------------ main

    /** Marks a character as a help icon. */
    static byte[] helpIcon(byte[] ch) {
        // Wraps the character in two markers.
        return cat(bytes(""), ch, bytes(""));
    }

    /** Replaces the first occurrence of from, if there is one. */
    static byte[] replaceFirst(byte[] b, byte[] from, byte[] to) {
        // Returns b itself when from does not occur.
        int i = indexOf(b, from, 0);
        return i < 0 ? b : cat(sub(b, 0, i), to, sub(b, i + from.length, b.length));
    }

    /** Drops trailing spaces. */
    static byte[] rstripSpaces(byte[] b) {
        // Only 0x20 counts as a space; all-space input gives an empty array.
        int end = b.length;
        while (end > 0 && b[end - 1] == 0x20) {
            end--;
        }
        return sub(b, 0, end);
    }

    // ------------------------------------------------------------------ main

    /** Returns why the two images can't be used, or null if they fit. */
    static String checkDiscs(File eu, File us) {
        // Both images are opened and closed again by try-with-resources. Only IOException is
        // caught, and its message, including a BuildException's, becomes the reason.
        try (Disc europe = new Disc(eu); Disc america = new Disc(us)) {
            if (!europe.id.startsWith("")) {
                return L.t(
                    "%s is %s, not the European Super Mario Sunshine (GMSP01)",
                    eu.getName(), europe.id);
            }
            if (!america.id.startsWith("GMSE")) {
                return L.t(
                    "%s is %s, not the North American disc (GMSE01)",
                    us.getName(), america.id);
            }
            return null;
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    /**
     * Builds a pack for each language under outRoot from the European and
     * North American discs.
     */
    static void build(File eu, File us, File outRoot, List<String> langs, Progress progress)
            throws IOException {
        // The disc ids are checked again, so build does not depend on checkDiscs having run first.
        try (Disc europe = new Disc(eu); Disc america = new Disc(us)) {
            if (!europe.id.startsWith("") || !america.id.startsWith("GMSE")) {
                throw new BuildException("need the European (GMSP01) and North American "
                    + "(GMSE01) discs, got " + europe.id + " and " + america.id);
            }
            // Build into a scratch folder and rename over only once every
            // language finished and nothing was cancelled, so a stop never
            // leaves a half-replaced pack next to a whole one.
            File output = new File(outRoot, ".building");
            // Leftovers from a stopped run are removed first, so no stale files join this one.
            deleteRecursive(output);
            output.mkdirs();

            progress.step(L.t("Reading the menus\u2026"), 0.02);
            // The US archives are read once. buildOption parses usOption afresh each time, so each
            // language starts from the unchanged US option archive.
            Rarc usCommon = new Rarc(yaz0Decode(america.read("/data/common.szs")));
            byte[] usOption = yaz0Decode(america.read("/data/option.szs"));
            byte[] euOption = yaz0Decode(europe.read("/data/option.szs"));
            // The same European font file goes into every pack.
            byte[] font = new Rarc(yaz0Decode(europe.read("/data/nintendo.szs")))
                .get("/font/standard_fontex.bfn");

            int done = 0;
            for (String language : langs) {
                if (progress.cancelled()) {
                    return;
                }
                String code = LANGS.get(language);
                progress.step(L.t("Menus and text: %s",
                    language.toUpperCase(Locale.ROOT)), 0.05 + done * 0.25 / langs.size());
                for (String archive : WHOLE) {
                    byte[] blob = europe.read("/data/" + archive + "_" + code + "");
                    if (archive.equals("game_6") || archive.equals("guide")) {
                        // these have to fit the game's 0x64000-byte buffer
                        int unpacked = u32(blob, 4);
                        if (unpacked > 0x64000) {
                            throw new BuildException(archive + "_" + code
                                + " unpacks to more than the game's 0x64000-byte buffer");
                        }
                    }
                    put(output, language, "data/" + archive + "", blob);
                }
                Rarc local = new Rarc(yaz0Decode(europe.read("" + code + "")));
                for (String entry : COMMON_TEXT) {
                    put(output, language, "data/common.szs/2d/" + entry + "",
                        convertBmg(local.get("/" + entry + ""), usCommon.get("" + entry + ""), entry, -1));
                }
                put(output, language, "data/common.szs/2d/wipe_gameover.bti",
                    local.get("/wipe_gameover.bti"));
                put(output, language, "data/nintendo.szs/font/standard_fontex.bfn", font);
                // Stored, not compressed, via yaz0Store.
                put(output, language, "data/option.szs", yaz0Store(buildOption(usOption, euOption, code)));
                done++;
            }

            // Stages come from the US disc in sorted path order, and each is decoded once for all
            // languages; one without a message file is skipped.
            List<String> stages = new ArrayList<String>();
            for (String path : america.files.keySet()) {
                if (path.startsWith("/data/scene/") && path.endsWith("")) {
                    stages.add(path);
                }
            }
            for (int i = 0; i < stages.size(); i++) {
                if (progress.cancelled()) {
                    return;
                }
                String path = stages.get(i);
                progress.step(L.t("Stages: %d of %d",
                    i + 1, stages.size()),
                    0.3 + i * 0.68 / stages.size());
                Rarc usStage = new Rarc(yaz0Decode(america.read(path)));
                if (!usStage.has("/map/message.bmg")) {
                    continue;
                }
                Rarc euStage = new Rarc(yaz0Decode(europe.read(path)));
                for (String language : langs) {
                    // The European stage holds a message file per language, each converted against
                    // the one US message file.
                    byte[] text = convertBmg(euStage.get("/map/message_" + LANGS.get(language) + ""),
                        usStage.get("/map/message.bmg"), path, -1);
                    put(output, language, "data/scene/"
                        + path.substring(path.lastIndexOf('/') + 1) + "/map/message.bmg", text);
                }
            }

            // Runs only after every language and stage finished uncancelled. Each old pack is
            // deleted and the built one renamed over it, then a source.txt naming both disc ids is
            // written inside.
            for (String language : langs) {
                File pack = new File(outRoot, language);
                deleteRecursive(pack);
                if (!new File(output, language).renameTo(pack)) {
                    throw new BuildException("cannot move the " + language + " pack into place");
                }
                try (FileOutputStream stream = new FileOutputStream(new File(pack, "source.txt"))) {
                    stream.write(("Built on this device from your own discs: "
                        + europe.id + " and " + america.id + ".\n").getBytes(StandardCharsets.UTF_8));
                }
            }
            // The scratch folder should be empty by now and is removed.
            deleteRecursive(output);
            progress.step(L.t("Done"), 1.0);
        }
    }

    private static void put(File root, String language, String relative, byte[] data)
            throws IOException {
        // Files land under <root>/<language>/files/<relative>, with missing parent folders created
        // first; an existing file is overwritten.
        File out = new File(root, language + "/files/" + relative);
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            stream.write(data);
        }
    }

    /**
     * Children are deleted before their folder; a path that does not exist is a no-op, and
     * delete's result is not checked.
     */
    static void deleteRecursive(File dir) {
        if (dir.isDirectory()) {
            File[] kids = dir.listFiles();
            if (kids != null) {
                for (File kid : kids) {
                    deleteRecursive(kid);
                }
            }
        }
        dir.delete();
    }

    /** Zero bytes needed to pad n up to a multiple of 32. */
    static int pad32(int n) {
        // Two's complement trick: -n & 31 is the distance to the next multiple of 32. n = 45 gives
        // 19, making 64; n = 64 gives 0.
        return -n & 0x1f;
    }
}
