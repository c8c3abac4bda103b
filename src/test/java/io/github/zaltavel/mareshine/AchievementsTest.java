/*
 * Tests run under Robolectric on the shared application context and check how unlocked
 * achievements are announced, listed and tied to a game. The tests never play the game: they write
 * the achievement state file straight into the saves folder, then either send the game message
 * 0x8004 or open the achievements screen, and read the texts on screen. A mod folder with "game":
 * true switches which game, and so which list, applies.
 */
package io.github.zaltavel.mareshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {
    private final Context c = RuntimeEnvironment.getApplication();

    /**
     * Writes the whole state file for "sms", so each call replaces the previous unlocked map; json
     * is spliced in as raw object members and must be valid JSON for that.
     */
    private void unlock(String json) throws IOException {
        File f = new File(DataDir.savesDir(c), String.format(Achievements.STATE_FILE, "sms"));
        // Files.write does not create parent folders, so the saves folder is made first.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), ("{\"unlocked\":{" + json + "}}").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void theGameAnnouncesNewUnlocks() throws IOException {
        SunshineActivity game = Robolectric.buildActivity(SunshineActivity.class,
                new Intent(c, SunshineActivity.class).putExtra("sms_disc", "/disc.iso")).setup().get();
        unlock("\"sms_first_shine\":{}");
        // Message 0x8004 makes the game read the state file; only sms_first_shine is unlocked, so
        // the toast names that one.
        game.onUnhandledMessage(0x8004, null);
        String shown = Screen.texts(game.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Achievement unlocked\nFirst Shine"));

        // Four at once (one without a definition) come as one toast that names no secret.
        unlock("\"sms_first_shine\":{},\"sms_coins\":{},\"sms_secret\":{},\"sms_ending\":{},\"unknown\":{}");
        game.onUnhandledMessage(0x8004, null);
        // Runs four seconds of main-looper time before the screen is read, so posted UI work has
        // finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        shown = Screen.texts(game.getWindow().getDecorView());
        // The count of 4 includes the id with no definition, while the secret one's title, Hidden
        // path, must stay out of the toast.
        assertTrue(shown, shown.contains("Secret achievement unlocked\n4 achievements unlocked"));
        assertFalse(shown, shown.contains("Hidden path"));
    }

    @Test
    public void theScreenListsUnlockedLockedAndHiddenOnes() throws IOException {
        // The cheats flag is shown on the screen as "Unlocked with cheats" under the description.
        unlock("\"sms_first_shine\":{\"cheats\":true}");
        AchievementsActivity screen = Robolectric.buildActivity(AchievementsActivity.class).setup().get();
        String shown = Screen.texts(screen.getWindow().getDecorView());
        // The sms list has four definitions and one is unlocked; a locked secret one shows only as
        // "Secret achievement".
        assertTrue(shown, shown.contains("1 of 4 unlocked"));
        assertTrue(shown, shown.contains("First Shine\nCollect your first Shine Sprite.\nUnlocked with cheats"));
        assertTrue(shown, shown.contains("Coin collector\nCollect 100 coins in one level."));
        assertTrue(shown, shown.contains("Secret achievement"));
        assertFalse(shown, shown.contains("Hidden path"));
    }

    /**
     * Makes a mod folder with an empty files folder and a mod.json flagged as a game, then stores
     * "id:1" under Mods.KEY.
     */
    private void gameMod(String id) throws IOException {
        File dir = new File(Mods.dir(c), id);
        new File(dir, "files").mkdirs();
        Files.write(new File(dir, "mod.json").toPath(),
                ("{\"id\":\"" + id + "\",\"game\":true}").getBytes(StandardCharsets.UTF_8));
        Settings.put(c, Mods.KEY, id + ":1");
    }

    @Test
    public void eachGameHasItsOwnListOrNone() throws IOException {
        // Without a game mod the game is "sms"; the sunburn mod has its own list, whose first item
        // is still First Shine, while homebrew has none, so game is null and both lists are empty.
        assertEquals("sms", Achievements.game(c));
        gameMod("sunburn");
        assertEquals("sunburn", Achievements.game(c));
        assertEquals("First Shine", Achievements.load(c).get(0).items.get(0).title);
        gameMod("homebrew");
        assertNull(Achievements.game(c));
        assertTrue(Achievements.load(c).isEmpty());
        assertTrue(Achievements.unlockedIds(c).isEmpty());
    }
}
