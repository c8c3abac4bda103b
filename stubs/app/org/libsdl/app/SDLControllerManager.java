/*
 * Stand-in for SDL's Java glue (org.libsdl.app.SDLControllerManager), with the one member that
 * SunshineActivity uses.
 */
package org.libsdl.app;

import android.view.InputDevice;

public class SDLControllerManager {
    /** True for the phone's fingerprint reader, which sends key events of its own. */
    public static boolean isFingerprintSensor(InputDevice device) {
        if (device == null) return false;
        String name = device.getName().toLowerCase(java.util.Locale.ROOT);
        return name.contains("fingerprint") || name.startsWith("uinput-");
    }
}
