package io.github.zaltavel.mareshine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CombinedVibration;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.system.Os;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLControllerManager;
import org.libsdl.app.SDLSurface;

/**
 * Launches the game through the SDL bootstrap.
 */
public class SunshineActivity extends SDLActivity {
    // Command codes the native side sends up.
    private static final int COMMAND_OPEN_MENU = 0x8001;
    private static final int COMMAND_SAVESTATE = 0x8002;
    private static final int COMMAND_MOVIE_SKIP = 0x8003;
    private static final int COMMAND_ACHIEVEMENTS = 0x8004;
    private static final int COMMAND_RUMBLE = 0x8005;
    private static final int COMMAND_RUMBLE_OPTION = 0x8006;
    private static final int COMMAND_HAPTIC = 0x8007;
    private static final int COMMAND_HINT = 0x8008;
    private static final int COMMAND_SUBTITLES = 0x8009;
    private static final int COMMAND_PAD_RUMBLE = 0x800A;

    /** Setting that turns the shader-compilation popup on or off. */
    static final String SHADER_POPUP_SETTING = "SMS_SHADER_POPUP";

    /** Last time (elapsedRealtime) the gesture hint was shown — at most once per 8 s. */
    private static long sMenuHintAt = -1;

    static final String MENU_HINT_SETTING = "SMS_MENU_HINT";

    /** Live shader-compilation progress: floating panel (bottom-left) with a spinner and text. */
    private View mShaderBox;
    private TextView mShaderText;
    private BroadcastReceiver mShaderProgress;

    /** Short notice for save states and hints. */
    private TextView mStateNotice;

    /** Pending achievement toasts (title, secret flag), shown one at a time. */
    private final ArrayDeque<String[]> mAchQueue = new ArrayDeque<>();
    private TextView mAchNotice;
    /** Whether a toast is up with mAchNext pending; false again once the queue runs empty. */
    private boolean mAchShowing;

    /** Ids already known to be unlocked. */
    private Set<String> mAchKnown;

    /** Double-press-to-skip notice for the movie buttons. */
    private TextView mSkipNotice;

    /**
     * These runnables are kept as fields so removeCallbacks can find the same instance that was
     * posted.
     */
    private final Runnable mAchNext = this::showNextAchievement;
    private final Runnable mHideNotice = () -> {
        if (mStateNotice != null) mStateNotice.animate().alpha(0.f).setDuration(300);
    };
    private final Runnable mHideSkip = () -> {
        if (mSkipNotice != null) mSkipNotice.animate().alpha(0.f).setDuration(200);
    };

    /**
     * Removes last launch's SMS_ environment variables so every launch
     * exports its settings fresh.
     */
    private static void clearOldSettings() {
        try {
            for (String entry : Os.environ()) {
                int eq = entry.indexOf('=');
                // eq > 0 skips entries with an empty name. Only the name before '=' is unset. Any
                // failure leaves the environment as it was and the launch goes on.
                if (eq > 0 && entry.startsWith("SMS_")) Os.unsetenv(entry.substring(0, eq));
            }
        } catch (Exception e) {}
    }

    /**
     * The image to launch: the active mod's, else the picker extra, else the
     * image found under iso/.
     */
    private String discPath() {
        Mods.Mod mod = Mods.activeGame(this);
        if (mod != null && mod.image() != null) return mod.image().getAbsolutePath();
        Intent intent = getIntent();
        String given = intent != null ? intent.getStringExtra("sms_disc") : null;
        // A blank extra is ignored. A given path is trimmed.
        if (given != null && !given.trim().isEmpty()) return given.trim();
        File found = LauncherActivity.findIsoFile(this);
        return found != null ? found.getAbsolutePath() : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CrashLog.install(this);
        // Drop last launch's options before re-exporting this launch's.
        clearOldSettings();
        GameMenuActivity.rememberStartSettings(this);
        super.onCreate(savedInstanceState);
        mAchKnown = Achievements.unlockedIds(this);

        // No image means the engine has nothing to read.
        if (discPath() == null) {
            // This flag also makes the settings export and the shader popup below be skipped. The
            // return leaves orientation and system bars untouched.
            mBrokenLibraries = true;
            new DlDialog(this)
                    .setTitle(L.t("No disc image"))
                    .setMessage(L.t("Mareshine needs your own Super Mario Sunshine disc image (North American, GMSE01). Put it into iso/ in your data folder, or pick it in the launcher."))
                    .setPositiveButton(L.t("Close"), (d, w) -> finish())
                    .setCancelable(false)
                    .show();
            return;
        }

        // Skipped when SDLActivity could not load its libraries.
        if (!mBrokenLibraries) {
            // Point the native side at the files that must persist: settings,
            // saves and language files.
            DataDir.ensureLayout(this);
            nativeSetenv("SMS_SETTINGS", DataDir.settingsFile(this).getAbsolutePath());
            nativeSetenv("SMS_SAVE_DIR", DataDir.savesDir(this).getAbsolutePath());
            nativeSetenv("SMS_LANGUAGES_DIR", DataDir.languagesDir(this).getAbsolutePath());

            // With Warp available the game runs as a test build.
            if (Warp.available(this)) nativeSetenv("SMS_TEST_BUILD", "1");

            // HD textures are on unless the setting is exactly "0".
            boolean hd = !"0".equals(Settings.read(this)
                    .getOrDefault("SMS_HD_TEXTURES", "1"));
            Mods.Mod mod = Mods.activeGame(this);
            if (mod != null && mod.gameFiles()) {
                nativeSetenv("SMS_GAME_MOD", mod.dir.getAbsolutePath());
                // The disc id is passed only when it is exactly six characters long.
                if (mod.discId.length() == 6) nativeSetenv("SMS_DISC_ID", mod.discId);
            }
            // Without a mod the pack choice is "default". "default" uses the shared textures
            // folder only when HD is on. "own" uses the mod's folder whatever the HD setting is.
            // Any other value uses no base pack.
            String hdTextures = mod != null ? ModLanguage.hd(mod)
                    : "default";
            String texturePacks = hdTextures.equals("default") ? (hd ? DataDir.texturesDir(this).getAbsolutePath() : "")
                    : hdTextures.equals("own") ? ModLanguage.texturesDir(mod).getAbsolutePath() : "";
            StringBuilder packs = new StringBuilder(texturePacks);
            for (String pack : Mods.textureFolders(this)) {
                // Packs are joined with ';'. For example, "/t" plus one folder "/p" gives "/t;/p".
                // With nothing at all the native side gets "0".
                packs.append(packs.length() > 0 ? ";" : "").append(pack);
            }
            nativeSetenv("SMS_TEXTURE_PACKS", packs.length() > 0 ? packs.toString() : "0");
            nativeSetenv("SMS_CODE_MODS", mod != null && mod.code ? mod.id : "0");
            // The achievement list to unlock against; "sms" is just the engine's default.
            String achGame = Achievements.game(this);
            // A null game turns achievements off. "sms" leaves the variable unset so the engine
            // uses its default.
            if (achGame == null) nativeSetenv("SMS_ACHIEVEMENTS", "0");
            else if (!achGame.equals("sms")) nativeSetenv("SMS_ACHIEVEMENTS_GAME", achGame);
            // Only code mods get a plugin. A null result exports neither variable.
            String plugin = mod != null && mod.code ? ModPlugin.prepare(this, mod) : null;
            if (plugin != null) {
                nativeSetenv("SMS_PLUGIN", plugin);
                // The plugin is told which app version loads it.
                nativeSetenv("SMS_APP_VERSION", CrashLog.BuildConfigInfo.version(this));
            }
            if (mod != null) {
                // With a picked language, its skip file; otherwise the game boots in English.
                String code = ModLanguage.code(this, mod);
                File skip = code != null ? ModLanguage.skipFile(mod, code) : null;
                if (skip != null && skip.isFile()) nativeSetenv("SMS_LANGUAGE_SKIP", skip.getAbsolutePath());
                else nativeSetenv("SMS_LANGUAGE", "en");
            }
            String mods = Mods.discFolders(this);
            String single = Settings.read(this).getOrDefault("mod", "").trim();
            // A dubbed language lays files into a merged folder; hand that to
            // the native side exactly like any folder mod.
            String dubbed = mod != null ? ModLanguage.code(this, mod) : null;
            if (dubbed != null) {
                File build = ModLanguage.mergedDir(mod, dubbed);
                if (new File(build, "files").isDirectory()) {
                    // The merged folder is appended after the disc folders. For example, "/a"
                    // becomes "/a;/b/merged".
                    mods = mods.isEmpty() ? build.getAbsolutePath() : mods + ";" + build.getAbsolutePath();
                }
            }
            // The single "mod" setting, when present, comes before all other folders.
            if (!single.isEmpty()) mods = mods.isEmpty() ? single : single + ";" + mods;
            if (!mods.isEmpty()) nativeSetenv("SMS_MOD", mods);
            // The enabled mod options for the active game.
            nativeSetenv("SMS_MOD_OPTIONS", Mods.optionsForGame(this));
            // The cutscene picture frame, when one is picked.
            String frameCode = Settings.read(this).getOrDefault("SMS_CUTSCENE_FRAME", "0");
            // "0" or an empty value means no frame.
            if (!frameCode.equals("0") && !frameCode.isEmpty()) {
                // Extracted fresh each launch.
                CutscenePack.installFrames(this);
                File frame = CutscenePack.frameFor(this);
                // The variable is exported only when the extracted file exists.
                if (frame.isFile()) nativeSetenv("SMS_CUTSCENE_FRAME", frame.getAbsolutePath());
            }
            // Crash logging: where logs go, and a device summary for reports.
            if (CrashLog.isEnabled(this)) {
                nativeSetenv("SMS_LOG_DIR", CrashLog.dir(this).getAbsolutePath());
                nativeSetenv("SMS_DEVICE_INFO",
                    "app " + CrashLog.BuildConfigInfo.version(this)
                    + ", " + Build.MANUFACTURER + " " + Build.MODEL
                    + " (" + Build.DEVICE + "), Android " + Build.VERSION.RELEASE
                    + " (API " + Build.VERSION.SDK_INT + "), disc " + discPath());
            }
        }

        // The game is laid out for landscape; either landscape side follows the sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // The game runs with hands off the screen; the screen may not sleep.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The popup is on unless the setting is "0". It is never added when the libraries are
        // broken.
        if (!mBrokenLibraries && !"0".equals(Settings.read(this)
                .getOrDefault(SHADER_POPUP_SETTING, "1"))) addShaderPopup();
        hideSystemUI();
    }

    private int dp(int value) {
        // For example, dp(16) at density 2.75 is 44 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Live "Compiling shaders: x of y" panel, shown and hidden by the progress broadcast. */
    private void addShaderPopup() {
        // Without the SDL layout there is no panel and no receiver is registered.
        if (mLayout == null) return;
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setBackgroundResource(R.drawable.dl_panel);
        box.setPadding(dp(10), dp(6), dp(14), dp(6));
        box.setAlpha(0.85f);
        // Hidden until the first progress broadcast arrives.
        box.setVisibility(View.GONE);

        ProgressBar spinner = new ProgressBar(this);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(getColor(R.color.dl_gold)));
        box.addView(spinner, new LinearLayout.LayoutParams(dp(16), dp(16)));

        mShaderText = new TextView(this);
        mShaderText.setTextColor(getColor(R.color.dl_text));
        mShaderText.setTextSize(13);
        mShaderText.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = dp(8);
        box.addView(mShaderText, textParams);

        RelativeLayout.LayoutParams placed = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        placed.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        placed.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        placed.leftMargin = dp(12);
        placed.bottomMargin = dp(8);
        mLayout.addView(box, placed);
        mShaderBox = box;

        mShaderProgress = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                int done = intent.getIntExtra("done", 0);
                int total = intent.getIntExtra("total", 0);
                // The panel is shown only while work remains. For example, done 12 of total 40
                // shows "12 of 40". Equal counts, or a broadcast without extras (both 0), hide it.
                if (total > 0 && done < total) {
                    mShaderText.setText(L.t("Compiling shaders: %d of %d", done, total));
                    mShaderBox.setVisibility(View.VISIBLE);
                } else {
                    mShaderBox.setVisibility(View.GONE);
                }
            }
        };
        IntentFilter filter = new IntentFilter(ShaderService.ACTION_PROGRESS);
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33 this flag keeps broadcasts from other apps out.
            registerReceiver(mShaderProgress, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mShaderProgress, filter);
        }
    }

    @Override
    protected void onDestroy() {
        if (mShaderProgress != null) {
            try {
                // Throws IllegalArgumentException if the receiver is not registered. The field is
                // cleared so a second call does nothing.
                unregisterReceiver(mShaderProgress);
            } catch (IllegalArgumentException ignored) {}
            mShaderProgress = null;
        }
        // Failsafe: if the game thread does not quit and super.onDestroy does not
        // return within 2 s, the process is ended. The watchdog is interrupted as
        // soon as onDestroy returns, so a clean quit is not slowed down.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                return;
            }
            Log.w("SMS", "the game thread did not quit within 2 s; ending the game process");
            android.os.Process.killProcess(android.os.Process.myPid());
        }, "quit-watchdog");
        // A daemon thread, so the watchdog alone never keeps the process alive.
        watchdog.setDaemon(true);
        watchdog.start();
        super.onDestroy();
        // The interrupt wakes the sleep, and the thread returns without killing the process.
        watchdog.interrupt();
    }

    @Override
    protected SDLSurface createSDLSurface(Context context) {
        SDLSurface surface = super.createSDLSurface(context);
        // Surface.setFrameRate exists only from API 30.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return surface;
        // Tell the compositor the game's frame_rate setting so it can pick a
        // matching display rate; the vote repeats on every surface change.
        float fps;
        try {
            // A value that is not a number falls back to 30.
            fps = Float.parseFloat(Settings.read(this).getOrDefault("frame_rate", "30"));
        } catch (NumberFormatException e) {
            fps = 30f;
        }
        final float voteRate = fps;
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) { vote(holder); }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) { vote(holder); }
            @Override public void surfaceDestroyed(SurfaceHolder holder) {}

            private void vote(SurfaceHolder holder) {
                try {
                    holder.getSurface().setFrameRate(voteRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
                } catch (RuntimeException ignored) {
                    // The vote was refused; the frame pacing simply stays as it was
                }
            }
        });
        return surface;
    }

    /** Announces achievements unlocked since the last check. */
    private void achievementsUnlocked() {
        Set<String> unlocked = Achievements.unlockedIds(this);
        if (mAchKnown == null) mAchKnown = new HashSet<>();
        List<String> fresh = new ArrayList<>();
        for (String id : unlocked) {
            if (!mAchKnown.contains(id)) fresh.add(id);
        }
        // The known set is replaced by the full current set, so each id is announced once. With no
        // earlier set, every unlocked id counts as new.
        mAchKnown = unlocked;
        if (fresh.isEmpty()) return;

        // Every new id is queued here, including ids without a definition, which get no toast
        // below.
        DeviceInfo.queueAchievements(this, fresh);

        Map<String, Achievements.Def> defs = new HashMap<>();
        for (Achievements.Category c : Achievements.load(this)) {
            for (Achievements.Def d : c.items) defs.put(d.id, d);
        }
        // For example, five new ids give a single "5 achievements unlocked" toast. Up to three get
        // one toast each, skipping ids without a definition.
        if (fresh.size() > 3) {
            // More than three at once: one toast, never naming a secret.
            boolean hasSecret = false;
            for (String id : fresh) {
                Achievements.Def d = defs.get(id);
                hasSecret |= d != null && d.secret;
            }
            mAchQueue.add(new String[] {
                L.t("%d achievements unlocked", fresh.size()),
                hasSecret ? "1" : ""
            });
        } else {
            for (String id : fresh) {
                Achievements.Def d = defs.get(id);
                if (d != null) mAchQueue.add(new String[] { d.title, d.secret ? "1" : "" });
            }
        }
        // A new chain starts unless a toast is up with mAchNext pending, which then shows the
        // queued entries in turn. A toast that is fading out is replaced at once.
        if (!mAchShowing) showNextAchievement();
    }

    private void showNextAchievement() {
        if (mLayout == null) return;
        String[] next = mAchQueue.poll();
        if (next == null) {
            mAchShowing = false;
            if (mAchNotice != null) mAchNotice.animate().alpha(0f).setDuration(300);
            return;
        }
        if (mAchNotice == null) {
            mAchNotice = noticeView();
            mAchNotice.setGravity(Gravity.CENTER);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // The toast sits a tenth of the screen height above the bottom. For example, 1080 px
            // gives 108.
            lp.bottomMargin = getResources().getDisplayMetrics().heightPixels / 10;
            mLayout.addView(mAchNotice, lp);
        }
        // next[1] is "1" or "", as queued in achievementsUnlocked().
        boolean secret = !next[1].isEmpty();
        SpannableString text = new SpannableString((secret ? "\u2728  " : "\uD83C\uDFC6  ")
            + L.t(secret ? "Secret achievement unlocked" : "Achievement unlocked") + "\n" + next[0]);
        // Text up to the first newline is the header and is coloured gold. The title after it is
        // bold.
        int nl = text.toString().indexOf('\n');
        text.setSpan(new ForegroundColorSpan(0xFFFFC93C), 0, nl, 0);
        text.setSpan(new StyleSpan(Typeface.BOLD), nl + 1, text.length(), 0);
        mAchNotice.setText(text);
        // Cancelling the running fade keeps it from overriding the alpha set next.
        mAchNotice.animate().cancel();
        mAchNotice.setAlpha(1f);
        // Secret achievements stay on screen a little longer.
        mAchNotice.removeCallbacks(mAchNext);
        mAchNotice.postDelayed(mAchNext, secret ? 4500 : 3500);
        mAchShowing = true;
    }

    private void showStateNotice(String text) {
        if (text == null || mLayout == null) return;
        if (mStateNotice == null) {
            mStateNotice = noticeView();
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.topMargin = dp(104);
            mLayout.addView(mStateNotice, lp);
        }
        mStateNotice.setText(text);
        mStateNotice.animate().cancel();
        mStateNotice.setAlpha(1f);
        // Each new notice restarts the 2.5 s timer.
        mStateNotice.removeCallbacks(mHideNotice);
        mStateNotice.postDelayed(mHideNotice, 2500);
    }

    /** Shows the "press again to skip" notice, or hides it when code is 0. */
    private void showSkipNotice(int code) {
        boolean open = code != 0;
        if (mLayout == null) return;
        if (mSkipNotice == null) {
            // A hide request before any notice exists creates no view.
            if (!open) return;
            mSkipNotice = noticeView();
            mSkipNotice.setTextSize(12);
            mSkipNotice.setPadding(dp(10), dp(4), dp(10), dp(4));
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // A fifth of the height, above the achievement toast.
            lp.bottomMargin = getResources().getDisplayMetrics().heightPixels / 5;
            mLayout.addView(mSkipNotice, lp);
        }
        mSkipNotice.removeCallbacks(mHideSkip);
        mSkipNotice.animate().cancel();
        // Code 0 hides the notice at once with no pending timer left.
        if (!open) {
            mHideSkip.run();
            return;
        }
        // Code 2 asks for A, any other code for START.
        mSkipNotice.setText(code == 2 ? L.t("Press A again to skip")
                : L.t("Press START again to skip"));
        mSkipNotice.setAlpha(1f);
        mSkipNotice.postDelayed(mHideSkip, 3000);
    }

    private TextView noticeView() {
        TextView view = new TextView(this);
        view.setBackgroundResource(R.drawable.dl_panel);
        view.setPadding(dp(16), dp(8), dp(16), dp(8));
        view.setTextColor(getColor(R.color.dl_text));
        view.setTextSize(15);
        view.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        return view;
    }

    @Override
    protected boolean onUnhandledMessage(int command, Object param) {
        if (command == COMMAND_OPEN_MENU) {
            openMenu();
            return true;
        }
        if (command == COMMAND_SAVESTATE && param instanceof Integer) {
            int wire = (Integer) param;
            // The high bits and the low byte are split. For example, 0x0203 gives 2 and 3.
            showStateNotice(SaveStates.message(wire >> 8, wire & 0xff));
            return true;
        }
        if (command == COMMAND_ACHIEVEMENTS) {
            achievementsUnlocked();
            return true;
        }
        if (command == COMMAND_RUMBLE && param instanceof Integer) {
            rumble((Integer) param);
            return true;
        }
        if (command == COMMAND_PAD_RUMBLE && param instanceof Integer) {
            padRumble((Integer) param);
            return true;
        }
        if (command == COMMAND_HAPTIC && param instanceof Integer) {
            haptic((Integer) param);
            return true;
        }
        if (command == COMMAND_RUMBLE_OPTION && param instanceof Integer) {
            // Low byte: controller strength; next byte: phone strength.
            int wire = (Integer) param;
            Map<String, String> map = Settings.read(this);
            // The controller strength goes in the low byte and the phone strength in the next one.
            // For example, 0x3C80 stores controller 128 and phone 60.
            map.put("SMS_VIBRATION_CONTROLLER", Integer.toString(wire & 0xff));
            map.put("SMS_VIBRATION_PHONE", Integer.toString((wire >> 8) & 0xff));
            Settings.write(this, map);
            return true;
        }
        if (command == COMMAND_SUBTITLES && param instanceof Integer) {
            // Persisted at once.
            Map<String, String> map = Settings.read(this);
            map.put("SMS_SUBTITLES",
                    (Integer) param != 0 ? "1" : "0");
            Settings.write(this, map);
            return true;
        }
        if (command == COMMAND_MOVIE_SKIP && param instanceof Integer) {
            showSkipNotice((Integer) param);
            return true;
        }
        if (command == COMMAND_HINT && param instanceof Integer) {
            // Only value 1 shows the hint.
            if ((Integer) param == 1) {
                showStateNotice(L.t("Press SELECT twice to open the menu"));
            }
            return true;
        }
        return super.onUnhandledMessage(command, param);
    }

    @Override
    public void onBackPressed() {
        // openMenu's 800 ms gap keeps this path and the key path from opening two menus.
        openMenu();
    }

    /**
     * Back from anything but a gamepad or joystick opens the in-game menu on
     * release and is consumed. Fingerprint-sensor events are swallowed.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Fingerprint-sensor key events never reach SDL.
        if (SDLControllerManager.isFingerprintSensor(event.getDevice())) return true;
        // Back from a gamepad or joystick goes on to SDL as game input. From any other source both
        // down and up are consumed, so the menu opens once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && (event.getSource() & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD
                && (event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) {
            if (event.getAction() == KeyEvent.ACTION_UP) openMenu();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** Set while game rumble drives the phone's motor. */
    private boolean mRumbling;

    private void rumble(int millis) {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) return;
        // Set before the cancel branch, so rumble(0) also clears the flag and lets haptic() taps
        // through again.
        mRumbling = millis > 0;
        if (millis <= 0) {
            vibrator.cancel();
            return;
        }
        // Both branches get a value in 1..255, the range VibrationEffect accepts for an amplitude.
        // For example, 300 becomes 255.
        int clamped = Math.max(1, Math.min(255, millis));
        // From 200 up the pulse lasts 5 s, so it only keeps going while the native side keeps
        // renewing it. A value of 0 or less cancels it.
        if (clamped >= 200) {
            // Strong rumble: one long pulse.
            vibrator.vibrate(VibrationEffect.createOneShot(5000,
                    vibrator.hasAmplitudeControl() ? clamped : VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            // Weaker rumble: a repeating 50 ms pulse whose on-time scales with the strength.
            long onTime = Math.max(6, 50L * clamped / 200);
            // Weaker rumble repeats a 50 ms cycle from index 0 until cancelled, with on-time
            // scaled to strength and a 6 ms floor. For example, 100 gives 25 ms on and 25 ms off,
            // and 10 gives 2, which is raised to 6 on and 44 off. The on amplitude is at least 40.
            vibrator.vibrate(VibrationEffect.createWaveform(
                new long[] { onTime, 50 - onTime },
                new int[] { vibrator.hasAmplitudeControl() ? Math.max(40, clamped) : VibrationEffect.DEFAULT_AMPLITUDE, 0 }, 0));
        }
    }

    /**
     * Game rumble on connected controllers that have their own motor; a level
     * of 0 or less stops them.
     */
    private void padRumble(int level) {
        // Only used when level is above 0, and clamped to the 1..255 amplitude range that
        // createOneShot accepts.
        int amp = Math.max(1, Math.min(255, level));
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device == null || device.isVirtual()) continue;
            int sources = device.getSources();
            if ((sources & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD
                    && (sources & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) continue;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    VibratorManager manager = device.getVibratorManager();
                    // A controller without motors reports no vibrator ids and is left alone.
                    if (manager.getVibratorIds().length == 0) continue;
                    if (level <= 0) manager.cancel();
                    else {
                        manager.vibrate(CombinedVibration.createParallel(
                            VibrationEffect.createOneShot(2500, amp)));
                    }
                } else {
                    Vibrator vibrator = device.getVibrator();
                    if (vibrator == null || !vibrator.hasVibrator()) continue;
                    if (level <= 0) vibrator.cancel();
                    else vibrator.vibrate(VibrationEffect.createOneShot(2500,
                        vibrator.hasAmplitudeControl() ? amp : VibrationEffect.DEFAULT_AMPLITUDE));
                }
            } catch (RuntimeException ignored) {}
        }
    }

    /**
     * Short haptic taps. Skipped while game rumble owns the motor and on
     * devices without a vibrator.
     */
    private void haptic(int level) {
        // Taps would interrupt a running rumble effect on the same motor.
        if (mRumbling) return;
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) return;
        // From API 29 the predefined effects are used: level 2 is a click, anything else a tick.
        // Before that they are 20 ms at 200 or 10 ms at 90.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            vibrator.vibrate(VibrationEffect.createPredefined(
                level == 2 ? VibrationEffect.EFFECT_CLICK : VibrationEffect.EFFECT_TICK));
        } else {
            vibrator.vibrate(VibrationEffect.createOneShot(level == 2 ? 20 : 10,
                vibrator.hasAmplitudeControl() ? (level == 2 ? 200 : 90) : VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Never leave a motor running while paused.
        rumble(0);
        padRumble(0);
    }

    /**
     * Three fingers swiped down from the top quarter of the screen open the menu;
     * a swipe fires once instead of repeating for every move.
     */
    private float mSwipeY = -1;
    private boolean mSwipeDone;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int pointers = event.getPointerCount();
        if (pointers >= 3) {
            float sum = 0;
            for (int i = 0; i < pointers; i++) sum += event.getY(i);
            float mid = sum / pointers;
            // The swipe is armed only when the third finger lands and the fingers' mean Y is in
            // the top quarter. For example, a 1080 px tall view allows up to 270 px. -1 means not
            // armed.
            if (action == MotionEvent.ACTION_POINTER_DOWN && pointers == 3) {
                View top = getWindow().getDecorView();
                mSwipeY = mid < top.getHeight() / 4f ? mid : -1;
                mSwipeDone = false;
            } else if (action == MotionEvent.ACTION_MOVE && mSwipeY >= 0 && !mSwipeDone
                    && mid - mSwipeY > dp(90)) {
                // Cleared again only by the next three-finger landing, so one swipe opens one
                // menu.
                mSwipeDone = true;
                openMenu();
            }
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) mSwipeY = -1;
        // The event is always passed on, so the game still sees the touches.
        return super.dispatchTouchEvent(event);
    }

    /** Shows how to open the quick menu, at most once per 8 s. */
    private void showMenuHint() {
        // Off when the menu hint setting is "0".
        if ("0".equals(Settings.read(this).getOrDefault(MENU_HINT_SETTING, "1"))) return;
        long now = SystemClock.elapsedRealtime();
        // The time is stored even when the hint is suppressed. For example, resumes at 0, 5 and 10
        // s show the hint only once, because each gap is under 8 s. The field is static, so this
        // holds across recreated activities in the process.
        boolean recent = sMenuHintAt >= 0 && now - sMenuHintAt < 8000;
        sMenuHintAt = now;
        if (recent) return;
        String hint = null;
        // A controller takes precedence. With neither a controller nor a touchscreen no hint is
        // shown.
        if (controllerConnected()) {
            hint = L.t("Quick menu: tap Select on the controller");
        } else if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
            hint = L.t("Quick menu: swipe down from the top with three fingers");
        }
        if (hint == null || mLayout == null) return;
        String text = hint;
        // Shown after a short delay.
        mLayout.postDelayed(() -> showStateNotice(text), 1500);
    }

    private static boolean controllerConnected() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device == null || device.isVirtual()) continue;
            int sources = device.getSources();
            if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    || (sources & InputDevice.SOURCE_JOYSTICK)
                            == InputDevice.SOURCE_JOYSTICK) return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Settings may have changed while another activity was in front.
        GameMenuActivity.pushLiveSettings(this);
        hideSystemUI();
        showMenuHint();
    }

    private long mLastMenu;

    private void openMenu() {
        // Two fast presses must not open two menus.
        long now = System.currentTimeMillis();
        // mLastMenu starts at 0, so the first call always passes.
        if (now - mLastMenu < 800) return;
        mLastMenu = now;
        Intent menu = new Intent(this, GameMenuActivity.class);
        startActivity(menu);
    }

    @Override
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        // SDL's size and hint are ignored, and the requested orientation stays sensor landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUI();
        }
    }

    private void hideSystemUI() {
        Window window = this.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Lets the game draw into the notch area along the short edges.
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(layoutParams);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController insetsController = window.getInsetsController();

            // Without a controller the bars cannot be hidden on this path.
            if (insetsController == null) {
                return;
            }

            insetsController.hide(WindowInsets.Type.systemBars());
            // Swiping brings the bars back only briefly.
            insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            );
            if(getActionBar() != null) {
                getActionBar().hide();
            }
        }
    }

    @Override
    protected String[] getLibraries() {
        // SDL loads these in order, and the last entry is the main library, so SDL2 must come
        // first.
        return new String[]{
            "SDL2",
            "smsbootstrap"
        };
    }

    @Override
    protected String[] getArguments() {
        String disc = discPath();
        // Without a disc no arguments are passed, and onCreate has already shown the dialog.
        if (disc == null) return new String[0];
        // Data and library dirs are passed as options.
        return new String[] {
            "--data", DataDir.get(this).getAbsolutePath(),
            "--libraries", getApplicationInfo().nativeLibraryDir,
            "--disc", disc
        };
    }
}
