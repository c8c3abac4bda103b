/*
 * Tests the update check against files served by the Serving rule, which maps URLs to files under
 * its server root. release writes one release's JSON where the check fetches it, with a fixed body
 * and one apk asset of 1000 bytes. The first test covers the badge and dialog for the newest
 * stable release and the Ignore button. The second runs a manual check through the download, the
 * size and signer checks, and the installer's replies.
 */
package io.github.zaltavel.mareshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;


@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * The rule serves files for each test, and release and the apk are laid out under its root.
     */
    @Rule
    public final Serving serving = new Serving();

    private void release(String tag, String date, boolean prerelease) throws Exception {
        // The path mirrors the release URL with the host as the first folder, one file per tag.
        File f = new File(serving.server.root, "api.github.com/repos/" + Updates.REPO + "/releases/" + tag + ".json");
        f.getParentFile().mkdirs();
        // prerelease is written unquoted, as a JSON boolean. The size of 1000 is what a download
        // must match.
        Files.write(f.toPath(), ("{\"tag_name\":\"" + tag + "\",\"published_at\":\"" + date + "\",\"prerelease\":"
                + prerelease + ",\"body\":\"Faster shaders.\",\"assets\":[{\"name\":\"mareshine.apk\","
                + "\"browser_download_url\":\"https://downloads.example/mareshine.apk\",\"size\":1000}]}")
                .getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aNewReleaseShowsTheBadgeAndItsDialog() throws Exception {
        release("v2.1.0", "2026-10-01", false);
        release("v2.3.0", "2026-12-01", false);
        // This beta is the newest tag but is a prerelease, and the badge below still offers 2.3.0.
        release("v2.4.0-beta.1", "2026-12-10", true);
        // The badge's countdown runs only as the clock moves, as on a device.
        ShadowChoreographer.setPaused(true);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View badge = launcher.findViewById(R.id.updateBadge);
        // Wait idles the looper until the check makes the badge visible.
        Wait.until(() -> badge.getVisibility() == View.VISIBLE);
        assertTrue(Screen.starting(badge, "⬆  New update: version 2.3.0") != null);
        badge.performClick();
        String shown = Screen.texts(Screen.dialogView());
        // The installed version is 2.2.0, so 2.3.0 counts as newer, and the release body follows
        // the two version lines.
        assertTrue(shown, shown.contains("Update to version 2.3.0?\nYou have version 2.2.0.\n\nFaster shaders."));
        // Ignore skips this version and takes the badge away.
        Screen.find(Screen.dialogView(), "Ignore").performClick();
        assertEquals(View.GONE, badge.getVisibility());
        // Updates.found returns null once the version is ignored.
        assertEquals(null, Updates.found(c));
    }

    /**
     * The download is checked for its size and its signer. A file made here is not signed with
     * the app's key, so the job stops at the signer check and offers the release page instead.
     */
    @Test
    public void aManualCheckDownloadsTheUpdateAndChecksIt() throws Exception {
        release("v2.3.0", "2026-12-01", false);
        File apk = serving.server.file("https://downloads.example/mareshine.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[1000]);
        // The package manager now reports that this app may request installs.
        shadowOf(c.getPackageManager()).setCanRequestPackageInstalls(true);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Screen.starting(settings.getWindow().getDecorView(), "Check for updates now").performClick();
        Wait.until(() -> Screen.dialog().startsWith("Update to version 2.3.0?"));
        Screen.find(Screen.dialogView(), "Yes").performClick();
        Wait.until(() -> Screen.dialog().startsWith("Update failed"));
        assertTrue(Screen.dialog(), Screen.dialog().contains("the update is not signed with this app's key"));
        // A download that fails the signer check is not left in the cache.
        assertTrue(!new File(c.getCacheDir(), "update/update.apk").exists());

        // A download that ends short never reaches the signer check.
        Files.write(apk.toPath(), new byte[999]);
        Screen.starting(settings.getWindow().getDecorView(), "Check for updates now").performClick();
        Wait.until(() -> Screen.dialog().startsWith("Update to version 2.3.0?"));
        Screen.find(Screen.dialogView(), "Yes").performClick();
        Wait.until(() -> Screen.dialog().contains("the download is incomplete"));

        // The installer's answers: a confirmation screen to show, or a failure to tell.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // PENDING_USER_ACTION carries the installer's confirmation intent, which InstallResult
        // starts.
        new Updates.InstallResult().onReceive(c, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getAction());
        new Updates.InstallResult().onReceive(c, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space"));
        // A failure status becomes a toast with the status message appended.
        assertEquals("The update could not be installed: no space", ShadowToast.getTextOfLatestToast());
    }

}
