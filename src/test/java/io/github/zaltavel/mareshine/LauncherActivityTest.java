/*
 * Robolectric tests that drive LauncherActivity from its first start through to the game.
 * launcher() builds a resumed activity and status() reads the status line. plainDisc() makes a
 * disc image stretched to DiscCheck.REDUMP_SIZE. settingsAction() plays the Settings screen's part
 * by returning an "action" extra to the launcher. The tests cover several areas: the intro on
 * first start, disc status, hash checks, play with a save sync, quit with a running game process,
 * copying a picked disc, moving the data folder, crash and ANGLE offers, and the winter row.
 */
package io.github.zaltavel.mareshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** The launcher's jobs, from its start to the game. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class LauncherActivityTest {
    private final Context c = RuntimeEnvironment.getApplication();

    private LauncherActivity launcher() {
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    private static String status(Activity a) {
        return ((TextView) a.findViewById(R.id.tvStatus)).getText().toString();
    }

    /** A disc of the plain image's exact size, so PLAY and Verify hash it. */
    private File plainDisc() throws Exception {
        // The disc is created in the ISO folder under the game id name GMSE01.iso.
        File disc = Disc.make(new File(DataDir.romDir(c), "GMSE01.iso"), "GMSE01", 0, Map.of());
        // setLength sets the file to exactly REDUMP_SIZE. Its content is not the plain image's, so
        // the hash check reports a mismatch, which is what the verify and play tests expect.
        try (RandomAccessFile f = new RandomAccessFile(disc, "rw")) {
            f.setLength(DiscCheck.REDUMP_SIZE);
        }
        return disc;
    }

    /** The Settings screen hands the launcher one of its actions. */
    private static void settingsAction(LauncherActivity launcher, String action) {
        // The click records a for-result start. receiveResult then returns RESULT_OK with the
        // action extra, which is what the launcher gets when Settings finishes.
        launcher.findViewById(R.id.btnSettings).performClick();
        Intent asked = shadowOf(launcher).getNextStartedActivityForResult().intent;
        shadowOf(launcher).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("action", action));
    }

    @Test
    public void theFirstStartShowsTheWelcomeIntroOverTheLauncher() {
        LauncherActivity launcher = launcher();
        // On a first start, the first recorded activity start is the intro, with the welcome
        // chapter as its id.
        Intent intro = shadowOf(launcher).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        assertEquals(Intro.WELCOME, intro.getStringExtra("intro"));
        // The update-check library is called on the way.
        assertTrue(ShadowLog.getLogsForTag("AV-PORT-135152").size() == 1);
    }

    @Test
    public void theDiscStatusFollowsWhatIsInTheIsoFolder() throws Exception {
        LauncherActivity launcher = launcher();
        // The ISO folder is still empty, so the status warns and PLAY is hidden.
        assertEquals("⚠  No disc.", status(launcher));
        assertEquals(View.GONE, launcher.findViewById(R.id.btnPlay).getVisibility());
        File disc = Disc.make(new File(DataDir.romDir(c), "GMSE01.iso"), "GMSE01", 0, Map.of());
        // A second launcher is built after the disc is made, because the status is read when the
        // screen is built.
        launcher = launcher();
        assertEquals("✓  Disc ready.", status(launcher));
        assertTrue(((TextView) launcher.findViewById(R.id.tvPath)).getText().toString().contains(disc.getName()));
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.btnPlay).getVisibility());
    }

    @Test
    public void verifyHashesTheDiscAndWarnsOfAMismatch() throws Exception {
        plainDisc();
        LauncherActivity launcher = launcher();
        settingsAction(launcher, "verify_iso");
        Wait.until(() -> Screen.dialog().contains("⚠️ ISO hash does not match"));
        assertEquals("⚠  Disc hash does not match.", status(launcher));
    }

    @Test
    public void playChecksTheDiscSyncsAndStartsTheGame() throws Exception {
        // The save is written under a separate data folder. It is synced into the hub file of the
        // sync folder, and then the default folder is restored. That leaves the default saves
        // folder empty, so the save can only arrive through the launcher's own sync.
        File disc = plainDisc();
        // A save waits in the sync folder's hub.
        File other = new File(c.getCacheDir(), "other");
        File save = new File(other, "saves/gms01.sav");
        save.getParentFile().mkdirs();
        Files.write(save.toPath(), "other device".getBytes(StandardCharsets.UTF_8));
        File folder = new File(c.getCacheDir(), "sync");
        DataDir.set(c, other);
        Sync.syncNow(c, new Sync.LocalFile(new File(folder, Sync.HUB), "folder"));
        DataDir.reset(c);
        // Storing the sync folder's path is what makes the launcher sync from it.
        c.getSharedPreferences(Sync.PREFS, Context.MODE_PRIVATE).edit().putString(Sync.FOLDER, folder.getPath()).apply();

        LauncherActivity launcher = launcher();
        // The welcome intro's start is consumed so that the later peek only sees the game's start.
        shadowOf(launcher).getNextStartedActivity(); // the welcome intro
        launcher.findViewById(R.id.btnPlay).performClick();
        Wait.until(() -> Screen.dialog().contains("⚠️ ISO hash does not match"));
        // After the mismatch warning, "Play anyway" is the choice that goes on to sync and start.
        Screen.press("Play anyway");
        Wait.until(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        // The save has been pulled from the hub into the default saves folder by the time the game
        // starts.
        assertTrue(new File(DataDir.savesDir(c), "gms01.sav").isFile());
        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SunshineActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(disc.getAbsolutePath(), game.getStringExtra("sms_disc"));
    }

    @Test
    public void exitEndsTheRunningGameSyncsAndCloses() throws Exception {
        File folder = new File(c.getCacheDir(), "sync");
        c.getSharedPreferences(Sync.PREFS, Context.MODE_PRIVATE).edit().putString(Sync.FOLDER, folder.getPath()).apply();
        File save = new File(DataDir.savesDir(c), "gms01.sav");
        save.getParentFile().mkdirs();
        Files.write(save.toPath(), "played".getBytes(StandardCharsets.UTF_8));
        // A process named package:game with pid 4242, registered with the shadow ActivityManager,
        // is seen by the launcher as a running game, so PLAY reads RESUME.
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo(
                c.getPackageName() + ":game", 4242, new String[] {c.getPackageName()});
        shadowOf((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(game));
        LauncherActivity launcher = launcher();
        assertEquals("RESUME", ((TextView) launcher.findViewById(R.id.btnPlay)).getText().toString());
        launcher.findViewById(R.id.btnQuit).performClick();
        // The sync waits for the game process to go.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Wait.until(launcher::isFinishing);
        // The hub file in the sync folder exists only once the sync on quit has run.
        assertTrue(new File(folder, Sync.HUB).isFile());
    }

    @Test
    public void aPickedDiscIsCopiedIntoTheIsoFolder() throws Exception {
        // The picked disc sits outside the ISO folder and has a name of its own.
        File picked = Disc.make(new File(c.getCacheDir(), "Download/sunshine.iso"), "GMSE01", 0, Map.of());
        LauncherActivity launcher = launcher();
        settingsAction(launcher, "pick_iso");
        Intent picker = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Wait.until(() -> "ISO copied successfully.".equals(ShadowToast.getTextOfLatestToast()));
        File copy = new File(DataDir.romDir(c), "GMSE01.iso");
        // The copy is named by the game id GMSE01.iso, not sunshine.iso, and has the picked file's
        // full length.
        assertEquals(picked.length(), copy.length());
        assertEquals("✓  Disc ready.", status(launcher));
    }

    @Test
    public void aChosenDataFolderGetsTheOldOnesFiles() throws Exception {
        // Granting the storage permission and adding an external directory lets a folder on
        // external storage be chosen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        ShadowEnvironment.addExternalDir("storage");
        File saves = DataDir.savesDir(c);
        saves.mkdirs();
        Files.write(new File(saves, "gms01.sav").toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        // A setting stored before the move must still read "2.0" afterwards.
        Settings.put(c, "render_scale", "2.0");
        LauncherActivity launcher = launcher();
        settingsAction(launcher, "data_dir");
        Screen.press("Choose folder");
        Intent picker = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // A tree URI for the primary volume's Games/Sunshine folder. DataDir.fromTreeUri maps it
        // to the File the test then checks.
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Games/Sunshine");
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        File chosen = DataDir.fromTreeUri(tree);
        Wait.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Data folder"));
        assertTrue(new File(chosen, "saves/gms01.sav").isFile());
        assertEquals(chosen, DataDir.get(c));
        assertEquals("2.0", Settings.read(c).get("render_scale"));
        // Back to the default folder.
        settingsAction(launcher, "data_dir");
        Screen.press("Use default");
        // "Use default" takes effect without a second picker round.
        assertFalse(DataDir.isCustom(c));
    }

    @Test
    public void aCrashLastTimeLeadsToTheReportAndAngleOffers() throws Exception {
        File logs = CrashLog.dir(c);
        logs.mkdirs();
        // The offer state is seeded with problem_seen at 0, and ANGLE is switched on, before the
        // game is marked as started.
        c.getSharedPreferences("angle_offer", Context.MODE_PRIVATE).edit().putLong("problem_seen", 0).apply();
        Settings.put(c, "SMS_ANGLE", "1");
        CrashLog.markGameStarted(c);
        // The game log names the ANGLE driver and a crash log holds a fatal signal line. Both are
        // read by the launcher that is built next.
        Files.write(new File(logs, "game.log").toPath(), "graphics driver: ANGLE (Vulkan)\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(logs, "crash-1.log").toPath(), "Fatal signal 11 (SIGSEGV)\n".getBytes(StandardCharsets.UTF_8));
        launcher();
        assertTrue(Screen.dialog(), Screen.dialog().startsWith("⚠️ The game closed unexpectedly\nThe game crashed."));
        Screen.press("OK");
        // The texts of every dialog shown so far are joined, so the offers are found whichever
        // dialog holds them.
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        String offers = "";
        for (android.app.Dialog d : shown) offers += Screen.texts(d.getWindow().getDecorView());
        assertTrue(offers, offers.contains("⚠️ The game crashed last time"));
        assertTrue(offers, offers.contains("ANGLE switched off"));
        // The ANGLE setting is stored as "0" after the offer.
        assertEquals("0", Settings.read(c).get("SMS_ANGLE"));
    }

    @Test
    public void theWinterRowSwitchesMusicSnowLightsAndFolds() {
        Map<String, String> s = Settings.read(c);
        s.put(Winter.FORCE, "1");
        s.put(Winter.ON, "1");
        s.put(Winter.MUSIC, "66");
        s.put(Winter.ASKED, "x");
        Settings.write(c, s);
        // The fold button's pulse runs only as the clock moves, as on a device.
        ShadowChoreographer.setPaused(true);
        ActivityController<LauncherActivity> screen = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity launcher = screen.get();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.winterSwitches).getVisibility());
        launcher.findViewById(R.id.winterMusic).performClick();
        // One tap on the music button moves the stored volume from 66 to 100.
        assertEquals("100", Settings.read(c).get(Winter.MUSIC));
        launcher.findViewById(R.id.winterSnow).performClick();
        assertEquals("0", Settings.read(c).get(Winter.SNOW));
        launcher.findViewById(R.id.winterLights).performClick();
        assertEquals("0", Settings.read(c).get(Winter.LIGHTS));
        launcher.findViewById(R.id.winterPlay).performClick();
        assertTrue(Winter.userPaused());
        launcher.findViewById(R.id.winterFold).performClick();
        assertEquals("1", Settings.read(c).get(Winter.FOLDED));
        assertEquals(View.GONE, launcher.findViewById(R.id.winterRow).getVisibility());
        // The folded button pulses, and stops once the screen is left.
        View fold = launcher.findViewById(R.id.winterFold);
        // Three steps of 300 ms move the clock by 900 ms, during which the pulse lowers the alpha.
        for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(fold.getAlpha() < 1f);
        // Once paused, another 900 ms must leave the alpha exactly where it was, with a tolerance
        // of 0.
        screen.pause();
        float alpha = fold.getAlpha();
        for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(alpha, fold.getAlpha(), 0f);
    }
}
