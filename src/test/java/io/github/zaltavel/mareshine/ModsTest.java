/*
 * Robolectric tests that drive the mods screens by their visible texts, with mod folders (a
 * mod.json plus files) and Settings seeded before each activity is set up. ModsActivity imports a
 * zip through the document picker, then switches, moves and deletes mods. Their on/off state lives
 * under Mods.KEY as a semicolon-separated list of "id:flag" pairs in display order.
 * ModPageActivity switches one mod and writes its options under Mods.OPTIONS_KEY.
 * LauncherActivity's PLAY prepares a game mod, or fetches a code mod's plugin from the server held
 * by the Serving rule, before it starts SunshineActivity.
 */
package io.github.zaltavel.mareshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.system.Os;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The mods manager, a mod's page, and the preparation of a game mod before PLAY. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class ModsTest {
    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * Starts the local server before each test and stops it after. Only the plugin test uses it,
     * through serving.server.file, to place or damage the file that PLAY downloads.
     */
    @Rule
    public final Serving serving = new Serving();

    /**
     * Creates the parent folders first, so a mod.json can be written into a mod folder that does
     * not exist yet.
     */
    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void modsAreImportedSwitchedMovedAndDeleted() throws Exception {
        // Both mods carry "game":true, and that is what makes switching Frozen on report a
        // conflict with Sunburn later. The imported music mod has no such flag and is never named
        // in that conflict.
        write(new File(Mods.dir(c), "sunburn/mod.json"), "{\"id\":\"sunburn\",\"name\":\"Sunburn\",\"game\":true}");
        new File(Mods.dir(c), "sunburn/files").mkdirs();
        write(new File(Mods.dir(c), "frozen/mod.json"), "{\"id\":\"frozen\",\"name\":\"Frozen\",\"game\":true}");
        new File(Mods.dir(c), "frozen/files").mkdirs();
        // The order of this list sets the numbers the screen shows: "1.  Sunburn" and "2.
        // Frozen". An imported mod is appended as third, switched on.
        Settings.put(c, Mods.KEY, "sunburn:1;frozen:0");
        File zip = new File(c.getCacheDir(), "music.zip");
        // The zip's top folder is the mod id, so the entry unpacks to Mods.dir/music with its
        // files under music/files.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("music/mod.json"));
            out.write("{\"id\":\"music\",\"name\":\"New Music\"}".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("music/files/AudioRes/Stream/bgm.adp"));
            out.write(new byte[] {1, 2, 3});
        }
        // setup() runs create, start and resume, so the list is built from the folders and setting
        // written above.
        ModsActivity mods = Robolectric.buildActivity(ModsActivity.class).setup().get();
        View decor = mods.getWindow().getDecorView();

        Screen.find(decor, "Import mod").performClick();
        // The click must start a picker for a result. The test takes that request and answers it
        // with a file URI for the zip, as a document provider would.
        Intent picker = shadowOf(mods).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(mods).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        // The import finishes asynchronously, so the test polls until the third numbered entry
        // appears. The two spaces after the number match the list's label format.
        Wait.until(() -> Screen.find(decor, "3.  New Music") != null);
        assertTrue(new File(Mods.dir(c), "music/files/AudioRes/Stream/bgm.adp").isFile());
        assertTrue(Settings.read(c).get(Mods.KEY).contains("music:1"));

        // Two games never run together: switching one on offers to switch the other off.
        Screen.find(decor, "2.  Frozen").performLongClick();
        Screen.find(Screen.dialogView(), "Switch on").performClick();
        String shown = Screen.texts(Screen.dialogView());
        assertTrue(shown, shown.contains("Frozen does not work together with: Sunburn."));
        Screen.find(Screen.dialogView(), "Switch the others off").performClick();
        // Only the flags change; the order stays Sunburn, Frozen, Music, and Music remains on.
        assertEquals("sunburn:0;frozen:1;music:1", Settings.read(c).get(Mods.KEY));

        Screen.find(decor, "1.  Sunburn").performLongClick();
        Screen.find(Screen.dialogView(), "Move down").performClick();
        // Moving Sunburn down swaps it with Frozen. Only the start is checked, and the current
        // value doubles as the failure message.
        assertTrue(Settings.read(c).get(Mods.KEY), Settings.read(c).get(Mods.KEY).startsWith("frozen:1;sunburn:0"));
        Screen.find(decor, "3.  New Music").performLongClick();
        Screen.find(Screen.dialogView(), "Delete").performClick();
        // The second Delete belongs to the confirmation dialog, which is now the latest dialog.
        Screen.find(Screen.dialogView(), "Delete").performClick();
        assertFalse(new File(Mods.dir(c), "music").exists());

        // The catalog tab lists the releases, made from the user's disc.
        Screen.find(decor, "SEARCH MODS").performClick();
        shown = Screen.texts(decor);
        assertTrue(shown, shown.contains("Super Mario Eclipse") && shown.contains("Super Mario Tropical Freeze"));
    }

    @Test
    public void aModsPageSwitchesItAndItsOptions() throws Exception {
        // Three options: a toggle, a choice with two values, and a page that nests one more
        // toggle. The page option sits at index 2 of the list.
        write(new File(Mods.dir(c), "colors/mod.json"), "{\"id\":\"colors\",\"name\":\"Colors\",\"options\":["
                + "{\"type\":\"toggle\",\"id\":\"fast\",\"label\":\"Fast water\"},"
                + "{\"type\":\"choice\",\"id\":\"sky\",\"label\":\"Sky\",\"values\":[\"Blue\",\"Red\"]},"
                + "{\"type\":\"page\",\"label\":\"More\",\"options\":[{\"type\":\"toggle\",\"id\":\"deep\",\"label\":\"Deep\"}]}]}");
        ModPageActivity page = Robolectric.buildActivity(ModPageActivity.class,
                new Intent(c, ModPageActivity.class).putExtra(ModPageActivity.EXTRA_ID, "colors")).setup().get();
        View decor = page.getWindow().getDecorView();
        // The mod starts off, so its switch reads "OFF". Tapping it writes "colors:1" into
        // Mods.KEY.
        Screen.find(decor, "OFF").performClick();
        assertTrue(Settings.read(c).get(Mods.KEY).contains("colors:1"));
        Screen.starting(decor, "Fast water").performClick();
        Screen.starting(decor, "Sky").performClick();
        Screen.find(Screen.dialogView(), "Red").performClick();
        // Each option is stored as "modid.optionid=value". A toggle becomes 1, and a choice stores
        // its label in lower case, "Red" becoming "red". Entries follow the order they were set
        // in.
        assertEquals("colors.fast=1;colors.sky=red", Settings.read(c).get(Mods.OPTIONS_KEY));
        Screen.find(decor, "More").performClick();
        Intent sub = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals("colors", sub.getStringExtra(ModPageActivity.EXTRA_ID));
        // EXTRA_PAGE is "2", the page option's position counted from 0, passed as a string.
        assertEquals("2", sub.getStringExtra(ModPageActivity.EXTRA_PAGE));
        ActivityController<ModPageActivity> more = Robolectric.buildActivity(ModPageActivity.class, sub).setup();
        assertTrue(Screen.starting(more.get().getWindow().getDecorView(), "Deep") != null);

        // Back on a page whose mod was deleted meanwhile, the page closes.
        more.pause();
        assertTrue(Mods.delete(Mods.find(c, "colors")));
        more.resume();
        assertTrue(more.get().isFinishing());
    }

    /** A mod's disc in the list is drawn alike every time, not faded by the outline before it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aModsDiscLooksTheSameOnEveryDraw() {
        ModViews.Disc disc = new ModViews.Disc(c);
        disc.set(null, "Colors");
        // Without a layout the view has no size and nothing would be drawn into the 100 by 100
        // bitmap.
        disc.layout(0, 0, 100, 100);
        // Two draws, each into a fresh bitmap, so anything the first draw leaves behind would show
        // up in the second.
        for (int i = 0; i < 2; i++) {
            Bitmap shot = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            disc.draw(new Canvas(shot));
            // Between the label and the outline: the painted disc itself.
            assertEquals(255, Color.alpha(shot.getPixel(50, 3)));
        }
    }

    /**
     * The conversion reads both discs through LanguagePackBuilder.Disc, whose hidden strings (its
     * empty literals, the file mode among them) stop it here: the conversion fails once, the
     * mod's language is prepared, and PLAY goes on with the mod's image, as the code allows.
     */
    @Test
    public void aGameModIsPreparedBeforeItStarts() throws Exception {
        // The North American disc must be present in the rom folder before PLAY is pressed. The
        // mod's own image gets a different id and different level contents.
        Disc.make(new File(DataDir.romDir(c), "GMSE01.iso"), "GMSE01", 0, Map.of("level.szs", new byte[] {1}));
        File image = Disc.make(new File(Mods.dir(c), "sunburn/Super Mario Sunburn v2.0.iso"), "GMSB01", 0,
                Map.of("level.szs", new byte[] {2}));
        // The "image" field names the ISO inside the mod folder that PLAY uses for this mod.
        write(new File(Mods.dir(c), "sunburn/mod.json"),
                "{\"id\":\"sunburn\",\"name\":\"Super Mario Sunburn\",\"image\":\"Super Mario Sunburn v2.0.iso\"}");
        Settings.put(c, Mods.KEY, "sunburn:1");
        // French is chosen and its folder exists, so the language step before the game has a
        // target.
        Settings.put(c, "language", "fr");
        new File(DataDir.languagesDir(c), "fr/files").mkdirs();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The first activity the launcher starts is the intro. It is taken off the queue so the
        // next one checked is the game.
        shadowOf(launcher).getNextStartedActivity(); // the welcome intro
        launcher.findViewById(R.id.btnPlay).performClick();
        assertTrue(Screen.texts(Screen.dialogView()).startsWith("Making Super Mario Sunburn smaller"));
        Wait.until(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SunshineActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(image.isFile());
        // Preparing the mod must leave its image in place and no unpacked "files" folder beside
        // it.
        assertFalse(new File(image.getParentFile(), "files").exists());
    }

    /** A code mod's plugin is fetched and checked at PLAY, and the game gets its copy. */
    @Test
    public void aCodeModsPluginIsFetchedBeforeItStarts() throws Exception {
        Env.install();
        Disc.make(new File(DataDir.romDir(c), "GMSE01.iso"), "GMSE01", 0, Map.of());
        File dir = new File(Mods.dir(c), "tropicalfreeze");
        write(new File(dir, "mod.json"), "{\"id\":\"tropicalfreeze\",\"name\":\"Tropical Freeze\",\"game\":true,\"code\":true}");
        new File(dir, "files").mkdirs();
        Settings.put(c, Mods.KEY, "tropicalfreeze:1");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(launcher).getNextStartedActivity(); // the welcome intro
        launcher.findViewById(R.id.btnPlay).performClick();
        Wait.until(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        // The plugin is saved per ABI, under the device's first supported ABI.
        File plugin = new File(dir, "plugin/" + Build.SUPPORTED_ABIS[0] + "/libtropicalfreeze.so");
        assertTrue(Files.readAllLines(plugin.toPath()).get(0).startsWith("Stand-in for the tropicalfreeze plugin"));
        // Setting up SunshineActivity with the launcher's intent must point SMS_PLUGIN at the copy
        // under the app's files folder, not at the mod folder.
        Robolectric.buildActivity(SunshineActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        assertEquals(new File(c.getFilesDir(), "plugins/tropicalfreeze/libtropicalfreeze.so").getAbsolutePath(),
                Os.getenv("SMS_PLUGIN"));

        // A damaged download is refused, and PLAY ends in a dialog without the game.
        plugin.delete();
        // The served file is replaced with a single byte, so the next download fails its check.
        // The plugin is deleted first so PLAY has to fetch it again.
        Files.write(serving.server.file(ModPlugin.known(c, "tropicalfreeze").url).toPath(), new byte[] {1});
        launcher.findViewById(R.id.btnPlay).performClick();
        Wait.until(() -> Screen.dialog().startsWith("Tropical Freeze needs one more file"));
        // The rejected download is not kept in the mod folder, and no game activity was started.
        assertFalse(plugin.exists());
        assertEquals(null, shadowOf(launcher).getNextStartedActivity());
    }
}
