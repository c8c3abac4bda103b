package io.github.zaltavel.mareshine;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Watchdog for a stuck main thread. A daemon thread posts a pong to the main thread every
 * 500 ms; when it has not run for 3 s or more, every thread's stack is written to
 * hang-<time>.txt in the crash log folder, once per hang. When the whole process stood
 * still (this thread too) for 3 s to 60 s while in the foreground, that is written as well.
 * Nothing is written unless crash logging is enabled, and only the five newest reports are kept.
 */
final class HangWatch {
    /**
     * STEP_MS plus FROZEN_MS is how long a 500 ms sleep may take before this thread counts as
     * stopped itself. With these values that is 2000 ms.
     */
    private static final long STEP_MS = 500;
    private static final long HANG_MS = 3000;
    private static final long FROZEN_MS = 1500;
    private static final long MAX_STALL_MS = 60_000;
    private static final int MAX_BYTES = 262144;
    private static final int MAX_FILES = 5;

    /**
     * The pong writes this on the main thread and the watch thread reads it, hence volatile.
     */
    private static volatile long sAnswered;

    private HangWatch() { }

    static void start(Context context) {
        final Context app = context.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        final Runnable pong = () -> sAnswered = android.os.SystemClock.uptimeMillis();
        Thread thread = new Thread(() -> {
            long posted = android.os.SystemClock.uptimeMillis();
            // It starts out as answered, so the first round posts a fresh pong and sets the
            // baseline.
            sAnswered = posted;
            boolean busy = false;
            boolean wasForeground = foreground();
            main.post(pong);
            while (true) {
                // uptimeMillis stops in deep sleep, so a sleeping device does not look like a
                // stall.
                long a = android.os.SystemClock.uptimeMillis();
                try {
                    Thread.sleep(STEP_MS);
                } catch (InterruptedException e) {
                    return;
                }
                long b = android.os.SystemClock.uptimeMillis();
                // A connected debugger also counts as overslept, and the check below keeps it from
                // being reported.
                boolean slept = b - a > STEP_MS + FROZEN_MS
                        || Debug.isDebuggerConnected();
                boolean foreground = foreground();
                if (slept) {
                    // This thread overslept: the whole process stood still (or a debugger
                    // holds it). Only a foreground stall of bounded length is reported.
                    if (b - a >= HANG_MS && b - a <= MAX_STALL_MS && !Debug.isDebuggerConnected()
                            && wasForeground && foreground) {
                        try {
                            if (CrashLog.isEnabled(app)) write(app, b - a, true);
                        } catch (Throwable ignored) { }
                    }
                    // Restart the baseline so the freeze is not reported a second time as a
                    // main-thread hang next round.
                    sAnswered = b;
                    main.post(pong);
                    posted = b;
                } else if (sAnswered >= posted) {
                    main.post(pong);
                    posted = b;
                    busy = false;
                } else if (!busy && b - posted >= HANG_MS) {
                    busy = true;
                    try {
                        if (CrashLog.isEnabled(app)) write(app, b - posted, false);
                    } catch (Throwable ignored) { }
                }
                // A freeze is reported only if the process was in the foreground both before and
                // after it.
                wasForeground = foreground;
            }
        }, "HangWatch");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    private static boolean foreground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        // Lower importance values rank higher, so both foreground and visible pass.
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    private static void write(Context context, long stalledMs, boolean frozen) throws Exception {
        File dir = CrashLog.dir(context);
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // The name only resolves to the second, so a second report in the same second overwrites
        // the first.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
        String process = Build.VERSION.SDK_INT >= 28 ? Application.getProcessName() : "?";
        StringBuilder report = new StringBuilder()
                .append("Mareshine ").append(CrashLog.BuildConfigInfo.version(context))
                .append(", ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(", Android ").append(Build.VERSION.RELEASE).append('\n')
                .append("process ").append(process)
                .append(", pid ").append(android.os.Process.myPid()).append('\n')
                .append(frozen ? "the whole process stood still for "
                    + stalledMs + " ms, in the foreground (this watch too)\n"
                      : "the main thread has not answered for " + stalledMs + " ms\n");
        // Every thread's stack: the main thread first, then the rest by name.
        Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
        Thread main = Looper.getMainLooper().getThread();
        List<Thread> threads = new ArrayList<>(stacks.keySet());
        threads.sort((x, y) -> x == main ? -1 : y == main ? 1 : x.getName().compareTo(y.getName()));
        for (Thread t : threads) {
            // The cap counts chars and is checked before each thread, so one thread's stack can
            // take the file past it.
            if (report.length() > MAX_BYTES) break;
            report.append('\n').append('"').append(t.getName()).append("\" ")
                    .append(t.getState()).append(t == main ? " (main)" : "").append('\n');
            StackTraceElement[] trace = stacks.get(t);
            if (trace != null) for (StackTraceElement el : trace)
                report.append("  at ").append(el).append('\n');
        }
        try (OutputStream out = new FileOutputStream(new File(dir, "hang-" + stamp + ".txt"))) {
            out.write(report.toString().getBytes("UTF-8"));
        }
        // Keeps the five with the newest modification time, and the file just written is among
        // them.
        File[] old = dir.listFiles((d, name) -> name.startsWith("hang-") && name.endsWith(".txt"));
        if (old != null && old.length > MAX_FILES) {
            Arrays.sort(old, (x, y) -> Long.compare(y.lastModified(), x.lastModified()));
            for (int i = MAX_FILES; i < old.length; i++) //noinspection ResultOfMethodCallIgnored
                old[i].delete();
        }
    }
}
