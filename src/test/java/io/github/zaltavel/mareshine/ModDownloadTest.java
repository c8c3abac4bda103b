/*
 * Tests of installing mods from the catalog's patch releases. discImageAndPatch() builds the
 * user's disc, a modded image that differs in one run of bytes, and an xdelta3 patch between them,
 * made by running the xdelta3 program. The update test serves a catalog, a redirect and a zip
 * archive through the Serving rule, with version 1.0 installed and half of the 1.1 archive already
 * in a .part file. It then walks from the launcher's update dialog to the installed image. A
 * second test checks that a malformed VCDIFF delta is refused. A third test serves a 7z archive
 * through the Picked provider and installs it from there.
 */
package io.github.zaltavel.mareshine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;

import org.json.JSONArray;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;


/**
 * A mod from the catalog: the update check finds it, then it is downloaded, patched and installed;
 * or the user downloads it by hand and picks the archive.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class ModDownloadTest {
    private final Context c = RuntimeEnvironment.getApplication();
    @Rule
    public final Serving serving = new Serving();

    private static String md5(byte[] data) throws Exception {
        // BigInteger(1, …) reads the digest as positive, and %032x pads it to 32 hex digits, so a
        // digest whose first byte is 0x0a prints as "0a…" and not "a…".
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    /** The user's disc, a mod's image made from it, and the xdelta3 patch between them. */
    private File[] discImageAndPatch(String name) throws Exception {
        byte[] level = new byte[200_000];
        // Seed 3 gives the same 200,000 bytes on every run.
        new Random(3).nextBytes(level);
        File disc = Disc.make(new File(DataDir.romDir(c), "GMSE01.iso"), "GMSE01", 0, Map.of("level.szs", level));
        byte[] changed = level.clone();
        // The fill ends before index 9000, so the 4000 bytes at 5000 to 8999 become 7. That is the
        // only difference between the disc and the modded image.
        Arrays.fill(changed, 5000, 9000, (byte) 7);
        File image = Disc.make(new File(c.getCacheDir(), name + ".iso"), "GMSE01", 0, Map.of("level.szs", changed));
        File patch = new File(c.getCacheDir(), name + ".xdelta");
        // -e encodes, -s names the source, and -f overwrites an existing patch. Exit code 0 is
        // required, which means xdelta3 must be on the path of the machine running the tests.
        assertEquals(0, new ProcessBuilder("xdelta3", "-f", "-e", "-s", disc.getPath(), image.getPath(), patch.getPath())
                .redirectErrorStream(true).start().waitFor());
        return new File[] {disc, image, patch};
    }

    @Test
    public void aCatalogUpdateIsFoundDownloadedAndInstalled() throws Exception {
        File[] made = discImageAndPatch("testmod");
        File disc = made[0], modded = made[1], patch = made[2];
        // The archive sits behind a redirect, as download hosts keep it.
        File archive = serving.server.file("https://cdn.example/files/testmod-1.1.zip");
        archive.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("patch/testmod.xdelta"));
            zip.write(Files.readAllBytes(patch.toPath()));
        }
        File hop = serving.server.file("https://mods.example/testmod.zip.redirect");
        hop.getParentFile().mkdirs();
        // The hop's file holds only the URL where the archive really sits.
        Files.write(hop.toPath(), "https://cdn.example/files/testmod-1.1.zip".getBytes(StandardCharsets.UTF_8));
        byte[] zipped = Files.readAllBytes(archive.toPath());
        // size and md5 describe the zip file itself, patch is the entry path inside it, sourceMd5
        // is the disc's digest, and resultMd5 with imageSize describe the expected modded image.
        JSONObject release = new JSONObject().put("id", "testmod").put("name", "Test Mod").put("version", "1.1")
                .put("urls", new JSONArray().put("https://mods.example/testmod.zip")).put("file", "testmod.zip")
                .put("size", zipped.length).put("md5", md5(zipped)).put("patch", "patch/testmod.xdelta")
                .put("sourceMd5", md5(Files.readAllBytes(disc.toPath())))
                .put("resultMd5", md5(Files.readAllBytes(modded.toPath())))
                .put("imageSize", modded.length()).put("image", "testmod.iso");
        File catalog = serving.server.file(ModUpdates.CATALOG);
        catalog.getParentFile().mkdirs();
        Files.write(catalog.toPath(), new JSONObject().put("releases", new JSONArray().put(release)).toString()
                .getBytes(StandardCharsets.UTF_8));
        // Version 1.0 is installed; half of 1.1 came down in an earlier run.
        File installed = new File(Mods.dir(c), "testmod/mod.json");
        installed.getParentFile().mkdirs();
        Files.write(installed.toPath(), "{\"id\":\"testmod\",\"name\":\"Test Mod\",\"version\":\"1.0\",\"image\":\"testmod.iso\"}"
                .getBytes(StandardCharsets.UTF_8));
        File part = new File(Mods.dir(c), ".downloads/testmod.zip.part");
        part.getParentFile().mkdirs();
        // Integer division keeps the first half; a 10,001-byte archive, for example, leaves 5,000
        // bytes in the .part file.
        Files.write(part.toPath(), Arrays.copyOf(zipped, zipped.length / 2));

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Wait.until(() -> Screen.dialog().contains("There is an update for your mods."));
        Screen.press("Show");
        Intent shown = shadowOf(launcher).getNextStartedActivity();
        ModsActivity mods = Robolectric.buildActivity(ModsActivity.class, shown).setup().get();
        Wait.until(() -> Screen.dialog().contains("Update Test Mod?\n1.0 → 1.1"));
        Screen.press("Update");
        ModInstallActivity install = Robolectric.buildActivity(ModInstallActivity.class,
                shadowOf(mods).getNextStartedActivity()).setup().get();
        View decor = install.getWindow().getDecorView();
        Wait.until(() -> Screen.starting(decor, "Test Mod is installed and switched on.") != null);
        // The installed image must match the modded image byte for byte.
        assertArrayEquals(Files.readAllBytes(modded.toPath()),
                Files.readAllBytes(new File(Mods.dir(c), "testmod/testmod.iso").toPath()));
        assertEquals("1.1", new JSONObject(new String(Files.readAllBytes(installed.toPath()), StandardCharsets.UTF_8))
                .getString("version"));
        // The stored mods setting must list testmod with ":1", and the install screen reports it
        // as switched on.
        assertTrue(Settings.read(c).get(Mods.KEY), Settings.read(c).get(Mods.KEY).contains("testmod:1"));
    }

    /** The files the system picker hands back, with their names and sizes. */
    public static class Picked extends ContentProvider {
        /**
         * The field is static so that the provider instance Robolectric creates reads the file the
         * test set.
         */
        static File file;

        @Override public boolean onCreate() { return true; }

        /**
         * Every query returns one row with the file's size and name, whatever URI or columns are
         * asked for.
         */
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.SIZE, OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {file.length(), file.getName()});
            return cursor;
        }

        /**
         * Each open returns a read-only descriptor of the same file.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return "application/x-7z-compressed"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A delta whose window claims more than any encoder writes is a broken delta, told as such. */
    @Test
    public void aPatchClaimingAHugeWindowIsRefused() throws Exception {
        File source = new File(c.getCacheDir(), "source.bin");
        Files.write(source.toPath(), new byte[16]);
        // The header, then a window with no segment that claims 2^31 - 1 bytes and has no sections.
        byte[] delta = {(byte) 0xD6, (byte) 0xC3, (byte) 0xC4, 0, 0,
                0, 9, (byte) 0x87, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x7F, 0, 0, 0, 0};
        try {
            // apply must throw VcdiffException; reaching fail means it went on and produced
            // output.
            Vcdiff.apply(source, new ByteArrayInputStream(delta), new File(c.getCacheDir(), "out.bin"), null);
            fail("a broken delta was applied");
        } catch (Vcdiff.VcdiffException expected) {
        }
    }

    @Test
    public void aDownloadedArchiveIsPickedAndInstalled() throws Exception {
        File[] made = discImageAndPatch("hand");
        File disc = made[0], modded = made[1], patch = made[2];
        File archive = new File(c.getCacheDir(), "handmod.7z");
        // A 7z archive built with Commons Compress, holding the patch at patches/hand.xdelta as
        // the release names it.
        try (SevenZOutputFile out = new SevenZOutputFile(archive)) {
            out.putArchiveEntry(out.createArchiveEntry(patch, "patches/hand.xdelta"));
            out.write(Files.readAllBytes(patch.toPath()));
            out.closeArchiveEntry();
        }
        byte[] packed = Files.readAllBytes(archive.toPath());
        JSONObject release = new JSONObject().put("id", "handmod").put("name", "Hand Mod").put("version", "1.0")
                .put("author", "Someone").put("file", "handmod.7z").put("size", packed.length).put("md5", md5(packed))
                .put("patch", "patches/hand.xdelta").put("sourceMd5", md5(Files.readAllBytes(disc.toPath())))
                .put("resultMd5", md5(Files.readAllBytes(modded.toPath()))).put("imageSize", modded.length())
                .put("image", "handmod.iso");
        // The catalog is written straight into the local catalog file and is not served, so the
        // search list reads it without a download.
        Files.write(Mods.catalogFile(c).toPath(), new JSONObject().put("releases", new JSONArray().put(release))
                .toString().getBytes(StandardCharsets.UTF_8));
        Picked.file = archive;
        // The provider is registered under the "picked" authority, matching the content URI
        // returned by the picker below.
        Robolectric.setupContentProvider(Picked.class, "picked");

        ModsActivity mods = Robolectric.buildActivity(ModsActivity.class).setup().get();
        View decor = mods.getWindow().getDecorView();
        Screen.find(decor, "SEARCH MODS").performClick();
        Screen.find(decor, "Hand Mod  1.0").performClick();
        Screen.press("Pick downloaded file");
        Intent picker = shadowOf(mods).getNextStartedActivityForResult().intent;
        shadowOf(mods).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://picked/handmod.7z")));
        ModInstallActivity install = Robolectric.buildActivity(ModInstallActivity.class,
                shadowOf(mods).getNextStartedActivity()).setup().get();
        View screen = install.getWindow().getDecorView();
        Wait.until(() -> Screen.starting(screen, "Hand Mod is installed and switched on.") != null);
        // The install screen tells the user that the picked archive is no longer needed.
        assertTrue(Screen.texts(screen).contains("The downloaded file is not needed any more and can be deleted."));
        assertArrayEquals(Files.readAllBytes(modded.toPath()),
                Files.readAllBytes(new File(Mods.dir(c), "handmod/handmod.iso").toPath()));
        // The archive is still in place, so the install did not delete the picked file.
        assertTrue(archive.isFile());
    }
}
