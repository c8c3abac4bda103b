/*
 * Covers DiscCheck's verdicts on images built with Disc.make, Vcdiff.apply against patches made by
 * the external xdelta3 command, and UriCopy copying a picked file into the app's files. Each test
 * writes its inputs under the app's cache and checks results by exact message text, byte
 * comparison, MD5 and reported progress.
 */
package io.github.zaltavel.mareshine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** The disc image's checks, the patches made from it, and the copy of a picked file. */
@RunWith(RobolectricTestRunner.class)
public class DiscCheckTest {
    private final Context c = RuntimeEnvironment.getApplication();

    @Test
    public void theHeaderTellsWhatTheImageIs() throws IOException {
        File dir = c.getCacheDir();
        // The three images after this one differ from it only in the ID or the revision byte, and
        // each gets its own message.
        DiscCheck.Result ok = DiscCheck.checkHeader(Disc.make(new File(dir, "a.iso"), "GMSE01", 0, Map.of()));
        assertTrue(ok.ok);
        assertFalse(ok.plainIso);
        assertTrue(ok.summary, ok.summary.startsWith("Super Mario Sunshine, North America (GMSE01, revision 0), ISO image"));
        assertEquals("This is the European release (GMSP01). The port needs the North American release, GMSE01.",
                DiscCheck.checkHeader(Disc.make(new File(dir, "b.iso"), "GMSP01", 0, Map.of())).summary);
        assertEquals("This is revision 1. The port needs revision 0 of GMSE01.",
                DiscCheck.checkHeader(Disc.make(new File(dir, "c.iso"), "GMSE01", 1, Map.of())).summary);
        assertEquals("This is a different GameCube game (GALE01), not Super Mario Sunshine.",
                DiscCheck.checkHeader(Disc.make(new File(dir, "d.iso"), "GALE01", 0, Map.of())).summary);
        // 0x8440 bytes that begin with 'R', 'V', 'Z', 1 are read as a compressed image and
        // refused.
        byte[] rvz = new byte[0x8440];
        rvz[0] = 'R'; rvz[1] = 'V'; rvz[2] = 'Z'; rvz[3] = 1;
        DiscCheck.Result compressed = DiscCheck.checkStream(new ByteArrayInputStream(rvz), rvz.length);
        assertFalse(compressed.ok);
        assertTrue(compressed.summary.startsWith("This file is a RVZ image"));
        // 100 zero bytes are not recognised as any disc image.
        assertEquals("This is not a GameCube disc image.",
                DiscCheck.checkStream(new ByteArrayInputStream(new byte[100]), 100).summary);
    }

    @Test
    public void vcdiffRebuildsWhatXdelta3Encoded() throws Exception {
        File dir = c.getCacheDir();
        byte[] old = new byte[300_000];
        new Random(1).nextBytes(old);
        byte[] fresh = old.clone();
        // Flips 20 bytes, every 9973 bytes from 1000 to 190,487, leaving the rest of the 300,000
        // random bytes as they were.
        for (int i = 1000; i < 200_000; i += 9973) fresh[i] ^= 0x5a;
        File source = new File(dir, "source.bin"), target = new File(dir, "target.bin");
        Files.write(source.toPath(), old);
        Files.write(target.toPath(), fresh);
        // Each patch is made twice, with xdelta3's secondary compression off and with lzma, and
        // both must apply; the test needs xdelta3 on the PATH.
        for (String secondary : new String[] {"none", "lzma"}) {
            File patch = new File(dir, "patch-" + secondary);
            Process p = new ProcessBuilder("xdelta3", "-f", "-e", "-S", secondary, "-s", source.getPath(),
                    target.getPath(), patch.getPath()).redirectErrorStream(true).start();
            // xdelta3 must exit with 0; its output is merged into one stream and not read.
            assertEquals(0, p.waitFor());
            File out = new File(dir, "out-" + secondary);
            List<Long> progress = new ArrayList<>();
            // apply returns the output's MD5 as hex and reports progress as counts of output
            // bytes.
            String md5 = Vcdiff.apply(source, Files.newInputStream(patch.toPath()), out, n -> progress.add(n));
            assertArrayEquals(fresh, Files.readAllBytes(out.toPath()));
            // %032x keeps leading zeros, giving exactly 32 lowercase hex digits.
            assertEquals(String.format("%032x", new java.math.BigInteger(1,
                    java.security.MessageDigest.getInstance("MD5").digest(fresh))), md5);
            // The last progress report is the full 300,000-byte length.
            assertEquals(fresh.length, (long) progress.get(progress.size() - 1));
        }
        try {
            // Four bytes that do not begin a VCDIFF stream are refused with this exact message.
            Vcdiff.apply(source, new ByteArrayInputStream(new byte[] {1, 2, 3, 4}), new File(dir, "x"), n -> true);
            fail("a broken patch was applied");
        } catch (Vcdiff.VcdiffException e) {
            assertEquals("not a VCDIFF delta", e.getMessage());
        }
    }

    @Test
    public void aPickedFileIsCopiedWholeOrNotAtAll() throws IOException {
        File picked = new File(c.getCacheDir(), "picked.iso");
        byte[] data = new byte[3_000_000];
        new Random(2).nextBytes(data);
        Files.write(picked.toPath(), data);
        File target = new File(c.getFilesDir(), "iso/GMSE01.iso");
        target.getParentFile().mkdirs();
        List<Long> copied = new ArrayList<>();
        UriCopy.copy(c.getContentResolver(), Uri.fromFile(picked), target, copied::add);
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        // 3,000,000 bytes are reported after each full MiB, 1,048,576 and 2,097,152, and then once
        // at the end.
        assertEquals(List.of(1L << 20, 2L << 20, 3_000_000L), copied);
        try {
            // A callback that throws stops the copy; the exception reaches the caller unchanged,
            // no .tmp file is left, and the target still holds the full data.
            UriCopy.copy(c.getContentResolver(), Uri.fromFile(picked), target, n -> { throw new IllegalStateException("stop"); });
            fail();
        } catch (IllegalStateException e) {
            assertFalse(new File(target.getPath() + ".tmp").exists());
            assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        }
    }
}
