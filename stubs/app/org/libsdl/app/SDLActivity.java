/*
 * Stand-in for SDL's Java glue (org.libsdl.app.SDLActivity), which no package registry serves.
 * It holds only the members that SunshineActivity and GameMenuActivity use. It loads no library
 * and starts no game thread: the native game is not part of this app.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.system.Os;
import android.util.Log;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    /** True when the game's libraries could not be loaded; the stand-in has none to load. */
    public static boolean mBrokenLibraries;

    /** The content view, holding the game's surface. */
    protected RelativeLayout mLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBrokenLibraries = false;
        mLayout = new RelativeLayout(this);
        mLayout.addView(createSDLSurface(this));
        setContentView(mLayout);
    }

    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }

    /** Sets a variable in this process's environment, where the game reads it. */
    public static void nativeSetenv(String name, String value) {
        try {
            Os.setenv(name, value, true);
        } catch (Exception e) {
            Log.w("SDL", "setenv " + name + " failed", e);
        }
    }

    /** Commands the game sends that SDL itself does not handle. */
    protected boolean onUnhandledMessage(int command, Object param) {
        return false;
    }

    protected String[] getLibraries() {
        return new String[0];
    }

    protected String[] getArguments() {
        return new String[0];
    }

    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
    }
}
