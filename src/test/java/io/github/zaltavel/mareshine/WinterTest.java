/*
 * Forces the winter theme on and checks that opening the launcher fetches three music files and
 * the overlay frame byte for byte from the Serving rule's server. FORCE and ON are written in one
 * map before the launcher is built. Wait idles the looper until WinterMusic and WinterFrame both
 * report complete, because the downloads finish asynchronously.
 */
package io.github.zaltavel.mareshine;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;


@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class WinterTest {
    private final Context c = RuntimeEnvironment.getApplication();
    @Rule
    public final Serving serving = new Serving();

    @Test
    public void theLauncherFetchesTheWinterMusicAndFrame() throws Exception {
        Map<String, String> s = Settings.read(c);
        s.put(Winter.FORCE, "1");
        s.put(Winter.ON, "1");
        Settings.write(c, s);
        // Only setup is needed, since building the launcher is what starts the fetch.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Wait.until(() -> WinterMusic.complete(c) && WinterFrame.complete(c));
        // The files are numbered 1 to 3. Each copy is compared with the file served at its URL.
        for (int i = 1; i <= 3; i++) {
            String name = "winter_music_" + i + ".ogg";
            assertArrayEquals(Files.readAllBytes(serving.server.file("https://downloads.example/winter/" + name).toPath()),
                    Files.readAllBytes(new File(WinterMusic.dir(c), name).toPath()));
        }
        assertArrayEquals(Files.readAllBytes(serving.server.file("https://downloads.example/winter/overlay.png").toPath()),
                Files.readAllBytes(new File(WinterFrame.dir(c), "overlay.png").toPath()));
    }
}
