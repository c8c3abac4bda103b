/*
 * Tests of the app language. One test picks German in the settings and checks both the rebuilt
 * settings screen and a newly built launcher. It also checks that L.t puts format arguments where
 * each translation places them, including French after L.choose. texts() gathers every string
 * literal from the main Java sources and every android:text value from the layouts, and unescape()
 * turns Java escapes back into characters. The translation test then requires every key in each
 * language table to be one of those texts. The last test drives the A/B swap switch with key
 * events through focus() and press().
 */
package io.github.zaltavel.mareshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The app language: the choice in the settings, the translated texts, and the files. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class LanguageTest {
    private final Context c = RuntimeEnvironment.getApplication();

    @Test
    public void deutschInTheSettingsShowsTheLauncherInGerman() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The OTHER section is opened first, because the language row is only reached from there.
        Screen.starting(s.getWindow().getDecorView(), "OTHER").performClick();
        Screen.starting(s.getWindow().getDecorView(), "App language").performClick();
        Screen.find(Screen.dialogView(), "Deutsch").performClick();
        // The screen is built again in the new language.
        assertTrue(Screen.starting(s.getWindow().getDecorView(), "App-Sprache:  Deutsch") != null);

        // The launcher is built after the change, so its German texts show that the choice was
        // stored and not just applied to the open screen.
        View launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get().getWindow().getDecorView();
        for (String shown : new String[] {"⚠  Keine Disc.", "EINSTELLUNGEN", "BEENDEN", "Version 2.2.0"})
            assertTrue(shown, Screen.starting(launcher, shown) != null);
        // Arguments land where the translation puts them.
        assertEquals("Shader werden kompiliert: 3 von 10", L.t("Compiling shaders: %d of %d", 3, 10));
        assertEquals("Abgleich fehlgeschlagen: offline", L.t("Sync failed: %s", "offline"));
        // After switching to French, "%.2f" turns 1.5 into "1.50". The translation writes "Go" for
        // GB and puts a space before each colon. The last two %s join "a" and "b" into "ab".
        L.choose(c, "fr");
        assertEquals("Fichier : a.iso (1.50 Go)\nChemin : /x\nab",
                L.t("File: %s (%.2f GB)\nPath: %s\n%s%s", "a.iso", 1.5, "/x", "a", "b"));
    }

    /** Every string literal of the app's code, with concatenated pieces joined, and every layout text. */
    private static Set<String> texts() throws Exception {
        Set<String> out = new HashSet<>();
        // This matches one double-quoted literal on a single line. Each character is either
        // anything but a quote, a backslash or a newline, or a backslash followed by any
        // character, so an escaped quote does not end the literal.
        Pattern literal = Pattern.compile("\"((?:[^\"\\\\\\n]|\\\\.)*)\"");
        // The path is relative to the working directory the tests run in, and only entries
        // directly in that folder are read.
        File[] sources = new File("src/main/java/io/github/zaltavel/mareshine").listFiles();
        for (File f : sources) {
            // Joining "…" + "…" first turns a literal split across lines into one text. For
            // example, "Sync " + "failed: %s" becomes "Sync failed: %s", the key a table would
            // use.
            String code = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)
                    .replaceAll("\"\\s*\\+\\s*\"", "");
            for (Matcher m = literal.matcher(code); m.find(); ) out.add(unescape(m.group(1)));
        }
        for (File f : new File("src/main/res/layout").listFiles()) {
            String xml = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            // Layout texts are taken exactly as written, with no unescaping.
            for (Matcher m = Pattern.compile("android:text=\"([^\"]*)\"").matcher(xml); m.find(); ) out.add(m.group(1));
        }
        return out;
    }

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch != '\\') { b.append(ch); continue; }
            char n = s.charAt(++i);
            if (n == 'n') b.append('\n');
            else if (n == 'u') { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
            else b.append(n);
        }
        return b.toString();
    }

    @Test
    public void everyTranslatedTextIsOneTheAppUses() throws Exception {
        Set<String> used = texts();
        // The system choice and English are skipped, and no table file is read for them.
        for (String code : L.CODES) {
            if (code.equals(L.SYSTEM) || code.equals("en")) continue;
            JSONObject table = new JSONObject(new String(Files.readAllBytes(
                    new File("src/main/assets/lang/" + code + ".json").toPath()), StandardCharsets.UTF_8));
            // More than 700 entries are required, which catches a table that is nearly empty or
            // cut short.
            assertTrue(code, table.length() > 700);
            for (Iterator<String> it = table.keys(); it.hasNext(); ) {
                String key = it.next();
                // A key must match a source text exactly, so any change to an English text leaves
                // the old key failing here.
                assertTrue(code + ": stale key " + key, used.contains(key));
            }
        }
    }

    @Test
    public void swappedMenuKeysConfirmWithBAndGoBackWithA() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View decor = s.getWindow().getDecorView();
        Screen.starting(decor, "OTHER").performClick();
        // Turning the swap on, then idling, lets the row be rebuilt with "On" before it is looked
        // up.
        Screen.starting(decor, "Swap A and B in menus:  Off").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View swap = Screen.starting(decor, "Swap A and B in menus:  On");
        focus(s, swap);
        // With the swap on, B confirms. Confirming on this row toggles the swap off, so "0" is
        // stored.
        press(s, KeyEvent.KEYCODE_BUTTON_B);
        assertEquals("0", Settings.read(c).get(MenuKeys.KEY));
        assertTrue(!MenuKeys.swapped());
        // Unswapped again: A confirms and B goes back.
        shadowOf(Looper.getMainLooper()).idle();
        focus(s, Screen.starting(decor, "Swap A and B in menus:  Off"));
        // Now unswapped, A confirms and toggles the swap back on ("1"). With the swap on again,
        // the next A acts as back and finishes the activity.
        press(s, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals("1", Settings.read(c).get(MenuKeys.KEY));
        press(s, KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(s.isFinishing());
    }

    /** The host's activity keeps its own record of the focused view. */
    private static void focus(android.app.Activity a, View v) {
        // requestFocusFromTouch moves real view focus, even in touch mode.
        v.requestFocusFromTouch();
        shadowOf(a).setCurrentFocus(v);
    }

    private static void press(android.app.Activity a, int code) {
        // A down event and then an up event, as a real button press sends them, so either one can
        // trigger the handling.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }
}
