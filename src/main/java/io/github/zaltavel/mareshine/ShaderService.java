/*
 * Runs shader precompilation for the save directory on a background thread and reports progress
 * through broadcasts that carry done and total counts. start and stop wrap startService and
 * stopService. onStartCommand starts the worker unless one already exists; the worker loads the
 * native libraries and then calls nativePrecompile, and native code reports back through
 * onProgress. When the work ends, whether it succeeded or failed, a final 1-of-1 broadcast is sent
 * and the whole process is killed. onDestroy sets the cancel flag and, while the thread is still
 * alive, asks native code to stop.
 */
package io.github.zaltavel.mareshine;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.File;

/** Precompiles shaders in the background and broadcasts its progress. */
public class ShaderService extends Service {
    static final String ACTION_PROGRESS = "io.github.zaltavel.mareshine.SHADER_PROGRESS";
    static final String EXTRA_DONE = "done";
    static final String EXTRA_TOTAL = "total";

    private Thread mThread;
    /**
     * Volatile because onDestroy writes it on the main thread while the worker thread reads it.
     */
    private volatile boolean mCancelled;

    /** Starts the shader precompile. */
    static void start(Context context) {
        context.startService(new Intent(context, ShaderService.class));
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, ShaderService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Further start commands are ignored while the thread exists, so one service instance
        // never runs two precompiles.
        if (mThread != null) return START_NOT_STICKY;

        // Use the configured save directory, or the default one.
        String dir = Settings.read(this).get("save_dir");
        // A missing or blank save_dir falls back to the app's default saves directory.
        if (dir == null || dir.isEmpty()) {
            dir = DataDir.savesDir(this).getAbsolutePath();
        }
        new File(dir).mkdirs();

        final String dirPath = dir;
        mThread = new Thread(
                () -> {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    try {
                        System.loadLibrary("SDL2");
                        System.loadLibrary("main");
                        // The flag is checked only once, after the libraries load; a cancel that
                        // comes later goes through nativeCancel.
                        if (!mCancelled) nativePrecompile(dirPath);
                    } catch (Throwable t) {
                        Log.w("SMS", "shader precompile failed", t);
                    }
                    // Always report completion, even after a failure.
                    send(1, 1);
                    stopSelf();
                    // Killing the process tears down all native state; the final broadcast goes
                    // out just before.
                    android.os.Process.killProcess(android.os.Process.myPid());
                },
                "ShaderPrecompile");
        mThread.start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    private native int nativePrecompile(String userDir);

    /** Asks a running precompile to stop. */
    private native void nativeCancel();

    /** Progress callback; broadcasts only once a total is known. */
    private void onProgress(int done, int total) {
        // Updates with no positive total are dropped, so every broadcast has total at least 1.
        if (total > 0) send(done, total);
    }

    @Override
    public void onDestroy() {
        mCancelled = true;
        Thread thread = mThread;
        if (thread != null && thread.isAlive()) {
            try {
                nativeCancel();
            } catch (Throwable ignored) {
            }
        }
        super.onDestroy();
    }

    private void send(int done, int total) {
        // setPackage limits delivery to receivers inside this app.
        Intent i = new Intent(ACTION_PROGRESS).setPackage(getPackageName());
        i.putExtra(EXTRA_DONE, done).putExtra(EXTRA_TOTAL, total);
        sendBroadcast(i);
    }
}
