/*
 * Runs the pause menu shown over the running SDL game. `buildUi` wires each bar button to a
 * sub-screen, a dialog or an exit path, and `onResume` rebuilds the whole view when the language
 * has changed. The warp dialogs read `Warp.list`, call `Warp.go` only once `Warp.ready` reports
 * true, and then finish so the game resumes. Settings reach the game in two ways: live keys are
 * pushed as native environment variables on every `onPause`, with a static revision counter. All
 * other keys are compared against a snapshot file to decide whether a restart is pending. Leaving
 * either returns to the launcher with the game kept alive, or goes through `leaveGame`, which
 * kills the process.
 */
package io.github.zaltavel.mareshine;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.libsdl.app.SDLActivity;

/** In-game pause menu shown over the running game. */
public class GameMenuActivity extends AppActivity {

    /**
     * Request codes that let `onActivityResult` tell the save-state screen and the mods screen
     * apart.
     */
    private static final int REQUEST_STATES = 1;
    private static final int REQUEST_MODS = 2;
    private String mLang;
    private ImageButton btnPause;

    /**
     * Touch keys that `pushLiveSettings` sends to the game. `liveSetting` treats them as live, so
     * changing them never makes `restartPending` true.
     */
    private static final String[] TOUCH_KEYS = {
            "SMS_TOUCH_CONTROLS", "SMS_TOUCH_OPACITY", "SMS_TOUCH_AUTOHIDE",
            "SMS_TOUCH_LAYOUT", "SMS_TOUCH_STYLE", "SMS_TOUCH_LAYOUT_GAMECUBE",
            "SMS_SWIPE_SENSITIVITY", "SMS_TOUCH_STICK_FIXED", "SMS_TOUCH_R_SLIDER", "SMS_TOUCH_R_SLIDE" };
    /**
     * Controller keys with the same treatment as `TOUCH_KEYS`: pushed on every pause and excluded
     * from the restart comparison.
     */
    private static final String[] PAD_KEYS = {
            "SMS_PAD_MAP", "SMS_R1_SOFT_SPRAY", "SMS_STICK_DEADZONE", "SMS_CSTICK_DEADZONE",
            "SMS_STICK_SENSITIVITY", "SMS_CSTICK_SENSITIVITY", "SMS_CAL_LEFT", "SMS_CAL_RIGHT",
            "SMS_FLUDD_INVERT_X", "SMS_FLUDD_INVERT_Y", "SMS_CAMERA_INVERT_X",
            "SMS_CAMERA_INVERT_Y", "SMS_GYRO_AIM", "SMS_GYRO_SENSITIVITY",
            "SMS_GYRO_OFFSET", "SMS_GYRO_INVERT_X", "SMS_GYRO_INVERT_Y",
            "SMS_GYRO_LOOK_SENSITIVITY", "SMS_FLUDD_SENSITIVITY" };
    /**
     * Static, so it keeps counting across menu instances within one process. It is combined with
     * `System.nanoTime` in the revision string so that every push produces a new value.
     */
    private static int sTouchRev;

    /**
     * Left-to-right order used by `onPadTab` to step between buttons. Buttons that are not
     * visible, such as Sync or Warp, are skipped there.
     */
    private static final int[] BAR = {
            R.id.btnResume, R.id.btnSaveStates, R.id.btnAchievements, R.id.btnSync,
            R.id.btnSound, R.id.btnMods, R.id.btnWarp,
            R.id.btnGraphics, R.id.btnRestart, R.id.btnQuit };

    private TextView tvNote;
    /**
     * `mSettingsChanged` is only ever set, never cleared, so the restart note stays once graphics
     * settings were opened. `mPaused` mirrors the native pause state. `mBarFitted` makes the label
     * shrinking run once per layout.
     */
    private boolean mSettingsChanged, mPaused, mBarFitted;
    /**
     * The last bar button that had focus, kept by `padItems` so the pad cursor can return to it
     * after visiting the pause button.
     */
    private View mBarFocus;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        buildUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuild if the language changed.
        L.init(this);
        // `buildUi` calls `setContentView` again, which replaces every view and listener,
        // including `tvNote`. That is why the note text is set only after this line.
        if (!L.current(this).equals(mLang)) buildUi();
        GameAudio.applyAll(this);
        // Written on each resume because a rebuild on the line above would otherwise lose the
        // note.
        if (mSettingsChanged) tvNote.setText(L.t("Changes apply after \"Restart game\"."));
    }

    private void buildUi() {
        L.init(this);
        mLang = L.current(this);
        // Every view lookup below depends on this layout, so this call must come before the
        // `findViewById` calls.
        setContentView(R.layout.activity_game_menu);
        L.translate(findViewById(android.R.id.content));
        tvNote = findViewById(R.id.tvNote);

        findViewById(R.id.btnResume).setOnClickListener(v -> finish());
        btnPause = findViewById(R.id.btnPause);
        // A rebuilt menu shows the pause the game is in.
        btnPause.setImageResource(mPaused ? R.drawable.ic_game_play : R.drawable.ic_game_pause);
        btnPause.setContentDescription(L.t(mPaused ? "RESUME" : "PAUSE"));
        btnPause.setOnClickListener(v -> setPaused(!mPaused));
        // The dimmed area around the bar acts like Resume.
        findViewById(R.id.dim).setOnClickListener(v -> finish());  // tap outside = resume
        findViewById(R.id.btnSaveStates).setOnClickListener(v ->
                startActivityForResult(new Intent(this, SaveStatesActivity.class), REQUEST_STATES));
        findViewById(R.id.btnAchievements).setOnClickListener(v ->
                startActivity(new Intent(this, AchievementsActivity.class)));
        View btnSync = findViewById(R.id.btnSync);
        // Hidden when sync is not configured, and `onPadTab` then leaves it out of navigation.
        btnSync.setVisibility(Sync.configured(this) ? View.VISIBLE : View.GONE);
        btnSync.setOnClickListener(v -> {
            Toast.makeText(this, L.t("Syncing…"), Toast.LENGTH_SHORT).show();
            // The `ok` flag is ignored here; only a non-null message is shown.
            Sync.run(this, true, (msg, ok) -> {
                if (msg != null) Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            });
        });
        findViewById(R.id.btnSound).setOnClickListener(v -> showSound());
        findViewById(R.id.btnMods).setVisibility(View.VISIBLE);
        // Started for a result: `RESULT_FIRST_USER` coming back from the mods screen triggers a
        // full restart in `onActivityResult`.
        findViewById(R.id.btnMods).setOnClickListener(v ->
                startActivityForResult(new Intent(this, ModsActivity.class)
                        .putExtra("in_game", true), REQUEST_MODS));
        findViewById(R.id.btnWarp).setVisibility(Warp.available(this) ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnWarp).setOnClickListener(v -> showWarpWorlds());
        findViewById(R.id.btnGraphics).setOnClickListener(v -> {
            // Set as soon as the settings screen opens, whether or not anything changes there, so
            // the note appears on every later resume.
            mSettingsChanged = true;
            startActivity(new Intent(this, SettingsActivity.class)
                    .putExtra("in_game", true));
        });
        findViewById(R.id.btnRestart).setOnClickListener(v -> leaveGame(true));
        findViewById(R.id.btnQuit).setOnClickListener(v -> toMainMenu());
        findViewById(R.id.btnResume).requestFocus();
        // Runs after focus is set. It installs an insets listener that pads the bar and shrinks
        // its labels.
        fitBar();
    }

    // Lists the warp targets grouped by world.
    private void showWarpWorlds() {
        List<Warp.Entry> eps = Warp.list();
        // A null or empty list means the level data has not been loaded yet, so no dialog is
        // shown.
        if (eps == null || eps.isEmpty()) {
            Toast.makeText(this, L.t(
                    "The level list is not ready yet. Try again in a moment."), Toast.LENGTH_SHORT).show();
            return;
        }
        List<String> worlds = new ArrayList<>();
        // Collects distinct worlds in the order they first appear. For example, entries in worlds
        // A, A, B, A give [A, B].
        for (Warp.Entry e : eps) if (!worlds.contains(e.world)) worlds.add(e.world);
        List<String> labels = new ArrayList<>(worlds);
        // Inserting at index 0 shifts every world down by one, hence `n - 1` below. With labels
        // [Enter numbers…, A, B], tapping index 2 opens B.
        labels.add(0, L.t("Enter numbers…"));
        new DlDialog(this).setTitle(L.t("WARP"))
                .setItems(labels.toArray(new String[0]), (d, n) -> {
                    if (n == 0) showWarpNumbers();
                    else showWarpEpisodes(eps, worlds.get(n - 1));
                }).show();
    }

    // Direct area,episode entry.
    private void showWarpNumbers() {
        android.widget.EditText edit = new android.widget.EditText(this);
        edit.setHint("2,0");
        edit.setSingleLine(true);
        edit.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        new DlDialog(this).setTitle(L.t("WARP"))
                .setMessage(L.t("Area and episode, for example 2,0 for Bianco Hills' first episode."))
                .setView(edit)
                .setNegativeButton(L.t("Cancel"), null)
                .setPositiveButton(L.t("Warp"), (d, n) -> {
                    // Splits on runs of commas, semicolons or spaces. "2,0" gives area 2 and
                    // episode 0, and "3" alone gives episode 0. Empty text yields [""], which
                    // makes `parseInt` throw. Numbers after the second are ignored.
                    String[] parts = edit.getText().toString().trim().split("[,; ]+");
                    Warp.Entry e = new Warp.Entry();
                    try {
                        e.area = Integer.parseInt(parts[0]);
                        e.episode = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
                    } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
                        Toast.makeText(this, L.t("Type two numbers, for example 2,0."),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Checked after parsing, so badly formed input is reported first even when no
                    // level is loaded.
                    if (!Warp.ready()) {
                        Toast.makeText(this, L.t("Warps work in a level, once it has loaded."),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Warp.go(e);
                    // Closing the menu returns control to the game after the warp request.
                    finish();
                }).show();
    }

    private void showWarpEpisodes(List<Warp.Entry> eps, String world) {
        List<Warp.Entry> ws = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // `ws` and `labels` are filled in parallel, so the tapped index `n` selects the matching
        // entry.
        for (Warp.Entry e : eps) if (e.world.equals(world)) { ws.add(e); labels.add(e.name); }
        new DlDialog(this).setTitle(world)
                .setItems(labels.toArray(new String[0]), (d, n) -> {
                    if (!Warp.ready()) {
                        Toast.makeText(this, L.t("Warps work in a level, once it has loaded."),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Warp.go(ws.get(n));
                    finish();
                }).show();
    }

    // In-game volume sheet.
    private void showSound() {
        float d = getResources().getDisplayMetrics().density;
        Dialog sheet = new MenuDialog(this);
        sheet.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundResource(R.drawable.dl_panel);
        panel.setPadding(Math.round(20 * d), Math.round(14 * d), Math.round(20 * d), Math.round(18 * d));

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(this);
        title.setText(L.t("SOUND"));
        title.setTextColor(0xFFFFC93C);
        title.setTypeface(android.graphics.Typeface.create("sans-serif-condensed",
                android.graphics.Typeface.BOLD));
        title.setTextSize(22);
        head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView x = closeButton();
        x.setOnClickListener(v -> sheet.dismiss());
        head.addView(x);
        panel.addView(head);

        // Pairs of a setting key and an untranslated label; the label is passed through `L.t` when
        // shown.
        String[][] rows = {{"SMS_MUSIC_VOLUME", "Music"}, {"SMS_SFX_VOLUME", "Sound effects"}};
        List<SeekBar> bars = new ArrayList<>();
        for (String[] r : rows) {
            final String key = r[0];
            TextView label = new TextView(this);
            label.setTextColor(getColor(R.color.dl_text));
            label.setTextSize(16);
            label.setPadding(0, Math.round(10 * d), 0, Math.round(2 * d));
            // Rereads the stored volume each time, so the label shows what `GameAudio` actually
            // holds rather than the raw bar position.
            Runnable show = () -> {
                int v = GameAudio.volume(this, key);
                label.setText(L.t(r[1]) + ":  "
                        + (v == 0 ? L.t("Off") : v + "%"));
            };
            show.run();
            panel.addView(label);
            SeekBar bar = new SeekBar(this);
            // The bar has eleven steps, each worth 10%. A stored volume of 75 starts at progress 7
            // through integer division, and the first drag writes a multiple of 10.
            bar.setMax(10);
            bar.setProgress(GameAudio.volume(this, key) / 10);
            bar.setProgressTintList(android.content.res.ColorStateList.valueOf(0xFFFFC93C));
            bar.setThumbTintList(android.content.res.ColorStateList.valueOf(0xFFFFC93C));
            bar.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFF2A5A85));
            bar.setBackgroundResource(R.drawable.dl_row);
            bar.setPadding(Math.round(16 * d), Math.round(14 * d), Math.round(16 * d), Math.round(14 * d));
            bar.setFocusable(true);
            bars.add(bar);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                    // Ignores changes made from code, so only user input writes a volume.
                    if (!fromUser) return;
                    GameAudio.setVolume(GameMenuActivity.this, key, p * 10);
                    show.run();
                }
                public void onStartTrackingTouch(SeekBar s) {}
                public void onStopTrackingTouch(SeekBar s) {}
            });
            panel.addView(bar, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        sheet.setContentView(panel);
        sheet.setCanceledOnTouchOutside(true);
        Window w = sheet.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
            // Transparent window background so the rounded panel drawable shows; the width is
            // fixed at 460 dp.
            w.setLayout(Math.round(460 * d), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        sheet.show();
        // Moves focus into the sheet only when the menu currently has a focused view.
        if (getCurrentFocus() != null && !bars.isEmpty())
            bars.get(0).requestFocus();
    }

    // Shrinks the bar labels until the row fits within the insets.
    private void fitBar() {
        // Reset on every build so the new layout is fitted again.
        mBarFitted = false;
        LinearLayout row = findViewById(R.id.barRow);
        TextView note = findViewById(R.id.tvNote);
        float d = getResources().getDisplayMetrics().density;
        int gap = Math.round(16 * d);
        // Runs on each insets pass. The entries of `s` are used as left, top, right and bottom,
        // padding the row by the side insets plus 16 dp and keeping the note clear of the left and
        // bottom edges.
        row.setOnApplyWindowInsetsListener((v, insets) -> {
            int[] s = AppActivity.safeArea(this, insets, d);
            v.setPadding(s[0] + gap, s[1], s[2] + gap, 0);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) note.getLayoutParams();
            lp.leftMargin = s[0] + Math.round(32 * d);
            lp.bottomMargin = s[3] + Math.round(24 * d);
            note.setLayoutParams(lp);
            // Posted so the shrink runs after layout has applied the new padding and the row width
            // is known.
            v.post(() -> shrinkToFit(row));
            return insets;
        });
        // Triggers the listener at least once, even if insets were already dispatched.
        row.requestApplyInsets();
    }

    private void shrinkToFit(LinearLayout row) {
        if (mBarFitted) return;
        int avail = row.getWidth() - row.getPaddingLeft() - row.getPaddingRight();
        // The row has not been laid out yet. Returning before the flag is set lets a later insets
        // pass try again.
        if (avail <= 0) return;
        mBarFitted = true;
        float applied = 1f;
        // Up to four passes are made because scaled text and rounded padding do not shrink exactly
        // in proportion.
        for (int pass = 0; pass < 4; pass++) {
            int want = barWidth(row);
            // Stop once it fits, or at the legibility floor.
            if (want <= avail || applied <= 0.35f) return;
            // The scale is the fit ratio with a 2% margin, but never so small that the total scale
            // drops below 0.35. For example, with avail 900 and want 1200, f = 0.735 and applied
            // becomes 0.735. With applied at 0.5 and a ratio of 0.5, f = max(0.7, 0.49) = 0.7, so
            // applied lands on 0.35.
            float f = Math.max(0.35f / applied, (avail / (float) want) * 0.98f);
            applied *= f;
            for (int i = 0; i < row.getChildCount(); i++) {
                View c = row.getChildAt(i);
                if (!(c instanceof TextView)) continue;
                TextView tv = (TextView) c;
                // Clears minimum widths so they cannot hold a label wider than its shrunken text.
                tv.setMinWidth(0);
                tv.setMinimumWidth(0);
                tv.setSingleLine(true);
                // `getTextSize` returns pixels, so using the pixel unit scales the current size
                // and compounds across passes.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * f);
                tv.setPadding(Math.round(tv.getPaddingLeft() * f), tv.getPaddingTop(),
                        Math.round(tv.getPaddingRight() * f), tv.getPaddingBottom());
            }
        }
    }

    private static int barWidth(LinearLayout row) {
        int w = 0;
        for (int i = 0; i < row.getChildCount(); i++) {
            View c = row.getChildAt(i);
            // A zero spec is UNSPECIFIED, which measures the child's natural width regardless of
            // the row's current width.
            c.measure(0, 0);
            w += c.getMeasuredWidth();
            if (c.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) c.getLayoutParams();
                w += m.leftMargin + m.rightMargin;
            }
        }
        return w;
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A save state was loaded, so the menu closes to show the game.
        if (req == REQUEST_STATES && res == RESULT_OK) finish();
        if (req == REQUEST_MODS && res == RESULT_FIRST_USER) leaveGame(true);
    }

    private void pushTouchSettings() {
        pushLiveSettings(this);
    }

    // Exports the live settings to the running game and bumps the revision
    // counters so the changes are picked up.
    static void pushLiveSettings(android.content.Context ctx) {
        java.util.Map<String, String> m = Settings.read(ctx);
        try {
            for (String k : TOUCH_KEYS)
                SDLActivity.nativeSetenv(k, m.getOrDefault(k, "").isEmpty() && k.equals("SMS_TOUCH_CONTROLS")
                        ? "auto" : m.getOrDefault(k, ""));
            for (String k : new String[] {"SMS_VIBRATION_CONTROLLER", "SMS_VIBRATION_PHONE"})
                SDLActivity.nativeSetenv(k, m.getOrDefault(k, "80"));
            for (String k : PAD_KEYS)
                SDLActivity.nativeSetenv(k, m.getOrDefault(k, ""));
            // The same string is sent as both the pad and the touch revision, for example "3-"
            // followed by the nanosecond clock.
            String rev = "" + (++sTouchRev) + "-" + System.nanoTime();
            SDLActivity.nativeSetenv("SMS_PAD_REV", rev);
            SDLActivity.nativeSetenv("SMS_TOUCH_REV", rev);
        } catch (Throwable ignored) {}
    }

    static boolean liveSetting(String k) {
        for (String t : TOUCH_KEYS) if (t.equals(k)) return true;
        for (String p : PAD_KEYS) if (p.equals(k)) return true;
        // Keys with the `SMS_LAUNCHER_WINTER` prefix are also excluded from the restart check.
        return k.equals("SMS_VIBRATION_CONTROLLER") || k.equals("SMS_VIBRATION_PHONE")
                || k.startsWith("SMS_LAUNCHER_WINTER");
    }

    // Settings that are not live take effect at the next restart. Compare
    // against what the running game started with.
    static File startSettings(android.content.Context ctx) {
        return new File(ctx.getFilesDir(), "game-start-settings.txt");
    }

    /**
     * Snapshots all current settings as `Properties`. If writing fails, no file exists and
     * `restartPending` then reports false.
     */
    static void rememberStartSettings(android.content.Context ctx) {
        java.util.Properties p = new java.util.Properties();
        for (java.util.Map.Entry<String, String> e : Settings.read(ctx).entrySet())
            p.setProperty(e.getKey(), e.getValue());
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(startSettings(ctx))) {
            p.store(out, null);
        } catch (IOException ignored) {}
    }

    static boolean restartPending(android.content.Context ctx) {
        java.util.Properties start = new java.util.Properties();
        try (java.io.FileInputStream in = new java.io.FileInputStream(startSettings(ctx))) {
            start.load(in);
        } catch (IOException e) {
            // No snapshot means there is nothing to compare against, so no restart is reported.
            return false;
        }
        java.util.Map<String, String> now = Settings.read(ctx);
        java.util.Set<String> keys = new java.util.HashSet<>(now.keySet());
        // Uses the union of both key sets, so a key that was added or removed since start counts
        // as a change.
        keys.addAll(start.stringPropertyNames());
        for (String k : keys) {
            if (liveSetting(k)) continue;
            String current = now.get(k);
            String started = start.getProperty(k);
            // Null-safe comparison: a key present on only one side differs, while two missing
            // values are equal.
            if (!(current == null ? started == null : current.equals(started)))
                return true;
        }
        return false;
    }

    @Override
    protected void onPause() { pushTouchSettings(); super.onPause(); }

    private void toMainMenu() {
        // Return to the launcher while the game keeps running in the background.
        try (FileWriter f = new FileWriter(new File(CrashLog.dir(this), "game.log"), true)) {
            // Appended to the existing log, not overwritten.
            f.write("[log] main menu, the game kept in the background\n");
        } catch (IOException ignored) {}
        CrashLog.clearGameStarted(this);
        Intent launcher = new Intent(this, LauncherActivity.class);
        // With `CLEAR_TOP`, an existing launcher instance in the task is brought forward instead
        // of a new one being stacked.
        launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launcher.putExtra("from_game", true);
        startActivity(launcher);
        finish();
    }

    private void leaveGame(boolean restart) {
        // Note the exit in the log.
        try (FileWriter f = new FileWriter(new File(CrashLog.dir(this), "game.log"), true)) {
            f.write(restart ? "[log] game restarted from the menu\n"
                            : "[log] game quit from the menu\n");
        } catch (IOException ignored) {}
        CrashLog.clearGameStarted(this);
        Intent launcher = new Intent(this, LauncherActivity.class);
        launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // `autostart` asks the launcher to start the game again; otherwise it gets the same
        // `from_game` flag as the main-menu path.
        if (restart)
            launcher.putExtra("autostart", true);
        else
            launcher.putExtra("from_game", true);
        startActivity(launcher);
        // Finishes every activity in the task, then kills this process, which ends the running
        // game.
        finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected boolean usesPadNav() { return true; }

    @Override
    protected boolean keepClearOfSystemUi() { return false; }

    @Override
    protected boolean onPadTab(int direction, boolean shift) {
        List<View> items = new ArrayList<>();
        for (int id : BAR) {
            View b = findViewById(id);
            if (b != null && b.getVisibility() == View.VISIBLE) items.add(b);
        }
        if (items.isEmpty()) return true;
        int at = items.indexOf(getCurrentFocus());
        items.get(at >= 0 ? Math.max(0, Math.min(items.size() - 1, at + direction)) : 0)
                .requestFocusFromTouch();
        return true;
    }

    @Override
    protected List<View> padItems() {
        // Remember the last focused bar button so the cursor comes back to it.
        View now = getCurrentFocus();
        // `btnPause` is excluded so the remembered spot is always the bar button the cursor should
        // return to.
        if (now != null && now != btnPause) mBarFocus = now;
        List<View> items = new ArrayList<>();
        // Falls back to Resume before any button has had focus.
        items.add(mBarFocus != null ? mBarFocus : findViewById(R.id.btnResume));
        items.add(btnPause);
        return items;
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        // Escape and the controller Mode and Start buttons all close the menu and resume the game.
        if (key == KeyEvent.KEYCODE_ESCAPE
                || key == KeyEvent.KEYCODE_BUTTON_MODE
                || key == KeyEvent.KEYCODE_BUTTON_START) {
            finish();  // resume
            return true;
        }
        return super.onKeyDown(key, event);
    }

    private static native void nativeSetPaused(boolean paused);
    private void setPaused(boolean paused) {
        // If the native method is missing, the call returns before anything changes, so `mPaused`
        // and the icon keep their old state.
        try { nativeSetPaused(paused); } catch (UnsatisfiedLinkError e) { return; }
        mPaused = paused;
        btnPause.setImageResource(paused ? R.drawable.ic_game_play : R.drawable.ic_game_pause);
        btnPause.setContentDescription(L.t(paused ? "RESUME" : "PAUSE"));
    }

    @Override
    protected void onDestroy() {
        // Never let a game paused behind this menu stay frozen.
        if (mPaused) setPaused(false);
        super.onDestroy();
    }
}
