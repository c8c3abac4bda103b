/*
 * Runs a two-step calibration for a gamepad's two sticks and stores the result in Settings.
 * Joystick motion events fill four raw axis values that both StickViews redraw from. A main-thread
 * handler samples those values during a three-second countdown to find each centre, then further
 * motion widens per-axis minimum and maximum while the user rotates the sticks. The Start button,
 * A and START all advance the flow through next(), and the phase field decides what the sampler,
 * countdown, range tracking and drawing do.
 */
package io.github.zaltavel.mareshine;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

public class StickCalibrationActivity extends AppActivity {

    private static final int SUN = 0xFFFFC531;
    private static final int SEA = 0xFF2FB8C9;
    private static final int TEXT = 0xFFF4F8FF;
    private static final int DIM = 0xFF8FB4D4;

    /**
     * CENTRE is left only by the countdown reaching zero, never by next(), so presses during the
     * countdown are ignored.
     */
    private enum Phase { IDLE, CENTRE, RANGE, DONE }
    private Phase mPhase = Phase.IDLE;

    // Raw axes X, Y, Z, Rz (or Rx, Ry when Z/Rz are absent).
    private final float[] mRaw = new float[4];
    /**
     * Running per-axis sums for the centre average, cleared at the start of each CENTRE phase.
     */
    private final double[] mSum = new double[4];
    /**
     * Minimum and maximum are both seeded with the centre when RANGE begins, so they start there
     * and only widen.
     */
    private final float[] mMin = new float[4];
    private final float[] mMax = new float[4];
    private final float[] mCentre = new float[4];
    /**
     * Counts sampler ticks, not motion events; it is the divisor for the centre average.
     */
    private int mSamples;
    /**
     * Set by the first joystick move; startCentre refuses to run until then.
     */
    private boolean mSeenPad;

    private StickView mLeft;
    private StickView mRight;
    private TextView tvInfo;
    private TextView tvStatus;
    private Button btnStart;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Every 30 ms while in CENTRE, adds the last reported raw values to the sums, so a stick
     * resting without sending events still contributes; three seconds gives roughly 100 samples.
     * It stops rescheduling itself as soon as the phase changes.
     */
    private final Runnable mSampler = new Runnable() {
        @Override public void run() {
            if (mPhase != Phase.CENTRE) return;
            for (int i = 0; i < 4; i++) mSum[i] += mRaw[i];
            mSamples++;
            mHandler.postDelayed(this, 30);
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.init(this);
        buildUi();
        showIdle();
    }

    /**
     * Converts dp to pixels; with density 2.0, dp(20) gives 40.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private Typeface condensed(boolean bold) {
        return Typeface.create("sans-serif-condensed", bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Primary buttons get an amber tint and dark text; others keep the row background with light
     * text.
     */
    private Button button(String text, boolean primary) {
        Button b = new Button(this);
        b.setText(L.t(text));
        b.setAllCaps(true);
        b.setTypeface(condensed(true));
        b.setTextSize(16f);
        b.setStateListAnimator(null);
        b.setBackgroundResource(R.drawable.dl_row);
        if (primary) {
            b.setBackgroundTintList(ColorStateList.valueOf(0xFFFFB020));
            b.setTextColor(0xFF0A1B30);
        } else {
            b.setTextColor(TEXT);
        }
        b.setPadding(dp(20), dp(10), dp(20), dp(10));
        return b;
    }

    private void buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0A1B30);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundResource(R.drawable.dl_panel);
        panel.setPadding(dp(28), dp(20), dp(28), dp(20));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(dp(24), dp(20), dp(24), dp(20));
        root.addView(panel, lp);

        TextView title = new TextView(this);
        title.setText(L.t("CALIBRATE STICKS"));
        title.setTextColor(SUN);
        title.setTypeface(condensed(true));
        title.setTextSize(24f);
        panel.addView(title);

        tvInfo = new TextView(this);
        tvInfo.setTextColor(TEXT);
        tvInfo.setTypeface(condensed(false));
        tvInfo.setTextSize(17f);
        tvInfo.setPadding(0, dp(8), 0, dp(8));
        panel.addView(tvInfo);

        // The two sticks, side by side.
        LinearLayout sticks = new LinearLayout(this);
        sticks.setOrientation(LinearLayout.HORIZONTAL);
        sticks.setGravity(Gravity.CENTER);
        mLeft = new StickView(this, "LEFT STICK (move)");
        mRight = new StickView(this, "RIGHT STICK (camera)");
        sticks.addView(mLeft, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        sticks.addView(mRight, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        panel.addView(sticks, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        tvStatus = new TextView(this);
        tvStatus.setTextColor(DIM);
        tvStatus.setTypeface(condensed(false));
        tvStatus.setTextSize(14f);
        tvStatus.setGravity(Gravity.CENTER);
        panel.addView(tvStatus);

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER);
        actions.setPadding(0, dp(10), 0, 0);
        btnStart = button("Start", true);
        Button reset = button("Reset calibration", false);
        Button done = button("Close", false);
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        gap.setMargins(dp(8), 0, dp(8), 0);
        actions.addView(btnStart, gap);
        actions.addView(reset, new LinearLayout.LayoutParams(gap));
        actions.addView(done, new LinearLayout.LayoutParams(gap));
        panel.addView(actions);

        btnStart.setOnClickListener(v -> next());
        // Setting IDLE and dropping the pending ticks stops a running countdown and sampler.
        reset.setOnClickListener(v -> {
            // Passing null drops every pending sampler tick and countdown step posted on this
            // handler.
            mHandler.removeCallbacksAndMessages(null);
            Map<String, String> s = Settings.read(this);
            s.remove("SMS_CAL_LEFT");
            s.remove("SMS_CAL_RIGHT");
            Settings.write(this, s);
            mPhase = Phase.IDLE;
            showIdle();
            tvStatus.setText(L.t("Calibration removed. The sticks are used as the controller reports them."));
        });
        done.setOnClickListener(v -> finish());

        setContentView(root);
        btnStart.requestFocus();
    }

    private void showIdle() {
        // Only the left key is checked, so a calibration that saved just the right stick is not
        // reported here.
        boolean calibrated = Settings.read(this).containsKey("SMS_CAL_LEFT");
        String note = calibrated
                ? "\n\n" + L.t("This controller is calibrated already; calibrating again replaces it.")
                : "";
        tvInfo.setText(L.t(
                "Move both sticks to check that they react below. Then press START (or A) and follow the steps:\n"
                        + "1. Let go of both sticks.   2. Rotate both sticks slowly along the edge a few times.   3. Press A or DONE.")
                + note);
        btnStart.setText(L.t("Start"));
    }

    /**
     * IDLE and DONE start a new run, RANGE saves it, and CENTRE falls through to the default and
     * does nothing.
     */
    private void next() {
        switch (mPhase) {
            case IDLE:
            case DONE:
                startCentre();
                break;
            case RANGE:
                finishRange();
                break;
            default:
                break;
        }
    }

    private void startCentre() {
        if (!mSeenPad) {
            tvStatus.setText(L.t("No stick input yet: connect a controller and move a stick first."));
            return;
        }
        mPhase = Phase.CENTRE;
        // Clearing the count and sums keeps samples from an earlier run out of the new average.
        mSamples = 0;
        Arrays.fill(mSum, 0d);
        btnStart.setText(L.t("Wait…"));
        // The sampler and the countdown run on the same handler, so the sums are read only after
        // all earlier ticks have run.
        mHandler.post(mSampler);
        countdown(3);
    }

    /**
     * Shows the seconds left and reposts itself one second later (3, 2, 1); at 0 it turns the sums
     * into the centre. The phase check ends the chain if Reset moved back to IDLE.
     */
    private void countdown(int left) {
        if (mPhase != Phase.CENTRE) return;
        if (left > 0) {
            tvInfo.setText(L.t("Step 1 of 2: let go of both sticks and do not touch them… %d", left));
            mHandler.postDelayed(() -> countdown(left - 1), 1000);
            return;
        }
        if (mSamples == 0) {
            tvStatus.setText(L.t("No stick data arrived. Move a stick and try again."));
            mPhase = Phase.IDLE;
            showIdle();
            return;
        }
        for (int i = 0; i < 4; i++) {
            // The centre is the mean; for example a sum of 0.6 over 30 samples gives 0.02.
            mCentre[i] = (float) (mSum[i] / mSamples);
            mMin[i] = mCentre[i];
            mMax[i] = mCentre[i];
        }
        mPhase = Phase.RANGE;
        tvInfo.setText(L.t(
                "Step 2 of 2: rotate BOTH sticks slowly along the edge, all the way round, 3 times. Then press A or DONE."));
        btnStart.setText(L.t("Done"));
        btnStart.requestFocus();
    }

    private void finishRange() {
        // Each stick must actually have been moved on its axes.
        boolean left = mMax[0] - mMin[0] > 0.6f && mMax[1] - mMin[1] > 0.6f;
        boolean right = mMax[2] - mMin[2] > 0.6f && mMax[3] - mMin[3] > 0.6f;
        // One moved stick is enough to save; a stick that did not pass the 0.6 span on both axes
        // has its stored value removed rather than kept.
        if (!left && !right) {
            tvStatus.setText(L.t("The sticks did not move far enough. Rotate them along the edge and press DONE again."));
            return;
        }
        Map<String, String> s = Settings.read(this);
        // Axis 0 starts the left stick's pair (X, Y) and axis 2 the right stick's pair.
        if (left) s.put("SMS_CAL_LEFT", fmt(0)); else s.remove("SMS_CAL_LEFT");
        if (right) s.put("SMS_CAL_RIGHT", fmt(2)); else s.remove("SMS_CAL_RIGHT");
        Settings.write(this, s);
        mPhase = Phase.DONE;
        tvInfo.setText(L.t(
                "Saved. The yellow dot shows the stick as the game will see it. Restart the game for it to take effect (pause menu → Restart game)."));
        tvStatus.setText(L.t(left ? "Left stick calibrated." : "Left stick skipped (not moved).")
                + " "
                + L.t(right ? "Right stick calibrated." : "Right stick skipped (not moved)."));
        btnStart.setText(L.t("Again"));
    }

    /**
     * Six values with four decimals: centre X, centre Y, min X, max X, min Y, max Y. Locale.ROOT
     * keeps the decimal point a dot whatever the device language.
     */
    private String fmt(int axis) {
        return String.format(Locale.ROOT, "%.4f,%.4f,%.4f,%.4f,%.4f,%.4f",
                mCentre[axis], mCentre[axis + 1], mMin[axis], mMax[axis], mMin[axis + 1], mMax[axis + 1]);
    }

    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Only joystick moves are taken here; every other generic motion event goes to the default
        // handling.
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK)
                != InputDevice.SOURCE_JOYSTICK
                || event.getAction() != MotionEvent.ACTION_MOVE) {
            return super.dispatchGenericMotionEvent(event);
        }
        InputDevice d = event.getDevice();
        // If the device reports ranges for both Z and RZ, the right stick is read from those,
        // otherwise from RX and RY; a null device also falls back to RX and RY.
        boolean zrz = d != null && d.getMotionRange(MotionEvent.AXIS_Z) != null
                && d.getMotionRange(MotionEvent.AXIS_RZ) != null;
        mRaw[0] = event.getAxisValue(MotionEvent.AXIS_X);
        mRaw[1] = event.getAxisValue(MotionEvent.AXIS_Y);
        mRaw[2] = event.getAxisValue(zrz ? MotionEvent.AXIS_Z : MotionEvent.AXIS_RX);
        mRaw[3] = event.getAxisValue(zrz ? MotionEvent.AXIS_RZ : MotionEvent.AXIS_RY);
        mSeenPad = true;
        // Extremes are widened only in RANGE, so moving the sticks before or after calibrating
        // leaves the saved range unchanged.
        if (mPhase == Phase.RANGE) {
            for (int i = 0; i < 4; i++) {
                mMin[i] = Math.min(mMin[i], mRaw[i]);
                mMax[i] = Math.max(mMax[i], mRaw[i]);
            }
        }
        mLeft.update(0);
        mRight.update(2);
        // The live readout replaces any earlier status message on every move.
        tvStatus.setText(String.format(Locale.ROOT,
                "left %+.2f %+.2f    right %+.2f %+.2f", mRaw[0], mRaw[1], mRaw[2], mRaw[3]));
        return true;
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first key-down counts, so holding A does not run next() more than once.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0
                && (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A
                || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_START)) {
            next();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Draws one stick's circle, its raw position as a white dot and, during RANGE and DONE, the
     * covered range and the calibrated position; base picks the axis pair.
     */
    private class StickView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String label;
        private int base;

        StickView(Context context, String label) {
            super(context);
            this.label = L.t(label);
        }

        void update(int firstAxis) {
            base = firstAxis;
            invalidate();
        }

        /**
         * Scales each side of the centre separately to reach -1..1; with centre 0.05 and max 0.95,
         * raw 0.5 gives 0.45 / 0.9 = 0.5. The 0.05 floor avoids dividing by zero before the range
         * has widened, and outside RANGE and DONE the raw value is returned.
         */
        private float cal(float raw, int axis) {
            if (mPhase != Phase.DONE && mPhase != Phase.RANGE) return raw;
            float c = mCentre[axis];
            float lo = mMin[axis];
            float hi = mMax[axis];
            float half = raw >= c ? Math.max(hi - c, 0.05f) : Math.max(c - lo, 0.05f);
            return Math.max(-1f, Math.min(1f, (raw - c) / half));
        }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            // The radius is 42% of the smaller of the width and the height left after the label
            // space.
            float radius = Math.min(w, h - dp(40)) * 0.42f;
            float cx = w / 2f;
            float cy = (h - dp(30)) / 2f + dp(4);   // room for the label below

            // Arena.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x6612385E);
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            paint.setColor(SEA);
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setStrokeWidth(dp(1));
            paint.setColor(0x552FB8C9);
            canvas.drawLine(cx - radius, cy, cx + radius, cy, paint);
            canvas.drawLine(cx, cy - radius, cx, cy + radius, paint);

            // The range covered while rotating.
            if (mPhase == Phase.RANGE || mPhase == Phase.DONE) {
                paint.setColor(0xAAFFB020);
                // Axis values are multiplied by the radius, so a value of ±1 reaches the circle's
                // edge and positive Y is drawn downward.
                canvas.drawRect(cx + mMin[base] * radius, cy + mMin[base + 1] * radius,
                        cx + mMax[base] * radius, cy + mMax[base + 1] * radius, paint);
            }
            // Live raw position.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xCCFFFFFF);
            // The raw dot is drawn unscaled, so it shows where the controller itself reports the
            // stick.
            canvas.drawCircle(cx + mRaw[base] * radius, cy + mRaw[base + 1] * radius, dp(7), paint);

            // The calibrated position (what the game receives).
            if (mPhase == Phase.DONE || mPhase == Phase.RANGE) {
                paint.setColor(SUN);
                canvas.drawCircle(cx + cal(mRaw[base], base) * radius,
                        cy + cal(mRaw[base + 1], base + 1) * radius, dp(9), paint);
            }

            paint.setColor(TEXT);
            paint.setTextSize(dp(16));
            paint.setTypeface(condensed(true));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(label, cx, h - dp(8), paint);
        }
    }
}
