package io.github.zaltavel.mareshine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The settings screen: tabs GAME, VIDEO, INPUT, MODS and OTHER, each a list of rows that write
 * their setting or open their screen. The launcher's own actions (disc image, verify, data folder)
 * go back to it as the result. Tours point at their rows here.
 */
public class SettingsActivity extends AppActivity {

    private static final String[] TABS = {"GAME", "VIDEO", "INPUT", "MODS", "OTHER"};
    private static final int GAME = 0, VIDEO = 1, INPUT = 2, MODS = 3, OTHER = 4;
    private static final int REQUEST_SYNC_DIR = 1, REQUEST_SAVE_LOG = 2;
    private static final int GOLD = 0xFFFFC93C;

    private boolean mInGame;
    private int mTab;
    private final TextView[] mTabs = new TextView[TABS.length];
    private ScrollView mScroll;
    private LinearLayout mList;
    /** The rows of the shown tab, for pad navigation. */
    private final List<View> mRows = new ArrayList<>();
    /** The row a tour step points at, by its label. */
    private final Map<String, View> mByLabel = new java.util.HashMap<>();
    private Tour mTour;

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        mInGame = getIntent().getBooleanExtra("in_game", false);
        String step = Tour.step(this);
        if (step != null) mTab = step.equals(Tour.SETTINGS) ? MODS : step.startsWith("gyro_") ? INPUT : OTHER;
        build();
        if (step != null) tour(step);
    }

    /** Builds the screen in the current language. */
    private void build() {
        L.init(this);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF101826);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundResource(R.drawable.dl_panel);
        panel.setPadding(dp(20), dp(12), dp(20), dp(12));
        FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(dp(760), ViewGroup.LayoutParams.MATCH_PARENT);
        plp.gravity = Gravity.CENTER;
        plp.topMargin = plp.bottomMargin = dp(12);
        root.addView(panel, plp);

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text(L.t("SETTINGS"), GOLD, 24);
        title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        head.addView(title);
        LinearLayout tabs = new LinearLayout(this);
        tabs.setGravity(Gravity.CENTER);
        for (int i = 0; i < TABS.length; i++) {
            TextView t = text(L.t(TABS[i]), 0, 18);
            t.setPadding(dp(14), dp(8), dp(14), dp(8));
            t.setBackgroundResource(R.drawable.dl_tab);
            final int index = i;
            t.setOnClickListener(v -> showTab(index));
            tabs.addView(t);
            mTabs[i] = t;
        }
        head.addView(tabs, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(closeButton());
        panel.addView(head);

        mScroll = new ScrollView(this);
        mList = new LinearLayout(this);
        mList.setOrientation(LinearLayout.VERTICAL);
        mScroll.addView(mList);
        panel.addView(mScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        showTab(mTab);
    }

    private void showTab(int tab) {
        mTab = tab;
        for (int i = 0; i < mTabs.length; i++) mTabs[i].setTextColor(i == tab ? GOLD : getColor(R.color.dl_dim));
        mList.removeAllViews();
        mRows.clear();
        mByLabel.clear();
        switch (tab) {
            case GAME: game(); break;
            case VIDEO: video(); break;
            case INPUT: input(); break;
            case MODS: mods(); break;
            default: other(); break;
        }
    }

    private void game() {
        if (!mInGame) {
            row("Disc image", null, () -> launcher("pick_iso"));
            row("Verify disc", null, () -> launcher("verify_iso"));
            row("Data folder", DataDir.get(this).getAbsolutePath(), () -> launcher("data_dir"));
        }
        List<String> codes = new ArrayList<>();
        codes.add("en");
        codes.addAll(ModLanguage.packCodes(this));
        String language = Settings.read(this).getOrDefault(ModLanguage.LANGUAGE, "en");
        row("Game language", LanguagePackActivity.languageName(language), () -> {
            String[] names = new String[codes.size()];
            Runnable[] actions = new Runnable[codes.size()];
            for (int i = 0; i < names.length; i++) {
                String code = codes.get(i);
                names[i] = LanguagePackActivity.languageName(code);
                actions[i] = () -> { Settings.put(this, ModLanguage.LANGUAGE, code); showTab(mTab); };
            }
            choice(L.t("Game language"), null, names, actions);
        });
        row("Build language packs", null, () -> open(LanguagePackActivity.class));
        boolean auto = getSharedPreferences("sunshine", MODE_PRIVATE).getBoolean("autostart", false);
        row("Start the game at once", onOff(auto), () -> {
            getSharedPreferences("sunshine", MODE_PRIVATE).edit().putBoolean("autostart", !auto).apply();
            showTab(mTab);
        });
        header("UPDATES");
        toggle("Check for updates automatically", Updates.SETTING, "1");
        toggle("Beta versions", Updates.BETA_SETTING, "0");
        row("Check for updates now", null, () -> Updates.manualCheck(this));
        if (Updates.isBeta(CrashLog.BuildConfigInfo.version(this)))
            row("Back to stable", null, () -> Updates.backToStable(this));
    }

    private void video() {
        Map<String, String> s = Settings.read(this);
        for (String[] kv : Settings.DEFAULTS) {
            if (kv[1].equals("0") || kv[1].equals("1")) toggle(kv[0], kv[0], kv[1]);
            else typed(kv[0], kv[0], s.getOrDefault(kv[0], kv[1]), InputType.TYPE_CLASS_TEXT);
        }
        row("Reset the graphics settings", null, () -> {
            Map<String, String> all = Settings.read(this);
            Map<String, String> defaults = Settings.defaults(this);
            for (String[] kv : Settings.DEFAULTS) all.put(kv[0], defaults.get(kv[0]));
            Settings.write(this, all);
            showTab(mTab);
        });
        toggle("Performance mode", PerformanceOffer.KEY, "0");
        if (AngleOffer.available()) toggle("Graphics driver: ANGLE", "SMS_ANGLE", "0");
        header("HD TEXTURES");
        toggle("HD textures", "SMS_HD_TEXTURES", "1");
        String pack = TexturePackActivity.installedPack(this);
        row("Installed pack", (pack == null ? L.t("None") : pack)
                + (TexturePackActivity.extrasInstalled(this) ? " + " + L.t("extras") : ""), null);
        row("Install the 1080p pack", null, () -> texturePack(TexturePackActivity.JOB_1080));
        row("Install the 4K pack", null, () -> texturePack(TexturePackActivity.JOB_4K));
        row("Install the extras", null, () -> texturePack(TexturePackActivity.JOB_EXTRAS));
        header("CUTSCENE SETTINGS");
        int movies = 0;
        try { movies = CutscenePack.catalog(this).size(); } catch (java.io.IOException ignored) {}
        row("Install HD cutscenes", CutscenePack.installedCount(this) + " / " + movies,
                () -> cutscenes(CutsceneActivity.JOB_INSTALL));
        row("Convert HD cutscenes to MP4", CutsceneActivity.mp4Count(this) + " / " + CutsceneActivity.streamedCount(this),
                () -> cutscenes(CutsceneActivity.JOB_CONVERT));
        boolean frame = !"0".equals(s.getOrDefault(CutscenePack.FRAME_SETTING, "0"));
        row("Cutscene frame", onOff(frame), () -> {
            if (frame) Settings.put(this, CutscenePack.FRAME_SETTING, "0");
            else if (!CutscenePack.turnFrameOn(this))
                Toast.makeText(this, L.t("The cutscene frame could not be set up."), Toast.LENGTH_LONG).show();
            showTab(mTab);
        });
        pick("Cutscene frame style", CutscenePack.FRAME_STYLE_SETTING, "auto",
                new String[] {"auto", "normal", "winter"}, new String[] {"Auto", "Normal", "Winter"});
        toggle("Shader popup in the game", SunshineActivity.SHADER_POPUP_SETTING, "1");
    }

    private void input() {
        header("CONTROLLER");
        row("Configure buttons", null, () -> open(ControllerSettingsActivity.class));
        row("Calibrate sticks", null, () -> open(StickCalibrationActivity.class));
        Map<String, String> s = Settings.read(this);
        row("Swap the sticks", onOff(StickBehavior.swapped(s)), () -> { StickBehavior.toggleSwap(s); save(s); });
        for (String axis : new String[] {"SMS_CAMERA_INVERT_X", "SMS_CAMERA_INVERT_Y"})
            row(axis.endsWith("X") ? "Invert the camera (X)" : "Invert the camera (Y)",
                    onOff(StickBehavior.inverted(s, axis)), () -> { StickBehavior.toggleInversion(s, axis); save(s); });
        toggle("Invert FLUDD (X)", "SMS_FLUDD_INVERT_X", "0");
        toggle("Invert FLUDD (Y)", "SMS_FLUDD_INVERT_Y", "0");
        toggle("R1 sprays softly", "SMS_R1_SOFT_SPRAY", "0");
        for (String[] k : new String[][] {{"Stick dead zone", "SMS_STICK_DEADZONE"},
                {"C-stick dead zone", "SMS_CSTICK_DEADZONE"}, {"Stick sensitivity", "SMS_STICK_SENSITIVITY"},
                {"C-stick sensitivity", "SMS_CSTICK_SENSITIVITY"}, {"FLUDD sensitivity (stick)", "SMS_FLUDD_SENSITIVITY"}})
            typed(k[0], k[1], s.getOrDefault(k[1], ""), InputType.TYPE_CLASS_NUMBER);
        toggle("Menu hint in the game", SunshineActivity.MENU_HINT_SETTING, "1");

        header("GYROSCOPE");
        toggle("Gyro aiming", "SMS_GYRO_AIM", "0");
        row("Calibrate gyro", null, () -> open(GyroCalibrateActivity.class));
        toggle("Invert the gyroscope (X)", "SMS_GYRO_INVERT_X", "0");
        toggle("Invert the gyroscope (Y)", "SMS_GYRO_INVERT_Y", "0");
        slider("FLUDD sensitivity", "SMS_GYRO_SENSITIVITY", s.getOrDefault("SMS_GYRO_SENSITIVITY", "100"));
        typed("Looking around (Y) sensitivity", "SMS_GYRO_LOOK_SENSITIVITY",
                s.getOrDefault("SMS_GYRO_LOOK_SENSITIVITY", "50"), InputType.TYPE_CLASS_NUMBER);

        header("TOUCH");
        pick("Touch controls", "SMS_TOUCH_CONTROLS", "auto", ControllerSettingsActivity.TOUCH_VALUES,
                ControllerSettingsActivity.TOUCH_OPTIONS);
        row("Customize layout", null, () -> open(TouchLayoutActivity.class));
        pick("Button style", "SMS_TOUCH_STYLE", "gamecube", new String[] {"gamecube", "classic"},
                new String[] {"GameCube", "Classic"});
        typed("Opacity", "SMS_TOUCH_OPACITY", s.getOrDefault("SMS_TOUCH_OPACITY", "70"), InputType.TYPE_CLASS_NUMBER);
        toggle("Hide when idle", "SMS_TOUCH_AUTOHIDE", "0");
        typed("Swipe sensitivity", "SMS_SWIPE_SENSITIVITY", s.getOrDefault("SMS_SWIPE_SENSITIVITY", ""),
                InputType.TYPE_CLASS_NUMBER);
        toggle("Fixed stick centre", "SMS_TOUCH_STICK_FIXED", "0");
    }

    private void mods() {
        row("Open mods", null, () -> startActivity(new Intent(this, ModsActivity.class).putExtra("in_game", mInGame)));
        toggle("Check for mod updates daily", ModsActivity.AUTO_UPDATES_KEY, "1");
        long left = Mods.leftovers(this);
        row("Delete leftovers", CutsceneActivity.mb(left), () -> { Mods.deleteLeftovers(this); showTab(mTab); });
        row("Uninstall all mods", null, () -> new DlDialog(this)
                .setTitle(L.t("Uninstall all mods?"))
                .setMessage(L.t("Every installed mod is deleted."))
                .setPositiveButton(L.t("Uninstall"), (d, w) -> { Mods.uninstallAll(this); showTab(mTab); })
                .setNegativeButton(L.t("Cancel"), null)
                .show());
    }

    private void other() {
        header("WINTER");
        Map<String, String> s = Settings.read(this);
        winter("Winter", Winter.ON, "1".equals(s.get(Winter.ON)));
        winter("Snow", Winter.SNOW, !"0".equals(s.get(Winter.SNOW)));
        winter("Lights", Winter.LIGHTS, !"0".equals(s.get(Winter.LIGHTS)));
        int level = Winter.musicLevel(s);
        row("Christmas music", level == 0 ? L.t("Off") : level + "%", () -> {
            int[] steps = {0, 33, 66, 100};
            String[] names = {L.t("Off"), "33%", "66%", "100%"};
            Runnable[] actions = new Runnable[steps.length];
            for (int i = 0; i < steps.length; i++) {
                int to = steps[i];
                actions[i] = () -> { Winter.setMusicLevel(this, to); updateWinter(); showTab(mTab); };
            }
            choice(L.t("Christmas music"), null, names, actions);
        });
        boolean swap = "1".equals(s.get(MenuKeys.KEY));
        row("Swap A and B in menus", onOff(swap), () -> {
            Settings.put(this, MenuKeys.KEY, swap ? "0" : "1");
            MenuKeys.set(!swap);
            showTab(mTab);
        });
        row("Tour", null, () -> choice(L.t("Tour"), null,
                new String[] {L.t("The complete tour"), L.t("Only the newest features"), L.t("Nothing")},
                new Runnable[] {() -> tourChosen(true, false), () -> tourChosen(false, true), () -> tourChosen(false, false)}));
        String lang = L.chosen(this);
        int at = java.util.Arrays.asList(L.CODES).indexOf(lang);
        row("App language", at >= 0 ? L.NAMES[at] : lang, () -> {
            Runnable[] actions = new Runnable[L.CODES.length];
            for (int i = 0; i < actions.length; i++) {
                String code = L.CODES[i];
                actions[i] = () -> { L.choose(this, code); build(); };
            }
            choice(L.t("App language"), null, L.NAMES, actions);
        });

        header("SYNC");
        String folder = getSharedPreferences(Sync.PREFS, MODE_PRIVATE).getString(Sync.FOLDER, null);
        row("Sync folder", folder == null ? L.t("Not set") : folder, () -> Pickers.start(this,
                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_SYNC_DIR));
        if (Sync.configured(this)) row("Sync now", null, () -> {
            Toast.makeText(this, L.t("Syncing…"), Toast.LENGTH_SHORT).show();
            Sync.run(this, true, (msg, changed) -> {
                if (msg != null) Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            });
        });
        row("Wi-Fi sync", null, () -> open(WifiSyncActivity.class));

        header("LOGS");
        boolean logs = CrashLog.isEnabled(this);
        row("Write logs", onOff(logs), () -> { CrashLog.setEnabled(this, !logs); showTab(mTab); });
        row("Share the logs", null, () -> LogShare.share(this));
        row("Save the logs", null, () -> LogShare.save(this, REQUEST_SAVE_LOG));
        row("Copy the game log", null, () -> LogShare.copy(this));
        row("Send a report", null, () -> ReportSend.ask(this, "settings"));
        toggle("Device info", DeviceInfo.KEY, "0");
        row("Reset all settings", null, () -> new DlDialog(this)
                .setTitle(L.t("Reset all settings?"))
                .setMessage(L.t("Every setting goes back to its default."))
                .setPositiveButton(L.t("Reset"), (d, w) -> {
                    Map<String, String> fresh = Settings.defaults(this);
                    Intro.keepSeen(Settings.read(this), fresh);
                    Settings.write(this, fresh);
                    MenuKeys.load(this);
                    updateWinter();
                    showTab(mTab);
                })
                .setNegativeButton(L.t("Cancel"), null)
                .show());
    }

    /** The chosen chapters of the tour show at once, as the launcher shows them. */
    private void tourChosen(boolean all, boolean newest) {
        Intro.choose(this, all, newest);
        String step = Intro.pending(this);
        if (step != null) startActivity(new Intent(this, IntroActivity.class).putExtra("intro", step));
    }

    private void winter(String label, String key, boolean on) {
        row(label, onOff(on), () -> { Winter.set(this, key, !on); updateWinter(); showTab(mTab); });
    }

    // --- rows

    private TextView text(String s, int color, int sp) {
        TextView t = new TextView(this);
        t.setText(s);
        if (color != 0) t.setTextColor(color);
        t.setTextSize(sp);
        return t;
    }

    private void header(String label) {
        TextView t = text(L.t(label), GOLD, 15);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(dp(4), dp(12), 0, dp(4));
        mList.addView(t);
    }

    /** A row with its label and value; with no action it only shows. */
    private TextView row(String label, String value, Runnable action) {
        TextView t = text(L.t(label) + (value != null ? ":  " + value : ""), getColor(R.color.dl_text), 16);
        t.setPadding(dp(12), dp(10), dp(12), dp(10));
        t.setBackgroundResource(R.drawable.dl_row);
        t.setFocusable(action != null);
        if (action != null) {
            t.setOnClickListener(v -> action.run());
            mRows.add(t);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(4);
        mList.addView(t, lp);
        mByLabel.put(label, t);
        return t;
    }

    private String onOff(boolean on) {
        return L.t(on ? "On" : "Off");
    }

    /** A switch: "1" or "0". */
    private void toggle(String label, String key, String def) {
        boolean on = "1".equals(Settings.read(this).getOrDefault(key, def));
        row(label, onOff(on), () -> { Settings.put(this, key, on ? "0" : "1"); showTab(mTab); });
    }

    /** One of the given values. */
    private void pick(String label, String key, String def, String[] values, String[] names) {
        String now = Settings.read(this).getOrDefault(key, def);
        int at = java.util.Arrays.asList(values).indexOf(now);
        row(label, L.t(at >= 0 ? names[at] : now), () -> {
            String[] shown = new String[names.length];
            Runnable[] actions = new Runnable[values.length];
            for (int i = 0; i < values.length; i++) {
                String value = values[i];
                shown[i] = L.t(names[i]);
                actions[i] = () -> { Settings.put(this, key, value); showTab(mTab); };
            }
            choice(L.t(label), null, shown, actions);
        });
    }

    /** A value the user types. */
    private void typed(String label, String key, String value, int inputType) {
        row(label, value.isEmpty() ? L.t("Default") : value, () -> {
            EditText edit = new EditText(this);
            edit.setInputType(inputType);
            edit.setText(value);
            new DlDialog(this)
                    .setTitle(L.t(label))
                    .setView(edit)
                    .setPositiveButton(L.t("OK"), (d, w) -> {
                        Settings.put(this, key, edit.getText().toString().trim());
                        showTab(mTab);
                    })
                    .setNegativeButton(L.t("Cancel"), null)
                    .show();
        });
    }

    /** A percentage slider in steps of 10, with a row for an exact value. */
    private void slider(String label, String key, String value) {
        header(label);
        SeekBar bar = new SeekBar(this);
        bar.setMax(20);
        int now;
        try { now = Integer.parseInt(value.trim()); } catch (NumberFormatException e) { now = 100; }
        bar.setProgress(Math.max(0, Math.min(20, Math.round(now / 10f))));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int progress, boolean user) {
                if (user) Settings.put(SettingsActivity.this, key, Integer.toString(progress * 10));
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) { showTab(mTab); }
        });
        bar.setFocusable(true);
        mList.addView(bar);
        mRows.add(bar);
        mByLabel.put(label, bar);
        typed("Exact value", key, Integer.toString(now), InputType.TYPE_CLASS_NUMBER);
    }

    private void save(Map<String, String> s) {
        Settings.write(this, s);
        showTab(mTab);
    }

    private void open(Class<?> screen) {
        startActivity(new Intent(this, screen));
    }

    private void texturePack(String job) {
        startActivity(new Intent(this, TexturePackActivity.class).putExtra(TexturePackActivity.EXTRA_JOB, job));
    }

    private void cutscenes(String job) {
        startActivity(new Intent(this, CutsceneActivity.class).putExtra(CutsceneActivity.EXTRA_JOB, job));
    }

    /** The launcher runs this action: it gets the picker's and the checks' results. */
    private void launcher(String action) {
        setResult(RESULT_OK, new Intent().putExtra("action", action));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == REQUEST_SAVE_LOG && data.getData() != null) LogShare.saveTo(this, data.getData());
        if (requestCode == REQUEST_SYNC_DIR) {
            File chosen = DataDir.fromTreeUri(data.getData());
            if (chosen == null) {
                Toast.makeText(this, L.t("This folder is not supported"), Toast.LENGTH_LONG).show();
                return;
            }
            getSharedPreferences(Sync.PREFS, Context.MODE_PRIVATE).edit()
                    .putString(Sync.FOLDER, chosen.getAbsolutePath()).apply();
            showTab(mTab);
        }
    }

    // --- tours

    /** Shows the tour step over its row. */
    private void tour(String step) {
        String label;
        switch (step) {
            case Tour.SETTINGS: label = "Open mods"; break;
            case Tour.GYRO_SWITCH: label = "Gyro aiming"; break;
            case Tour.GYRO_CALIBRATE: label = "Calibrate gyro"; break;
            case Tour.GYRO_BEHAVIOR: label = "Invert the gyroscope (X)"; break;
            case Tour.GYRO_SENSITIVITY: label = "FLUDD sensitivity"; break;
            case Tour.GYRO_LOOK: label = "Looking around (Y) sensitivity"; break;
            case Tour.AB_SWITCH: label = "Swap A and B in menus"; break;
            default: label = "Tour"; break;
        }
        View row = mByLabel.get(label);
        if (row != null) mScroll.post(() -> mScroll.scrollTo(0, Math.max(0, row.getTop() - dp(40))));
        mTour = new Tour(this);
        mTour.show(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0.55f, (canvas, paint, elapsed) -> {
            android.graphics.RectF area = mTour.rectOf(row);
            if (area != null) mTour.focused(canvas, area);
        });
    }

    @Override
    public void onBackPressed() {
        // While the tour shows, Back does nothing.
        if (mTour == null) super.onBackPressed();
    }

    @Override
    protected boolean usesPadNav() {
        return true;
    }

    @Override
    protected List<View> padItems() {
        return mTour != null ? mTour.padItems() : mRows;
    }

    @Override
    protected View padDefault() {
        return mTour != null ? mTour.padDefault() : null;
    }

    /** The tabs, to either side; the tour keeps them. */
    @Override
    protected boolean onPadTab(int direction, boolean shoulder) {
        if (mTour != null) return true;
        showTab((mTab + direction + TABS.length) % TABS.length);
        padFocusFirst();
        return true;
    }
}
