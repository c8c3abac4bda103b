package io.github.zaltavel.mareshine;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import org.lorvolin.port135152.Entry;

public class LauncherActivity extends AppActivity {
    /** The intro has just played; the menu fades in instead. */
    static boolean sFadeIn = false;
    /** Set when the launcher is opened again after the game. */
    public static final String EXTRA_FROM_GAME = "from_game";
    /** We were opened by an autostart shortcut: launch the game right away. */
    public static final String EXTRA_AUTOSTART = "autostart";

    private static final int REQUEST_PICK_ISO = 1001;
    private static final int REQUEST_PICK_DATA_DIR = 1002;
    private static final int REQUEST_ALL_FILES = 1003;
    private static final int REQUEST_SETTINGS = 1004;

    /** Time without input after which the open winter row folds itself. */
    private static final long AUTO_FOLD_MS = 10000L;

    /** SHA-1 of the known good Redump dump of GMSE01. */
    private static final String REDUMP_SHA1 = "8d094f2c5c112aba9660f0478b16c7f2caf63cbf";

    /** The start log is only written on the first resume of the process. */
    private static boolean sStartMarked;

    private TextView tvStatus;
    private TextView tvPath;
    private TextView tvProgress;
    private ProgressBar progressBar;
    private Button btnPlay;
    private Button btnRestart;
    private Button btnSettings;
    private TextView tvDataDir;
    private TextView tvDiscInfo;
    private View panelInfo;
    private boolean mSyncBeforeStart;
    /** Set while the "All files access" dialog is for a lost data folder, not for PLAY. */
    private boolean mAllFilesForLostDir;
    /** Set while the "All files access" dialog comes from PLAY. */
    private boolean mAllFilesForPlayOnly;
    /** Set to skip the mod conversion for the rest of this PLAY (after it failed). */
    private boolean mModConverting;
    /** The mod language was prepared in this pass. */
    private boolean mModLanguageReady;
    /** The plugin fetch was attempted this pass (once, whatever it returns). */
    private boolean mModPluginTried;
    private boolean mCopying;
    private volatile boolean mVerifyCancelled;
    private File mFoundIsoFile = null;

    private String mLang;

    /**
     * Sent by the shader work while it compiles. This receiver is registered in onResume and
     * unregistered in onPause, so progress only shows while this screen is in front.
     */
    private final BroadcastReceiver mShaderProgress = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            int done = intent.getIntExtra("done", 0);
            int total = intent.getIntExtra("total", 0);
            View panel = findViewById(R.id.panelShaders);
            // A total of zero or less, or a count that has reached the total, hides the panel. For
            // example, done=12 and total=40 shows "12 of 40", and done=40 and total=40 hides it.
            if (total <= 0 || done >= total) {
                panel.setVisibility(View.GONE);
                return;
            }
            ((TextView) findViewById(R.id.tvShaders)).setText(L.t("Compiling shaders: %d of %d", done, total));
            panel.setVisibility(View.VISIBLE);
        }
    };

    private static Bitmap sWinterLogo;
    private ObjectAnimator mFoldPulse;
    private boolean mAutoFoldArmed;
    /** Folds the winter switches away after a while without input. */
    private final Handler mAutoFoldHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs AUTO_FOLD_MS after the last input while the winter row is open. It checks winter again
     * because the setting may have been turned off in the meantime.
     */
    private final Runnable mAutoFold = () -> {
        mAutoFoldArmed = false;
        if (!isFinishing() && Winter.on(Settings.read(this))) {
            Winter.set(this, "SMS_LAUNCHER_WINTER_FOLDED", true);
            showWinter();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Entry.show(this);

        StartLog.mark(this, "launcher opening");

        CrashLog.install(this);
        L.init(this);
        mLang = L.current(this);
        setContentView(R.layout.activity_launcher);
        L.translate(findViewById(android.R.id.content));

        tvStatus = findViewById(R.id.tvStatus);
        tvPath = findViewById(R.id.tvPath);
        tvProgress = findViewById(R.id.tvProgress);
        progressBar = findViewById(R.id.progressBar);
        btnPlay = findViewById(R.id.btnPlay);
        btnRestart = findViewById(R.id.btnRestart);
        btnRestart.setOnClickListener(v -> new DlDialog(this)
                .setTitle(L.t("Restart the game?"))
                .setMessage(L.t("Unsaved progress is lost. Save in the game first."))
                .setPositiveButton(L.t("Yes"), (d, w) -> restartGame())
                .setNegativeButton(L.t("No"), null)
                .show());
        btnSettings = findViewById(R.id.btnSettings);
        tvDataDir = findViewById(R.id.tvDataDir);
        tvDiscInfo = findViewById(R.id.tvDiscInfo);
        panelInfo = findViewById(R.id.panelInfo);
        if (AppActivity.isTouch(this)) {
            // On touch screens the texts and the info panel are larger.
            tvPath.setTextSize(16);
            tvDataDir.setTextSize(14);
            tvProgress.setTextSize(16);
            panelInfo.getLayoutParams().width =
                    Math.round(580 * getResources().getDisplayMetrics().density);
        }

        // If the info block reaches up into the logo, the logo is moved up,
        // but only as far as there is room above it.
        View logo = findViewById(R.id.logoBox);
        View panel = (View) panelInfo.getParent();
        // Runs after every layout pass. For example, at density 2 the margin is 20 px. With the
        // logo bottom at 300, the panel top at 250 and the logo top at 50, the overlap is 70 but
        // maxHeight is only 30, so the logo moves up 30 px. A negative maxHeight counts as 0, so
        // the logo never moves.
        panel.addOnLayoutChangeListener((p, l, t, r, b, ol, ot, or2, ob) -> {
            float margin = 10 * getResources().getDisplayMetrics().density;
            float overlap = (logo.getBottom() + margin) - panel.getTop();
            float maxHeight = logo.getTop() - margin;
            float shift = overlap > 0 ? Math.min(overlap, Math.max(0, maxHeight)) : 0;
            logo.setTranslationY(-shift);
        });

        TextView tvVersion = findViewById(R.id.tvVersion);
        tvVersion.setText(L.t("Version %s", CrashLog.BuildConfigInfo.version(this))
                + "\n" + getString(R.string.build_stamp));

        findViewById(R.id.btnQuit).setOnClickListener(v -> quit());

        btnPlay.setOnClickListener(v -> launchGame());

        btnSettings.setOnClickListener(v -> startActivityForResult(
                new Intent(this, SettingsActivity.class), REQUEST_SETTINGS));

        // We remember the found disc for launching.
        checkIsoAndRefreshUi();

        // With the data folder unreachable, no intro is shown.
        String gotoGame = null;
        // The lost-folder dialog and the intro are only started on a fresh create. After a
        // rotation or process restore, the dialog or intro from before is still in place.
        if (isDataDirProblem()) {
            if (savedInstanceState == null) askLostDataDir();
        } else {
            DataDir.ensureLayout(this);
            if (savedInstanceState == null) {
                Intro.newStart(this);
                gotoGame = showPendingIntro();
            }
        }

        // The winter question waits while an intro is about to open or the data folder is broken,
        // so two screens never ask at once.
        boolean askWinter = savedInstanceState == null && gotoGame == null
                && !isDataDirProblem() && Winter.needsAsking(this);
        if (askWinter) askWinter();

        // This is read before handleAutostart, because handleAutostart removes the extra.
        boolean fromShortcut = getIntent() != null
                && getIntent().getBooleanExtra(EXTRA_AUTOSTART, false);
        handleAutostart(getIntent());

        // If we come here after the game: sync the saves the game wrote
        boolean fromGame = getIntent() != null && getIntent().getBooleanExtra(EXTRA_FROM_GAME, false);
        if (fromGame) syncAfterGame();

        // First fresh launch with autostart enabled: launch the game right away
        // (not when coming back from the game).
        if (savedInstanceState == null && !fromGame && mFoundIsoFile != null) {
            SharedPreferences prefs = getSharedPreferences("sunshine", MODE_PRIVATE);
            // The autostart setting is skipped when a shortcut already launches the game, so the
            // game does not start twice. It is also skipped while an intro, the winter question or
            // the data folder dialog needs the user.
            if (prefs.getBoolean("autostart", false)
                    && DiscCheck.checkHeader(mFoundIsoFile).ok
                    && !fromShortcut && gotoGame == null && !askWinter && !isDataDirProblem()) tvStatus.post(this::launchGame);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // This is a second delivery to the running launcher. It does the same sync and autostart
        // handling as onCreate, but never shows the intro.
        if (intent != null && intent.getBooleanExtra(EXTRA_FROM_GAME, false)) syncAfterGame();
        handleAutostart(intent);
    }

    /** An autostart intent launches the game once; the extra is removed afterwards. */
    private void handleAutostart(Intent intent) {
        if (intent == null || !intent.getBooleanExtra(EXTRA_AUTOSTART, false)) return;
        // The extra is removed so that a recreate or a later resume with the same intent does not
        // launch the game a second time.
        intent.removeExtra(EXTRA_AUTOSTART);
        CrashLog.takeLastSessionProblem(this); // an autostart must not pop up an old complaint first
        // The disc is looked up again just before launching, because the intent may arrive before
        // the screen has settled.
        tvStatus.postDelayed(() -> { checkIsoAndRefreshUi(); launchGame(); }, 600);
    }

    /** Shows the info panel when asked, or while a progress line is shown. */
    private void setInfoPanel(boolean visible) {
        // The progress line forces the panel open, so a refresh cannot hide a running copy or
        // check.
        panelInfo.setVisibility(
                visible || tvProgress.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    // ---- Data folder ----

    /** True when a data folder is set but cannot be used (permission lost, folder missing). */
    private boolean isDataDirProblem() {
        // The default folder is never treated as a problem; only a custom one can be.
        if (!DataDir.isCustom(this)) return false;
        if (!hasAllFilesAccess()) return true;
        File dir = DataDir.get(this);
        // This has a side effect: a missing custom folder is created here. It counts as a problem
        // only when it cannot be created or written.
        return (!dir.isDirectory() && !dir.mkdirs()) || !dir.canWrite();
    }

    /** Returns the intro step to open now, or null when the menu is due. */
    private String showPendingIntro() {
        String step = Intro.pending(this);
        if (step == null) return null;
        // The caller treats a non-null return as "an intro is showing", and then skips the winter
        // question and the autostart.
        startActivity(new Intent(this, IntroActivity.class).putExtra("intro", step));
        overridePendingTransition(0, 0); // no transition animation
        return step;
    }

    private void askLostDataDir() {
        // This is captured once when the dialog is built. The positive button keeps that meaning
        // even if access changes while the dialog is open.
        boolean havePermission = hasAllFilesAccess();
        new DlDialog(this)
                .setTitle(L.t("Data folder not reachable"))
                .setMessage(L.t("Your saves and settings are kept in:\n%s\n\nMareshine cannot open this folder. After a reinstall Android brings the folder back, but not \"All files access\". Allow it again to keep playing with what is there, or use the app's own folder and start fresh (the old folder stays as it is).", DataDir.get(this).getAbsolutePath()))
                .setCancelable(false)
                .setPositiveButton(havePermission ? L.t("Try again") : L.t("Allow access"), (d, w) -> {
                    if (havePermission) {
                        // Access was there, so "Try again" checks again and either shows this
                        // dialog once more or carries on.
                        if (isDataDirProblem()) askLostDataDir(); else dataDirFixed();
                    } else {
                        mAllFilesForLostDir = true;
                        requestAllFilesAccess();
                    }
                })
                .setNeutralButton(L.t("Use app folder"), (d, w) -> {
                    DataDir.reset(this);
                    dataDirFixed();
                })
                .show();
    }

    private void dataDirFixed() {
        DataDir.ensureLayout(this);
        refreshDataDirUi();
        checkIsoAndRefreshUi();
        showPendingIntro();
    }

    /** The badge for a new release found in the background. */
    private static boolean sBadgeShown;

    private void showUpdateBadge(Updates.Release release) {
        // Static, so the badge appears at most once per process, even if the activity is recreated
        // or resumed again.
        if (sBadgeShown) return;
        sBadgeShown = true;
        View badge = findViewById(R.id.updateBadge);
        TextView text = findViewById(R.id.updateBadgeText);
        text.setText("⬆  " + L.t("New update: version %s", Updates.version(release)));
        ProgressBar bar = findViewById(R.id.updateBadgeBar);

        badge.setAlpha(1f);
        badge.setVisibility(View.VISIBLE);

        // This stops the countdown. Because the cancel flag is set, the end listener does not fade
        // the badge out.
        Runnable hide = () -> {
            if (mBadgeTimer != null) mBadgeTimer.cancel();
            bar.setVisibility(View.GONE); // the text stays
        };
        // Focusing the badge stops the countdown; the badge then stays.
        badge.setOnFocusChangeListener((v, focused) -> { if (focused) hide.run(); });
        // The badge goes away once the update dialog calls back.
        badge.setOnClickListener(v -> {
            hide.run();
            Updates.ask(this, release, () -> badge.setVisibility(View.GONE));
        });

        // The bar runs from 1000 down to 0 over 10 seconds. The badge fades over 400 ms only if
        // the countdown ran out.
        mBadgeTimer = ObjectAnimator.ofInt(bar, "progress", 1000, 0);
        mBadgeTimer.setDuration(10_000);
        mBadgeTimer.setInterpolator(new LinearInterpolator());
        mBadgeTimer.addListener(new AnimatorListenerAdapter() {
            boolean cancelled;

            @Override public void onAnimationCancel(Animator a) { cancelled = true; }

            @Override public void onAnimationEnd(Animator a) {
                // An animator also calls onAnimationEnd after a cancel, so the flag is what tells
                // the two apart.
                if (cancelled) return; // stopped: the badge stays
                badge.animate().alpha(0f).setDuration(400)
                        .withEndAction(() -> badge.setVisibility(View.GONE));
            }
        });
        mBadgeTimer.start();
    }

    private ObjectAnimator mBadgeTimer;

    @Override
    protected void onPause() {
        super.onPause();
        mAutoFoldHandler.removeCallbacks(mAutoFold);
        mAutoFoldArmed = false;
        // The fold button's pulse never ends by itself; showWinter starts it again on resume.
        if (mFoldPulse != null) mFoldPulse.cancel();
        mFoldPulse = null;
        // onResume can return early through recreate() before it registers the receiver. In that
        // case there is nothing to unregister and the exception is expected.
        try { unregisterReceiver(mShaderProgress); } catch (IllegalArgumentException ignored) {}
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs once after the intro. The winter row starts unfolded so it is seen before it
        // folds itself away.
        if (sFadeIn) {
            sFadeIn = false;
            if (Winter.on(Settings.read(this))) Winter.set(this, "SMS_LAUNCHER_WINTER_FOLDED", false);
            View content = findViewById(android.R.id.content);
            if (content != null) {
                content.setAlpha(0f);
                content.animate().alpha(1.0f).setDuration(800).start();
            }
        }
        // sStartMarked is static, so these start marks are written only for the first resume in
        // the process.
        boolean firstResume = !sStartMarked;
        sStartMarked = true;
        if (firstResume) StartLog.mark(this, "launcher resuming");
        // Back from the language settings the menu follows the new language itself.
        L.init(this);
        String current = L.current(this);
        // The activity was built with mLang. If the language differs, the screen is rebuilt, and
        // the rest of this resume is left to the new instance.
        if (!current.equals(mLang)) { recreate(); return; }

        IntentFilter filter = new IntentFilter("io.github.zaltavel.mareshine.SHADER_PROGRESS");
        // From API 33 a receiver registered at runtime must say whether it is exported. Not
        // exported means only this app's own broadcasts reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mShaderProgress, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mShaderProgress, filter);
        }
        ShaderService.start(this);
        Updates.autoCheck(this, this::showUpdateBadge);
        modUpdates();
        if (firstResume) StartLog.mark(this, "launcher: services and update check started");

        checkIsoAndRefreshUi();
        gameButtons();
        showWinter();
        WinterFrame.fetchIfNeeded(this);
        WinterMusic.fetchIfNeeded(this);

        if (firstResume) {
            StartLog.mark(this, "launcher: disc looked at");
            getWindow().getDecorView().post(() -> StartLog.mark(this, "launcher shown"));
        }

        // Focus must be somewhere.
        View first = btnPlay.getVisibility() == View.VISIBLE && btnPlay.isEnabled() ? btnPlay : btnSettings;
        // With D-pad or remote input, nothing can be pressed until some view has focus. PLAY gets
        // focus only when it is shown and enabled.
        if (getCurrentFocus() == null || getCurrentFocus().getVisibility() != View.VISIBLE) {
            first.requestFocus();
        }

        // Did the game freeze or crash last time?
        String problem = CrashLog.isEnabled(this) ? CrashLog.takeLastSessionProblem(this) : null;
        // A stored problem report takes precedence. The ANR follow-ups only run when there is
        // none.
        if (problem != null) {
            new DlDialog(this)
                    .setTitle(L.t("⚠️ The game closed unexpectedly"))
                    .setMessage(problem)
                    .setPositiveButton(L.t("OK"), (d, w) -> {
                        ReportSend.offerAfterProblem(this);
                        AngleOffer.afterProblem(this);
                    })
                    .show();
        } else {
            // A freeze without a crash (ANR) is only known once it has been collected.
            AnrLog.whenCollected(() -> {
                if (!isFinishing() && !isDestroyed()) {
                    ReportSend.offerAfterProblem(this);
                    AngleOffer.afterProblem(this);
                    if (!DeviceInfo.onLauncher(this)) PerformanceOffer.offer(this);
                }
            });
        }
    }

    /** Whether the disc image is a European one. */
    static boolean isEuropeanDisc(File iso) { return DiscFinder.isEuropean(iso); }

    /** The disc image the game would start with, or null. */
    static File findIsoFile(Context context) { return DiscFinder.find(context); }

    private void refreshDataDirUi() {
        File dir = DataDir.get(this);
        String tag = DataDir.isCustom(this) ? "" : L.t(" (default)");
        // The warning says why the folder does not work.
        String warn = "";
        // The missing permission is reported first, because without it the folder cannot be
        // tested.
        if (DataDir.isCustom(this) && !hasAllFilesAccess()) {
            warn = "\n⚠️ " + L.t("\"All files access\" permission missing");
        } else if (!dir.canWrite()) {
            warn = "\n⚠️ " + L.t("Folder is not writable");
        }
        tvDataDir.setText(L.t("Data folder") + tag + ": " + dir.getAbsolutePath() + warn);
    }

    private boolean hasAllFilesAccess() {
        // Below API 30 there is no "All files access" permission, so access counts as given.
        return Build.VERSION.SDK_INT < 30 || Environment.isExternalStorageManager();
    }

    private void requestAllFilesAccess() {
        if (Build.VERSION.SDK_INT < 30) return;
        // The per-app settings screen does not exist on every device. In that case the general
        // list of apps with this permission is opened instead.
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_ALL_FILES);
        } catch (Exception e) {
            startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION),
                    REQUEST_ALL_FILES);
        }
    }

    // ---- Data folder dialog ----

    private void showDataDirDialog() {
        new DlDialog(this)
                .setTitle(L.t("📁 Data folder"))
                .setMessage(L.t("Current:\n%s\n\nCreated automatically in the chosen folder:\n• saves/  (save games)\n• textures/  (texture packs, Dolphin format)\n• iso/  (optional: GMSE01.iso)\n• logs/  (game log and crash reports)\n• settings.txt\n\nExisting settings and saves are copied over; nothing is overwritten.", DataDir.get(this).getAbsolutePath()))
                .setPositiveButton(L.t("Choose folder"), (d, w) -> {
                    // Without "All files access" the chosen folder cannot be used, so ask first.
                    if (!hasAllFilesAccess()) {
                        new DlDialog(this)
                                .setTitle(L.t("All files access"))
                                .setMessage(L.t("The game needs \"All files access\" to read and write textures and saves in the chosen folder. Please enable it on the next screen and come back."))
                                .setPositiveButton(L.t("OK"), (d2, w2) -> requestAllFilesAccess())
                                .setNegativeButton(L.t("Cancel"), null)
                                .show();
                    } else {
                        openDataDirPicker();
                    }
                })
                .setNeutralButton(L.t("Use default"), (d, w) -> {
                    // The old folder is read before the reset so that its contents can be copied
                    // into the default folder.
                    File oldDir = DataDir.get(this);
                    DataDir.reset(this);
                    DataDir.ensureLayout(this);
                    DataDir.migrate(oldDir, DataDir.get(this));
                    refreshDataDirUi();
                    checkIsoAndRefreshUi();
                })
                .setNegativeButton(L.t("Cancel"), null)
                .show();
    }

    /** The result comes in onActivityResult. */
    private void openDataDirPicker() {
        Pickers.start(this,
                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_PICK_DATA_DIR);
    }

    private void applyDataDir(Uri treeUri) {
        // A null result means the picked tree has no plain file path, and nothing is changed.
        File chosen = DataDir.fromTreeUri(treeUri);
        if (chosen == null) {
            Toast.makeText(this, L.t("This folder is not supported"), Toast.LENGTH_LONG).show();
            return;
        }
        File oldDir = DataDir.get(this);
        // The new folder is set before ensureLayout, because ensureLayout works on the current
        // data folder.
        DataDir.set(this, chosen);
        // Proving that the folder can be written and copying the files over is file work,
        // so it runs off the UI thread. The files are copied before ensureLayout, which would
        // otherwise write default settings that the copy then skips.
        Thread thread = new Thread(() -> {
            boolean copied = (chosen.isDirectory() || chosen.mkdirs()) && DataDir.migrate(oldDir, chosen);
            boolean ok = DataDir.ensureLayout(this) && copied;
            runOnUiThread(() -> {
                // The thread can finish after the screen is gone. No dialog is shown then, so a
                // failed folder stays set.
                if (isFinishing() || isDestroyed()) return;
                if (!ok) {
                    // If writing or copying failed, the old folder is put back, so nothing is left
                    // pointing at an unusable folder.
                    DataDir.set(this, oldDir);
                    new DlDialog(this)
                            .setTitle(L.t("Error"))
                            .setMessage(L.t("Cannot write to this folder:\n%s\n\nCheck \"All files access\" or choose another folder.", chosen.getAbsolutePath()))
                            .setPositiveButton(L.t("OK"), null)
                            .show();
                    return;
                }
                Toast.makeText(this, L.t("Data folder:\n%s", chosen.getAbsolutePath()), Toast.LENGTH_LONG).show();
                refreshDataDirUi();
                checkIsoAndRefreshUi();
            });
        }, "DataDir");
        thread.start();
    }

    // ---- Launching the game ----

    private void checkIsoAndRefreshUi() {
        // The data folder line stays current even while a copy is running.
        refreshDataDirUi();
        // While a copy runs, the target file is incomplete, so the disc is not looked up or shown.
        if (mCopying) return;
        mFoundIsoFile = findIsoFile(this);
        if (mFoundIsoFile == null) {
            tvStatus.setText(L.t("⚠  No disc."));
            tvStatus.setTextColor(0xFFFFC531);
            tvDiscInfo.setText(L.t("Super Mario Sunshine • USA (GMSE01)"));
            tvPath.setText(L.t("No disc image of Super Mario Sunshine (USA, GMSE01) was found.\n\nOpen SETTINGS → GAME → Disc image to pick it on this device; it is copied into iso/ in your data folder."));
            setInfoPanel(true);
            btnPlay.setVisibility(View.GONE);
            return;
        }
        DiscCheck.Result result = DiscCheck.checkHeader(mFoundIsoFile);

        // The hash line in the disc text.
        String cachedHash = DiscCheck.cachedSha1(this, mFoundIsoFile);
        String hashNote = "";
        boolean canPlay;
        // canPlay only decides whether the info panel shows. PLAY is enabled by the header check
        // alone, at the end of this method.
        if (!result.ok) {
            tvStatus.setText(L.t("✕  Disc will not work."));
            tvStatus.setTextColor(0xFFF08A7A);
            canPlay = false;
        } else if (cachedHash == null) {
            // Not checked yet: the hash is computed only when the user presses PLAY.
            tvStatus.setText(L.t("✓  Disc ready."));
            tvStatus.setTextColor(0xFFBFD98A);
            hashNote = "\n" + (result.plainIso
                    ? L.t("Hash: not checked yet (checked once when you press PLAY)")
                    : L.t("Hash: cannot be compared for this format (only plain 1:1 ISO dumps)"));
            // A plain ISO that has not been hashed keeps the panel open so the hash note is seen.
            // Formats that cannot be hashed hide it.
            canPlay = !result.plainIso; // formats that cannot be hashed count as fine
        } else if (REDUMP_SHA1.equals(cachedHash)) {
            tvStatus.setText(L.t("✓  Disc ready (verified)."));
            tvStatus.setTextColor(0xFFBFD98A);
            // This needs at least 12 characters in the cached hash. Only the first 12 are shown.
            hashNote = "\n" + L.t("Hash: ✓ matches the Redump dump (SHA-1 %s…)", cachedHash.substring(0, 12));
            canPlay = true;
        } else {
            tvStatus.setText(L.t("⚠  Disc hash does not match."));
            tvStatus.setTextColor(0xFFFFC531);
            hashNote = "\n" + L.t("Hash: ⚠ %s… differs from the Redump dump (modified or bad dump)", cachedHash.substring(0, 12));
            canPlay = false;
        }
        String title = "GameCube • USA (GMSE01)";
        tvDiscInfo.setText(result.ok ? title : "");
        // The info panel stays hidden only for a good disc and a usable data folder.
        setInfoPanel(!canPlay || isDataDirProblem());
        // The size is divided by 1024 three times. For example, 1,459,978,240 bytes shows as 1.36.
        tvPath.setText(L.t(
                "File: %s (%.2f GB)\nPath: %s\n%s%s",
                mFoundIsoFile.getName(), mFoundIsoFile.length() / 1024.0 / 1024.0 / 1024.0,
                mFoundIsoFile.getAbsolutePath(), result.summary, hashNote));
        btnPlay.setVisibility(View.VISIBLE);
        // The button is shown for any found file, but is disabled when its header is bad.
        btnPlay.setEnabled(result.ok);
    }

    private void openFilePicker() {
        Pickers.openFile(this, REQUEST_PICK_ISO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Settings hands back the action rather than running it, because the picker and the checks
        // report their results to this activity.
        if (requestCode == REQUEST_SETTINGS) {
            // The settings hand back an action that is run on this screen.
            String action = data != null ? data.getStringExtra("action") : null;
            if ("pick_iso".equals(action)) openFilePicker();
            else if ("verify_iso".equals(action)) verifyIso(false);
            else if ("data_dir".equals(action)) showDataDirDialog();
            return;
        }
        // The three REQUEST_ALL_FILES branches are told apart by the flag that was set when the
        // request was made. The last branch is the data folder dialog.
        if (requestCode == REQUEST_ALL_FILES && mAllFilesForLostDir) {
            mAllFilesForLostDir = false;
            // Back from the system settings, whether it was granted or not.
            if (isDataDirProblem()) askLostDataDir(); else dataDirFixed();
            return;
        }
        if (requestCode == REQUEST_ALL_FILES && mAllFilesForPlayOnly) {
            mAllFilesForPlayOnly = false;
            checkIsoAndRefreshUi();
            return;
        }
        if (requestCode == REQUEST_ALL_FILES) {
            if (hasAllFilesAccess()) {
                openDataDirPicker();
            } else {
                Toast.makeText(this, L.t("Without \"All files access\" the default folder is kept"), Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (requestCode == REQUEST_PICK_DATA_DIR && resultCode == RESULT_OK && data != null) {
            applyDataDir(data.getData());
            return;
        }
        // A cancelled pick, or a result without a URI, leaves everything as it was.
        if (requestCode == REQUEST_PICK_ISO && resultCode == RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();
                if (uri == null) return;
                checkThenCopyIso(uri);
            }
        }
    }

    private File isoDestDir() {
        return DataDir.romDir(this);
    }

    /**
     * After a copy, removes the disc image it replaces, so two full images do not stay
     * on the device. Only one in the copy's folder or in the data folder itself is removed,
     * and never a European disc.
     */
    private static void removeReplacedDisc(File old, File fresh, File root) {
        // Nothing is removed when the new copy is the same file as the old one.
        if (old == null || old.equals(fresh) || !old.isFile()) return;
        File dir = old.getParentFile();
        if (dir == null) return;
        // Only a disc in the copy's folder or directly in the data folder counts as replaced.
        // Images elsewhere on the device are never deleted.
        boolean oursByPlace = dir.equals(fresh.getParentFile()) || dir.equals(root);
        if (oursByPlace && !DiscFinder.isEuropean(old)) old.delete();
    }

    /** A picked file has to pass the header check before anything is copied. */
    private void checkThenCopyIso(Uri uri) {
        tvProgress.setVisibility(View.VISIBLE);
        panelInfo.setVisibility(View.VISIBLE);
        tvProgress.setText(L.t("Checking the selected file..."));

        // The header read and the free-space check are file work, so they run on a single
        // background thread.
        Executors.newSingleThreadExecutor().execute(() -> {
            long size = UriCopy.size(getContentResolver(), uri);
            DiscCheck.Result r = null;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                if (in != null) r = DiscCheck.checkStream(in, size);
            } catch (Exception e) {
                // A file that cannot be opened is reported below.
            }
            // Free space is measured where the copy will land.
            File dest = isoDestDir();
            // mkdirs is needed first, because getUsableSpace on a missing folder does not measure
            // the target drive.
            dest.mkdirs();
            long free = dest.getUsableSpace();
            DiscCheck.Result headerOk = r;
            runOnUiThread(() -> {
                tvProgress.setVisibility(View.GONE);
                // The order is: open failure, then bad header, then space. The space check needs
                // 64 MiB beyond the file size; for a 1,000,000,000 byte file that is 1,067,108,864
                // bytes free. An unknown size (0 or less) skips the space check.
                if (headerOk == null) {
                    Toast.makeText(this, L.t("Could not open the selected file."), Toast.LENGTH_LONG).show();
                } else if (!headerOk.ok) {
                    new DlDialog(this)
                            .setTitle(L.t("❌ This file will not work"))
                            .setMessage(headerOk.summary + "\n\n" + L.t("Nothing was copied."))
                            .setPositiveButton(L.t("OK"), null)
                            .show();
                } else if (size > 0 && free < size + 64 * 1_048_576L) {
                    // Running out half-way would leave a broken disc image behind.
                    new DlDialog(this)
                            .setTitle(L.t("❌ Not enough storage"))
                            .setMessage(L.t("Copying the ISO needs %.2f GB, but only %.2f GB are free in\n%s\n\nFree up space or choose a data folder on another drive. Nothing was copied.", size / 1e9, free / 1e9, isoDestDir().getAbsolutePath()))
                            .setPositiveButton(L.t("OK"), null)
                            .show();
                } else {
                    copyIsoFromUri(uri);
                }
            });
        });
    }

    private void copyIsoFromUri(Uri isoUri) {
        // This is set before any file work, so checkIsoAndRefreshUi leaves the half-copied file
        // alone until it is cleared.
        mCopying = true;
        // The disc in use before the copy. It is removed only after the copy has succeeded.
        File oldIso = mFoundIsoFile;
        tvStatus.setText(L.t("⏳  Copying disc…"));
        tvStatus.setTextColor(0xFFFFC531);
        setInfoPanel(true);
        tvPath.setText(L.t("The selected file passed the header check and is being copied."));
        busyStart(L.t("Copying ISO... %.1f MB copied", 0.0), null);

        Executors.newSingleThreadExecutor().execute(() -> {
            long total = UriCopy.size(getContentResolver(), isoUri);
            String error = null;
            try {
                File destDir = isoDestDir();
                destDir.mkdirs();
                File destIso = new File(destDir, "GMSE01.iso");
                long[] last = {0};
                UriCopy.copy(getContentResolver(), isoUri, destIso, copied -> {
                    long now = System.currentTimeMillis();
                    // Progress updates are limited to one every 100 ms, so the UI thread is not
                    // flooded.
                    if (now - last[0] < 100) return;
                    last[0] = now;
                    runOnUiThread(() -> {
                        if (total > 0) {
                            // Long arithmetic. For example, 730 MB copied of 1460 MB total gives
                            // 50.
                            int percent = (int) (copied * 100 / total);
                            busyProgress(percent, L.t("Copying ISO... %d%% (%.1f MB / %.1f MB)", percent, copied / 1048576.0, total / 1048576.0));
                        } else {
                            busyProgress(-1, L.t("Copying ISO... %.1f MB copied", copied / 1048576.0));
                        }
                    });
                });
                // This only runs when copy() returned without throwing, so a failed copy never
                // removes the old disc.
                removeReplacedDisc(oldIso, destIso, DataDir.get(this));
            } catch (Exception e) {
                error = e.getMessage();
            }
            String finalError = error;
            runOnUiThread(() -> {
                mCopying = false; // before the refresh: it skips the disc while this is set
                busyEnd();
                if (finalError == null) {
                    Toast.makeText(this, L.t("ISO copied successfully."), Toast.LENGTH_SHORT).show();
                }
                checkIsoAndRefreshUi();
                if (finalError != null) {
                    new DlDialog(this)
                            .setTitle(L.t("Error copying the ISO"))
                            .setMessage(L.t("An error occurred while copying the file: %s", finalError))
                            .setPositiveButton(L.t("OK"), null)
                            .show();
                }
            });
        });
    }

    /** Shows the progress line and locks the buttons while long work runs. */
    private void busyStart(String label, Runnable onCancel) {
        panelInfo.setVisibility(View.VISIBLE);
        tvProgress.setVisibility(View.VISIBLE);
        tvProgress.setText(label);
        tvProgress.setOnClickListener(onCancel == null ? null : v -> onCancel.run());
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(false);
        progressBar.setProgress(0);
        // Both buttons stay locked until busyEnd. PLAY is enabled again only through
        // checkIsoAndRefreshUi.
        btnPlay.setEnabled(false);
        btnSettings.setEnabled(false);
    }

    private void busyProgress(int percent, String label) {
        // A negative percent means the total is unknown, so the bar spins instead of filling.
        progressBar.setIndeterminate(percent < 0);
        if (percent >= 0) progressBar.setProgress(percent);
        tvProgress.setText(label);
    }

    private void busyEnd() {
        tvProgress.setVisibility(View.GONE);
        tvProgress.setOnClickListener(null);
        progressBar.setVisibility(View.GONE);
        // The PLAY button is set again by checkIsoAndRefreshUi.
        btnSettings.setEnabled(true);
    }

    /** PLAY: the header check first, then the hash for plain ISO dumps. */
    private void launchGame() {
        // The plugin fetch and the mod conversion may run once again after each tap on PLAY.
        mModPluginTried = false; // a tap is a new chance for the plugin
        mModConverting = false;
        if (mFoundIsoFile == null || !mFoundIsoFile.exists()) {
            Toast.makeText(this, L.t("Please select a valid ISO first."), Toast.LENGTH_SHORT).show();
            return;
        }
        DiscCheck.Result r = DiscCheck.checkHeader(mFoundIsoFile);
        if (!r.ok) {
            new DlDialog(this)
                    .setTitle(L.t("❌ This ISO will not work"))
                    .setMessage(r.summary)
                    .setPositiveButton(L.t("OK"), null)
                    .show();
            return;
        }
        // Plain dumps are compared to the Redump hash, so a broken or modified ISO is warned about.
        String sha1 = DiscCheck.cachedSha1(this, mFoundIsoFile);
        // The hash is only compared for plain 1:1 images; other formats start as soon as the
        // header passes.
        if (!r.plainIso || REDUMP_SHA1.equals(sha1)) {
            startGame();                              // other format or verified hash — play right away
        } else if (sha1 != null) {
            confirmMismatch(sha1);                    // known non-Redump hash — show the warning
        } else {
            verifyIso(true);                          // not hashed yet: hash first, then play if OK
        }
    }

    /**
     * The header was fine but the file hash does not match the Redump dump.
     * Before the plain "Play anyway" warning, the game's files in the image are
     * checked for damage.
     */
    private void confirmMismatch(String sha1) {
        // Without a disc, the empty string leads straight to the plain mismatch dialog.
        String cached = mFoundIsoFile == null ? "" : DiscCheck.cachedBroken(this, mFoundIsoFile);
        // The cached value is null when the files have not been checked, empty when none were
        // broken, and otherwise one broken file per line.
        if (cached == null) {
            checkFiles(sha1); // not checked yet
            return;
        }
        if (!cached.isEmpty()) {
            showDamaged(Arrays.asList(cached.split("\n")));
            return;
        }
        new DlDialog(this)
                .setTitle(L.t("⚠️ ISO hash does not match"))
                .setMessage(L.t("The header says GMSE01 revision 0, but the file differs from the known good dump.\n\nYours:    %s\nExpected: %s\n\nIt may be modified (a mod or patch) or a bad dump. The game may crash or misbehave.", sha1, REDUMP_SHA1))
                .setPositiveButton(L.t("Play anyway"), (d, w) -> startGame())
                .setNegativeButton(L.t("Cancel"), null)
                .show();
    }

    /** The file check found broken game files. */
    private void showDamaged(List<String> broken) {
        new DlDialog(this)
                .setTitle(L.t("❌ This ISO is damaged"))
                .setMessage(L.t("Some of the game's files in this disc image are broken (%d). The game will most likely crash or not start.\n\nThis happens when a disc was dumped badly, the file was damaged while copying, or an unknown or modified ISO file is used. Dump your disc again or copy the file again, then pick the new one under Settings → GAME → Disc image.", broken.size()))
                .setNegativeButton(L.t("Cancel"), null)
                .setNeutralButton(L.t("Show broken files"),
                        (d, w) -> showBrokenList(broken))
                .setPositiveButton(L.t("Play anyway"), (d, w) -> startGame())
                .show();
    }

    private void showBrokenList(List<String> broken) {
        StringBuilder sb = new StringBuilder();
        // At most 20 names are listed. For example, 23 broken files show 20 lines and then "…and 3
        // more".
        for (int i = 0, max = Math.min(20, broken.size()); i < max; i++) {
            sb.append("• ").append(broken.get(i)).append('\n');
        }
        if (broken.size() > 20) {
            sb.append(L.t("…and %d more", broken.size() - 20)).append('\n');
        }
        new DlDialog(this)
                .setTitle(L.t("Broken files"))
                .setMessage(sb.toString().trim())
                .setNegativeButton(L.t("Back"),
                        (d, w) -> showDamaged(broken))
                .setPositiveButton(L.t("Play anyway"), (d, w) -> startGame())
                .show();
    }

    /** Looks for broken game files in the disc image; tapping the progress line cancels. */
    private void checkFiles(String sha1) {
        File iso = mFoundIsoFile;
        if (iso == null) return;
        // The flag is shared with verifyIso. Each run clears it before starting, and a tap on the
        // progress line sets it.
        mVerifyCancelled = false;
        busyStart(L.t("Checking the game files... %d%% (tap to cancel)", 0),
                () -> mVerifyCancelled = true);
        Executors.newSingleThreadExecutor().execute(() -> {
            List<String> broken;
            String error;
            try {
                long[] last = {0};
                broken = DiscCheck.brokenFiles(this, iso, new DiscCheck.Progress() {
                    @Override public void onProgress(long done, long total) {
                        long now = System.currentTimeMillis();
                        if (now - last[0] < 150) return;
                        last[0] = now;
                        // Math.max keeps a zero total from dividing by zero.
                        int percent = (int) (done * 100 / Math.max(1, total));
                        runOnUiThread(() -> busyProgress(percent,
                                L.t("Checking the game files... %d%% (tap to cancel)", percent)));
                    }
                    @Override public boolean cancelled() { return mVerifyCancelled; }
                });
                error = null;
            } catch (IOException e) {
                broken = null;
                error = e.getMessage();
            }
            String errStr = error;
            List<String> brokenSnap = broken;
            runOnUiThread(() -> {
                busyEnd();
                checkIsoAndRefreshUi();
                if (errStr != null) {
                    new DlDialog(this)
                            .setTitle(L.t("Error reading the ISO"))
                            .setMessage(errStr)
                            .setPositiveButton(L.t("OK"), null)
                            .show();
                } else if (brokenSnap != null) {
                    // Cancelled (null): nothing more is shown.
                    DiscCheck.cacheBroken(this, iso, brokenSnap);
                    // The result has just been cached, so this call takes one of the cached
                    // branches and does not check again.
                    confirmMismatch(sha1);
                }
            });
        });
    }

    /** Hashes the disc image; tapping the progress line cancels. */
    private void verifyIso(boolean andPlayAfter) {
        File iso = mFoundIsoFile;
        if (iso == null) return;
        mVerifyCancelled = false;
        busyStart(L.t("Checking ISO hash... %d%% (tap to cancel)", 0),
                () -> mVerifyCancelled = true);
        Executors.newSingleThreadExecutor().execute(() -> {
            String sha1;
            String error;
            try {
                long[] last = {0};
                sha1 = DiscCheck.sha1(iso, new DiscCheck.Progress() {
                    @Override public void onProgress(long done, long total) {
                        long now = System.currentTimeMillis();
                        if (now - last[0] < 150) return;
                        last[0] = now;
                        int percent = (int) (done * 100 / Math.max(1, total));
                        runOnUiThread(() -> busyProgress(percent,
                                L.t("Checking ISO hash... %d%% (tap to cancel)", percent)));
                    }
                    @Override public boolean cancelled() { return mVerifyCancelled; }
                });
                error = null;
            } catch (IOException e) {
                sha1 = null;
                error = e.getMessage();
            }
            String errorSnap = error;
            String sha1Snap = sha1;
            runOnUiThread(() -> {
                busyEnd();
                if (errorSnap != null) {
                    checkIsoAndRefreshUi();
                    new DlDialog(this)
                            .setTitle(L.t("Error reading the ISO"))
                            .setMessage(errorSnap)
                            .setPositiveButton(L.t("OK"), null)
                            .show();
                } else if (sha1Snap == null) {
                    // Cancelled (null): nothing is stored.
                    checkIsoAndRefreshUi();
                } else {
                    // The result is stored (a later PLAY does not recompute it) and the
                    // status line is updated right away.
                    DiscCheck.cacheSha1(this, iso, sha1Snap);
                    checkIsoAndRefreshUi();
                    // The game starts on its own only after a match and only when asked to. A
                    // mismatch always leads to the warning, which offers "Play anyway".
                    if (sha1Snap.equals(REDUMP_SHA1)) {
                        Toast.makeText(this, L.t("✅ ISO verified: matches the Redump dump."), Toast.LENGTH_LONG).show();
                        if (andPlayAfter) startGame();
                    } else {
                        confirmMismatch(sha1Snap);
                    }
                }
            });
        });
    }

    private void startGame() {
        if (mFoundIsoFile == null || !mFoundIsoFile.exists()) {
            Toast.makeText(this, L.t("Please select a valid ISO first."), Toast.LENGTH_SHORT).show();
            return;
        }
        // The game writes saves into the custom dir; without "All files access" that
        // fails and the user loses saves. Ask before launching.
        if (DataDir.isCustom(this) && !(hasAllFilesAccess() && DataDir.ensureLayout(this))) {
            // ensureLayout is part of the condition above, so it also creates the folders of a
            // writable custom data folder before the game starts.
            new DlDialog(this)
                    .setTitle(L.t("⚠️ Data folder not writable"))
                    .setMessage(L.t("The game cannot write to your data folder:\n%s\n\nSave games would be lost. Allow \"All files access\" again, or choose another data folder.", DataDir.get(this).getAbsolutePath()))
                    .setPositiveButton(L.t("Allow access"), (d, w) -> requestAllFilesAccessOnly())
                    .setNeutralButton(L.t("Play anyway"), (d, w) -> launchSunshine())
                    .setNegativeButton(L.t("Cancel"), null)
                    .show();
            return;
        }
        launchSunshine();
    }

    /** Asks for "All files access" from PLAY; coming back only refreshes the disc. */
    private void requestAllFilesAccessOnly() {
        // This makes the return from system settings only refresh the disc, without opening the
        // folder picker.
        mAllFilesForPlayOnly = true;
        requestAllFilesAccess();
    }

    private void launchSunshine() {
        // A running game is only brought back; no sync before it.
        if (gameRunning()) {
            // gameRunning is checked first, so a running game is brought back without a sync or
            // mod preparation.
            if (GameMenuActivity.restartPending(this)) {
                Toast.makeText(this, L.t("Some changes take effect after RESTART."), Toast.LENGTH_LONG).show();
            }
            startSunshineNow();
            return;
        }
        // The flag makes the callback's own launchSunshine call skip the sync. It is cleared only
        // after that call, so exactly one sync runs before each start.
        if (Sync.configured(this) && !mSyncBeforeStart) {
            mSyncBeforeStart = true;
            Toast.makeText(this, L.t("Syncing…"), Toast.LENGTH_SHORT).show();
            Sync.run(this, (msg, changed) -> {
                if (changed && msg != null) Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                launchSunshine();
                mSyncBeforeStart = false;
            });
            return;
        }

        startSunshineNow();
    }

    /** PLAY or RESUME, and RESTART while the game runs. */
    private void gameButtons() {
        boolean running = gameRunning();
        btnPlay.setText(L.t(running ? "RESUME" : "PLAY"));
        // RESTART is shown only together with a visible PLAY button, so it never appears while
        // there is no disc.
        btnRestart.setVisibility(running && btnPlay.getVisibility() == View.VISIBLE
                ? View.VISIBLE : View.GONE);
    }

    /** Closes the game's task and kills the game process. */
    private void endGame(String reason) {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> running =
                am == null ? null : am.getRunningAppProcesses();
        // Without a process list, the game's tasks are not closed either.
        if (running == null) return;
        for (ActivityManager.AppTask t : am.getAppTasks()) {
            ComponentName base = t.getTaskInfo().baseActivity;
            // Only tasks whose base activity is the game screen are closed.
            if (base != null && base.getClassName().endsWith(".SunshineActivity")) {
                t.finishAndRemoveTask();
            }
        }
        for (ActivityManager.RunningAppProcessInfo p : running) {
            // ":game" is the game process.
            if (p.processName != null && p.processName.endsWith(":game")) {
                // Why the game ended is worth one line of game.log.
                try (FileWriter out = new FileWriter(
                        new File(CrashLog.dir(this), "game.log"), true)) {
                    // The file is opened in append mode, so earlier lines of game.log stay.
                    out.write("[log] " + reason + "\n");
                } catch (IOException ignored) {
                    // the game still ends
                }
                // This is cleared before the kill, so the killed game is not taken for a crash.
                CrashLog.clearGameStarted(this);
                android.os.Process.killProcess(p.pid);
            }
        }
    }

    /** Ends the running game and starts it again. */
    private void restartGame() {
        endGame("game restarted from the main menu");
        btnRestart.setVisibility(View.GONE);
        btnPlay.setText(L.t("PLAY"));
        // launchSunshine only brings back a game whose process is still listed. The relaunch waits
        // 600 ms for the killed process to go.
        tvStatus.postDelayed(this::launchGame, 600);
    }

    /** Exit ends the game too, syncing first when the game was running. */
    private void quit() {
        ShaderService.stop(this);
        // This has to be read before endGame kills the process.
        boolean playing = gameRunning();
        endGame("game quit from the main menu");
        if (playing && Sync.configured(this)) {
            Toast.makeText(this, L.t("Syncing…"), Toast.LENGTH_SHORT).show();
            // The activities are closed only after the sync reports back.
            tvStatus.postDelayed(() -> Sync.run(this, (m, c) -> finishAffinity()), 600);
            return;
        }
        finishAffinity();
    }

    /** Is the game process (":game") running right now. */
    private boolean gameRunning() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> running =
                am == null ? null : am.getRunningAppProcesses();
        if (running != null) {
            for (ActivityManager.RunningAppProcessInfo p : running) {
                if (p.processName != null && p.processName.endsWith(":game")) return true;
            }
        }
        return false;
    }

    /** After the game we sync the newest saves up. */
    private void syncAfterGame() {
        if (!Sync.configured(this)) return;
        // After 1.5 seconds the game process has had time to end. If a game is running again by
        // then, nothing is synced.
        tvStatus.postDelayed(() -> {
            if (gameRunning()) return; // a game is running again; don't sync into it
            Sync.run(this, (msg, changed) -> { if (changed && msg != null) Toast.makeText(this, msg, Toast.LENGTH_LONG).show(); });
        }, 1500);
    }

    /** Prepares the active mod (conversion, plugin, language), then starts the game. */
    private void startSunshineNow() {
        // A running game is only brought back, so a null mod skips all mod preparation.
        Mods.Mod active = mFoundIsoFile != null && !gameRunning()
                ? Mods.activeGame(this) : null;
        // The mod keeps only the files it changes, and its disc image goes.
        if (!mModConverting && ModGame.toConvert(active)) {
            // mod and iso are copied into locals because the thread and the callback use them
            // later.
            Mods.Mod mod = active;
            File iso = mFoundIsoFile;
            Dialog working = choice(
                    L.t("Making %s smaller", mod.name),
                    L.t("Only the files it changes are kept, and its disc image goes: about 1 GB less. Once, a minute or two."),
                    new String[0], new Runnable[0]);
            working.setCancelable(false);
            new Thread(() -> {
                long[] last = {0};
                boolean done = ModGame.convert(this, mod, iso, (d, t) -> {
                    long now = System.currentTimeMillis();
                    if (now - last[0] > 300) {
                        last[0] = now;
                        runOnUiThread(() -> choiceProgress(working,
                                L.t("Keeping the files %s changes…", mod.name)
                                        + String.format(Locale.ROOT, " %d%%", 100 * d / Math.max(1, t)),
                                (float) d / t));
                    }
                    return true;
                });
                runOnUiThread(() -> {
                    if (working.isShowing()) working.dismiss();
                    // The flag skips the conversion until the next tap on PLAY. On success it
                    // stays false, because the converted mod no longer needs conversion.
                    if (!done) mModConverting = true; // failed: start what exists anyway
                    startSunshineNow();
                });
            }, "ModGame").start();
            return;
        }
        // The plugin is fetched once per pass.
        if (!mModPluginTried && ModPlugin.needsFetch(this, active)) {
            // The second time through, a still-missing file reaches the dialog below instead of
            // fetching again. A new tap on PLAY clears the flag.
            mModPluginTried = true;
            Mods.Mod mod = active;
            new Thread(() -> {
                ModPlugin.fetch(this, mod.id, mod.dir);
                runOnUiThread(this::startSunshineNow);
            }, "ModPlugin").start();
            return;
        }
        // The fetch was tried and the file is still missing.
        if (mModPluginTried && ModPlugin.needsFetch(this, active)) {
            // This is the end of this PLAY. Nothing is started until the next tap.
            new DlDialog(this)
                    .setTitle(L.t("%s needs one more file", active.name))
                    .setMessage(L.t(
                            "%s needs a small file that is downloaded once (under 1 MB). Connect to the internet, then press PLAY again.",
                            active.name))
                    .setPositiveButton(L.t("OK"), null)
                    .show();
            return;
        }
        // The mod's language is prepared once per pass.
        String lang = ModLanguage.code(this, active);
        // mModLanguageReady is true only during the re-entrant call after prepare. It goes back to
        // false so the next PLAY prepares again.
        if (lang != null && !mModLanguageReady) {
            File iso = mFoundIsoFile;
            if (!ModLanguage.ready(this, active, lang, iso)) {
                Toast.makeText(this, L.t("Preparing the language for %s…", active.name),
                        Toast.LENGTH_SHORT).show();
            }
            Mods.Mod mod = active;
            new Thread(() -> {
                File done = ModLanguage.prepare(this, mod, lang, iso);
                runOnUiThread(() -> {
                    // Below 100 the texts the mod changed stay untranslated.
                    int percent = done != null ? ModLanguage.percent(done) : -1;
                    // A percent of -1, which means no prepared file, shows no toast. 100 means
                    // fully translated.
                    if (percent >= 0 && percent < 100) {
                        Toast.makeText(this, L.t(
                                "%1$s: %2$d%% translated. Texts the mod changed stay in English.",
                                mod.name, percent), Toast.LENGTH_LONG).show();
                    }
                    mModLanguageReady = true;
                    startSunshineNow();
                    mModLanguageReady = false;
                });
            }, "ModLanguage").start();
            return;
        }
        // The disc may have vanished while the background steps ran.
        if (mFoundIsoFile == null || !mFoundIsoFile.exists()) {
            Toast.makeText(this, L.t("Please select a valid ISO first."), Toast.LENGTH_SHORT).show();
            return;
        }
        // The folders are made sure of right before the game starts, so it can write its saves and
        // logs.
        DataDir.ensureLayout(this);
        CrashLog.markGameStarted(this);
        findViewById(R.id.panelShaders).setVisibility(View.GONE);
        Winter.gameStarting();
        Intent i = new Intent(this, SunshineActivity.class);
        // The game gets the disc as an absolute file path.
        i.putExtra("sms_disc", mFoundIsoFile.getAbsolutePath());
        startActivity(i);
    }

    /**
     * Shows the winter logo, snow and the winter switches with the music player,
     * and folds the switch row when it is set to be folded.
     */
    private void showWinter() {
        Map<String, String> settings = Settings.read(this);
        boolean on = Winter.on(settings);
        WinterLogoView logo = findViewById(R.id.ivLogo);
        logo.setWinter(on, Winter.lights(settings));
        View switches = findViewById(R.id.winterSwitches);
        switches.setVisibility(on ? View.VISIBLE : View.GONE);
        // With winter off, any pending auto-fold is dropped.
        if (!on) { autoFoldLater(false); return; }

        // Snow lands on the winter logo.
        if (snow() != null) {
            // Static, so the winter logo is decoded once per process and reused by every instance.
            if (sWinterLogo == null) sWinterLogo = BitmapFactory.decodeResource(
                    getResources(), R.drawable.mareshine_logo_winter);
            snow().setLanding(findViewById(R.id.ivLogo), sWinterLogo);
        }

        ImageView music = findViewById(R.id.winterMusic);
        ImageView snowBtn = findViewById(R.id.winterSnow);
        // The icon steps are: 0 is off, 1–33 is level 1, 34–66 is level 2, and higher is level 3.
        int volume = Winter.musicLevel(settings);
        boolean snowOn = Winter.snow(settings);
        // The music icon shows the music level.
        music.setImageResource(volume == 0 ? R.drawable.winter_sound_off :
                volume <= 33 ? R.drawable.winter_sound_1 :
                        volume <= 66 ? R.drawable.winter_sound_2 : R.drawable.winter_sound_3);
        snowBtn.setImageResource(snowOn ? R.drawable.winter_snow : R.drawable.winter_snow_off);
        music.setContentDescription(L.t("Christmas music")
                + ": " + (volume == 0 ? L.t("Off") : volume + "%"));
        snowBtn.setContentDescription(L.t("Snow")
                + ": " + L.t(snowOn ? "On" : "Off"));
        // The handlers capture this pass's values. Each one calls showWinter again, which rebinds
        // them with the new state.
        music.setOnClickListener(v -> {
            // Muted music is unmuted; otherwise the level steps on.
            if (volume == 0) Winter.unmute(this);
            else Winter.setMusicLevel(this, Winter.nextMusicLevel(volume));
            updateWinter();
            showWinter();
        });
        snowBtn.setOnClickListener(v -> switchWinter("SMS_LAUNCHER_WINTER_SNOW", !snowOn));

        ImageView lightsBtn = findViewById(R.id.winterLights);
        boolean lights = Winter.lights(settings);
        lightsBtn.setImageResource(lights ? R.drawable.winter_lights : R.drawable.winter_lights_off);
        lightsBtn.setContentDescription(L.t("Lights")
                + ": " + L.t(lights ? "On" : "Off"));
        lightsBtn.setOnClickListener(v -> switchWinter("SMS_LAUNCHER_WINTER_LIGHTS", !lights));

        // The music player: previous, next, play or pause, and the song position.
        View back = findViewById(R.id.winterPrev);
        View forward = findViewById(R.id.winterNext);
        ImageView play = findViewById(R.id.winterPlay);
        View progress = findViewById(R.id.winterTimeline);
        // Muted music counts as not playing, whatever the pause state is.
        boolean playing = !Winter.userPaused() && volume != 0;
        play.setImageResource(playing ? R.drawable.winter_pause : R.drawable.winter_play);
        back.setContentDescription(L.t("Previous song"));
        forward.setContentDescription(L.t("Next song"));
        play.setContentDescription(L.t(playing ? "Pause" : "Play"));
        progress.setContentDescription(L.t("Song position"));
        back.setOnClickListener(v -> { Winter.previousTrack(this); showWinter(); });
        forward.setOnClickListener(v -> { Winter.nextTrack(this); showWinter(); });
        play.setOnClickListener(v -> {
            if (volume == 0) Winter.unmute(this); else Winter.togglePause(this);
            showWinter();
        });
        progress.invalidate();

        View row = findViewById(R.id.winterRow);
        ImageView fold = findViewById(R.id.winterFold);
        boolean folded = "1".equals(settings.get("SMS_LAUNCHER_WINTER_FOLDED"));
        // Folding or unfolding is animated.
        // The comparison works as (row is gone) != folded. The transition only starts when the row
        // is about to change state, not on every refresh.
        if (row.getVisibility() == View.GONE != folded) {
            AutoTransition tr = new AutoTransition();
            tr.setDuration(450);
            tr.setInterpolator(new DecelerateInterpolator());
            TransitionManager.beginDelayedTransition(
                    findViewById(android.R.id.content), tr);
        }
        row.setVisibility(folded ? View.GONE : View.VISIBLE);
        progress.setVisibility(folded ? View.GONE : View.VISIBLE);
        fold.setImageResource(folded ? R.drawable.winter_expand : R.drawable.winter_collapse);
        fold.setContentDescription(L.t(
                folded ? "Show the winter switches" : "Hide the winter switches"));
        fold.setOnClickListener(v -> {
            Winter.set(this, "SMS_LAUNCHER_WINTER_FOLDED", !folded);
            showWinter();
            fold.requestFocus();
        });

        // While folded, the fold button pulses as a hint; open, the pulse stops.
        if (folded && mFoldPulse == null) {
            // A second pulse animator is never started while one exists.
            mFoldPulse = ObjectAnimator.ofFloat(fold, View.ALPHA, 1f, 0.35f);
            mFoldPulse.setDuration(1400);
            mFoldPulse.setRepeatMode(ObjectAnimator.REVERSE);
            mFoldPulse.setRepeatCount(ObjectAnimator.INFINITE);
            mFoldPulse.setInterpolator(new AccelerateDecelerateInterpolator());
            mFoldPulse.start();
        } else if (!folded && mFoldPulse != null) {
            mFoldPulse.cancel();
            mFoldPulse = null;
            fold.setAlpha(1f);
        }

        // An open row folds itself after a while without input.
        autoFoldLater(!folded);
    }

    private void autoFoldLater(boolean armed) {
        // Any earlier countdown is dropped first, so at most one fold is pending at a time.
        mAutoFoldHandler.removeCallbacks(mAutoFold);
        mAutoFoldArmed = armed;
        if (armed) mAutoFoldHandler.postDelayed(mAutoFold, AUTO_FOLD_MS);
    }

    /** Any input restarts the auto-fold countdown. */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // This only restarts a countdown that is already running; it never starts one for a folded
        // or hidden row.
        if (mAutoFoldArmed) autoFoldLater(true);
    }

    /** Stores a winter switch and applies it right away. */
    private void switchWinter(String key, boolean on) {
        Winter.set(this, key, on);
        updateWinter();
        showWinter();
    }

    /** Asks once whether winter should be turned on. */
    private void askWinter() {
        new DlDialog(this)
                .setTitle(L.t("❄️ Winter in Mareshine"))
                .setMessage(L.t("Until 6 January it can snow in the menus, with Christmas music and a winter logo. Turn it on?\n\nMusic and snow each have a switch under the logo, and all of it can be turned off in Settings → OTHER."))
                .setPositiveButton(L.t("Turn on"), (d, w) -> {
                    Winter.answer(this, true);
                    updateWinter();
                    fetchWinterMusic(this::showWinter);
                })
                .setNegativeButton(L.t("No, thanks"), (d, w) -> Winter.answer(this, false))
                .setCancelable(false)
                .show();
    }

    // ---- Mod updates ----

    /** Checks for mod updates at most once a day and offers to show them. */
    private void modUpdates() {
        // The checks are on unless the setting is exactly "0".
        if ("0".equals(Settings.read(this).getOrDefault("SMS_MODS_AUTO_UPDATES", "1"))) return;
        // The stamp file's time is the time of the last successful check.
        File stamp = new File(getFilesDir(), "mod_updates_checked");
        // A missing stamp file gives lastModified 0, so the check runs. A stamp 23 hours old skips
        // it, and one 25 hours old runs it.
        if (System.currentTimeMillis() - stamp.lastModified() < 24 * 60 * 60 * 1000L) return;
        if (Mods.list(this).isEmpty()) return; // nothing installed: nothing to check

        new Thread(() -> {
            List<ModUpdates.Update> found;
            try {
                found = ModUpdates.check(this, null);
                // The stamp is only written after a check that did not throw, so a failed check is
                // tried again on the next resume.
                stamp.createNewFile();
                stamp.setLastModified(System.currentTimeMillis());
            } catch (Exception e) {
                return; // failed: tried again next time
            }
            if (found.isEmpty()) return;
            int count = found.size();
            runOnUiThread(() -> {
                if (isFinishing()) return;
                new DlDialog(this)
                        .setTitle(L.t("Mod updates"))
                        .setMessage(L.t(count == 1
                                ? "There is an update for your mods."
                                : "There are %d updates for your mods.", count))
                        .setPositiveButton(L.t("Show"),
                                (d, w) -> startActivity(new Intent(this, ModsActivity.class)
                                        .putExtra("updates", true)))
                        .setNegativeButton(L.t("Later"), null)
                        .show();
            });
        }, "mod-updates-daily").start();
    }
}
