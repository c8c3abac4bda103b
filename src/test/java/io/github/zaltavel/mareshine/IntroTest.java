/*
 * Robolectric tests that open intro chapters on a landscape screen and step through their pages.
 * chapter() writes the chapter's request into the stored settings and then starts IntroActivity
 * with that id in the "intro" extra. walk() presses each page's default pad button and reports one
 * of three things: the tour the chapter started, "done" when the chapter finished, or "stuck".
 * drain() empties the intents recorded by the shadow activity, so a later read only sees what the
 * current screen starts. next() does the same job for tour steps: it presses Next until a step
 * starts the next one or finishes.
 */
package io.github.zaltavel.mareshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Map;

/** The intro chapters and the tours they lead into. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class IntroTest {
    /**
     * The application context, used for every settings read and write and for the intents built
     * here.
     */
    private final Context c = RuntimeEnvironment.getApplication();

    private IntroActivity chapter(String id) {
        // The stored settings are read as a map, Intro.ask adds the chapter's request to it, and
        // the map is written back, all before the activity is built so that it sees the request.
        Map<String, String> s = Settings.read(c);
        Intro.ask(s, id);
        Settings.write(c, s);
        // setup() drives the activity through create, start and resume, so its views exist when it
        // is returned.
        return Robolectric.buildActivity(IntroActivity.class, new Intent(c, IntroActivity.class).putExtra("intro", id))
                .setup().get();
    }

    /** Presses each page's main button until the chapter ends or hands over to a tour. */
    private static String walk(IntroActivity intro) {
        // Intents started while the activity was being set up are dropped first, so they are not
        // taken for the chapter's tour.
        drain(intro);
        // At most 12 pages are walked. A chapter that neither finishes nor starts a tour within
        // them leaves the loop and is reported as "stuck" instead of spinning forever.
        for (int page = 0; page < 12 && !intro.isFinishing(); page++) {
            TouchTest.draw(intro);
            // Peeking first means the recorded intent is consumed only when one exists. A
            // started-for-result activity is how a chapter hands over to a tour, and its
            // Tour.EXTRA is what walk returns.
            Intent tour = shadowOf(intro).peekNextStartedActivityForResult() == null ? null
                    : shadowOf(intro).getNextStartedActivityForResult().intent;
            if (tour != null) return tour.getStringExtra(Tour.EXTRA);
            intro.padDefault().performClick();
            // A second of main-looper time lets delayed work after the click run before the next
            // pass checks isFinishing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // For example, a chapter that finishes after its third press returns "done", while one
        // still open after 12 presses returns "stuck".
        return intro.isFinishing() ? "done" : "stuck";
    }

    @Test
    public void eachChapterShowsItsPagesAndEnds() {
        // Both force settings are stored once, before the loop, and each chapter() call that
        // follows reads them back along with its own request.
        Map<String, String> s = Settings.read(c);
        s.put(Winter.FORCE, "1");
        s.put("SMS_LAUNCHER_NEW_YEAR_FORCE", "1");
        Settings.write(c, s);
        // Each row holds three things: the chapter id, the start of a text its first page must
        // show, and what walk must return (a Tour id when the chapter leads into a tour, or
        // "done").
        String[][] chapters = {
                {Intro.WINTER_UPDATE, "❄️ It is getting frosty in Mareshine", "done"},
                {Intro.MOD_MANAGER, "New: Mods", Tour.SETTINGS},
                {Intro.EDITOR_FOLD, "Fold the layout editor's toolbar", "done"},
                {Intro.SKIP_MOVIES, "New: skip the movies", "done"},
                {Intro.GYRO_AIMING, "New: gyro aiming", Tour.GYRO_SWITCH},
                {Intro.SWAP_AB, "New: swap A and B", Tour.AB_SWITCH},
                {Intro.TOUR_AGAIN, "Missed a tour?", Tour.TOUR_ROW},
                {"new_year_2027", "Happy New Year!", "done"}};
        for (String[] chapter : chapters) {
            IntroActivity intro = chapter(chapter[0]);
            // The chapter id is the assertion message, so a failure names the chapter.
            assertTrue(chapter[0], Screen.starting(intro.getWindow().getDecorView(), chapter[1]) != null);
            assertEquals(chapter[0], chapter[2], walk(intro));
        }
        // The welcome chapter's choice decides which chapters follow.
        IntroActivity welcome = chapter(Intro.WELCOME);
        // Choosing "Skip for now" on the welcome page is the choice under test here, not the
        // default button that walk would press.
        Screen.find(welcome.getWindow().getDecorView(), "Skip for now").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(welcome.isFinishing());
        // Skipping leaves nothing but a New Year chapter, which is never put off.
        String left = Intro.pending(c);
        assertTrue(left, left == null || Intro.isNewYear(left));
    }

    /** Forgets what earlier screens started. */
    private static void drain(Activity a) {
        while (shadowOf(a).getNextStartedActivityForResult() != null) continue;
        while (shadowOf(a).getNextStartedActivity() != null) continue;
    }

    /** Next until the step opens the next one (a step may have two parts), or finishes. */
    private static Intent next(Activity step) {
        // Old intents are dropped so that the value returned below can only come from this step's
        // own presses.
        drain(step);
        // Up to three Next presses cover a step with two parts, plus one more press. The loop
        // stops early once the step finishes.
        for (int i = 0; i < 3 && !step.isFinishing(); i++) {
            Screen.find(step.getWindow().getDecorView(), "Next").performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        // This is null when the step only finished and started nothing, as the last step of the
        // tour does.
        return shadowOf(step).getNextStartedActivity();
    }

    @Test
    public void theModsTourLeadsThroughTheModMenuToAModsPage() {
        IntroActivity intro = chapter(Intro.MOD_MANAGER);
        // walk must end on the Settings tour id. Tour.intent then builds the first step of the
        // MODS tour at index 0, and that step is fed to SettingsActivity.
        assertEquals(Tour.SETTINGS, walk(intro));
        Intent step = Tour.intent(intro, Tour.MODS, 0);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, step).setup().get();
        // Each next() returns the intent the step started. Its Tour.EXTRA names the following
        // step, and the same intent then builds that step's activity.
        step = next(settings);
        assertEquals(Tour.SEARCH, step.getStringExtra(Tour.EXTRA));
        Activity search = Robolectric.buildActivity(ModsActivity.class, step).setup().get();
        assertTrue(Screen.starting(search.getWindow().getDecorView(), "Finding mods") != null);
        step = next(search);
        assertEquals(Tour.INSTALLED, step.getStringExtra(Tour.EXTRA));
        // ModsActivity is built twice from different step intents: first for searching, then for
        // the installed list.
        Activity installed = Robolectric.buildActivity(ModsActivity.class, step).setup().get();
        assertTrue(Screen.starting(installed.getWindow().getDecorView(), "1.  Example mod") != null);
        step = next(installed);
        assertEquals(Tour.PAGE, step.getStringExtra(Tour.EXTRA));
        // The page step also carries the tour mod's id, so ModPageActivity opens that mod's page.
        assertEquals(Mods.TOUR_ID, step.getStringExtra(ModPageActivity.EXTRA_ID));
        Activity page = Robolectric.buildActivity(ModPageActivity.class, step).setup().get();
        assertTrue(Screen.starting(page.getWindow().getDecorView(), "A switch") != null);
        step = next(page);
        assertEquals(Tour.RATE, step.getStringExtra(Tour.EXTRA));
        Activity rate = Robolectric.buildActivity(ModPageActivity.class, step).setup().get();
        // The rate step starts nothing and finishes with RESULT_DONE, which is the result the
        // tour's caller receives.
        assertEquals(null, next(rate));
        assertTrue(rate.isFinishing());
        assertEquals(Tour.RESULT_DONE, shadowOf(rate).getResultCode());
    }
}
