package io.github.zaltavel.mareshine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

// Android 11 and later keep a history of the app's "not responding" exits, each with the
// stacks of the process's threads; the crash handler never sees these. New ones are
// copied into the crash log directory as anr-*.txt files.
// Nothing is sent from this class.
final class AnrLog {
    private static final String PREFS = "anr_log";
    private static final String SEEN = "seen";      // time of the newest ANR already taken
    private static final int MAX_BYTES = 4_194_304; // stop copying a trace after this much

    private AnrLog() {}

    /**
     * sCollected and sWaiting are changed on the main thread through sMain, so they need no
     * locking.
     */
    private static final Handler sMain = new Handler(Looper.getMainLooper());
    private static boolean sCollected;
    private static final java.util.ArrayList<Runnable> sWaiting = new java.util.ArrayList<>();

    // Copies new ANR reports on a background thread, then runs on the main thread whatever
    // waits in whenCollected. Before Android 11 there is nothing to collect.
    static void collect(Context context) {
        if (Build.VERSION.SDK_INT < 30) {
            // This is set at once, so a whenCollected call after this runs its callback straight
            // away.
            sCollected = true;
            return;
        }
        // The worker thread keeps only the application context, never a passed-in activity.
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                run(app);
            } catch (Throwable ignored) {
                // a failed collection still wakes the waiters below
            }
            // Mark collected and run the waiting callbacks, whatever happened above.
            sMain.post(() -> {
                sCollected = true;
                for (Runnable r : sWaiting) {
                    r.run();
                }
                sWaiting.clear();
            });
        }, "AnrLog").start();
    }

    // Runs now if the collection is done, otherwise once it is. Main thread only.
    static void whenCollected(Runnable r) {
        if (sCollected) {
            // The callback runs synchronously, before whenCollected returns.
            r.run();
        } else {
            sWaiting.add(r);
        }
    }

    private static void run(Context context) throws Exception {
        // While crash logging is off, SEEN is left unchanged. ANRs still among the last ten are
        // copied once it is switched on.
        if (Build.VERSION.SDK_INT < 30 || !CrashLog.isEnabled(context)) {
            return; // off, or no exit history before Android 11
        }
        android.app.ActivityManager am = (android.app.ActivityManager)
            context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Default 0: on the first run, every ANR among the last ten exits is copied.
        long seen = prefs.getLong(SEEN, 0);
        long newest = seen;
        // The ten most recent exits of this package.
        List<android.app.ApplicationExitInfo> exits =
            am.getHistoricalProcessExitReasons(context.getPackageName(), 0, 10);
        java.io.File dir = CrashLog.dir(context);
        for (android.app.ApplicationExitInfo e : exits) {
            if (e.getReason() != android.app.ApplicationExitInfo.REASON_ANR
                || e.getTimestamp() <= seen) {
                continue;
            }
            newest = Math.max(newest, e.getTimestamp());
            dir.mkdirs();
            // The file is named by the time of the ANR.
            String when = new java.text.SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT)
                .format(new java.util.Date(e.getTimestamp()));
            java.io.File out = new java.io.File(dir, "anr-" + when + ".txt");
            // If a file cannot be written, the exception leaves run before SEEN is saved, so the
            // whole batch is retried by the next collect.
            try (java.io.OutputStream fos = new java.io.FileOutputStream(out)) {
                fos.write(("Mareshine " + CrashLog.BuildConfigInfo.version(context)
                    + ", " + Build.MANUFACTURER + " " + Build.MODEL
                    + ", Android " + Build.VERSION.RELEASE
                    + "\nprocess " + e.getProcessName() + ", pid " + e.getPid()
                    + "\nreason: " + e.getDescription() + "\n\n")
                    .getBytes("UTF-8"));
                // The start timings of that process, where StartLog has them.
                String instants = StartLog.of(context, e.getPid());
                if (instants != null) {
                    fos.write(("the process's start (ms since Android started it):\n"
                        + instants + "\n").getBytes("UTF-8"));
                }
                try (java.io.InputStream trace = e.getTraceInputStream()) {
                    if (trace != null) {
                        byte[] buf = new byte[65536];
                        int total = 0;
                        // The limit is checked after each read, so a trace can exceed it by up to
                        // one buffer. For example, at 4,194,303 bytes one more 65,536-byte read is
                        // still written, ending at 4,259,839.
                        for (int read; (read = trace.read(buf)) > 0 && total < MAX_BYTES; ) {
                            fos.write(buf, 0, read);
                            total += read;
                        }
                    } else {
                        fos.write("(Android kept no thread stacks for this one)\n".getBytes("UTF-8"));
                    }
                }
            }
        }
        if (newest != seen) {
            prefs.edit().putLong(SEEN, newest).apply();
        }
    }
}
