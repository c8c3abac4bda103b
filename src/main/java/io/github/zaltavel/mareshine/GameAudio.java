/*
 * Keeps music and sound-effect volumes as percentages in the app settings and passes them to
 * native code; setVolume stores and applies one value, and applyAll re-sends both stored values.
 */
package io.github.zaltavel.mareshine;

import android.content.Context;

import java.util.Map;

final class GameAudio {
    private GameAudio() {}
    static final String MUSIC = "SMS_MUSIC_VOLUME", SFX = "SMS_SFX_VOLUME";
    /**
     * Clamps the stored value to 0..100; a missing or non-numeric value gives 100.
     */
    static int volume(Context c, String key) {
        try { return Math.max(0, Math.min(100,
                Integer.parseInt(Settings.read(c).getOrDefault(key, "100")))); }
        catch (NumberFormatException e) { return 100; }
    }
    static void setVolume(Context c, String key, int value) {
        Settings.put(c, key, Integer.toString(value));
        apply(key, value);
    }
    static void applyAll(Context c) {
        Map<String, String> settings = Settings.read(c);
        for (String key : new String[]{MUSIC, SFX})
            try { apply(key, Integer.parseInt(settings.getOrDefault(key, "100"))); }
            catch (NumberFormatException ignored) {}
    }
    /**
     * MUSIC maps to the music class and any other key to sound effects; Throwable is caught so
     * that an UnsatisfiedLinkError from an unloaded native library does not reach the caller.
     */
    private static void apply(String key, int value) {
        try { nativeSetVolume(MUSIC.equals(key) ? CLASS_MUSIC : CLASS_SFX, value); }
        catch (Throwable ignored) {}
    }
    private static final int CLASS_SFX = 0, CLASS_MUSIC = 1;
    private static native void nativeSetVolume(int type, int volume);
}
