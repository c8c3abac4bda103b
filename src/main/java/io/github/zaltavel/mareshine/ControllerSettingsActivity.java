/*
 * Builds a controller-mapping screen entirely in code. It reads the stored settings and merges the
 * stored pad map over a built-in default. It shows one row per action, grouped into sections, and
 * writes the map back when the user saves. Tapping a row sets mCapturing and shows a full-screen
 * overlay; the next key or joystick motion, routed through dispatchKeyEvent or
 * dispatchGenericMotionEvent, becomes a pad code such as "b0", "a4" or "-j2", which assign stores
 * before repainting rows through refreshAll. A ten-second main-thread timer cancels a capture that
 * gets no input, and mSystemSet records which system actions the user has touched so that the rest
 * are painted red.
 */
package io.github.zaltavel.mareshine;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Controller mapping screen.
 *
 * Reads SMS_PAD_MAP and SMS_PAD_SYSTEM_SET from the settings, lets you capture a
 * button or stick for each action (or unbind it with a long-press), and saves the
 * lot back. An unbound button is written as the literal string "none".
 */
public class ControllerSettingsActivity extends AppActivity implements InputManager.InputDeviceListener {

    // Default map, used as the base when loading and on reset
    private static final String DEFAULT_MAP =
            "A=b0 B=b1 X=b2 Y=b3 Z=b9 L=a4 R=a5 R_SOFT=b10 START=b6 "
            + "DPAD_UP=b11 DPAD_DOWN=b12 DPAD_LEFT=b13 DPAD_RIGHT=b14 "
            + "STICK=a0 CSTICK=a2 HOTKEY=b4 SAVE_STATE=b10 LOAD_STATE=b9 MENU=b4";

    // Settings key listing the system buttons the user has set up here; the others
    // are painted red as still on their default
    private static final String SYSTEM_SET = "SMS_PAD_SYSTEM_SET";

    /** One action per row, and the label shown for it. */
    private static final String[][] INPUTS = {
            {"A", "A  (jump / confirm)"},          {"B", "B  (crouch / back)"},
            {"X", "X  (switch nozzle)"},           {"Y", "Y  (first person)"},
            {"Z", "Z  (map / guide)"},             {"L", "L  (camera reset)"},
            {"R", "R  (spray, full press)"},       {"R_SOFT", "R half-press  (spray while running)"}, {"START", "START  (pause)"},
            {"STICK", "Left stick  (Mario)"},      {"CSTICK", "C-stick  (camera)"},
            {"STICK_X", "Left stick: horizontal (X)"}, {"STICK_Y", "Left stick: vertical (Y)"},
            {"CSTICK_X", "C-stick: horizontal (X)"},   {"CSTICK_Y", "C-stick: vertical (Y)"},
            {"DPAD_UP", "D-pad up"},               {"DPAD_DOWN", "D-pad down"},
            {"DPAD_LEFT", "D-pad left"},           {"DPAD_RIGHT", "D-pad right"},
            {"HOTKEY", "Hotkey  (hold it for the two below)"}, {"SAVE_STATE", "Hotkey + this: quick save"}, {"LOAD_STATE", "Hotkey + this: quick load"}, {"MENU", "Quick menu  (tap it; may be the hotkey)"},
    };

    // Sections of rows: header, optional hint (null = none), then the actions in it
    private static final String[][] GROUPS = {
            {"Buttons", null, "A", "B", "X", "Y", "Z", "L", "R", "R_SOFT", "START"},
            {"D-pad", null, "DPAD_UP", "DPAD_DOWN", "DPAD_LEFT", "DPAD_RIGHT"},
            {"Sticks", "Set a stick's axes by hand only if it moves wrongly on Automatic.", "STICK_X", "STICK_Y", "CSTICK_X", "CSTICK_Y"},
            {"System buttons", "Please set these up for your controller: the quick menu and the save states. Red ones are still on their default and may not suit your controller.", "HOTKEY", "SAVE_STATE", "LOAD_STATE", "MENU"},
    };

    // Rows to flag red while they are still on their default
    private static final Set<String> SYSTEM = new HashSet<>(Arrays.asList("HOTKEY", "SAVE_STATE", "LOAD_STATE", "MENU"));

    // The stick axes get their own handling: set by hand, and a long-press sets them
    // back to automatic instead of writing "none"
    private static final Set<String> AXES = new HashSet<>(Arrays.asList("STICK_X", "STICK_Y", "CSTICK_X", "CSTICK_Y"));

    // Touch-control choices and their stored values
    static final String[] TOUCH_OPTIONS = {
            "Auto (hide while a controller is connected)", "Always show", "Always hide"};
    /**
     * Index-aligned with TOUCH_OPTIONS: the choice at position i is stored as TOUCH_VALUES[i], for
     * example "Always hide" as "off".
     */
    static final String[] TOUCH_VALUES = {"auto", "on", "off"};

    // State
    private final Map<String, String> mSettings = new LinkedHashMap<>();
    /**
     * Maps an upper-cased action name to its mapping: one code, comma-joined codes such as
     * "b4,b9", "none", or for an axis "j3" or "-j3"; as a LinkedHashMap it keeps default keys
     * first in DEFAULT_MAP order, so mapString writes them back in that order.
     */
    private final Map<String, String> mMap = new LinkedHashMap<>();
    /**
     * System actions the user has assigned or unbound on this screen; saved as a sorted comma list
     * under SYSTEM_SET and emptied by the reset button.
     */
    private final Set<String> mSystemSet = new HashSet<>();
    /**
     * Filled by buildRows for the actions listed in GROUPS only, so STICK and CSTICK, which appear
     * in INPUTS but in no group, get no row and refreshAll skips them.
     */
    private final Map<String, View> mRows = new LinkedHashMap<>();
    /**
     * The value text of each row, keyed like mRows and rewritten by refreshAll.
     */
    private final Map<String, TextView> mValues = new LinkedHashMap<>();
    private final List<String> mDeviceNames = new ArrayList<>();
    /**
     * Reset at every startCapture and fed four axis values per motion event while STICK or CSTICK
     * is being captured; its update returns a code once it has one, else null.
     */
    private final ControllerStickCapture mStickCapture = new ControllerStickCapture();
    /**
     * The action being captured, or null when idle; while it is non-null both dispatch methods
     * consume input instead of passing it on.
     */
    private String mCapturing = null;

    // Full-screen capture overlay
    private FrameLayout overlay;
    private TextView overlayText;
    /**
     * Bound to the main looper so the timeout runs on the UI thread, where stopCapture may touch
     * the overlay.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted by startCapture; removed again by stopCapture and onDestroy.
     */
    private final Runnable mCaptureTimeout = () -> stopCapture("Timed out");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.init(this);
        // Must run before buildUi, whose refreshAll reads mMap to fill the rows.
        loadSettings();
        buildUi();
    }

    @Override protected void onDestroy() {
        // Drops a pending timeout so stopCapture cannot run on the overlay after the activity is
        // destroyed.
        mHandler.removeCallbacks(mCaptureTimeout);
        super.onDestroy();
    }

    @Override public void onInputDeviceAdded(int id) { }
    @Override public void onInputDeviceRemoved(int id) { }
    @Override public void onInputDeviceChanged(int id) { }

    // ── Data load / save ───────────────────────────────────────────────

    private void loadSettings() {
        // Every key read here is kept in mSettings and passed whole to Settings.write on save, not
        // only the two keys this screen edits.
        mSettings.putAll(Settings.read(this));

        // Start from the defaults, then overlay whatever's already in the settings.
        parseMap(DEFAULT_MAP);
        // Comma list split, trimmed and stripped of blanks: "MENU, HOTKEY," yields MENU and
        // HOTKEY.
        String ss = mSettings.get(SYSTEM_SET);
        if (ss != null) {
            for (String r : ss.split(",")) if (!r.trim().isEmpty()) mSystemSet.add(r.trim());
        }

        String stored = mSettings.get("SMS_PAD_MAP"); // may be absent
        if (stored != null) {
            // Stored entries replace defaults key by key; a key absent from the stored map keeps
            // its default value.
            parseMap(stored);
            // A map saved without a HOTKEY entry: drop Back (b4) from Z, falling back to L1 (b9)
            if (!stored.toUpperCase().contains("HOTKEY=") && mMap.containsKey("Z")) {
                // Removes only a whole b4 token, then a leftover edge comma: "b4,b9" becomes ",b9"
                // and then "b9"; "b14,b4" becomes "b14"; a lone "b4" becomes empty and falls back
                // to "b9".
                String z = mMap.get("Z").replaceAll("(^|,)b4(?=,|$)", "").replaceAll("^,|,$", "");
                mMap.put("Z", z.isEmpty() ? "b9" : z);
            }
        }
    }

    private void parseMap(String map) {
        // Tokens are split on runs of whitespace or semicolons, so "a=b0;B=b1" gives A=b0 and
        // B=b1; a token with no '=' or with '=' first is skipped, keys are upper-cased, values
        // kept as written, and a later duplicate wins.
        for (String tok : map.trim().split("[\\s;]+")) {
            int eq = tok.indexOf('=');
            if (eq <= 0) continue;
            mMap.put(tok.substring(0, eq).toUpperCase(), tok.substring(eq + 1));
        }
    }

    /** Join the in-memory map back into a settings value. */
    private String mapString() {
        // Produces the space-separated KEY=value form that parseMap reads back; an empty map gives
        // an empty string.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : mMap.entrySet()) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    private void saveSettings() {
        mSettings.put("SMS_PAD_MAP", mapString());
        // The TreeSet sorts the names, so {MENU, HOTKEY} is stored as "HOTKEY,MENU".
        mSettings.put(SYSTEM_SET, String.join(",", new TreeSet<>(mSystemSet)));

        DataDir.ensureLayout(this);
        String err = null;
        // On success the screen closes; on failure it stays open with the edits still in memory
        // and a toast showing the settings file path.
        if (Settings.write(this, mSettings)) {
            Toast.makeText(this, L.t("Controller settings saved."), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            err = DataDir.settingsFile(this).getAbsolutePath();
            Toast.makeText(this, L.t("Error saving settings.txt: %s", err), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isGamepad(InputDevice d) {
        // Virtual devices are rejected; a device counts if its sources carry all bits of either
        // the gamepad or the joystick source.
        if (d == null || d.isVirtual()) return false;
        int s = d.getSources();
        return (s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    // ── Capture ────────────────────────────────────────────────────────

    private void startCapture(String input, String friendly) {
        mCapturing = input;
        // Clears what the stick capture saw in any earlier attempt.
        mStickCapture.reset();
        // Three prompts: axis rows ask for one direction (X rows right, Y rows down, the
        // directions pushedAxis treats as not reversed), STICK and CSTICK ask for a stick,
        // everything else asks for a button.
        if (AXES.contains(input)) {
            overlayText.setText(L.t(
                    input.endsWith("_X")
                            ? "Push the stick for\n\n%s\n\nall the way to the RIGHT\n\n(tap here to cancel, long-press a row to set it back to automatic)"
                            : "Push the stick for\n\n%s\n\nall the way DOWN\n\n(tap here to cancel, long-press a row to set it back to automatic)",
                    L.t(friendly)));
        } else if (capturingStick()) {
            overlayText.setText(L.t(
                    "Release both sticks, then move the stick to use for\n\n%s\n\n(tap here to cancel)",
                    L.t(friendly)));
        } else {
            overlayText.setText(L.t(
                    "Press a button on your controller for\n\n%s\n\n(tap here to cancel, long-press a row to unbind it)",
                    L.t(friendly)));
        }
        overlay.setVisibility(View.VISIBLE);
        // Removing first keeps a single pending timeout, so a new capture gets a full 10000 ms
        // (ten seconds).
        mHandler.removeCallbacks(mCaptureTimeout);
        mHandler.postDelayed(mCaptureTimeout, 10000);
    }

    private boolean capturingStick() {
        // True for STICK, CSTICK and the four axis rows; during any of them keys other than Back
        // and B are swallowed.
        return "STICK".equals(mCapturing) || "CSTICK".equals(mCapturing) || AXES.contains(mCapturing);
    }

    // The joystick axis pushed furthest (past 0.7), as "j<index>" or "-j<index>", indexed in SDL order
    private static String pushedAxis(MotionEvent ev) {
        // Without a device there are no motion ranges to index, so nothing is reported.
        InputDevice dev = ev.getDevice();
        if (dev == null) return null;
        List<InputDevice.MotionRange> ranges =
                new ArrayList<>(dev.getMotionRanges());
        // Ranges are sorted by sdlOrder so that the counted index follows that order rather than
        // Android's axis numbers.
        Collections.sort(ranges,
                (a, b) -> sdlOrder(a.getAxis()) - sdlOrder(b.getAxis()));
        int idx = 0, best = -1;
        float bestMag = 0.7f, bestSign = 1f;
        for (InputDevice.MotionRange r : ranges) {
            // Only joystick-class ranges are counted and hats are skipped; triggers still take an
            // index even though their zero minimum stops them from winning.
            if ((r.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0) continue;
            int a = r.getAxis();
            if (a == MotionEvent.AXIS_HAT_X || a == MotionEvent.AXIS_HAT_Y) continue;
            float v = ev.getAxisValue(a);
            // Strictly beyond 0.7 and beyond any earlier winner; for example with ranges X, Y, Z,
            // RZ the sorted order is X, Y, Z, RZ, so Z at 0.95 yields "j2" and Y at -0.9 yields
            // "-j1".
            if (r.getMin() < 0 && Math.abs(v) > bestMag) {
                bestMag = Math.abs(v); bestSign = Math.signum(v); best = idx;
            }
            idx++;
        }
        if (best < 0) return null;
        return (bestSign < 0 ? "-j" : "j") + best;
    }

    // Sort key that puts the axes in SDL's joystick order
    private static int sdlOrder(int axis) {
        // After the swap BRAKE sorts at GAS's number and GAS at BRAKE's, so BRAKE comes first.
        if (axis == MotionEvent.AXIS_GAS) axis = MotionEvent.AXIS_BRAKE;  // GAS and BRAKE swap places
        else if (axis == MotionEvent.AXIS_BRAKE) axis = MotionEvent.AXIS_GAS;
        // Z (11) sorts as 13 and RX (12) and RY (13) shift down to 11 and 12, giving X, Y, RX, RY,
        // Z, RZ.
        if (axis == MotionEvent.AXIS_Z) return 13;  // Z sorts after RX and RY
        if (axis > MotionEvent.AXIS_Z && axis < MotionEvent.AXIS_RZ) return axis - 1;
        return axis;
    }

    private void stopCapture(String message) {
        // Clears capture state first; a null message shows no toast, which is how assign and plain
        // cancels end a capture.
        mCapturing = null;
        overlay.setVisibility(View.GONE);
        mHandler.removeCallbacks(mCaptureTimeout);
        if (message != null) Toast.makeText(this, L.t(message), Toast.LENGTH_SHORT).show();
    }

    private void assign(String code) {
        // Reads the action before stopCapture clears it; if capture had already ended, the event
        // is dropped.
        String action = mCapturing;
        stopCapture(null);
        if (action == null) return;
        mMap.put(action, code);
        // Marks a system action as set by the user, so refreshAll stops painting it red.
        if (SYSTEM.contains(action)) mSystemSet.add(action);
        refreshAll();
    }

    // ── Mapping ────────────────────────────────────────────────────────

    /** An Android keycode as an SMS pad code, or null if we don't map it. */
    private static String keyToCode(int keyCode) {
        // Select and Back both give b4, Menu shares Start's b6, and the L2 and R2 keys give the
        // trigger codes a4 and a5 that analog triggers also produce; an unlisted key gives null,
        // which dispatchKeyEvent reports with a toast.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A:        return "b0";
            case KeyEvent.KEYCODE_BUTTON_B:        return "b1";
            case KeyEvent.KEYCODE_BUTTON_X:        return "b2";
            case KeyEvent.KEYCODE_BUTTON_Y:        return "b3";
            case KeyEvent.KEYCODE_BUTTON_SELECT:
            case KeyEvent.KEYCODE_BACK:            return "b4";
            case KeyEvent.KEYCODE_BUTTON_MODE:     return "b5";
            case KeyEvent.KEYCODE_BUTTON_START:    return "b6";
            case KeyEvent.KEYCODE_BUTTON_THUMBL:   return "b7";
            case KeyEvent.KEYCODE_BUTTON_THUMBR:   return "b8";
            case KeyEvent.KEYCODE_BUTTON_L1:       return "b9";
            case KeyEvent.KEYCODE_BUTTON_R1:       return "b10";
            case KeyEvent.KEYCODE_DPAD_UP:         return "b11";
            case KeyEvent.KEYCODE_DPAD_DOWN:       return "b12";
            case KeyEvent.KEYCODE_DPAD_LEFT:       return "b13";
            case KeyEvent.KEYCODE_DPAD_RIGHT:      return "b14";
            case KeyEvent.KEYCODE_BUTTON_L2:       return "a4";
            case KeyEvent.KEYCODE_BUTTON_R2:       return "a5";
            case KeyEvent.KEYCODE_MENU:            return "b6";
            default:                               return null;
        }
    }

    /**
     * Display name of one code; anything unlisted, such as "j2" or "b15", is shown as the raw
     * code.
     */
    private static String codeLabel(String code) {
        switch (code) {
            case "b0": return "A / Cross";
            case "b1": return "B / Circle";
            case "b2": return "X / Square";
            case "b3": return "Y / Triangle";
            case "b4": return "Select / Back";
            case "b5": return "Home";
            case "b6": return "Start";
            case "b7": return "L3 (left stick click)";
            case "b8": return "R3 (right stick click)";
            case "b9": return "L1";
            case "b10": return "R1";
            case "b11": return "D-pad up";
            case "b12": return "D-pad down";
            case "b13": return "D-pad left";
            case "b14": return "D-pad right";
            case "a4": return "L2 (trigger)";
            case "a5": return "R2 (trigger)";
            case "a0": return "Left stick";
            case "a2": return "Right stick";
            default: return code;
        }
    }

    private static String mappingLabel(String mapping) {
        // Null, empty or "none" in any case shows as unbound; a combo such as "b4,b9" shows as
        // "Select / Back + L1".
        if (mapping == null || mapping.isEmpty() || mapping.equalsIgnoreCase("none"))
            return L.t("— not bound —");
        StringBuilder b = new StringBuilder();
        for (String part : mapping.split(",")) {
            if (b.length() > 0) b.append(" + ");
            b.append(L.t(codeLabel(part.trim())));
        }
        return b.toString();
    }

    // ── Input capture ──────────────────────────────────────────────────

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        // While capturing, every key event is consumed, so Back cannot close the screen; only the
        // first ACTION_DOWN acts, and ups and repeats are swallowed.
        if (mCapturing != null) {
            if (ev.getAction() == KeyEvent.ACTION_DOWN && ev.getRepeatCount() == 0) {
                if (capturingStick()) {
                    // Only Back and B cancel a stick capture; any other key is swallowed
                    if (ev.getKeyCode() == KeyEvent.KEYCODE_BACK
                            || ev.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B) stopCapture(null);
                    return true;
                }
                String code = keyToCode(ev.getKeyCode());
                // An unmappable key leaves capture and its timer running, so the user can try
                // another button.
                if (code != null) assign(code);
                else Toast.makeText(this, L.t("This button cannot be used, try another one."), Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return super.dispatchKeyEvent(ev);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        // Only joystick-source motion is captured; other motion, and all motion when idle, goes to
        // the normal dispatch.
        if (mCapturing != null && ev.isFromSource(InputDevice.SOURCE_JOYSTICK)) {
            if (AXES.contains(mCapturing)) {
                // Only ACTION_MOVE carries axis changes worth reading.
                if (ev.getAction() != MotionEvent.ACTION_MOVE) return true;
                String a = pushedAxis(ev);
                // If no axis is past 0.7 yet, capture keeps waiting for a further push.
                if (a != null) assign(a);
                return true;
            }
            if (capturingStick()) {
                if (ev.getAction() != MotionEvent.ACTION_MOVE) return true;
                InputDevice dev = ev.getDevice();
                // Right stick on Z/RZ when the device has both, else on RX/RY
                boolean hasZAndRz = dev != null
                        && dev.getMotionRange(MotionEvent.AXIS_Z) != null
                        && dev.getMotionRange(MotionEvent.AXIS_RZ) != null;
                // A null result means the stick capture has not decided yet; only a returned code
                // is stored.
                String a = mStickCapture.update(
                        ev.getAxisValue(MotionEvent.AXIS_X), ev.getAxisValue(MotionEvent.AXIS_Y),
                        ev.getAxisValue(hasZAndRz ? MotionEvent.AXIS_Z : MotionEvent.AXIS_RX),
                        ev.getAxisValue(hasZAndRz ? MotionEvent.AXIS_RZ : MotionEvent.AXIS_RY));
                if (a != null) assign(a);
                return true;
            }
            // Triggers for L2/R2, and a hat D-pad.
            float lt = Math.max(ev.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                    ev.getAxisValue(MotionEvent.AXIS_BRAKE));
            float rt = Math.max(ev.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                    ev.getAxisValue(MotionEvent.AXIS_GAS));
            float hx = ev.getAxisValue(MotionEvent.AXIS_HAT_X);
            float hy = ev.getAxisValue(MotionEvent.AXIS_HAT_Y);
            // The first match wins, triggers before hat: a trigger above 0.6 beats a hat also
            // held, so LT at 0.8 with hat left gives a4; hat up is negative Y and so maps to b11.
            if (lt > 0.6f) assign("a4");
            else if (rt > 0.6f) assign("a5");
            else if (hy < -0.5f) assign("b11");
            else if (hy > 0.5f) assign("b12");
            else if (hx < -0.5f) assign("b13");
            else if (hx > 0.5f) assign("b14");
            // Consumed even when nothing crossed a threshold, so joystick motion never reaches the
            // screen during capture.
            return true;
        }
        return super.dispatchGenericMotionEvent(ev);
    }

    // ── UI ─────────────────────────────────────────────────────────────

    private int dp(int v) {
        // Converts dp to pixels, rounded: at density 2.0, dp(18) is 36 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private TextView heading(String text) {
        TextView t = new TextView(this);
        t.setText(L.t(text));
        t.setTextColor(0xFF5ED3DD);
        t.setTextSize(20f);
        t.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        t.setAllCaps(true);
        t.setPadding(0, dp(18), 0, dp(6));
        return t;
    }

    private TextView hint(String text) {
        TextView t = new TextView(this);
        t.setText(L.t(text));
        t.setTextColor(0xFF8FB4D4);
        t.setTextSize(16f);
        t.setLineSpacing(0, 1.15f);
        t.setPadding(0, 0, 0, dp(4));
        return t;
    }

    private Button button(String text, int fill) {
        Button b = new Button(this);
        b.setText(L.t(text));
        b.setAllCaps(false);
        b.setTextColor(0xFFF4F8FF);
        b.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        b.setTextSize(15f);
        b.setStateListAnimator(null);
        b.setBackgroundResource(R.drawable.dl_row);
        // The fill value is only compared with the save colour: that button gets an amber tint and
        // dark text, and every other value leaves the plain dl_row look.
        if (fill == 0xFF2E7D32) { // the save button
            b.setBackgroundTintList(ColorStateList.valueOf(0xFFFFB020));
            b.setTextColor(0xFF0A1B30);
        }
        b.setPadding(dp(16), dp(10), dp(16), dp(10));
        return b;
    }

    private void styleSpinner(Spinner s) {
        s.setBackgroundResource(R.drawable.dl_row);
        s.setPopupBackgroundDrawable(new ColorDrawable(0xF20D2540));
        s.setPadding(dp(8), dp(4), dp(8), dp(4));
    }

    private void buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundResource(R.drawable.dl_scrim_strong);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundResource(R.drawable.dl_panel);
        panel.setPadding(dp(28), dp(14), dp(28), dp(14));
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The panel fills the root apart from these margins.
        pp.setMargins(dp(16), dp(12), dp(16), dp(12));
        root.addView(panel, pp);

        // Scrollable middle between the fixed title and buttons
        ScrollView scroll = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, 0, dp(6), dp(8));
        scroll.addView(content);

        // Header
        TextView title = new TextView(this);
        title.setText(L.t("CONFIGURE BUTTONS"));
        title.setTextColor(0xFFFFC93C);
        title.setTextSize(24f);
        title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // Weight 1 on the title pushes the close button to the right end of the header.
        header.addView(title, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(closeButton());
        panel.addView(header);      // fixed header
        // Zero height with weight 1 gives the scroll view whatever is left between the header and
        // footer, so both stay on screen.
        panel.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Help line
        content.addView(hint("Tap a row, then press a button or move a stick on your controller. Long-press a row to unbind it."));

        // One row per action, under a section header.
        for (String[] group : GROUPS) {
            // Each group holds its heading at index 0, its hint or null at index 1, and action
            // names from index 2 on.
            content.addView(heading(group[0]));
            if (group[1] != null) content.addView(hint(group[1]));
            buildRows(content, group, 2);
        }

        // Runs only after every row exists, since refreshAll skips actions without a row.
        refreshAll();

        // Note on the built-in quick-menu shortcuts
        TextView note = hint("Select + Start together and the Home button open the quick menu too.");
        note.setPadding(0, dp(12), 0, 0);
        content.addView(note);

        // Footer buttons
        LinearLayout footer = new LinearLayout(this);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setPadding(0, dp(10), 0, 0);

        Button reset = button("Reset to defaults", 0xFF455A64);
        Button cancel = button("Cancel", 0xFF455A64);
        Button save = button("💾 Save", 0xFF2E7D32);
        LinearLayout.LayoutParams fb = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        fb.setMargins(dp(4), 0, dp(4), 0);
        footer.addView(reset, fb);
        footer.addView(cancel, new LinearLayout.LayoutParams(fb));
        footer.addView(save, new LinearLayout.LayoutParams(fb));
        panel.addView(footer); // fixed footer

        reset.setOnClickListener(v -> {
            // Changes memory only; nothing is written until Save, and with mSystemSet emptied
            // every system row turns red again.
            mMap.clear(); mSystemSet.clear();      // a reset wipes the stick axes too
            // The axis keys are not in DEFAULT_MAP, so after the clear they show as Automatic.
            parseMap(DEFAULT_MAP);
            // Anchor both sticks explicitly
            mMap.put("STICK", "a0");
            mMap.put("CSTICK", "a2");
            refreshAll();
        });
        // Closes without writing, so unsaved edits are lost.
        cancel.setOnClickListener(v -> { finish(); });
        save.setOnClickListener(v -> saveSettings());

        // Full-screen capture overlay
        overlay = new FrameLayout(this);
        // 0xE6 is an alpha of 230 out of 255, a nearly opaque black over the panel.
        overlay.setBackgroundColor(0xE6000000);
        overlay.setFocusable(true);
        overlay.setVisibility(View.GONE);
        // Added last to the root, so it is drawn above the panel; being clickable it keeps taps
        // from reaching the rows beneath.
        overlay.setClickable(true);
        overlay.setOnClickListener(v -> stopCapture(null)); // tap to cancel
        overlayText = new TextView(this);
        overlayText.setTextColor(0xFFF4F8FF);
        overlayText.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        overlayText.setTextSize(20f);
        overlayText.setGravity(Gravity.CENTER);
        overlay.addView(overlayText, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(root);
    }

    private void buildRows(LinearLayout content, String[] group, int firstKey) {
        for (int k = firstKey; k < group.length; k++) {
            final String name = group[k];
            String label = null;
            // Linear lookup of the row label in INPUTS; a name missing there leaves the label
            // null.
            for (String[] in : INPUTS) if (in[0].equals(name)) { label = in[1]; break; }
            final String friendly = label;

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundResource(R.drawable.dl_row);
            row.setPadding(dp(18), dp(12), dp(18), dp(12));
            row.setFocusable(true);
            row.setClickable(true);

            TextView l = new TextView(this);
            l.setText(L.t(label));
            l.setTextColor(0xFFF4F8FF);
            l.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            l.setTextSize(18f);
            row.addView(l, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.2f));

            TextView val = new TextView(this);
            val.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
            val.setTextSize(18f);
            val.setGravity(Gravity.END);
            row.addView(val, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            // Each row captures into its own action name, which the lambda keeps from the loop.
            row.setOnClickListener(v -> startCapture(name, friendly));
            row.setOnLongClickListener(v -> {
                // The stick axes have no "none" — automatic is the unbound state
                if (AXES.contains(name)) mMap.remove(name);
                else {
                    mMap.put(name, "none");
                    // Unbinding a system action also counts as setting it up, so its red flag
                    // clears.
                    if (SYSTEM.contains(name)) mSystemSet.add(name);
                }
                refreshAll();
                // Returning true consumes the long-press so no click follows and starts a capture.
                return true;
            });

            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rp.topMargin = dp(6);
            content.addView(row, rp);

            // Registers the row and value views so refreshAll can find them by action name.
            mRows.put(name, row);
            mValues.put(name, val);
        }
    }

    /** Refresh every row: the current mapping label and the red flag. */
    private void refreshAll() {
        // Walks INPUTS in declared order; actions without a row, such as STICK and CSTICK, are
        // skipped.
        for (String[] in : INPUTS) {
            View row = mRows.get(in[0]);
            TextView val = mValues.get(in[0]);
            if (row == null) continue;

            String mapping = mMap.get(in[0]);
            String device;
            if (AXES.contains(in[0])) {
                // Axis codes are shown by index: "j3" as "Axis 3", "-j3" as "Axis 3 (reversed)",
                // with substring stripping the "j" or "-j" prefix.
                device = mapping == null ? L.t("Automatic")
                        : mapping.startsWith("-")
                                ? L.t("Axis %s (reversed)", mapping.substring(2))
                                : L.t("Axis %s", mapping.substring(1));
            } else {
                device = mappingLabel(mapping);
            }

            // A system action is stale until assign or a long-press adds it to mSystemSet, or, on
            // load, until it appears in the stored SYSTEM_SET list.
            boolean stale = SYSTEM.contains(in[0]) && !mSystemSet.contains(in[0]); // still the default
            val.setText(device);
            val.setTextColor(stale ? 0xFFFFE0E0 : 0xFFFFC93C);
            // A null tint restores the dl_row background untinted once the row is no longer stale.
            row.setBackgroundTintList(stale ? ColorStateList.valueOf(0xFFB03A3A) : null); // red row
        }
    }
}
