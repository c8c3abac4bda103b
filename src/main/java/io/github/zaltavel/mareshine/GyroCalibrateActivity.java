/*
 * Runs a step-by-step gyroscope calibration as a small state machine: show() sets the step,
 * rebuilds the caption and buttons, and restarts the clock that PictureView reads on each frame to
 * animate that step. A single sensor listener, registered only while the activity is resumed,
 * keeps the live gyro values, a ring of recent readings and an accelerometer tilt, which the view
 * turns into a Still/Moving and angle readout. Pressing Calibrate posts a delayed start on the
 * main handler, and startMeasuring then collects per-axis sums and ranges for MEASURE_MS before
 * finishMeasuring judges them. A steady run saves the three axis means under KEY and shows the
 * success step; a shaky run, or one with too few readings, shows the moved step. Going back or
 * pausing during the countdown or the measurement cancels the pending callbacks and returns to the
 * Ready step.
 */
package io.github.zaltavel.mareshine;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Walks the user through calibrating the gyroscope: the phone lies still on a flat
 * surface while the gyro readings are averaged, and the result is saved as a drift
 * offset under SMS_GYRO_OFFSET.
 */
public class GyroCalibrateActivity extends AppActivity {

    /**
     * The value stored under this key is three comma-separated axis means written by
     * finishMeasuring; reset removes it, and the Reset button appears only while it exists.
     */
    private static final String KEY = "SMS_GYRO_OFFSET";
    private static final int COUNTDOWN_SECONDS = 5;
    /**
     * Length of the averaging window in milliseconds; it also sets how fast the progress arc fills
     * in measuring().
     */
    private static final int MEASURE_MS = 3000;
    private static final float MAX_SPREAD = 0.05f;  // rad/s; scattered readings mean the phone moved
    private static final float MAX_GOOD_TILT = 15f; // degrees from flat still shown as good
    private static final int RECENT = 30;           // live readout window to decide "moving"

    /**
     * Steps in the order the wizard walks them. onBackPressed relies on the first four being
     * consecutive, because it steps back by subtracting one, and PictureView picks its scene by
     * this value.
     */
    private static final int STEP_FLAT = 0;
    private static final int STEP_LEVEL = 1;
    private static final int STEP_HANDS_OFF = 2;
    private static final int STEP_READY = 3;
    private static final int STEP_COUNTDOWN = 4;
    private static final int STEP_MEASURE = 5;
    private static final int STEP_DONE = 6;
    private static final int STEP_MOVED = 7;

    /**
     * Both delayed tasks, the countdown's start and the end of the measurement, are posted here,
     * and removeCallbacksAndMessages(null) on it cancels whichever one is pending.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private SensorManager mSensors;
    private SensorEventListener mListener;

    /**
     * While true, gyro events also feed the sums and the per-axis min and max. startMeasuring sets
     * it after resetting them, and stopMeasuring clears it.
     */
    private boolean mMeasuring;
    private final float[] mSum = new float[3];
    private final float[] mMin = new float[3];
    private final float[] mMax = new float[3];
    /**
     * Number of gyro events added in the current window; it is the divisor for the saved means.
     */
    private int mCount;

    /**
     * Ring buffer of the last RECENT gyro readings, fed whether or not a measurement runs.
     * mRecentAt is the next slot to overwrite, and mRecentCount stops at RECENT, so moving() reads
     * only rows that have been filled.
     */
    private final float[][] mRecent = new float[RECENT][3];
    private int mRecentAt;
    private int mRecentCount;
    private final float[] mGyroNow = new float[3];
    private float mTilt = Float.NaN;    // degrees from flat, from the accelerometer
    /**
     * Stays false until the first gyro event, so the readout stays hidden on a device that never
     * delivers one.
     */
    private boolean mHaveGyro;

    private LinearLayout mButtons;
    private TextView mTitle;
    private TextView mText;
    /**
     * The primary button of the current step, used for focus and as the pad default; it is null
     * during the countdown and measuring steps, which add no primary button.
     */
    private Button mMain;

    private int mStep;
    /**
     * Uptime at which the current step began; PictureView subtracts it from the clock so that each
     * animation starts from zero when its step is entered.
     */
    private long mStepStart;

    // Palette.
    private static final int BG = 0xFF071829;
    private static final int TABLE = 0xFF3A5A7A;
    private static final int BODY = 0xFFD6E0EA;
    private static final int SKIN = 0xFFF2C9A1;
    private static final int TEAL = 0xFF2DB7C9;
    private static final int MAIN = 0xFFFFA726;
    private static final int GOLD = 0xFFFFC531;
    private static final int GREEN = 0xFF3FBF7F;
    private static final int RED = 0xFFE5534B;
    private static final int TEXT = 0xFFF4F8FF;
    private static final int SHIM = 0xFFFFD54F;
    private static final int DARK = 0xFF16324D;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.init(this);
        mSensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        // buildUi must run before show, because show fills mTitle, mText and mButtons.
        buildUi();
        show(STEP_FLAT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sensors run only while the activity is resumed; startSensors returns early if a listener
        // is already registered.
        startSensors();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // stopSensors below ends the readings that a countdown or measurement needs, so a run in
        // progress is abandoned and the user is returned to the Ready step.
        if (mStep == STEP_COUNTDOWN || mStep == STEP_MEASURE) {
            stopMeasuring();
            show(STEP_READY);
        }
        stopSensors();
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending countdown or measurement callback so that none fires after the
        // activity is gone.
        stopMeasuring();
        stopSensors();
        super.onDestroy();
    }

    @Override
    protected boolean usesPadNav() {
        return true;
    }

    @Override
    protected List<View> padItems() {
        // Pad navigation walks the current step's buttons in the order addButton added them.
        List<View> items = new ArrayList<View>();
        for (int i = 0; i < mButtons.getChildCount(); i++) {
            items.add(mButtons.getChildAt(i));
        }
        return items;
    }

    @Override
    protected View padDefault() {
        // Null during the countdown and measuring steps.
        return mMain;
    }

    @Override
    public void onBackPressed() {
        // Level, Hands off and Ready each go back one step; countdown and measurement are
        // cancelled back to Ready; the first step and both result steps close the activity.
        if (mStep > STEP_FLAT && mStep <= STEP_READY) {
            show(mStep - 1);
        } else if (mStep == STEP_COUNTDOWN || mStep == STEP_MEASURE) {
            stopMeasuring();
            show(STEP_READY);
        } else {
            finish();
        }
    }

    private float dp(float v) {
        // Converts density-independent pixels to pixels; for example, 16 dp is 32 px at density 2.
        return v * getResources().getDisplayMetrics().density;
    }

    /** Sets the current step: caption, action buttons, and the picture's clock. */
    private void show(int step) {
        mStep = step;
        // Resetting the step clock restarts the picture's animation. For the measuring step it
        // also lines the progress arc up with the MEASURE_MS timer that startMeasuring posts right
        // after this call.
        mStepStart = SystemClock.uptimeMillis();
        // Buttons are rebuilt for every step, and addButton sets mMain again for the primary one.
        mButtons.removeAllViews();
        mMain = null;
        switch (step) {
            case STEP_FLAT:
                text(L.t("Lay your phone flat"),
                        L.t("Put your phone on a surface that is as flat as you can find, such as a table."));
                addButton(L.t("Cancel"), false, () -> finish());
                // The Reset button is offered only when an offset is already saved.
                if (Settings.read(this).containsKey(KEY)) addButton(L.t("Reset"), false, this::reset);
                addButton(L.t("Next"), true, () -> show(STEP_LEVEL));
                break;
            case STEP_LEVEL:
                text(L.t("Does it wobble?"),
                        L.t("If a camera or a handheld's grip keeps it from lying flat, rest it on something steady under its middle, such as a cup, until it stops wobbling."));
                addButton(L.t("Back"), false, () -> show(STEP_FLAT));
                addButton(L.t("Next"), true, () -> show(STEP_HANDS_OFF));
                break;
            case STEP_HANDS_OFF:
                text(L.t("Hands off"),
                        L.t("Don't touch your phone while it calibrates, and unplug any cable so that nothing can move it."));
                addButton(L.t("Back"), false, () -> show(STEP_LEVEL));
                addButton(L.t("Next"), true, () -> show(STEP_READY));
                break;
            case STEP_READY:
                // The body text names 5 seconds, the value of COUNTDOWN_SECONDS, so the two have
                // to change together.
                text(L.t("Ready?"),
                        L.t("After you press the button you have 5 seconds to let go of your phone."));
                addButton(L.t("Back"), false, () -> show(STEP_HANDS_OFF));
                addButton(L.t("Calibrate now"), true, () -> show(STEP_COUNTDOWN));
                break;
            case STEP_COUNTDOWN:
                text(L.t("Let go of your phone"), L.t("Calibration starts in a moment."));
                // Cancel leads to show(STEP_READY), and the callback removal at the end of that
                // call drops the pending startMeasuring.
                addButton(L.t("Cancel"), false, () -> show(STEP_READY));
                // The guard at the end of this method keeps this post alive; entering any other
                // step clears the handler.
                mHandler.postDelayed(this::startMeasuring, COUNTDOWN_SECONDS * 1000L);
                break;
            case STEP_MEASURE:
                // No buttons are added here, so mMain stays null and only back or pause ends the
                // measurement early.
                text(L.t("Please wait"), L.t("Calibrating. Don't move your phone."));
                break;
            case STEP_DONE:
                text(L.t("Gyro calibrated."), L.t("You can pick up your phone again."));
                addButton(L.t("Done"), true, () -> finish());
                break;
            case STEP_MOVED:
            default:
                text(L.t("Your phone moved"), L.t("Lay it down, make sure it doesn't wobble, and try again."));
                addButton(L.t("Close"), false, () -> finish());
                addButton(L.t("Try again"), true, () -> show(STEP_READY));
                break;
        }
        // Entering any step except the countdown cancels pending callbacks. Leaving the countdown
        // therefore kills its delayed start, and for the measuring step this removal runs before
        // startMeasuring posts finishMeasuring.
        if (step != STEP_COUNTDOWN) mHandler.removeCallbacksAndMessages(null);
        if (mMain != null) mMain.requestFocus();
    }

    private void text(String title, String body) {
        mTitle.setText(title);
        mText.setText(body);
    }

    private void reset() {
        // Reads and writes back the whole settings map, dropping only the offset.
        Map<String, String> s = Settings.read(this);
        s.remove(KEY);
        Settings.write(this, s);
        finish();
    }

    private void startSensors() {
        // Guards against a missing sensor service and against registering a second listener when
        // onResume runs again.
        if (mSensors == null || mListener != null) return;
        Sensor gyro = mSensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        Sensor accel = mSensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // One listener serves both sensors, and each event's sensor type tells them apart.
        mListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent ev) {
                if (ev.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    // Magnitude of the acceleration vector. At rest this is gravity, so the z
                    // component's share of it gives the angle between the screen's normal and the
                    // vertical.
                    float m = (float) Math.sqrt(ev.values[0] * ev.values[0]
                            + ev.values[1] * ev.values[1] + ev.values[2] * ev.values[2]);
                    // Below 0.1 the direction means little, so mTilt keeps its last value. For
                    // example, x 0, y 0, z 9.81 gives a ratio of 1 and 0°, while z 9.48 with a
                    // magnitude of 9.81 gives about 15°.
                    if (m > 0.1f) {
                        // Clamp the ratio: rounding can push it a hair above 1,
                        // where acos gives NaN.
                        mTilt = (float) Math.toDegrees(Math.acos(
                                Math.min(1f, Math.abs(ev.values[2]) / m)));
                    }
                    // Only gyro events get past this point.
                    return;
                }
                mHaveGyro = true;
                for (int i = 0; i < 3; i++) {
                    mGyroNow[i] = ev.values[i];
                    // The ring is written on every event, so the live Still/Moving indicator works
                    // before a measurement as well as during it.
                    mRecent[mRecentAt][i] = ev.values[i];
                    // Outside a measurement only the live values are kept.
                    if (!mMeasuring) continue;
                    mSum[i] += ev.values[i];
                    mMin[i] = Math.min(mMin[i], ev.values[i]);
                    mMax[i] = Math.max(mMax[i], ev.values[i]);
                }
                if (mMeasuring) mCount++;
                // With RECENT at 30, the write after slot 29 goes to slot 0, and the count stays
                // at 30 from then on.
                mRecentAt = (mRecentAt + 1) % RECENT;
                mRecentCount = Math.min(mRecentCount + 1, RECENT);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        // A sensor the device lacks is skipped; with no gyroscope only the tilt updates and the
        // readout stays hidden.
        if (gyro != null) mSensors.registerListener(mListener, gyro, SensorManager.SENSOR_DELAY_GAME);
        if (accel != null) mSensors.registerListener(mListener, accel, SensorManager.SENSOR_DELAY_GAME);
    }

    private void stopSensors() {
        // Unregisters the listener from both sensors at once; clearing mListener lets startSensors
        // register again on the next resume.
        if (mListener != null && mSensors != null) mSensors.unregisterListener(mListener);
        mListener = null;
    }

    /** Whether the phone has visibly moved in the last stretch of live readings. */
    private boolean moving() {
        for (int i = 0; i < 3; i++) {
            // For each axis, this checks the spread (max minus min) across the filled rows of the
            // ring; the starting bounds of 9 and -9 are overwritten by any reading between them.
            // For example, readings of 0.01 and 0.07 on one axis span 0.06, which reaches
            // MAX_SPREAD and counts as moving.
            float lo = 9, hi = -9;
            for (int j = 0; j < mRecentCount; j++) {
                lo = Math.min(lo, mRecent[j][i]);
                hi = Math.max(hi, mRecent[j][i]);
            }
            // With no readings yet, the phone counts as still.
            if (mRecentCount > 0 && hi - lo >= MAX_SPREAD) return true;
        }
        return false;
    }

    private void startMeasuring() {
        // Without a gyroscope there is nothing to measure, so the wizard closes without saving.
        if (mSensors == null || mSensors.getDefaultSensor(
                Sensor.TYPE_GYROSCOPE) == null) {
            finish();
            return;
        }
        // Min and max start at 9 and -9, so the first reading between those values sets both of
        // them.
        for (int i = 0; i < 3; i++) {
            mSum[i] = 0;
            mMin[i] = 9;
            mMax[i] = -9;
        }
        mCount = 0;
        mMeasuring = true;
        // show has to come before the post below, because its callback removal would otherwise
        // cancel finishMeasuring.
        show(STEP_MEASURE);
        mHandler.postDelayed(this::finishMeasuring, MEASURE_MS);
    }

    private void stopMeasuring() {
        // Drops whichever of startMeasuring or finishMeasuring is pending; clearing the flag stops
        // the listener from adding further readings.
        mHandler.removeCallbacksAndMessages(null);
        mMeasuring = false;
    }

    private void finishMeasuring() {
        // Stops accumulation before the checks below read the totals.
        stopMeasuring();
        // Too few readings can't give a trustworthy average.
        boolean steady = mCount >= 10;
        for (int i = 0; i < 3; i++) {
            // Each axis must span less than MAX_SPREAD over the window. For example, an axis
            // ranging from -0.02 to 0.04 spans 0.06 and fails the whole run.
            steady &= (mMax[i] - mMin[i]) < MAX_SPREAD;
        }
        if (!steady) {
            show(STEP_MOVED);
            return;
        }
        // Saves the per-axis mean as the drift offset; for example, a sum of 1.5 over 300 readings
        // gives 0.00500. Locale.ROOT keeps the decimal separator a period whatever the user's
        // locale is.
        Settings.put(this, KEY, String.format(Locale.ROOT, "%.5f,%.5f,%.5f",
                mSum[0] / mCount, mSum[1] / mCount, mSum[2] / mCount));
        show(STEP_DONE);
    }

    private void buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(BG);
        // The picture fills the screen, and the caption and buttons added after it are drawn on
        // top of it.
        root.addView(new PictureView(), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Caption panel at the top centre, over the animation.
        LinearLayout caption = new LinearLayout(this);
        caption.setOrientation(LinearLayout.VERTICAL);
        caption.setBackgroundResource(R.drawable.dl_panel);
        int pad = Math.round(dp(16));
        caption.setPadding(pad, Math.round(dp(10)), pad, Math.round(dp(12)));

        mTitle = new TextView(this);
        mTitle.setTextColor(GOLD);
        mTitle.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        mTitle.setTextSize(22);
        caption.addView(mTitle);

        mText = new TextView(this);
        mText.setTextColor(TEXT);
        mText.setTextSize(16);
        mText.setPadding(0, Math.round(dp(4)), 0, 0);
        caption.addView(mText);

        // The caption takes 62% of the screen width; for example, 670 px on a display 1080 px
        // wide.
        int width = Math.round(getResources().getDisplayMetrics().widthPixels * 0.62f);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(width,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        cp.topMargin = Math.round(dp(18));
        root.addView(caption, cp);

        mButtons = new LinearLayout(this);
        mButtons.setOrientation(LinearLayout.HORIZONTAL);
        mButtons.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        bp.bottomMargin = Math.round(dp(14));
        root.addView(mButtons, bp);

        setContentView(root);
    }

    /**
     * Appends a button to mButtons from left to right. A primary button gets the filled style and
     * becomes mMain, and show adds at most one primary button per step.
     */
    private void addButton(String label, boolean primary, final Runnable action) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(true);
        b.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        b.setTextSize(15);
        b.setStateListAnimator(null);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        int ph = Math.round(dp(18));
        b.setPadding(ph, Math.round(dp(8)), ph, Math.round(dp(8)));
        if (primary) {
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(10));
            bg.setColor(MAIN);
            b.setBackground(bg);
            // Outline the default button while it has focus.
            b.setOnFocusChangeListener((v, focused) ->
                    bg.setStroke(focused ? Math.round(dp(2)) : 0, 0xFFFFF3C4));
            b.setTextColor(0xFF0A1B30);
            mMain = b;
        } else {
            b.setBackgroundResource(R.drawable.dl_row);
            b.setTextColor(TEXT);
        }
        b.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMarginStart(Math.round(dp(6)));
        lp.setMarginEnd(Math.round(dp(6)));
        mButtons.addView(b, lp);
    }

    /** Animated illustration of the current step, with a live sensor readout. */
    private class PictureView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final Path path = new Path();

        PictureView() {
            super(GyroCalibrateActivity.this);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            // Milliseconds since the step began; this value drives every animation.
            long t = SystemClock.uptimeMillis() - mStepStart;
            // Scenes that show a table draw it with its top at 79% of the view's height.
            float tableY = h * 0.79f;
            switch (mStep) {
                case STEP_FLAT: flat(canvas, w, tableY, t); break;
                case STEP_LEVEL: level(canvas, w, tableY, t); break;
                case STEP_HANDS_OFF: handsOff(canvas, w, tableY, t); break;
                case STEP_READY: ready(canvas, w, tableY, t); break;
                case STEP_COUNTDOWN: countdown(canvas, w, h, t); break;
                case STEP_MEASURE: measuring(canvas, w, tableY, t); break;
                case STEP_DONE: result(canvas, w, h, true); break;
                default: result(canvas, w, h, false); break;
            }
            if (mStep != STEP_DONE && mStep != STEP_MOVED) readout(canvas, w, h);
            // Requests another frame, so the view redraws continuously while it is shown.
            postInvalidateOnAnimation();
        }

        /** Live feedback from the actual sensors: whether it moves, and how level. */
        private void readout(Canvas canvas, float w, float h) {
            // No readout is drawn until the first gyro event arrives.
            if (!mHaveGyro) return;
            // Kept above the scene; the table sits at 79% of the height.
            float y = h * 0.31f;
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(dp(13));
            paint.setColor(0xFFB9C8D8);
            paint.setTypeface(Typeface.MONOSPACE);
            canvas.drawText(String.format(Locale.ROOT, "X %+.3f   Y %+.3f   Z %+.3f",
                    mGyroNow[0], mGyroNow[1], mGyroNow[2]), w / 2f, y, paint);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(dp(15));
            // Recomputed on every frame from the ring buffer.
            boolean mov = moving();
            paint.setColor(mov ? RED : GREEN);
            canvas.drawText(mov ? L.t("Moving") : L.t("Still"), w / 2f, y + dp(20), paint);
            if (!Float.isNaN(mTilt)) {
                // For example, 12° counts as Good and 18° as Bad.
                boolean good = mTilt <= MAX_GOOD_TILT;
                paint.setColor(good ? GREEN : RED);
                canvas.drawText(String.format(Locale.ROOT, "%s: %s (%.0f°)", L.t("Angle"),
                        good ? L.t("Good") : L.t("Bad"), mTilt), w / 2f,
                        y + dp(39), paint);
                // The angle estimate is rough, so a caveat goes under it.
                paint.setTypeface(Typeface.DEFAULT);
                paint.setTextSize(dp(12));
                paint.setColor(MAIN);
                canvas.drawText(L.t("(Take this info with a pinch of salt: if your phone really lies flat, you're good to go.)"), w / 2f, y + dp(56), paint);
            }
            paint.setTypeface(Typeface.DEFAULT);
        }

        private void table(Canvas canvas, float l, float r, float top) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(TABLE);
            // A 6 dp slab whose top edge lies at top.
            rect.set(l, top, r, top + dp(6));
            canvas.drawRoundRect(rect, dp(3), dp(3), paint);
        }

        /**
         * A phone lying on its back, optionally on a stand, rotated by angle around
         * its bottom centre.
         */
        private void phone(Canvas canvas, float cx, float bottomY, float thickness,
                           float size, float stand, float angle) {
            canvas.save();
            // The phone rotates about its bottom centre, the point it rests on, so a tilted phone
            // stays on its support.
            canvas.rotate(angle, cx, bottomY);
            paint.setStyle(Paint.Style.FILL);
            if (stand > 0) {
                paint.setColor(BODY);
                // The stand is a block under the left part of the body, reaching from just inside
                // the body down to bottomY + stand.
                rect.set(cx - size * 0.44f, bottomY - dp(3), cx - size * 0.44f + size * 0.24f, bottomY + stand);
                canvas.drawRoundRect(rect, dp(3), dp(3), paint);
            }
            paint.setColor(BODY);
            rect.set(cx - size / 2f, bottomY - thickness, cx + size / 2f, bottomY);
            canvas.drawRoundRect(rect, dp(4), dp(4), paint);
            // A teal strip along the top edge, inset 4 dp on each side.
            paint.setColor(TEAL);
            rect.set(cx - size / 2f + dp(4), bottomY - thickness,
                    cx + size / 2f - dp(4), bottomY - thickness + dp(3));
            canvas.drawRoundRect(rect, dp(1.5f), dp(1.5f), paint);
            canvas.restore();
        }

        /** The phone dropping onto the table, tilted a little until it lands. */
        private void flat(Canvas canvas, float w, float h, long t) {
            table(canvas, w * 0.22f, w * 0.78f, h);
            // Over each 3200 ms cycle, k falls from 1 to 0 during the first 1400 ms and then stays
            // at 0; lift equals k squared, so the fall speeds up as it goes. For example, at 700
            // ms k is 0.5 and lift is 0.25, so the phone hangs 22.5 dp up, tilted by -2°.
            float k = 1 - Math.min((t % 3200) / 1400f, 1);
            float drop = dp(90);
            float lift = 1 - (1 - k * k);
            phone(canvas, w / 2f, h - drop * lift, dp(14), dp(220), 0, lift * -8);
        }

        private float ease(float x, float a, float b) {
            // Smoothstep: maps x within [a, b] to 0..1, clamps it, and eases it. For example, x
            // halfway gives 0.5 and x a quarter of the way gives 0.15625.
            float v = Math.max(0, Math.min((x - a) / (b - a), 1));
            return v * v * (3 - 2 * v);
        }

        /**
         * A phone wobbling on a stand; it is lifted level, a cup slides in under it,
         * and it is set down on the cup.
         */
        private void wobbling(Canvas canvas, float cx, float tableY, float tableHalf,
                              float size, float thick, float standL, long t) {
            table(canvas, cx - tableHalf, cx + tableHalf, tableY);
            // A 7 s cycle: the phone wobbles until 2600 ms, rises level from 2600 to 3200 ms, the
            // cup slides in from 3200 to 4000 ms, and the phone lowers onto the cup from 4000 to
            // 4400 ms, then rests there until the loop restarts.
            long loop = 7000;
            long tt = t % loop;
            float cupIn = ease(tt, 2600, 3200);
            float cupOut = ease(tt, 3200, 4000);
            float propIn = ease(tt, 4000, 4400);
            float cupW = dp(62), cupH = dp(44), cupY = dp(12);
            // The cup slides in from 200 dp to the right and reaches full opacity after the first
            // quarter of its slide.
            if (cupOut > 0) {
                float x = cx + dp(200) * (1 - cupOut);
                int a = Math.round(Math.min(cupOut * 4, 1) * 255);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(6));
                paint.setColor(0xFFE0B23A);
                paint.setAlpha(a);
                // The handle is an oval to the right of the cup; it is drawn first so that the cup
                // body covers its inner half.
                rect.set(x + cupW / 2 - dp(9), tableY - cupH * 0.80f,
                        x + cupW / 2 + dp(13), tableY - cupH * 0.26f);
                canvas.drawOval(rect, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(SHIM);
                paint.setAlpha(a);
                rect.set(x - cupW / 2, tableY - cupH, x + cupW / 2, tableY);
                canvas.drawRoundRect(rect, dp(6), dp(6), paint);
                paint.setAlpha(255);
            }
            // The sine of tt / 180 gives a wobble period of about 1131 ms.
            float sx = (float) Math.sin(tt / 180.0);
            // With cupIn and propIn both 0, the phone's bottom sits standL above the table, on its
            // stand. At cupIn 1 it hovers cupY above the top of the cup, and at propIn 1 it rests
            // at tableY - cupH.
            float y = tableY - standL + (standL - cupH - cupY) * cupIn
                    + cupY * propIn;
            // The base angle is that of a phone propped at one end: atan2(11 dp, 0.56 × 220 dp) is
            // about 5.1°. The sine factor scales this between 10% and 100%, and (1 - cupIn) levels
            // the phone as it is lifted.
            float tilt = (float) Math.toDegrees(Math.atan2(standL, size * 0.56f))
                    * (0.55f + 0.45f * sx) * (1 - cupIn);
            phone(canvas, cx, y, thick, size, standL, tilt);
        }

        private void level(Canvas canvas, float w, float h, long t) {
            // The table's half-width is 28% of the view width.
            wobbling(canvas, w / 2f, h, w * 0.28f, dp(220), dp(14), dp(11), t);
        }

        private void handsOff(Canvas canvas, float w, float h, long t) {
            float y = h;
            table(canvas, w * 0.15f, w * 0.85f, y);
            float size = dp(220), thick = dp(14);
            float px = w * 0.45f;
            float py = y;

            // The cable plug slides out of the phone's edge.
            float cycle = (t % 3000) / 3000f;
            // p holds at 0 for the first 15% of the 3 s cycle, then rises to 1 over the next 45%.
            // Because p * (2 - p) eases out, the plug travels 78 dp and slows down as it goes; for
            // example, at cycle 0.375 p is 0.5 and the plug has moved 58.5 dp.
            float p = cycle < 0.15f ? 0 : Math.min((cycle - 0.15f) / 0.45f, 1);
            float pcx = px + size / 2f;
            // Starting 15 dp left of the phone's right edge puts the 15 dp metal tip fully inside
            // the phone.
            float plugX = pcx - dp(15) + dp(78) * p * (2 - p);
            float plugY = py - thick / 2f;
            // The plug body starts 14 dp to the right of where the tip starts, overlapping the
            // tip's last 1 dp.
            float cx = plugX + dp(14);
            int cable = 0xFF8497AA;   // drawn first, so the plug sits over its end

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(5));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(cable);
            path.reset();
            // The cable leaves the far end of the plug body, curves down to 2 dp above the table,
            // and runs along it to 84% of the width.
            path.moveTo(cx + dp(26), plugY);
            path.cubicTo(cx + dp(52), plugY, cx + dp(52), py - dp(2), cx + dp(88), py - dp(2));
            path.lineTo(w * 0.84f, py - dp(2));
            canvas.drawPath(path, paint);
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setStyle(Paint.Style.FILL);

            // The plug's metal tip, its inner strip, and the plug body.
            paint.setColor(0xFFC4CDD6);
            rect.set(plugX, plugY - dp(3), plugX + dp(15), plugY + dp(3));
            canvas.drawRoundRect(rect, dp(1.5f), dp(1.5f), paint);
            paint.setColor(0xFF7E8A96);
            rect.set(plugX + dp(1.5f), plugY - dp(0.75f), plugX + dp(9), plugY + dp(0.75f));
            canvas.drawRect(rect, paint);
            paint.setColor(0xFF2B3E52);
            rect.set(cx, plugY - dp(7), cx + dp(28), plugY + dp(7));
            canvas.drawRoundRect(rect, dp(4), dp(4), paint);

            // The phone is drawn after the plug so that it covers whatever part of the tip is
            // still inside.
            phone(canvas, px, py, thick, size, 0, 0);
            if (plugX > px + size / 2f) {   // the plug is out of the phone: show the empty port
                paint.setColor(DARK);
                rect.set(px + size / 2f - dp(3), plugY - dp(3),
                        px + size / 2f, plugY + dp(3));
                canvas.drawRect(rect, paint);
            }

            // The hand comes down, holds, then lifts again, under a no-entry sign.
            float a = cycle < 0.4f ? cycle / 0.4f : (cycle < 0.8f ? 1 : 1 - (cycle - 0.8f) / 0.2f);
            float hx = px - dp(40);
            float hy = py - thick - dp(4) - dp(26) * (1 - a);
            pointingHand(canvas, hx, hy);
            // The sign is centred 11 dp to the right of the fingertip and 50 dp above it.
            noEntry(canvas, hx + dp(11), hy - dp(50), dp(62));
        }

        /** A hand outline drawn in a 1280-unit box, flipped vertically, with its fingertip at (x, y). */
        private void pointingHand(Canvas canvas, float x, float y) {
            // The scale maps 1280 units to 105 dp, and its negative y flips the outline;
            // translating by (-352, -11) moves the fingertip point (352, 11) onto (x, y).
            float s = dp(105) / 1280f;
            canvas.save();
            canvas.translate(x, y);
            canvas.scale(s, -s);
            canvas.translate(-352f, -11f);
            path.reset();
            path.moveTo(366, 1268); path.lineTo(366, 1185);
            path.cubicTo(366, 1145, 345, 1100, 310, 1075);
            path.cubicTo(205, 1003, 143, 890, 143, 770); path.lineTo(143, 737);
            path.cubicTo(143, 695, 115, 658, 72, 645);
            path.cubicTo(35, 633, 12, 603, 12, 570);
            path.cubicTo(12, 525, 50, 490, 100, 485);
            path.cubicTo(170, 480, 235, 515, 263, 570);
            path.lineTo(263, 92);
            path.cubicTo(263, 45, 303, 11, 352, 11);
            path.cubicTo(401, 11, 441, 45, 441, 92); path.lineTo(441, 345);
            path.cubicTo(441, 298, 481, 264, 530, 264);
            path.cubicTo(579, 264, 620, 298, 620, 345); path.lineTo(620, 375);
            path.cubicTo(620, 328, 660, 295, 708, 295);
            path.cubicTo(757, 295, 797, 328, 797, 375); path.lineTo(797, 445);
            path.cubicTo(797, 398, 837, 364, 886, 364);
            path.cubicTo(935, 364, 975, 398, 975, 445); path.lineTo(975, 825);
            path.cubicTo(975, 895, 952, 960, 910, 1015);
            path.cubicTo(872, 1062, 851, 1120, 851, 1185); path.lineTo(851, 1268);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(SKIN);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            // 24 units in hand space come to about 2 dp after scaling.
            paint.setStrokeWidth(24f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(0xFF7A5C45);
            canvas.drawPath(path, paint);
            canvas.drawLine(441, 345, 441, 600, paint);   // knuckle seams
            canvas.drawLine(620, 375, 620, 600, paint);
            canvas.drawLine(797, 445, 797, 600, paint);
            path.reset();   // thumb opening
            path.moveTo(263, 570);
            path.lineTo(263, 675);
            path.cubicTo(263, 730, 233, 770, 227, 835);
            canvas.drawPath(path, paint);
            // Cap, join and style are restored because the paint is shared with the other helpers.
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setStrokeJoin(Paint.Join.MITER);
            paint.setStyle(Paint.Style.FILL);
            canvas.restore();
        }

        private void noEntry(Canvas canvas, float cx, float cy, float r) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(4));
            paint.setColor(RED);
            canvas.drawCircle(cx, cy, r, paint);
            // 0.7071 is cos 45°, so the bar's ends land on the circle.
            float o = r * 0.7071f;
            canvas.drawLine(cx - o, cy - o, cx + o, cy + o, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        private void ready(Canvas canvas, float w, float h, long t) {
            table(canvas, w * 0.22f, w * 0.78f, h);
            float size = dp(220), thick = dp(14);
            float cx = w / 2f, bottom = h;
            phone(canvas, cx, bottom, thick, size, 0, 0);
            // Every 1.5 s, k runs from 0 to 1: the teal ring grows from a 30 dp to a 90 dp radius
            // while its alpha drops from 200 to 0.
            float k = (t % 1500) / 1500f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(3));
            paint.setColor(Color.argb(Math.round((1 - k) * 200), 0x2D, 0xB7, 0xC9));
            canvas.drawCircle(cx, bottom - dp(7), dp(30) + dp(60) * k, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        private void countdown(Canvas canvas, float w, float h, long t) {
            // For example, t from 0 to 999 shows 5 and t from 4000 to 4999 shows 1. The clamp
            // keeps 1 on screen for any frame drawn after 5 s but before startMeasuring switches
            // the step.
            int left = Math.max(1, COUNTDOWN_SECONDS - (int) (t / 1000));
            float sub = (t % 1000) / 1000f;
            float cx = w / 2f, cy = h * 0.6f, r = dp(62);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(6));
            paint.setColor(DARK);
            canvas.drawCircle(cx, cy, r, paint);
            paint.setColor(GOLD);
            rect.set(cx - r, cy - r, cx + r, cy + r);
            // The gold arc starts at the top and shrinks to nothing over each second.
            canvas.drawArc(rect, -90, 360 * (1 - sub), false, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(TEXT);
            paint.setTextSize(dp(64));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            canvas.drawText(Integer.toString(left), cx, cy + dp(23), paint);
            paint.setTypeface(Typeface.DEFAULT);
        }

        private void measuring(Canvas canvas, float w, float h, long t) {
            table(canvas, w * 0.22f, w * 0.78f, h);
            float size = dp(220), thick = dp(14);
            float cx = w / 2f, bottom = h;
            phone(canvas, cx, bottom, thick, size, 0, 0);
            // The progress ring is centred 62 dp above the table.
            float cy = bottom - dp(62), r = dp(30);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(5));
            paint.setColor(DARK);
            canvas.drawCircle(cx, cy, r, paint);
            paint.setColor(GOLD);
            rect.set(cx - r, cy - r, cx + r, cy + r);
            // The clamp keeps the arc full if a frame is drawn after MEASURE_MS but before the
            // result step is shown.
            canvas.drawArc(rect, -90, 360 * Math.min(1f, t / (float) MEASURE_MS), false, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        private void result(Canvas canvas, float w, float h, boolean good) {
            float cx = w / 2f, cy = h * 0.6f, r = dp(52);
            paint.setStyle(Paint.Style.FILL);
            // A green check is drawn for the done step, and a red cross for every other step that
            // reaches this method.
            paint.setColor(good ? GREEN : RED);
            canvas.drawCircle(cx, cy, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(dp(9));
            paint.setColor(TEXT);
            if (good) {
                path.reset();
                path.moveTo(cx - r * 0.45f, cy + r * 0.02f);
                path.lineTo(cx - r * 0.10f, cy + r * 0.38f);
                path.lineTo(cx + r * 0.48f, cy - r * 0.32f);
                canvas.drawPath(path, paint);
            } else {
                // Each arm of the cross reaches 38% of the radius from the centre along both axes.
                float o = r * 0.38f;
                canvas.drawLine(cx - o, cy - o, cx + o, cy + o, paint);
                canvas.drawLine(cx + o, cy - o, cx - o, cy + o, paint);
            }
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setStyle(Paint.Style.FILL);
        }
    }
}
