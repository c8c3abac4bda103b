/*
 * Robolectric tests for the three pack installers: LanguagePackActivity copies a picked European
 * disc into the PAL folder, TexturePackActivity downloads a zip from a local server, unpacks it
 * and turns SMS_HD_TEXTURES on, and CutsceneActivity asks for the disc, then fails once it has
 * one. packZip writes a valid one-entry zip of an exact byte size without writing its data, so a
 * large download costs little disk.
 */
package io.github.zaltavel.mareshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.CRC32;

import standin.StandInServer;

/** The language packs, the HD texture packs and the HD cutscenes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class PacksTest {
    private final Context c = RuntimeEnvironment.getApplication();

    /**
     * The European disc is copied in; building then checks both discs through LanguagePackBuilder,
     * whose hidden strings (its empty literals, the file mode among them) stop the job there.
     */
    @Test
    public void theEuropeanDiscIsCopiedInForTheLanguagePacks() throws Exception {
        // The North American disc must be present, or the build button would not become enabled.
        Disc.make(new File(DataDir.romDir(c), "GMSE01.iso"), "GMSE01", 0, Map.of());
        File picked = Disc.make(new File(c.getCacheDir(), "pal.iso"), "GMSP01", 0, Map.of());
        LanguagePackActivity packs = Robolectric.buildActivity(LanguagePackActivity.class).setup().get();
        View decor = packs.getWindow().getDecorView();
        Screen.find(decor, "Select European ISO").performClick();
        Intent picker = shadowOf(packs).getNextStartedActivityForResult().intent;
        shadowOf(packs).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        File copy = new File(DataDir.palDir(c), "GMSP01.iso");
        Wait.until(copy::isFile);
        // The copy must be byte-for-byte the same length as the picked file.
        assertEquals(picked.length(), copy.length());
        Wait.until(() -> Screen.find(decor, "Build language packs").isEnabled());
        // The build runs on the click's thread, so its exception reaches this catch. No French
        // pack folder may be left behind.
        try {
            Screen.find(decor, "Build language packs").performClick();
            fail("built without the hidden strings");
        } catch (IllegalArgumentException hidden) {
            assertTrue(hidden.getMessage(), hidden.getMessage().startsWith("Illegal mode \"\""));
        }
        assertFalse(new File(DataDir.languagesDir(c), "fr/files").isDirectory());
    }

    /** A zip of exactly the pack's size: one stored texture of zeros, its data left as a hole. */
    private static void packZip(File zip, long size) throws Exception {
        byte[] name = "tex1_64x64_0123456789abcdef_0.png".getBytes(StandardCharsets.US_ASCII);
        // The overhead is a 30-byte local header, a 46-byte central entry and a 22-byte end
        // record, with the name stored twice. The name is 33 bytes, so data = size - 164, and the
        // file ends exactly at size.
        long data = size - (30 + 46 + 22 + 2L * name.length);
        CRC32 crc = new CRC32();
        byte[] zeros = new byte[1 << 20];
        // The CRC covers data zero bytes, fed in 1 MiB chunks, with the last chunk cut to what is
        // left.
        for (long left = data; left > 0; left -= zeros.length) crc.update(zeros, 0, (int) Math.min(zeros.length, left));
        ByteBuffer local = ByteBuffer.allocate(30 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        // Local header: version 1.0 needed, no flags, method 0 (stored), time and date 0, then CRC
        // and equal compressed and uncompressed sizes. The sizes are cast to int, so they keep the
        // low 32 bits the fields hold.
        local.putInt(0x04034b50).putShort((short) 10).putShort((short) 0).putShort((short) 0).putInt(0)
                .putInt((int) crc.getValue()).putInt((int) data).putInt((int) data)
                .putShort((short) name.length).putShort((short) 0).put(name);
        ByteBuffer central = ByteBuffer.allocate(46 + name.length + 22).order(ByteOrder.LITTLE_ENDIAN);
        // Central directory entry: made by 2.0, needs 1.0, stored, the same CRC and sizes, no
        // extra field or comment, disk 0, no attributes, and local header offset 0.
        central.putInt(0x02014b50).putShort((short) 20).putShort((short) 10).putShort((short) 0).putShort((short) 0)
                .putInt(0).putInt((int) crc.getValue()).putInt((int) data).putInt((int) data)
                .putShort((short) name.length).putShort((short) 0).putShort((short) 0).putShort((short) 0)
                .putShort((short) 0).putInt(0).putInt(0).put(name);
        // End record: one entry on this disk and in total. The directory size is 46 + 33 = 79, and
        // the directory starts right after the local header and the data, at 63 + data.
        central.putInt(0x06054b50).putShort((short) 0).putShort((short) 0).putShort((short) 1).putShort((short) 1)
                .putInt(46 + name.length).putInt((int) (30 + name.length + data)).putShort((short) 0);
        zip.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(zip, "rw")) {
            out.write(local.array());
            // Seeking past the data leaves a hole that reads back as zeros, which matches the CRC
            // computed above.
            out.seek(30 + name.length + data);
            out.write(central.array());
        }
    }

    @Test
    public void theHdTexturePackIsDownloadedUnpackedAndSwitchedOn() throws Exception {
        // This test starts its own server, since the class has no Serving rule.
        StandInServer server = StandInServer.start(new File(c.getCacheDir(), "server"));
        try {
            // The zip is placed at the path the server serves for the pack's url, at exactly the
            // pack's advertised size.
            packZip(server.file(TexturePackActivity.P1080.url), TexturePackActivity.P1080.size);
            // Starting from "0" shows that the install itself turns the textures on.
            Settings.put(c, "SMS_HD_TEXTURES", "0");
            TexturePackActivity install = Robolectric.buildActivity(TexturePackActivity.class,
                    new Intent(c, TexturePackActivity.class).putExtra(TexturePackActivity.EXTRA_JOB, TexturePackActivity.JOB_1080))
                    .setup().get();
            View decor = install.getWindow().getDecorView();
            // Waiting for either outcome means a failure ends the wait, and the next assert then
            // reports it.
            Wait.until(() -> Screen.starting(decor, "HD texture pack (1080p) installed") != null
                    || Screen.starting(decor, "Failed") != null);
            assertTrue(Screen.starting(decor, "HD texture pack (1080p) installed (0.68 GB).") != null);
            assertEquals("1080", TexturePackActivity.installedPack(c));
            assertTrue(new File(DataDir.texturesDir(c), "GMS/tex1_64x64_0123456789abcdef_0.png").isFile());
            assertEquals("1", Settings.read(c).get("SMS_HD_TEXTURES"));
            // The downloaded zip is removed once it has been unpacked.
            assertFalse(new File(DataDir.texturesDir(c), ".downloads/GMS_1080.zip").exists());
        } finally {
            server.stop();
        }
    }

    /**
     * Installing reads the movies from the disc through LanguagePackBuilder.Disc, whose hidden
     * strings stop it there; without a disc it asks for one first.
     */
    @Test
    public void hdCutscenesAreMadeFromTheDisc() throws Exception {
        // The same job intent is used for both launches, before and after the disc exists.
        Intent job = new Intent(c, CutsceneActivity.class).putExtra(CutsceneActivity.EXTRA_JOB, CutsceneActivity.JOB_INSTALL);
        View decor = Robolectric.buildActivity(CutsceneActivity.class, job).setup().get().getWindow().getDecorView();
        Wait.until(() -> Screen.starting(decor,
                "The HD cutscenes are made from your own North American disc image (GMSE01).") != null);
        // With the disc now in the rom folder, the second launch goes past the request and fails.
        // The hd_cutscenes setting stays unset.
        Disc.make(new File(DataDir.romDir(c), "GMSE01.iso"), "GMSE01", 0, Map.of());
        View again = Robolectric.buildActivity(CutsceneActivity.class, job).setup().get().getWindow().getDecorView();
        Wait.until(() -> Screen.starting(again, "Failed: ") != null);
        assertEquals(null, Settings.read(c).get("hd_cutscenes"));
    }
}
