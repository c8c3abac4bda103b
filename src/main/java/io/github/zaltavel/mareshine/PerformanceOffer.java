package io.github.zaltavel.mareshine;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;

// Asks once whether to turn on the performance mode, and only when the CPU
// reports at most two fastest cores.
//
// "Cannot read the clocks" is never a reason to say yes: a device whose
// tables cannot be read gets no prompt at all.
final class PerformanceOffer {
    static final String KEY = "SMS_ANDROID_PERFORMANCE_MODE";

    private static final String PREFS = "performance_offer";
    private static final String ASKED = "asked";

    private PerformanceOffer() {}

    static boolean on(Context context) {
        // Only the exact value "1" counts as on. A missing key counts as off.
        return "1".equals(Settings.read(context).get(KEY));
    }

    static void offer(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(ASKED, false)) return;
        // The flag is also set when no prompt is needed, so the CPU tables are read only once.
        if (on(activity) || !fewFastCores()) {
            prefs.edit().putBoolean(ASKED, true).apply();
            return;
        }
        // The flag is set before showing the dialog, so a dismissed or interrupted dialog is never
        // shown again.
        prefs.edit().putBoolean(ASKED, true).apply();
        new DlDialog(activity)
                .setTitle(L.t("Turn on the performance mode?"))
                .setMessage(L.t(
                        "Your device has only two fast CPU cores. The performance mode keeps "
                        + "the game on them and gives the graphics driver a core of its own; on "
                        + "devices like yours this can raise the frame rate a lot. You can switch "
                        + "it off any time under Settings, Video, Performance mode."))
                .setNegativeButton(L.t("No thanks"), null)
                .setPositiveButton(L.t("Turn on"), (d, w) ->
                        Settings.put(activity, KEY, "1"))
                .show();
    }

    // At least four cores, at most two at the top value, and every other core
    // at 80% of it or below. Anything that cannot be read as a complete,
    // plausible table answers no.
    static boolean fewFastCores() {
        // cpu_capacity is tried first. The maximum frequency is used only when some capacity file
        // cannot be read.
        String[] metrics = {"cpu_capacity", "cpufreq/cpuinfo_max_freq"};
        for (String metric : metrics) {
            long[] w = weights(metric);
            if (w == null) continue;
            long top = 0;
            for (long v : w) top = Math.max(top, v);
            int fast = 0;
            boolean oneDomain = true;
            for (long v : w) {
                // Other cores must be at 80% of top or below. For example, with top 2000, a core
                // at 1700 gives 17000 > 16000 and fails the check.
                if (v == top) fast++;
                else if (v * 10 > top * 8L) oneDomain = false;
            }
            // The first complete table decides the answer; the other metric is not consulted.
            return w.length >= 4 && fast <= 2 && oneDomain;
        }
        return false;
    }

    private static long[] weights(String metric) {
        int n = Runtime.getRuntime().availableProcessors();
        File dir = new File("/sys/devices/system/cpu");
        File[] cpus = dir.listFiles((d, name) -> name.matches("cpu\\d+"));
        // The larger of the two counts is used, and a missing or unreadable file for any core
        // rejects the whole table.
        if (cpus != null) n = Math.max(n, cpus.length);
        if (n <= 0) return null;
        long[] w = new long[n];
        for (int i = 0; i < n; i++) {
            try {
                File f = new File("/sys/devices/system/cpu/cpu" + i + "/" + metric);
                w[i] = Long.parseLong(new String(Files.readAllBytes(f.toPath())).trim());
            } catch (Exception e) {
                return null;
            }
            // A zero or negative reading also rejects the table.
            if (w[i] <= 0) return null;
        }
        return w;
    }
}
