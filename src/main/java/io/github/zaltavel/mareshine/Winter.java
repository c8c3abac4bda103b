package io.github.zaltavel.mareshine;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Map;

/**
 * The optional winter content set: snow, lights, the frame decorations and
 * the bundled music.
 *
 * The feature only exists during its season, see season(), and only runs
 * when the user has said yes to it.
 */
final class Winter {
    /** Written into the settings. Says whether the feature runs when its season does. */
    static final String ON = "SMS_LAUNCHER_WINTER";
    /** Written into the settings. The volume of the bundled music. */
    static final String MUSIC = "SMS_LAUNCHER_WINTER_MUSIC";
    /** Written into the settings. Whether the snow is shown. */
    static final String SNOW = "SMS_LAUNCHER_WINTER_SNOW";
    /** Written into the settings. Whether the lights are shown. */
    static final String LIGHTS = "SMS_LAUNCHER_WINTER_LIGHTS";
    /** Written into the settings. Cleared again when the user says yes. */
    static final String FOLDED = "SMS_LAUNCHER_WINTER_FOLDED";
    /** Written into the settings. "1" runs the feature outside its season too. */
    static final String FORCE = "SMS_LAUNCHER_WINTER_FORCE";
    /** Written into the settings, the season which was already asked.
     * The whole question is asked again in the next one. */
    static final String ASKED = "SMS_LAUNCHER_WINTER_ASKED";

    /** The music levels one click goes through, in order. */
    static final int[] MUSIC_STEPS = {100, 0, 33, 66};

    /** The track numbers, played one after the other. */
    static final int[] TRACKS = {1, 2, 3};

    /** The season runs from the 24th of November until the 6th of January, over New Year. */
    private static final int START_MONTH = Calendar.NOVEMBER, START_DAY = 24;
    private static final int END_MONTH = Calendar.JANUARY, END_DAY = 6;

    private Winter() { }

    /**
     * Which winter counts as current, the calendar year in which the season
     * started, so early January belongs to the previous year. -1 if it is not
     * the season, unless FORCE is "1", then the current year.
     */
    static int season(Map<String, String> s) {
        Calendar c = Calendar.getInstance();
        int m = c.get(Calendar.MONTH);
        int d = c.get(Calendar.DATE);
        int y = c.get(Calendar.YEAR);
        // A date from the 24th of November to the end of December gives its own year y.
        if ((m == START_MONTH && d >= START_DAY) || m == Calendar.DECEMBER) return y;
        // The 1st to the 6th of January give y - 1, so they match the ASKED value stored in the
        // December before.
        if (m == END_MONTH && d <= END_DAY) return y - 1;
        // FORCE only matters outside the season, and then the current year counts as the season.
        return "1".equals(s.get(FORCE)) ? y : -1;
    }

    static boolean inSeason(Context ctx) {
        return season(Settings.read(ctx)) >= 0;
    }

    /** Whether the feature runs at all, the season and the user's word together. */
    static boolean on(Map<String, String> s) {
        return season(s) >= 0 && "1".equals(s.get(ON));
    }

    static boolean snow(Map<String, String> s) { return on(s) && !"0".equals(s.get(SNOW)); }
    static boolean lights(Map<String, String> s) { return on(s) && !"0".equals(s.get(LIGHTS)); }

    /**
     * The volume of the bundled music, 0 to 100, and 0 while the feature is off.
     * A missing value, "1" or one that is no number counts as 100.
     */
    static int musicLevel(Map<String, String> s) {
        if (!on(s)) return 0;
        String v = s.get(MUSIC);
        // A bare "1" means full volume, not one percent.
        if (v == null || v.equals("1")) return 100;
        try {
            // Out of range values are clamped, so "150" gives 100 and "-5" gives 0. Surrounding
            // spaces are allowed.
            return Math.max(0, Math.min(100, Integer.parseInt(v.trim())));
        } catch (NumberFormatException e) {
            return 100;
        }
    }

    /** The next level one click away (a level which is no part of the steps gives 0). */
    static int nextMusicLevel(int level) {
        for (int i = 0; i < MUSIC_STEPS.length; i++) {
            // The cycle is 100, 0, 33, 66 and back to 100. The modulo takes the last step back to
            // the first.
            if (MUSIC_STEPS[i] == level) return MUSIC_STEPS[(i + 1) % MUSIC_STEPS.length];
        }
        // A level outside the steps, such as 50, mutes on the next click.
        return 0;
    }

    /** Whether the music is audible at all. */
    static boolean music(Map<String, String> s) { return musicLevel(s) > 0; }

    /** Whether the user has not been asked in the current season yet. */
    static boolean needsAsking(Context ctx) {
        Map<String, String> s = Settings.read(ctx);
        int y = season(s);
        // Any other stored year asks again, so the question comes back once per season.
        return y >= 0 && !Integer.toString(y).equals(s.get(ASKED));
    }

    /**
     * The user's answer. Yes also sets the defaults for snow, lights and music
     * and starts fetching the files.
     */
    static void answer(Context ctx, boolean yes) {
        Map<String, String> s = Settings.read(ctx);
        s.put(ON, yes ? "1" : "0");
        if (yes) {
            s.put(SNOW, "1");
            s.put(LIGHTS, "1");
            // Starts one step below full, so the next click goes to 100.
            s.put(MUSIC, "66");
            s.remove(FOLDED);
        }
        // Outside the season without FORCE this stores -1, which never equals a season year.
        s.put(ASKED, Integer.toString(season(s)));
        // Must be written before the fetches, which read the settings and only fetch while on() is
        // true.
        Settings.write(ctx, s);
        if (yes) {
            WinterFrame.fetchIfNeeded(ctx);
            WinterMusic.fetchIfNeeded(ctx);
        }
    }

    /** One switch of the settings screen. */
    static void set(Context ctx, String key, boolean on) {
        Settings.put(ctx, key, on ? "1" : "0");
    }

    static void setMusicLevel(Context ctx, int level) {
        Settings.put(ctx, MUSIC, Integer.toString(level));
    }

    /** False for an Activity started for the game or running in the game process. */
    static boolean shownOn(Activity a) {
        Intent in = a.getIntent();
        // A game start can mark its Activity with the "in_game" extra.
        if (in != null && in.getBooleanExtra("in_game", false)) return false;
        return !inGameProcess(a);
    }

    /**
     * Cached for the process lifetime, because a process keeps its name.
     */
    private static Boolean sGameProcess;

    private static boolean inGameProcess(Context ctx) {
        if (sGameProcess == null) {
            String name = null;
            // Application.getProcessName() exists from API 28.
            if (Build.VERSION.SDK_INT >= 28) {
                name = Application.getProcessName();
            } else {
                try {
                    byte[] b = Files.readAllBytes(Paths.get("/proc/self/cmdline"));
                    // cmdline holds NUL separated arguments, and the process name runs up to the
                    // first 0 byte.
                    int n = 0;
                    while (n < b.length && b[n] != 0) n++;
                    name = new String(b, 0, n, StandardCharsets.UTF_8);
                } catch (Exception e) { /* unknown means not the game */ }
            }
            // Only a process whose name ends in ":game" counts as the game.
            sGameProcess = name != null && name.endsWith(":game");
        }
        return sGameProcess;
    }

    // --- the music ------------------------------------------------------------
    //
    // Activities register on the way in and unregister on the way out, and the
    // player is only paused after a grace period in which the next screen may
    // have registered.

    private static MediaPlayer sPlayer;
    private static int sScreens;
    /** On which track the player is. Goes a step forward by itself when a track ends. */
    private static int sTrack;
    /** The user paused the music by hand. */
    private static boolean sUserPaused;
    /** The application context, set on every update call. */
    private static Context sAppCtx;

    private static final Handler sMain = new Handler(Looper.getMainLooper());
    private static final Runnable sStop = () -> {
        if (sPlayer != null && sPlayer.isPlaying()) sPlayer.pause();
    };

    /** Pauses the music right away, without a grace period. */
    static void gameStarting() {
        sMain.removeCallbacks(sStop);
        // The pending delayed pause is dropped and the pause runs right now instead.
        sStop.run();
    }

    /** Every Activity which shows the feature registers in here. */
    static void screenShown(Activity a) {
        sScreens++;
        // Cancels a grace period pause, so switching between screens keeps the music going.
        sMain.removeCallbacks(sStop);
        updateMusic(a);
    }

    /** ... and unregisters itself again on the way out. */
    static void screenHidden() {
        // Clamped at 0, so an extra hide cannot leave the count negative and hide the next shown
        // screen.
        sScreens = Math.max(0, sScreens - 1);
        // after an Activity switch, the next one shows up a moment later
        if (sScreens == 0) {
            sMain.removeCallbacks(sStop);
            // A new Activity has 400 ms to register before the music pauses.
            sMain.postDelayed(sStop, 400);
        }
    }

    /** Brings the player in line with the settings and the screen state. */
    static void updateMusic(Context ctx) {
        sAppCtx = ctx.getApplicationContext();
        Map<String, String> s = Settings.read(ctx);
        // Off releases the player completely. Level 0 below only pauses and keeps the position.
        if (!on(s)) { release(); return; }
        if (musicLevel(s) <= 0) {
            if (sPlayer != null && sPlayer.isPlaying()) sPlayer.pause();
            return;
        }
        // With no screen shown, nothing is started.
        if (sScreens == 0) return;
        // open() fails while the files are incomplete and starts the fetch, so a later update
        // tries again.
        if (sPlayer == null && !open()) return;
        if (sUserPaused) {
            if (sPlayer.isPlaying()) sPlayer.pause();
            return;
        }
        if (!sPlayer.isPlaying()) sPlayer.start();
        float g = gain(musicLevel(s));
        // The volume is set again on every update, so a changed level takes effect without
        // reopening.
        sPlayer.setVolume(g, g);
    }

    /** Opens the current track, or starts fetching the files if they are not complete. */
    private static boolean open() {
        if (!WinterMusic.complete(sAppCtx)) {
            WinterMusic.fetchIfNeeded(sAppCtx);
            return false;
        }
        MediaPlayer p = MediaPlayer.create(sAppCtx,
                Uri.fromFile(WinterMusic.track(sAppCtx, TRACKS[sTrack])), null,
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build(), 0);
        if (p == null) return false;
        p.setOnCompletionListener(done -> {
            // a player which was already replaced has nothing to say
            if (done != sPlayer) return;
            release();
            // After the last track, playback wraps to index 0.
            sTrack = (sTrack + 1) % TRACKS.length;
            if (sAppCtx != null) updateMusic(sAppCtx);
        });
        sPlayer = p;
        return true;
    }

    static void nextTrack(Context ctx) { goTo(ctx, (sTrack + 1) % TRACKS.length); }

    static void previousTrack(Context ctx) {
        // past the first three seconds, back to the start of the same track
        if (musicTime() > 3000) { seekTo(ctx, 0); return; }
        // Adding the length first keeps the modulo positive, so index 0 goes back to index 2.
        goTo(ctx, (sTrack + TRACKS.length - 1) % TRACKS.length);
    }

    private static void goTo(Context ctx, int track) {
        // Released first, so open() picks up the new track.
        release();
        sTrack = track;
        updateMusic(ctx);
        // with no screen registered, the track is still opened while the feature is on
        if (sPlayer == null && sAppCtx != null && on(Settings.read(ctx))) open();
    }

    static void togglePause(Context ctx) {
        sUserPaused = !sUserPaused;
        updateMusic(ctx);
    }

    static boolean userPaused() { return sUserPaused; }

    /** Ends a pause and sets the level which follows 0. */
    static void unmute(Context ctx) {
        sUserPaused = false;
        // nextMusicLevel(0) is 33, the quietest audible step.
        setMusicLevel(ctx, nextMusicLevel(0));
        updateMusic(ctx);
    }

    /** Moves the current track to the given position, opening it first if needed. */
    static void seekTo(Context ctx, int pos) {
        sAppCtx = ctx.getApplicationContext();
        if (sPlayer == null) {
            if (!on(Settings.read(ctx)) || !open()) return;
        }
        try {
            // The position is kept at least 500 ms before the end. A track shorter than that seeks
            // to 0.
            sPlayer.seekTo(Math.max(0, Math.min(pos, sPlayer.getDuration() - 500)));
        } catch (IllegalStateException e) { /* not prepared yet */ }
    }

    static int musicTime() {
        // A player in the wrong state throws IllegalStateException here, and that is read as 0.
        try { return sPlayer != null ? sPlayer.getCurrentPosition() : 0; }
        catch (IllegalStateException e) { return 0; }
    }

    static int musicLength() {
        try { return sPlayer != null ? sPlayer.getDuration() : 0; }
        catch (IllegalStateException e) { return 0; }
    }

    /** The index into TRACKS of the current track. */
    static int musicTrack() { return sTrack; }

    /** The position in the current track, -1 while nothing is playing. */
    static int musicPosition() {
        try {
            if (sPlayer != null && sPlayer.isPlaying()) return sPlayer.getCurrentPosition();
        } catch (IllegalStateException e) { /* not prepared yet */ }
        return -1;
    }

    /** The user's 0 to 100 mapped to three loudness steps in decibels. */
    static float gain(int level) {
        if (level <= 0) return 0f;
        // Levels 1 to 33 give -30 dB, 34 to 66 give -24 dB and above that -18 dB. As amplitudes
        // these are about 0.032, 0.063 and 0.126.
        float db = level <= 33 ? -30f : level <= 66 ? -24f : -18f;
        return (float) Math.pow(10, db / 20f);
    }

    private static void release() {
        if (sPlayer != null) {
            // If stop() throws, release() still runs and the field is still cleared.
            try { sPlayer.stop(); } catch (IllegalStateException e) { /* never started */ }
            sPlayer.release();
            sPlayer = null;
        }
    }
}
