/*
 * Checks the joins between components. The launcher must start ShaderService, and both the
 * launcher and the game must show its progress broadcast. The game menu must export the R slider
 * settings to the process environment when paused, and a game mod's language chosen in the mod
 * list must become the game language. Each test sets up the sending side the way it would really
 * arrive, by a broadcast, stored settings or files on disk, then checks the receiving side.
 */
package io.github.zaltavel.mareshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.system.Os;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Parts that are written apart and must meet. */
@RunWith(RobolectricTestRunner.class)
public class WiringTest {
    private final Context c = RuntimeEnvironment.getApplication();

    @Test
    public void theLauncherStartsTheShaderServiceAndShowsItsProgress() throws Exception {
        // A disc with a game id is placed in the ROM folder before the launcher starts.
        Disc.make(new File(DataDir.romDir(c), "GMSE01.iso"), "GMSE01", 0, java.util.Map.of());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // getNextStartedService reads the intent recorded when the launcher started the service.
        // The service itself does not run here.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ShaderService.class.getName(), started.getComponent().getClassName());
        // A good disc hides the info panel; the progress still shows.
        assertEquals(View.GONE, launcher.findViewById(R.id.panelInfo).getVisibility());
        // setPackage keeps the broadcast inside this app. Worked case: 3 done out of 10 total
        // shows as "Compiling shaders: 3 of 10".
        c.sendBroadcast(new Intent(ShaderService.ACTION_PROGRESS).setPackage(c.getPackageName())
                .putExtra(ShaderService.EXTRA_DONE, 3).putExtra(ShaderService.EXTRA_TOTAL, 10));
        // Broadcast receivers run on the main looper, so it is idled before the text is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Screen.find(launcher.getWindow().getDecorView(), "Compiling shaders: 3 of 10").isShown());
    }

    @Test
    public void theGameShowsTheShaderProgress() {
        SunshineActivity game = Robolectric.buildActivity(SunshineActivity.class,
                new Intent(c, SunshineActivity.class).putExtra("sms_disc", "/disc.iso")).setup().get();
        c.sendBroadcast(new Intent(ShaderService.ACTION_PROGRESS).setPackage(c.getPackageName())
                .putExtra(ShaderService.EXTRA_DONE, 3).putExtra(ShaderService.EXTRA_TOTAL, 10));
        shadowOf(Looper.getMainLooper()).idle();
        View text = Screen.find(game.getWindow().getDecorView(), "Compiling shaders: 3 of 10");
        assertTrue(text != null && text.isShown());
    }

    @Test
    public void theGameMenuPushesTheRSlider() throws Exception {
        // Env.install runs first, before the settings are written and the menu is built.
        Env.install();
        Settings.put(c, "SMS_TOUCH_R_SLIDER", "0");
        Settings.put(c, "SMS_TOUCH_R_SLIDE", "0.400");
        // Pausing the menu pushes both settings into the environment, where they arrive unchanged
        // as strings.
        Robolectric.buildActivity(GameMenuActivity.class).setup().pause();
        assertEquals("0", Os.getenv("SMS_TOUCH_R_SLIDER"));
        assertEquals("0.400", Os.getenv("SMS_TOUCH_R_SLIDE"));
    }

    @Test
    public void aGameModsLanguageFromTheModListIsTheGameLanguage() throws IOException {
        File mod = new File(Mods.dir(c), "sunburn");
        new File(mod, "files").mkdirs();
        // "game": true marks the mod as a game mod. The languages/fr/files folder makes French
        // available.
        Files.write(new File(mod, "mod.json").toPath(),
                "{\"id\":\"sunburn\",\"name\":\"Sunburn\",\"game\":true}".getBytes(StandardCharsets.UTF_8));
        new File(DataDir.languagesDir(c), "fr/files").mkdirs();
        ModsActivity mods = Robolectric.buildActivity(ModsActivity.class).setup().get();
        // A long press on the numbered row leads to the language item and then the list of
        // languages.
        Screen.find(mods.getWindow().getDecorView(), "1.  Sunburn").performLongClick();
        Screen.press("Language: English (default)");
        Screen.press("Français");
        assertEquals("fr", Settings.read(c).get(ModLanguage.LANGUAGE));
        // The chosen code is stored and is also returned as the pack code.
        assertEquals("fr", ModLanguage.packCode(c));
    }
}
