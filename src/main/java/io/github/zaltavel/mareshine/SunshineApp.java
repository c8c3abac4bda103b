/*
 * When the app starts, tidies the start log, marks the start (with the process name on API 28 and
 * later), sets up L and HangWatch, and collects ANR logs only in the process named after the
 * package.
 */
package io.github.zaltavel.mareshine;

import android.app.Application;
import android.os.Build;

public class SunshineApp extends Application {

    @Override public void onCreate() {
        super.onCreate();
        StartLog.tidy(this);
        String mark = "app starting";
        if (Build.VERSION.SDK_INT >= 28) mark += " (" + getProcessName() + ")";
        StartLog.mark(this, mark);
        L.init(this);
        HangWatch.start(this);
        if (Build.VERSION.SDK_INT >= 28
                && getPackageName().equals(getProcessName())) {
            AnrLog.collect(this);
        }
        StartLog.mark(this, "app started");
    }
}
