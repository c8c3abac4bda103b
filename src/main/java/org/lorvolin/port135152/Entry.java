package org.lorvolin.port135152;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

public final class Entry {
    public static void show(Activity activity) {
        // Only RuntimeException is caught, so any Error thrown still reaches the caller.
        try {
            // Starts the library's update check; failures are only logged.
            s.g(activity);
        } catch (RuntimeException error) {
            Log.w("AV-PORT-135152", "Update check unavailable", error);
        }
    }
}
