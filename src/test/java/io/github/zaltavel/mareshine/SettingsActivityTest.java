/*
 * Drives the settings screen in an 800x400 dp landscape configuration by clicking views found by
 * the start of their text, then checks the outcome in the stored settings or in the next started
 * intent. click fails the test when no view matches, and opened turns the next started intent into
 * a short class name plus its job extra. The three tests cover each tab's switches and screen
 * links, the result the launcher gets back when it opens settings for a result, and how a tour
 * step picks its tab and hands on to the next screen.
 */
package io.github.zaltavel.mareshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class SettingsActivityTest {
    private final Context c = RuntimeEnvironment.getApplication();

    private static void click(Activity a, String text) {
        // Screen.starting searches from the window's decor view, so the row may sit anywhere on
        // screen. The label is also the assertion message, so a failure names the missing text.
        View v = Screen.starting(a.getWindow().getDecorView(), text);
        assertTrue(text, v != null);
        v.performClick();
    }

    private static String opened(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        // Worked case: a TexturePackActivity intent with job extra 4k gives ".TexturePackActivity
        // 4k", and without the extra only the class name remains. getNextStartedActivity takes the
        // intent off the queue, so each call reads the next one.
        return next.getComponent().getShortClassName() + (next.hasExtra("job") ? " " + next.getStringExtra("job") : "");
    }

    @Test
    public void eachTabWritesItsSwitchesAndOpensItsScreens() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A switch label ends with its current state after two spaces. Clicking "…: Off" turns it
        // on and stores "1".
        click(s, "Beta versions:  Off");
        assertEquals("1", Settings.read(c).get(Updates.BETA_SETTING));
        click(s, "Build language packs");
        assertEquals(".LanguagePackActivity", opened(s));

        // The tab is clicked before its rows are searched for.
        click(s, "VIDEO");
        click(s, "fxaa:  Off");
        assertEquals("1", Settings.read(c).get("fxaa"));
        click(s, "Install the 4K pack");
        assertEquals(".TexturePackActivity 4k", opened(s));

        click(s, "INPUT");
        click(s, "Gyro aiming:  Off");
        assertEquals("1", Settings.read(c).get("SMS_GYRO_AIM"));
        click(s, "Calibrate gyro");
        assertEquals(".GyroCalibrateActivity", opened(s));

        click(s, "MODS");
        // This switch starts On, so one click stores "0".
        click(s, "Check for mod updates daily:  On");
        assertEquals("0", Settings.read(c).get(ModsActivity.AUTO_UPDATES_KEY));
        click(s, "Open mods");
        assertEquals(".ModsActivity", opened(s));

        click(s, "OTHER");
        click(s, "Swap A and B in menus:  Off");
        assertEquals("1", Settings.read(c).get(MenuKeys.KEY));
        // MenuKeys reflects the new value straight after the click.
        assertTrue(MenuKeys.swapped());
        click(s, "Wi-Fi sync");
        assertEquals(".WifiSyncActivity", opened(s));
        click(s, "Reset all settings");
        // Screen.press confirms the reset dialog. Afterwards the swap reads off again, so the
        // reset also reaches MenuKeys.
        Screen.press("Reset");
        assertFalse(MenuKeys.swapped());
    }

    @Test
    public void theLauncherRunsTheActionsItGetsBack() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        click(launcher, "SETTINGS");
        // The launcher opens settings for a result. The recorded intent is reused to build
        // SettingsActivity, so it gets the same extras.
        ShadowActivity.IntentForResult asked = shadowOf(launcher).getNextStartedActivityForResult();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, asked.intent).setup().get();
        click(s, "Disc image");
        assertTrue(s.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        Intent result = shadowOf(s).getResultIntent();
        // Settings does not pick the disc itself. It finishes with RESULT_OK and an action extra,
        // and the launcher acts on it.
        assertEquals("pick_iso", result.getStringExtra("action"));
        // Handing the result back to the launcher must make it start a document picker for a
        // result.
        shadowOf(launcher).receiveResult(asked.intent, Activity.RESULT_OK, result);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(launcher).getNextStartedActivityForResult().intent.getAction());

        SettingsActivity inGame = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(c, SettingsActivity.class).putExtra("in_game", true)).setup().get();
        // With in_game set, the disc image row is absent and the game language row is present.
        assertNull(Screen.starting(inGame.getWindow().getDecorView(), "Disc image"));
        assertTrue(Screen.starting(inGame.getWindow().getDecorView(), "Game language") != null);
    }

    @Test
    public void aTourStepOpensItsTabAndLeadsOn() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(c, SettingsActivity.class).putExtra(Tour.EXTRA, Tour.SETTINGS)).setup().get();
        View decor = s.getWindow().getDecorView();
        // The SETTINGS step opens the MODS tab. A view's text names the screen, the tab and the
        // row it points at.
        assertTrue(Screen.starting(decor, "Open mods") != null);
        assertTrue(Screen.starting(decor, "Settings, MODS, Open mods.") != null);
        // Back does not close the screen during a tour. Next is what leaves: it starts
        // ModsActivity with the SEARCH step and finishes this screen.
        s.onBackPressed();
        assertTrue(!s.isFinishing());
        click(s, "Next");
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(".ModsActivity", next.getComponent().getShortClassName());
        assertEquals(Tour.SEARCH, next.getStringExtra(Tour.EXTRA));
        assertTrue(s.isFinishing());

        SettingsActivity gyro = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(c, SettingsActivity.class).putExtra(Tour.EXTRA, Tour.GYRO_LOOK)).setup().get();
        // The GYRO_LOOK step shows the look sensitivity row at 50. Got it ends the step by
        // finishing.
        assertTrue(Screen.starting(gyro.getWindow().getDecorView(), "Looking around (Y) sensitivity:  50") != null);
        click(gyro, "Got it");
        assertTrue(gyro.isFinishing());
    }
}
