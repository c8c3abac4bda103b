/*
 * Runs SunshineActivity, GameMenuActivity and SaveStatesActivity under Robolectric in an 800×400
 * dp landscape configuration, without the game's native library. Before each test Env.install()
 * puts an in-memory environment behind Os.getenv, so the variables the activity exports can be
 * read back. game() launches the activity with a disc path in the "sms_disc" extra. The tests
 * check the exported variables and arguments, the no-disc dialog, the replies to numbered messages
 * from the game, the in-game menu's buttons and the save-state slots. Calls into the native
 * library fail here, and two tests rely on that.
 */
package io.github.zaltavel.mareshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.system.Os;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** The game on the SDL stand-in, its in-game menu and its save states. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class GameTest {
    private final Context c = RuntimeEnvironment.getApplication();

    @Before
    public void environment() throws Exception {
        Env.install();
    }

    private SunshineActivity game(String disc) {
        // setup() takes the activity through create, start and resume, so everything done on start
        // has happened when it returns.
        return Robolectric.buildActivity(SunshineActivity.class,
                new Intent(c, SunshineActivity.class).putExtra("sms_disc", disc)).setup().get();
    }

    @Test
    public void theGameStartsWithItsSettingsExported() {
        // Put straight into the map before launch; the test then expects it to be gone, as
        // SMS_OLD_OPTION reads back as null.
        Env.VARS.put("SMS_OLD_OPTION", "stale");
        // The single "mod" setting reaches the game with no other mod folder.
        Settings.put(c, "mod", "/mods/one");
        SunshineActivity game = game("/discs/GMSE01.iso");
        assertEquals("/mods/one", Os.getenv("SMS_MOD"));
        assertEquals(DataDir.settingsFile(c).getAbsolutePath(), Os.getenv("SMS_SETTINGS"));
        assertEquals(DataDir.savesDir(c).getAbsolutePath(), Os.getenv("SMS_SAVE_DIR"));
        assertEquals(DataDir.languagesDir(c).getAbsolutePath(), Os.getenv("SMS_LANGUAGES_DIR"));
        assertEquals("0", Os.getenv("SMS_CODE_MODS"));
        assertEquals(null, Os.getenv("SMS_OLD_OPTION"));
        // The game gets its data folder, the native library folder and the disc path as argument
        // pairs, in this order.
        assertEquals(Arrays.asList("--data", DataDir.get(c).getAbsolutePath(), "--libraries",
                c.getApplicationInfo().nativeLibraryDir, "--disc", "/discs/GMSE01.iso"), Arrays.asList(game.getArguments()));
        assertEquals(Arrays.asList("SDL2", "smsbootstrap"), Arrays.asList(game.getLibraries()));
    }

    @Test
    public void withoutADiscTheGameSaysSoAndCloses() {
        // A blank path counts as no disc: a dialog explains, and nothing is exported.
        SunshineActivity game = game(" ");
        String shown = Screen.texts(Screen.dialogView());
        assertTrue(shown, shown.startsWith("No disc image\nMareshine needs your own Super Mario Sunshine disc image"));
        assertEquals(null, Os.getenv("SMS_SETTINGS"));
        Screen.find(Screen.dialogView(), "Close").performClick();
        assertTrue(game.isFinishing());
    }

    @Test
    public void theGamesCommandsReachTheScreenAndTheSettings() {
        SunshineActivity game = game("/discs/GMSE01.iso");
        // 0x8001 is handled, returning true, and opens the in-game menu.
        assertTrue(game.onUnhandledMessage(0x8001, null));
        assertEquals(GameMenuActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        // The message code sits in the upper byte and the slot in the low byte: (MSG_SAVED << 8) |
        // 2 is shown as "Saved to slot 2".
        game.onUnhandledMessage(0x8002, (SaveStates.MSG_SAVED << 8) | 2);
        assertTrue(Screen.texts(game.getWindow().getDecorView()).contains("Saved to slot 2"));
        game.onUnhandledMessage(0x8008, 1);
        assertTrue(Screen.texts(game.getWindow().getDecorView()).contains("Press SELECT twice to open the menu"));
        game.onUnhandledMessage(0x8003, 1);
        // 0x3C80 splits into the high byte 0x3C = 60, stored as the phone vibration, and the low
        // byte 0x80 = 128, stored as the controller vibration.
        game.onUnhandledMessage(0x8006, 0x3C80);
        assertEquals("128", Settings.read(c).get("SMS_VIBRATION_CONTROLLER"));
        assertEquals("60", Settings.read(c).get("SMS_VIBRATION_PHONE"));
        game.onUnhandledMessage(0x8009, 1);
        assertEquals("1", Settings.read(c).get("SMS_SUBTITLES"));
        Vibrator vibrator = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
        // 0x8005 with 250 starts the phone vibrating, and with 0 stops it.
        game.onUnhandledMessage(0x8005, 250);
        assertTrue(shadowOf(vibrator).isVibrating());
        game.onUnhandledMessage(0x8005, 0);
        assertTrue(!shadowOf(vibrator).isVibrating());
        // 0x8007 and 0x800A are sent with no check on their effect; the test only requires that
        // they do not throw.
        game.onUnhandledMessage(0x8007, 1);
        game.onUnhandledMessage(0x800A, 0);
        // A command the app does not know goes back to SDL.
        assertTrue(!game.onUnhandledMessage(0x9000, null));
    }

    @Test
    public void theMenuResumesSetsTheSoundAndLeadsToTheOtherScreens() throws Exception {
        File folder = new File(c.getCacheDir(), "sync");
        // The sync folder is set in the preferences before the menu opens, so the Sync button has
        // a target and one save file to carry.
        c.getSharedPreferences(Sync.PREFS, Context.MODE_PRIVATE).edit().putString(Sync.FOLDER, folder.getPath()).apply();
        new File(DataDir.savesDir(c), "gms01.sav").getParentFile().mkdirs();
        java.nio.file.Files.write(new File(DataDir.savesDir(c), "gms01.sav").toPath(), new byte[] {1});
        GameMenuActivity menu = Robolectric.buildActivity(GameMenuActivity.class).setup().get();
        View decor = menu.getWindow().getDecorView();

        menu.findViewById(R.id.btnSound).performClick();
        View sheet = Screen.dialogView();
        SeekBar music = (SeekBar) firstSeekBar(sheet);
        // One DPAD_LEFT press on the first slider, the music one, leaves the stored music setting
        // at 90 and its label at 90%.
        music.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("90", Settings.read(c).get(GameAudio.MUSIC));
        assertTrue(Screen.texts(sheet).contains("Music:  90%"));
        ShadowDialog.getLatestDialog().dismiss();

        menu.findViewById(R.id.btnSync).performClick();
        // Syncing finishes later, so Wait.until polls until the hub file exists and the success
        // toast has appeared.
        Wait.until(() -> new File(folder, Sync.HUB).isFile() && ShadowToast.getTextOfLatestToast().startsWith("Saves synced"));

        menu.findViewById(R.id.btnMods).performClick();
        // Mods opens for a result and Graphics opens plainly; both carry in_game=true.
        Intent mods = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(ModsActivity.class.getName(), mods.getComponent().getClassName());
        assertTrue(mods.getBooleanExtra("in_game", false));
        menu.findViewById(R.id.btnGraphics).performClick();
        Intent graphics = shadowOf(menu).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), graphics.getComponent().getClassName());
        assertTrue(graphics.getBooleanExtra("in_game", false));
        assertEquals(View.GONE, menu.findViewById(R.id.btnWarp).getVisibility());
        // The pause is the game's own: without its library the button keeps its state.
        menu.findViewById(R.id.btnPause).performClick();
        assertEquals("PAUSE", menu.findViewById(R.id.btnPause).getContentDescription().toString());

        // Quit returns to the launcher with from_game set and finishes this menu, so the next two
        // checks each build a fresh menu.
        menu.findViewById(R.id.btnQuit).performClick();
        Intent launcher = shadowOf(menu).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), launcher.getComponent().getClassName());
        assertTrue(launcher.getBooleanExtra("from_game", false));
        assertTrue(menu.isFinishing());

        GameMenuActivity again = Robolectric.buildActivity(GameMenuActivity.class).setup().get();
        again.findViewById(R.id.btnRestart).performClick();
        // Restart relaunches with autostart set, while Resume only closes the menu.
        assertTrue(shadowOf(again).getNextStartedActivity().getBooleanExtra("autostart", false));
        GameMenuActivity third = Robolectric.buildActivity(GameMenuActivity.class).setup().get();
        third.findViewById(R.id.btnResume).performClick();
        assertTrue(third.isFinishing());
    }

    /**
     * Searches depth-first, children in index order, checking v itself before its children;
     * returns the first SeekBar found, or null when there is none.
     */
    private static View firstSeekBar(View v) {
        if (v instanceof SeekBar) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = firstSeekBar(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void saveStatesListTheSlotsUpToTheNativeSave() {
        SaveStatesActivity states = Robolectric.buildActivity(SaveStatesActivity.class).setup().get();
        View decor = states.getWindow().getDecorView();
        String shown = Screen.texts(decor);
        // Every slot from 1 to SaveStates.SLOTS is listed, and at least one reads "Empty".
        for (int slot = 1; slot <= SaveStates.SLOTS; slot++) assertTrue(shown, shown.contains("Slot " + slot));
        assertTrue(shown, shown.contains("Empty"));
        boolean delay = SaveStates.delay(c);
        // Tapping the delay row flips the stored setting, whichever way it started.
        Screen.starting(decor, "Save/Load delay").performClick();
        assertEquals(!delay, SaveStates.delay(c));
        Screen.find(decor, "Slot 3").performClick();
        // Making slot 3 the quick slot stores 3 and marks its row with a star.
        Screen.find(Screen.dialogView(), "Use as quick slot").performClick();
        assertEquals(3, SaveStates.quickSlot(c));
        assertTrue(Screen.texts(decor).contains("Slot 3  ★"));
        Screen.find(decor, "Slot 3  ★").performClick();
        // Saving is the game's own work; without its library the code stops at the native call.
        try {
            Screen.find(Screen.dialogView(), "Save here").performClick();
            fail("saved without the game");
        } catch (UnsatisfiedLinkError expected) {
            // Idling runs any work still queued on the main looper before the test ends.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
