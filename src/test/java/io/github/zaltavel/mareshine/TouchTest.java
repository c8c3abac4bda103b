/*
 * Checks the touch controls' alternative style, which is selected by the SMS_TOUCH_STYLE setting.
 * The layout editor must draw it and save its layout, and the intro chapter must walk through it
 * and store the user's choice. draw renders an activity's window into an offscreen bitmap that is
 * then thrown away, so the drawing code runs and any exception fails the test.
 */
package io.github.zaltavel.mareshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** The touch controls in the GameCube style: the layout editor and the intro chapter about it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class TouchTest {
    private final Context c = RuntimeEnvironment.getApplication();

    static void draw(Activity a) {
        View decor = a.getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1x1, because createBitmap rejects a zero size when
        // the view has not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
    }

    @Test
    public void theEditorDrawsTheGameCubeStyleAndSavesTheLayout() {
        Settings.put(c, "SMS_TOUCH_STYLE", "gamecube");
        TouchLayoutActivity editor = Robolectric.buildActivity(TouchLayoutActivity.class).setup().get();
        draw(editor);
        // Every control but the on-screen keys has its GameCube shape.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        for (TouchDraw.Elem e : TouchDraw.defaults())
            assertEquals(e.name, !List.of("START", "HUD", "MENU", "SAVE", "LOAD").contains(e.name),
                    TouchDraw.drawGc(canvas, new Paint(), e, 50, 50, 20, 255, 6));
        Screen.find(editor.getWindow().getDecorView(), "Save").performClick();
        Map<String, String> s = Settings.read(c);
        assertEquals("gamecube", s.get("SMS_TOUCH_STYLE"));
        // The layout is stored under a key for the style. Every default element must appear in it
        // as name=.
        String layout = s.get("SMS_TOUCH_LAYOUT_GAMECUBE");
        for (TouchDraw.Elem e : TouchDraw.defaults()) assertTrue(layout, layout.contains(e.name + "="));
        assertEquals("Touch layout saved. In the game it applies as soon as you go back to it.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theChapterShowsRPlusAndAsks() {
        Map<String, String> s = Settings.read(c);
        // Marks the chapter in the settings map, which is written back before the intro starts.
        Intro.ask(s, Intro.GAMECUBE_TOUCH);
        Settings.write(c, s);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class,
                new Intent(c, IntroActivity.class).putExtra("intro", Intro.GAMECUBE_TOUCH)).setup().get();
        View decor = intro.getWindow().getDecorView();
        Screen.find(decor, "Next").performClick();
        assertTrue(Screen.find(decor, "R and R+ on one button") != null);
        // Past the dashed circle, R turns into R+.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        draw(intro);
        Screen.find(decor, "Next").performClick();
        Screen.find(decor, "Yes, with a separate R+ button").performClick();
        assertEquals("gamecube", Settings.read(c).get("SMS_TOUCH_STYLE"));
        // Choosing the separate R+ button stores SMS_TOUCH_R_SLIDER as "0" and also switches the
        // style.
        assertEquals("0", Settings.read(c).get("SMS_TOUCH_R_SLIDER"));
        assertTrue(Screen.find(decor, "All set") != null);
    }
}
