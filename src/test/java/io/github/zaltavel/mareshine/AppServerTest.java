/*
 * Tests mod ratings, problem reports and the device-info consent flow against the server that the
 * Serving rule runs, judging by the files that server keeps under its root. Each test writes local
 * files, drives an activity or dialog through Robolectric, waits with Wait.until for the
 * background request, then reads what the server stored. The screen is set to a landscape 800 by
 * 400 dp size.
 */
package io.github.zaltavel.mareshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import standin.StandInServer;

/** Ratings, problem reports and device info, against the stand-in for the app's own server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class AppServerTest {
    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * As a JUnit rule, Serving wraps each test, so each test gets its own server.
     */
    @Rule
    public final Serving serving = new Serving();

    /**
     * The app's host has its own folder named APP_HOST under the server root; held("votes/mymod")
     * is the votes/mymod path there.
     */
    private File held(String path) {
        return new File(serving.server.root, StandInServer.APP_HOST + "/" + path);
    }

    private static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void aModIsRatedOnItsPage() throws Exception {
        write(new File(Mods.dir(c), "mymod/mod.json"), "{\"id\":\"mymod\",\"name\":\"My Mod\"}");
        // Two stored votes of 4 give 4.00 from 2 votes; adding a 5 gives (4 + 4 + 5) / 3 = 4.33
        // from 3 votes.
        write(held("votes/mymod/a"), "4");
        write(held("votes/mymod/b"), "4");
        ModPageActivity page = Robolectric.buildActivity(ModPageActivity.class,
                new Intent(c, ModPageActivity.class).putExtra(ModPageActivity.EXTRA_ID, "mymod")).setup().get();
        View decor = page.getWindow().getDecorView();
        Wait.until(() -> Screen.starting(decor, "4.00/5  ·  2 votes") != null);
        Screen.find(decor, "4.00/5  ·  2 votes").performClick();
        // The row of five suns in the rating dialog is the rating 5.
        Screen.find(Screen.dialogView(), "☀☀☀☀☀   5").performClick();
        Wait.until(() -> Screen.starting(decor, "4.33/5  ·  3 votes  ·  yours: 5") != null);
        // Each vote is kept as one file, so the new vote adds a third beside a and b.
        File[] votes = held("votes/mymod").listFiles();
        assertEquals(3, votes.length);
        assertEquals(5, Mods.myRating(c, "mymod"));
    }

    @Test
    public void aReportIsSentAndGetsACode() throws Exception {
        // The log holds a path through a user folder named secret, so the report can be checked
        // for names taken out.
        write(new File(CrashLog.dir(c), "game.log"), "[log] the game stopped at /storage/emulated/0/secret/GMSE01.iso\n");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReportSend.ask(activity, "settings");
        Screen.find(Screen.dialogView(), "Send").performClick();
        // The first report on an empty server gets the code R1 and is stored as reports/R1.json.
        Wait.until(() -> Screen.dialog().contains("Report code: R1"));
        JSONObject sent = new JSONObject(read(held("reports/R1.json")));
        assertEquals("settings", sent.getString("reason"));
        assertTrue(sent.getString("log"), sent.getString("log").contains("[log] the game stopped at"));
        // Names of the user's files and folders are taken out.
        assertTrue(sent.getString("log"), !sent.getString("log").contains("secret"));
    }

    @Test
    public void theDeviceInfoIsSentOnceTheUserSaysYes() throws Exception {
        // With a disc in the rom folder, starting the launcher should lead to the consent dialog
        // that the next line waits for.
        Disc.make(new File(DataDir.romDir(c), "GMSE01.iso"), "GMSE01", 0, Map.of());
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && Screen.dialog().contains("Send anonymous device info?"));
        Screen.find(Screen.dialogView(), "Yes").performClick();
        // The server keeps one file per send in device, so exactly one file means the yes sent the
        // info once.
        Wait.until(() -> held("device").isDirectory() && held("device").list().length == 1);
        JSONObject sent = new JSONObject(read(held("device").listFiles()[0]));
        assertEquals("2.2.0", sent.getString("version"));
        // The user's yes is stored as "1" under DeviceInfo.KEY.
        assertEquals("1", Settings.read(c).get(DeviceInfo.KEY));

        // With the user's yes, the achievements the game unlocks are reported too.
        SunshineActivity game = Robolectric.buildActivity(SunshineActivity.class,
                new Intent(c, SunshineActivity.class).putExtra("sms_disc", "/disc.iso")).setup().get();
        write(new File(DataDir.savesDir(c), String.format(Achievements.STATE_FILE, "sms")),
                "{\"unlocked\":{\"sms_coins\":{\"cheats\":true}}}");
        // With the yes stored, this unlock is sent to the server's achievement folder, cheats flag
        // included.
        game.onUnhandledMessage(0x8004, null);
        Wait.until(() -> held("achievement").isDirectory() && held("achievement").list().length == 1);
        JSONObject unlocked = new JSONObject(read(held("achievement").listFiles()[0]));
        assertEquals("sms_coins", unlocked.getJSONArray("unlocked").getJSONObject(0).getString("id"));
        assertTrue(unlocked.getJSONArray("unlocked").getJSONObject(0).getBoolean("cheats"));
    }
}
