package io.github.zaltavel.mareshine;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;

// After the game has had a problem: switches the ANGLE (Vulkan) renderer back off if it
// was on during that problem, otherwise offers, once per problem, to switch it on for a
// device with a Mali or PowerVR GPU. Both are decided from the latest game log. The offer
// is made only while the ANGLE libraries are present on the system.
final class AngleOffer {
    /**
     * Once stored as true, no offer dialog is ever shown again; nothing in this class clears it.
     */
    private static final String NEVER = "never";            // set by "Don't ask again"
    private static final String PREFS = "angle_offer";
    private static final String SEEN = "problem_seen";      // newest problem already handled

    private AngleOffer() {}

    // ANGLE can be used only where the system has both of its libraries.
    static boolean available() {
        return new java.io.File("/system/lib64/libEGL_angle.so").exists()
            && new java.io.File("/system/lib64/libGLESv2_angle.so").exists();
    }

    static boolean on(Context context) {
        return "1".equals(Settings.read(context).get("SMS_ANGLE"));
    }

    // If there is a problem report newer than the last one handled: switches ANGLE (Vulkan)
    // off if the latest run used it, otherwise offers to switch it on for a Mali or PowerVR
    // GPU. At most one dialog.
    static void afterProblem(Activity activity) {
        // Separate from Settings, so the offer's state does not depend on the game's own settings.
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        java.io.File dir = CrashLog.dir(activity);
        // With no report files this stays 0. A later report is then newer and will be handled.
        long newest = 0;
        java.io.File[] logs = dir.listFiles((d, name) -> (name.startsWith("crash") && name.endsWith(".log"))
            || ((name.startsWith("anr-") || name.startsWith("hang-")) && name.endsWith(".txt")));
        // listFiles returns null when the directory is missing or cannot be read. That counts as
        // no reports.
        if (logs != null) {
            for (java.io.File f : logs) {
                newest = Math.max(newest, f.lastModified());
            }
        }
        long seen = prefs.getLong(SEEN, -1);
        // Saved before any check, so a problem is handled at most once, even when no dialog
        // follows.
        prefs.edit().putLong(SEEN, newest).apply(); // this problem counts as handled from now on
        // On the very first call, seen is -1. Existing reports are only recorded, so that call
        // never shows a dialog.
        if (seen < 0 || newest <= seen) {
            return; // nothing recorded before, or no new problem
        }
        String log = lastLog(dir);
        // Both checks are needed. ANGLE being set on is not enough; the log must show it was the
        // driver in use.
        if (on(activity) && log.contains("graphics driver: ANGLE (Vulkan)")) {
            Settings.put(activity, "SMS_ANGLE", "0");
            new DlDialog(activity)
                .setTitle(L.t("ANGLE switched off"))
                .setMessage(L.t("The game had a problem while ANGLE (Vulkan) "
                    + "was on, so Mareshine went back to your device's own graphics driver. You "
                    + "can switch ANGLE on again under Settings, Video, Graphics driver."))
                .setPositiveButton(L.t("OK"), null)
                .show();
            return;
        }
        // The GPU is taken from the renderer line of the game log.
        boolean mali = log.contains("renderer Mali");
        boolean powerVr = log.contains("renderer PowerVR");
        // This also skips the offer when ANGLE is on but the log names another driver.
        if (on(activity) || prefs.getBoolean(NEVER, false) || !available()
            || !(mali || powerVr)) {
            return;
        }
        new DlDialog(activity)
            .setTitle(L.t("Try ANGLE?"))
            .setMessage(mali
                ? L.t("Your device has a Mali GPU. Mareshine can draw the "
                    + "game through ANGLE (Vulkan) instead of its own graphics driver. This is "
                    + "an alpha option, only briefly tested so far: it may run better, the same "
                    + "or worse. You can switch it off any time under Settings, Video, "
                    + "Graphics driver.")
                : L.t("Your device has a PowerVR GPU. Mareshine can draw the "
                    + "game through ANGLE (Vulkan) instead of its own graphics driver. This is "
                    + "an alpha option, only briefly tested so far: it may run better, the same "
                    + "or worse. You can switch it off any time under Settings, Video, "
                    + "Graphics driver."))
            .setNegativeButton(L.t("Don't ask again"),
                (d, w) -> prefs.edit().putBoolean(NEVER, true).apply())
            .setNeutralButton(L.t("Not now"), null)
            .setPositiveButton(L.t("Try it"),
                (d, w) -> Settings.put(activity, "SMS_ANGLE", "1"))
            .show();
    }

    private static String lastLog(java.io.File dir) {
        java.io.File log = new java.io.File(dir, "game.log");
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(log, "r")) {
            // At most the first 256 KiB (262,144 bytes) are read, so the int cast cannot overflow.
            // A renderer line after that is never seen.
            byte[] buf = new byte[(int) Math.min(f.length(), 256 * 1024)];
            f.readFully(buf);
            return new String(buf, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A missing or unreadable log gives "", which matches nothing, so no dialog is shown.
            return "";
        }
    }
}
