package io.github.zaltavel.mareshine;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * App-level crash reporter. Uncaught exceptions are written to
 * {@code logs/crash-java-*.log}, and problems from the last game session
 * can be read back from crash reports and game.log.
 */
public final class CrashLog {

    private static final String PREFS = "sunshine";
    private static final String KEY_ENABLED = "write_logs";
    private static boolean sInstalled;

    private CrashLog() {}

    public static boolean isEnabled(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, true);
    }

    public static void setEnabled(Context ctx, boolean on) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, on).apply();
    }

    // ─── Session marker ────────────────────────────────────────────────
    // Written with the start time when the game starts and deleted by
    // clearGameStarted(). A marker that is still present on the next check
    // means the previous session did not end cleanly.

    private static File sessionFile(Context ctx) {
        return new File(dir(ctx), ".session");
    }

    public static void markGameStarted(Context ctx) {
        File f = sessionFile(ctx);
        // Creates logs/ so the first write on a new install does not fail.
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            w.write(Long.toString(System.currentTimeMillis()));
        } catch (Exception ignored) {}
    }

    public static void clearGameStarted(Context ctx) {
        sessionFile(ctx).delete();
    }

    /**
     * If a session marker survived, deletes it and returns a description of
     * the prior session's problem, or null if none was found.
     *
     * Detection order:
     *  1. A crash-*.log written since the marker → the game crashed.
     *  2. Otherwise, known error lines in a game.log written since the
     *     marker → the game reported a problem.
     */
    public static String takeLastSessionProblem(Context ctx) {
        File marker = sessionFile(ctx);
        if (!marker.exists()) return null;

        long startedAt;
        try (BufferedReader r = new BufferedReader(new FileReader(marker))) {
            startedAt = Long.parseLong(r.readLine().trim());
        } catch (Exception e) {
            // Covers an empty, unreadable or non-numeric marker; a null first line also lands
            // here.
            startedAt = marker.lastModified();
        }
        // The marker is deleted before the logs are examined, so each surviving marker yields at
        // most one report.
        marker.delete();

        File d = dir(ctx);

        // 1. The newest crash report written this session.
        File crash = null;
        File[] files = d.listFiles();
        if (files != null)
            for (File f : files)
                if (f.getName().startsWith("crash-") && f.lastModified() >= startedAt - 2000)
                    if (crash == null || f.lastModified() > crash.lastModified()) crash = f;
        if (crash != null) {
            String lines = grep(crash, "fatal signal", "[OSPanic]", "pc sym:", "Exception", "Error", "Caused by");
            return L.t("The game crashed.") + "\n\n"
                + (lines.isEmpty() ? "" : lines + "\n")
                + L.t("Crash report:") + "\n" + crash.getAbsolutePath();
        }

        // 2. Known error lines in this session's game.log.
        File log = new File(d, "game.log");
        // A missing game.log reports lastModified 0 and is skipped.
        if (log.lastModified() >= startedAt - 2000) {
            String symbs = grep(log, "is not a usable GameCube disc image",
                "out of memory for MEM1", "SAVE FAILED", "images are not supported", "[OSPanic]");
            if (!symbs.isEmpty()) {
                return L.t("The game reported a problem:") + "\n\n" + symbs
                    + "\n\n" + L.t("Full log:") + "\n" + log.getAbsolutePath();
            }
        }

        return null;
    }

    /** Up to six lines containing any of the needles, in file order. */
    private static String grep(File f, String... needles) {
        StringBuilder sb = new StringBuilder();
        // Use the tail, not the whole file.
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            long len = raf.length();
            // Reads at most the last 64 KiB. Example: a 100,000-byte file is read from offset
            // 34,464. The first line may then be partial, and a multi-byte character cut at the
            // start decodes as a replacement character.
            long from = Math.max(0, len - 64 * 1024);
            // The length is at most 65,536 here, so the int cast cannot overflow.
            byte[] buf = new byte[(int)(len - from)];
            raf.seek(from);
            raf.readFully(buf);
            String[] lines = new String(buf, StandardCharsets.UTF_8).split("\n");
            int hits = 0;
            for (String ln : lines)
                for (String n : needles)
                    if (ln.contains(n)) {
                        sb.append(ln.trim()).append('\n');
                        if (++hits >= 6) return sb.toString().trim();
                        // A line matching several needles is added and counted once.
                        break;
                    }
        } catch (Exception ignored) {}
        return sb.toString().trim();
    }

    public static File dir(Context ctx) {
        return new File(DataDir.get(ctx), "logs");
    }

    /** Idempotent: installs the default uncaught exception handler. */
    public static void install(Context ctx) {
        // Later calls return here, so the handler is never chained to itself.
        if (sInstalled) return;
        sInstalled = true;
        // The handler lives for the whole process, so it keeps only the application context.
        final Context app = ctx.getApplicationContext();
        final Thread.UncaughtExceptionHandler prior = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                if (isEnabled(app)) write(app, t, e);
            } catch (Throwable ignore) {
                // Still pass the exception on to the previous handler.
            }
            // The previous handler always runs, even when writing the report fails, so the usual
            // termination still happens.
            if (prior != null) prior.uncaughtException(t, e);
        });
    }

    private static void write(Context ctx, Thread t, Throwable err) throws Exception {
        File d = dir(ctx);
        d.mkdirs();
        // Names have one-second resolution, and a second crash within the same second replaces the
        // earlier file. The "crash-" prefix also lets takeLastSessionProblem find these reports.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
        File f = new File(d, "crash-java-" + stamp + ".log");
        try (PrintWriter w = new PrintWriter(new FileWriter(f))) {
            w.println("Mareshine (Super Mario Sunshine for Android) crash report");
            w.println("Time:    " + new Date());
            w.println("App:     " + BuildConfigInfo.version(ctx));
            w.println("Device:  " + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + ")");
            w.println("Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
            w.println("Thread:  " + t.getName());
            w.println();
            err.printStackTrace(w);
        }
    }

    // Version name of the installed package, or "?" if unavailable.
    static final class BuildConfigInfo {
        static String version(Context ctx) {
            try {
                return ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0).versionName;
            } catch (Exception e) {
                return "?";
            }
        }
    }
}
