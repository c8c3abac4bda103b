package io.github.zaltavel.mareshine;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Per-process startup journal: timed marks since process start, one file per pid
 * next to the crash logs, written only while crash logging is enabled. Every
 * method swallows its own failures.
 */
final class StartLog {

    /** Journals kept by {@link #tidy}. */
    private static final int MAX_FILES = 6;

    private StartLog() {}

    private static File file(Context ctx, int pid) {
        // Names must keep the start-*.txt shape that tidy() filters on.
        return new File(CrashLog.dir(ctx), "start-" + pid + ".txt");
    }

    /** Append one timed line to this process's journal. Swallows everything. */
    static synchronized void mark(Context ctx, String what) {
        try {
            // Checked on every call, so turning crash logging on or off takes effect at once.
            if (!CrashLog.isEnabled(ctx)) {
                return;
            }
            File file = file(ctx, android.os.Process.myPid());
            file.getParentFile().mkdirs();
            // Milliseconds since this process started, e.g. uptime 5000 and start 4200 give 800
            // ms.
            long boot = SystemClock.uptimeMillis() - android.os.Process.getStartUptimeMillis();
            // Append mode: each mark adds a line and never truncates the journal.
            try (OutputStream out = new FileOutputStream(file, true)) {
                out.write((boot + " ms  " + what + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable ignored) {
        }
    }

    /** A process's journal content, or null if none exists for that pid. */
    static String of(Context ctx, int pid) {
        try {
            File file = file(ctx, pid);
            if (!file.isFile()) {
                return null;
            }
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            return null;
        }
    }

    /** Drop journals beyond the newest {@link #MAX_FILES}. */
    static void tidy(Context ctx) {
        try {
            File[] all = CrashLog.dir(ctx).listFiles(
                    (dir, name) -> name.startsWith("start-") && name.endsWith(".txt"));
            // A null listing, such as a missing directory, also means nothing to do.
            if (all == null || all.length <= MAX_FILES) {
                return;
            }
            // Newest first by modification time, so the oldest journals get deleted.
            Arrays.sort(all, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (int i = MAX_FILES; i < all.length; i++) {
                //noinspection ResultOfMethodCallIgnored
                all[i].delete();
            }
        } catch (Throwable ignored) {
        }
    }
}
