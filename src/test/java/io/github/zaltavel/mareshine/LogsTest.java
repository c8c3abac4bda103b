/*
 * Tests of the logs that CrashLog and AnrLog write, and of the ways the settings screen lets logs
 * leave the device. log() returns a file in CrashLog.dir whose name starts with a prefix.
 * written() turns any read failure into false so that it can be polled while a writer is still
 * busy. read() returns a whole file as UTF-8. One test checks the start journal, the uncaught
 * exception handler, an ANR exit record and a main-thread hang. The other checks sharing, saving
 * and copying, and then switching logging off.
 */
package io.github.zaltavel.mareshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The logs the app keeps, and how they leave the device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class LogsTest {
    private final Context c = RuntimeEnvironment.getApplication();

    private File log(String prefix) {
        // listFiles gives null when the folder is missing, hence that check. With several matching
        // files, which one comes first follows listFiles order, which is not fixed.
        File[] found = CrashLog.dir(c).listFiles((d, name) -> name.startsWith(prefix));
        return found == null || found.length == 0 ? null : found[0];
    }

    /** A log of that kind holds the text, once its writer is through. */
    private boolean written(String prefix, String text) {
        try {
            return log(prefix) != null && read(log(prefix)).contains(text);
        } catch (Exception e) {
            return false;
        }
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void crashesFreezesHangsAndStartsAreWritten() throws Exception {
        // The start journal was written when the application started.
        assertTrue(read(log("start-")).contains("app starting"));

        // The handler is called directly with an exception, so no thread actually dies. The
        // crash-java- log must already hold the stack line when the call returns.
        CrashLog.install(c);
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(read(log("crash-java-")).contains("java.lang.IllegalStateException: boom"));

        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        // The exit record carries REASON_ANR, the current time, pid 77, the game process name, a
        // description and a trace stream for AnrLog.collect to read.
        shadowOf(am).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_ANR).setTimestamp(System.currentTimeMillis()).setPid(77)
                .setProcessName(c.getPackageName() + ":game").setDescription("Input dispatching timed out")
                .setTraceInputStream(new ByteArrayInputStream("\"main\" tid=1 Blocked".getBytes(StandardCharsets.UTF_8)))
                .build());
        AnrLog.collect(c);
        // The anr- file is awaited because it is only complete once its writer is through.
        Wait.until(() -> written("anr-", "Blocked"));
        String anr = read(log("anr-"));
        // The description must be written as the reason line, and the trace text must be copied
        // unchanged.
        assertTrue(anr, anr.contains("reason: Input dispatching timed out") && anr.contains("\"main\" tid=1 Blocked"));

        // The main thread stops answering: the clock moves on while nothing runs on it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        // Polls every 100 ms for up to 10 seconds by the clock the test reads, until a hang- log
        // mentions the main thread.
        long end = System.currentTimeMillis() + 10_000;
        while (!written("hang-", "(main)") && System.currentTimeMillis() < end) Thread.sleep(100);
        assertTrue(read(log("hang-")).contains("(main)"));
    }

    @Test
    public void theLogsAreSharedSavedAndCopiedFromTheSettings() throws Exception {
        // A one-line game.log is written for the share, save and copy checks below.
        File game = new File(CrashLog.dir(c), "game.log");
        game.getParentFile().mkdirs();
        Files.write(game.toPath(), "[log] level loaded\n".getBytes(StandardCharsets.UTF_8));
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View decor = s.getWindow().getDecorView();
        Screen.starting(decor, "OTHER").performClick();

        Screen.starting(decor, "Share the logs").performClick();
        Intent chooser = shadowOf(s).getNextStartedActivity();
        // The chooser wraps the send intent under EXTRA_INTENT, and the send intent carries the
        // content URI under EXTRA_STREAM.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("io.github.example.mareshine.logs", shared.getAuthority());
        try (InputStream in = c.getContentResolver().openInputStream(shared)) {
            // The merged text begins with the app name and version. Each file then follows under a
            // "===== name =====" banner and a blank line.
            String merged = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(merged, merged.startsWith("Mareshine 2.2.0") && merged.contains("===== game.log =====\n\n[log] level loaded"));
        }

        Screen.starting(decor, "Save the logs").performClick();
        Intent save = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        File target = new File(c.getCacheDir(), "saved-logs.txt");
        // The save document is answered with a file URI, and the logs are written to that file
        // before the toast shows.
        shadowOf(s).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        assertEquals("Log saved.", ShadowToast.getTextOfLatestToast());
        assertTrue(read(target).contains("[log] level loaded"));

        Screen.starting(decor, "Copy the game log").performClick();
        assertEquals("Log copied.", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds game.log's text exactly, including its trailing newline.
        assertEquals("[log] level loaded\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Without logs the app writes none.
        Screen.starting(decor, "Write logs:  On").performClick();
        assertTrue(!CrashLog.isEnabled(c));
    }
}
