/*
 * Stand-in for the update-check library that org.lorvolin.port135152.Entry calls; its maker's
 * code can't be had. It checks nothing and logs that.
 */
package io.avm.r7;

import android.app.Activity;
import android.util.Log;

public final class s {
    private s() {}

    public static void g(Activity activity) {
        Log.i("AV-PORT-135152", "Update check: stand-in library, nothing checked");
    }
}
