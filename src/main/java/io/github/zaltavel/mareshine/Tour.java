/*
 * Runs a guided tour that spans several activities, one step per activity: each activity reads its
 * step name from the intent extra and calls show, which lays a full-screen layer over its content
 * holding an animated picture, a text panel with buttons and an overlay. Steps are grouped into
 * playlists; PLAYLIST and index find a step's list and position, and intent builds the Intent that
 * opens the step at a given position. next, back and end share mLeaving so that each screen starts
 * at most one navigation, and next and back share mInThen for two-part steps. The remaining
 * drawing helpers and timing functions let Picture implementations draw hands, cursors, labels and
 * highlights in mDrawn's coordinates.
 */
package io.github.zaltavel.mareshine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

// guided tour: one step per activity, a text panel with Back/Skip/Next
// over the live screen, with a drawn picture behind and an overlay on top.
final class Tour {

    /**
     * Drawing callback for the picture behind the panel and the overlay in front of it. tMs counts
     * from mStart, which is reset whenever a part or the beforeNext picture starts, and it is
     * called on every frame while the layer is shown.
     */
    interface Picture {
        void draw(Canvas canvas, Paint paint, long tMs);
    }

    /**
     * Intent extra holding the step name; step returns null when it is absent, and show must not
     * be reached then, since a switch on a null String throws NullPointerException.
     */
    final static String EXTRA = "tour";
    final static String TOUR_CHOICE = "tour_choice";
    final static String TOUR_ROW = "tour_row";

    // the steps are grouped into TOURS; each step belongs to one of them.
    final static String SETTINGS = "settings";
    final static String SEARCH = "search";
    final static String INSTALLED = "installed";
    final static String PAGE = "page";
    final static String RATE = "rate";
    /**
     * Order sets the step order; MODS is also the fallback list for unknown steps and the only
     * list compared by reference in intent and show.
     */
    final static String[] MODS = { SETTINGS, SEARCH, INSTALLED, PAGE, RATE };
    final static String GYRO_SWITCH = "gyro_switch";
    final static String GYRO_CALIBRATE = "gyro_calibrate";
    final static String GYRO_BEHAVIOR = "gyro_behavior";
    final static String GYRO_SENSITIVITY = "gyro_sensitivity";
    final static String GYRO_LOOK = "gyro_look";
    /**
     * Every GYRO step opens SettingsActivity, because intent sends all lists other than MODS
     * there.
     */
    final static String[] GYRO = { GYRO_SWITCH, GYRO_CALIBRATE, GYRO_BEHAVIOR, GYRO_SENSITIVITY, GYRO_LOOK };
    /**
     * A one-step tour, so its only step is both first and last: Back reports RESULT_BACK and the
     * main button reads "Got it".
     */
    final static String[] AB = { "ab_switch" };
    final static String AB_SWITCH = "ab_switch";
    final static String[] AGAIN = { TOUR_ROW, TOUR_CHOICE };
    /**
     * PLAYLIST scans these in order, so a name that appeared in two lists would resolve to the
     * earlier one.
     */
    private final static String[][] TOURS = { MODS, GYRO, AB, AGAIN };
    // the current step, from the intent extra; null if there is none.
    static String step(Activity a) { return a.getIntent().getStringExtra(EXTRA); }
    // the tour a step belongs to, MODS if none.
    private static String[] PLAYLIST(String m) {
        // A null m matches nothing, because equals(null) returns false, and falls through to MODS.
        for (String[] list : TOURS) {
            for (String x : list) if (x.equals(m)) return list;
        }
        // For an unknown step index also finds no match and returns MODS.length - 1, so the step
        // is treated as RATE's position.
        return MODS;
    }

    /**
     * RESULT_DONE is set when Next goes past the final step and RESULT_BACK when Back is pressed
     * on the first; FLAG_ACTIVITY_FORWARD_RESULT passes these on to whoever started the first
     * step.
     */
    final static int RESULT_BACK = 41, RESULT_DONE = 42;
    private final AppActivity activity;

    Tour(AppActivity a) { activity = a; }

    /**
     * Chooses the activity from the step name. Examples in MODS: ch 0 gives SettingsActivity, ch 2
     * (INSTALLED) gives ModsActivity, and ch 3 (PAGE) gives ModPageActivity with the mod extras.
     * The list != MODS test compares references, so only the MODS array itself counts as the mods
     * tour.
     */
    static Intent intent(Activity a, String[] list, int ch) {
        String m = list[ch];
        boolean local = m.equals(PAGE) || m.equals(RATE);
        boolean settings = m.equals(SETTINGS) || list != MODS;
        Class<?> to = settings ? SettingsActivity.class : local ? ModPageActivity.class : ModsActivity.class;
        Intent i =
                new Intent(a, to).putExtra(EXTRA, m);
        // the page steps open the example mod
        if (local) i.putExtra("mod", "mareshine-example").putExtra("page", "");
        return i;
    }

    /**
     * Position of m in its playlist; a step found in no list gives the last index, which makes
     * open finish with RESULT_DONE.
     */
    private static int index(String m) {
        String[] ms = PLAYLIST(m);
        for (int i = 0; i < ms.length; i++) {
            if (ms[i].equals(m)) return i;
        }
        return ms.length - 1;
    }

    /**
     * Converts dp to pixels with the screen density; at density 2.75, dp(16) is 44 pixels.
     */
    float dp(float dp) { return dp * activity.getResources().getDisplayMetrics().density; }

    /**
     * The focusable main button that padDefault hands out; null until show runs.
     */
    private View mMain; // initial focus
    private View mDrawn;
    /**
     * Time base for tMs; reset by part and by the beforeNext step.
     */
    private long mStart = SystemClock.uptimeMillis();
    private Picture mPicture, mOver, mBeforeNext;
    private long mBeforeNextMs;
    private TextView mHead, mBody;
    /**
     * Each holds { head, body, picture } in that order, as cast by part; mFirst is written by show
     * and mThen by then.
     */
    private Object[] mThen, mFirst;
    /**
     * mInThen is true while the second part is showing; mLeaving is set once navigation starts and
     * is never cleared, since the activity then finishes.
     */
    private boolean mInThen, mLeaving;
    // the panel's buttons, for pad navigation
    private final List<View> mButtons = new ArrayList<>();
    /**
     * The list is live: buttons are appended as they are created (Back, Skip unless last, then the
     * main button).
     */
    List<View> padItems() { return mButtons; }
    void over(Picture p) { mOver = p; }
    // default pad focus: the "Next" / "Got it" button.
    View padDefault() { return mMain; }

    // picture played for ms before the next step opens
    void beforeNext(long ms, Picture scene) { mBeforeNextMs = ms; mBeforeNext = scene; }
    // a step with TWO parts: first Head/Body/Picture, on "Next"
    // into the then content. Back out of that jumps back to part one (not to
    // the step before).
    void then(String head, String body, Picture scene) { mThen = new Object[] { head, body, scene }; }

    /**
     * Needs show to have run, since mHead and the card come from there. Resetting mStart restarts
     * the new picture at tMs 0, and the card, the panel holding mHead, fades in over 350 ms.
     */
    private void part(Object[] p) {
        mHead.setText((String) p[0]);
        mBody.setText((String) p[1]);
        mPicture = (Picture) p[2];
        mStart = SystemClock.uptimeMillis();
        View card = (View) mHead.getParent();
        card.setAlpha(0f);
        card.animate().alpha(1f).setDuration(350).start();
    }

    void show(int gravity, float fraction, Picture scene) {
        show(gravity, fraction, 0, scene);
    }
    /**
     * Picks the text for the current step; the A/B wording in SEARCH and RATE follows
     * MenuKeys.swapped().
     */
    void show(int gravity, float fraction, float bottomDp, Picture scene) {
        String m = step(activity);
        String head, body;
        switch (m) {
            case TOUR_CHOICE:
                head = L.t("You choose");
                body = L.t("The complete tour, only the newest features, or nothing for now."); break;
            case TOUR_ROW:
                head = L.t("Where to find it");
                body = L.t("Settings, OTHER, Tour."); break;
            case SETTINGS:
                head = L.t("Where to find them");
                body = L.t("Settings, MODS, Open mods. In the game, the quick menu has a MODS button too."); break;
            case SEARCH:
                head = L.t("Finding mods");
                body = L.t(MenuKeys.swapped()
                        ? "In SEARCH MODS, tap a mod (or press B). The app downloads it and makes it from your disc. For some mods you pick the downloaded file instead."
                        : "In SEARCH MODS, tap a mod (or press A). The app downloads it and makes it from your disc. For some mods you pick the downloaded file instead."); break;
            case INSTALLED:
                head = L.t("Managing them");
                body = L.t("In INSTALLED, hold a mod (or hold A) to switch it on or off, move it or delete it."); break;
            case RATE:
                head = L.t("Rating mods");
                body = L.t(MenuKeys.swapped()
                        ? "Tap the suns at the top (or press B on them) and give the mod one to five suns. Everyone sees the average of all players' ratings. You can change yours once an hour."
                        : "Tap the suns at the top (or press A on them) and give the mod one to five suns. Everyone sees the average of all players' ratings. You can change yours once an hour."); break;
            case GYRO_SWITCH:
                head = L.t("Switch it on");
                body = L.t("Settings, INPUT, GYROSCOPE: Gyro aiming switches it on or off."); break;
            case GYRO_CALIBRATE:
                head = L.t("If the aim drifts");
                body = L.t("Does FLUDD turn on its own while you hold your phone still? Calibrate gyro shows you step by step how to fix that."); break;
            case GYRO_BEHAVIOR:
                head = L.t("Gyroscope behavior");
                body = L.t("Here you can invert each direction, if the aim moves the wrong way for you."); break;
            case GYRO_SENSITIVITY:
                head = L.t("FLUDD sensitivity");
                body = L.t("Swipe down to FLUDD's sensitivity: the slider goes in steps of 10, and Exact value takes any number."); break;
            case GYRO_LOOK:
                head = L.t("Looking around (Y)");
                body = L.t("Looking around has its own sensitivity. The game lets FLUDD turn only 42 degrees a second, but the view can turn as fast as you like. That is why this one starts at 50%."); break;
            case AB_SWITCH:
                head = L.t("Where to find it");
                body = L.t("Settings, OTHER: Swap A and B in menus."); break;
            // Also reached by PAGE itself, which has no case of its own.
            default: // the mod's page and any other step
                head = L.t("The mod's page");
                body = L.t("ON or OFF at the top, its buttons at the bottom: language, HD textures, website. With a controller, the right stick moves a pointer that A clicks, and the left stick moves between the buttons.");
                break;
        }
        // last is true only for tours other than MODS on their final step: GYRO_LOOK at index 4 of
        // 5 gets "Got it" and no Skip, while RATE still shows Next and Skip, and its Next ends
        // through open.
        String[] list = PLAYLIST(m);
        boolean last = list != MODS && index(m) == list.length - 1;
        show(head, body, last, gravity, fraction, bottomDp, scene);
    }

    private void show(String head, String body, boolean last,
                      int gravity, float fraction, float bottomDp, Picture scene) {
        mPicture = scene;
        // nothing underneath may take focus while the tour panel is shown.
        ViewGroup root = activity.findViewById(android.R.id.content);
        for (int i = 0; i < root.getChildCount(); i++) {
            View c = root.getChildAt(i);
            if (c instanceof ViewGroup)
                ((ViewGroup) c).setDescendantFocusability(
                        ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            c.setFocusable(false);
        }
        FrameLayout layer = new FrameLayout(activity);
        // Full-screen view that draws mPicture and asks for the next frame on every draw, so it
        // animates for as long as it is attached; it consumes every touch so nothing beneath it
        // can be tapped.
        mDrawn = new View(activity) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override
            protected void onDraw(Canvas canvas) {
                if (mPicture != null) mPicture.draw(canvas, paint, SystemClock.uptimeMillis() - mStart);
                postInvalidateOnAnimation();
            }

            @Override
            public boolean onTouchEvent(MotionEvent ev) { return true; } // block

        };
        layer.addView(mDrawn,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable back = new GradientDrawable();
        back.setColor(0xFF0A1B30);
        back.setCornerRadius(dp(12));
        // Rounded dark fill under the dl_panel drawable, so that drawable is drawn on a solid
        // base.
        panel.setBackground(new LayerDrawable(
                new Drawable[] { back, activity.getDrawable(R.drawable.dl_panel) }));
        int p = Math.round(dp(16));
        panel.setPadding(p, Math.round(dp(12)), p, Math.round(dp(12)));
        panel.setClickable(true);
        // Kept so that back can restore the first part after a then part.
        mFirst = new Object[] { head, body, scene };
        mHead = new TextView(activity);
        mHead.setText(head);
        mHead.setTextColor(0xFFFFC531);
        mHead.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        mHead.setTextSize(20);
        panel.addView(mHead);
        mBody = new TextView(activity);
        mBody.setText(body);
        mBody.setTextColor(0xFFF4F8FF);
        mBody.setTextSize(15);
        mBody.setPadding(0, Math.round(dp(4)), 0, Math.round(dp(8)));
        panel.addView(mBody);
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.END);
        // Back: one keypress earlier (second part -> first -> step before).
        // First part of the first step: Back leaves the tour.
        row.addView(button(L.t("Back"), false, this::back), params());
        // mid step "Skip": abort the tour right away.
        // On the last step "Got it" already finishes it.
        if (!last) row.addView(button(L.t("Skip"), false, this::end), params());
        // "Got it" runs end and finishes without a result of its own; "Next" runs next.
        mMain = button(L.t(last ? "Got it" : "Next"), true, last ? this::end : this::next);
        row.addView(mMain, params());
        panel.addView(row);
        // The panel takes a fraction of the screen width, e.g. 1080 pixels at fraction 0.6 gives
        // 648.
        int width = Math.round(activity.getResources().getDisplayMetrics().widthPixels * fraction);
        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
        // 18 dp margin on every side, with bottomDp added below to lift the panel.
        int m = Math.round(dp(18));
        lp.setMargins(m, m, m, Math.round(dp(bottomDp)) + m);
        layer.addView(panel, lp);
        // overlay on top of the panel, drawn in the coordinates of mDrawn
        View front = new View(activity) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                if (mOver != null) {
                    int[] o = new int[2], w = new int[2];
                    getLocationInWindow(o);
                    mDrawn.getLocationInWindow(w);
                    canvas.translate(w[0] - o[0], w[1] - o[1]);
                    mOver.draw(canvas, paint, SystemClock.uptimeMillis() - mStart);
                }
                postInvalidateOnAnimation();
            }

        };
        front.setClickable(false);
        front.setFocusable(false);
        layer.addView(front, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        activity.addContentView(layer,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        // fade in, then focus the main button
        layer.setAlpha(0f);
        layer.animate().alpha(1f).setDuration(400).start();
        // Posted so that focus is requested once the new views are attached and laid out.
        mMain.post(mMain::requestFocus);
    }

    private LinearLayout.LayoutParams params() {
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        // 6 dp gap to the left of each button.
        lp.setMargins(Math.round(dp(6)), 0, 0, 0);
        return lp;
    }

    /**
     * Every button built here is added to mButtons. The primary one gets a rounded fill whose 2 dp
     * light stroke appears only while it has focus; both min-width setters are zeroed so short
     * labels stay narrow.
     */
    private Button button(String text, boolean primary, Runnable action) {
        Button b = new Button(activity);
        b.setText(text);
        b.setAllCaps(true);
        b.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        b.setTextSize(15);
        b.setStateListAnimator(null);
        // no minimum width
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(Math.round(dp(18)), Math.round(dp(8)), Math.round(dp(18)), Math.round(dp(8)));
        if (primary) {
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(10));
            bg.setColor(0xFFFFA41C);
            b.setBackground(bg);
            // focus ring
            b.setOnFocusChangeListener(
                    (v, has) -> bg.setStroke(has ? Math.round(dp(2)) : 0, 0xFFFFF3C4));
            b.setTextColor(0xFF0A1B30);
        } else {
            b.setBackgroundResource(R.drawable.dl_row);
            b.setTextColor(0xFFF4F8FF);
        }
        b.setOnClickListener(v -> action.run());
        mButtons.add(b);
        return b;
    }

    /**
     * With a then part, the first Next only switches content and the second one leaves.
     */
    private void next() {
        // pressing "Next" twice shouldn't open two steps
        if (mLeaving) return;
        // first part next -> into the then content instead of the next step
        if (mThen != null && !mInThen) {
            mInThen = true;
            part(mThen);
            return;
        }
        mLeaving = true;
        // play the beforeNext picture first, then open the next step
        if (mBeforeNext != null) {
            mPicture = mBeforeNext;
            mStart = SystemClock.uptimeMillis();
            activity.getWindow().getDecorView().postDelayed(this::open, mBeforeNextMs);
            return;
        }
        open();
    }

    /**
     * On the last position it finishes with RESULT_DONE. Otherwise it opens the next step and
     * finishes this one, so only one tour activity stays on the stack, and the crossfade replaces
     * the default transition.
     */
    private void open() {
        String[] list = PLAYLIST(step(activity));
        if (index(step(activity)) == list.length - 1) {
            activity.setResult(RESULT_DONE);
            activity.finish();
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            return;
        }
        activity.startActivity(intent(activity, list, index(step(activity)) + 1).addFlags(
                        Intent.FLAG_ACTIVITY_FORWARD_RESULT));
        activity.finish();
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * From a then part, Back only restores the first part. Otherwise, at index 0 it sets
     * RESULT_BACK and finishes; else it opens the step before, e.g. from GYRO_CALIBRATE (1) it
     * opens GYRO_SWITCH (0), whose first part is shown.
     */
    private void back() {
        if (mLeaving) return;
        if (mInThen) {
            mInThen = false;
            part(mFirst);
            return;
        }
        mLeaving = true;
        int ch = index(step(activity));
        if (ch == 0) activity.setResult(RESULT_BACK);
        else
            activity.startActivity(intent(activity, PLAYLIST(step(activity)), ch - 1).addFlags(
                            Intent.FLAG_ACTIVITY_FORWARD_RESULT));
        activity.finish();
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Leaves the tour without starting another step and sets no result here.
     */
    private void end() {
        if (mLeaving) return;
        mLeaving = true;
        activity.finish();
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    // a shown view's bounds in the coordinates of mDrawn; null if not shown.
    RectF rectOf(View anchor) {
        if (anchor == null || !anchor.isShown() || mDrawn == null) return null;
        int[] a = new int[2], w = new int[2];
        anchor.getLocationInWindow(a);
        mDrawn.getLocationInWindow(w);
        return new RectF(a[0] - w[0], a[1] - w[1],
                a[0] - w[0] + anchor.getWidth(), a[1] - w[1] + anchor.getHeight());
    }

    // first view in the tree whose trimmed text equals text, ignoring case.
    static View withText(View root, String text) {
        if (root instanceof TextView
                && ((TextView) root).getText().toString().trim().equalsIgnoreCase(text))
            return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View hit = withText(((ViewGroup) root).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    // what a click would reach: up the parents to the first clickable.
    static View pressable(View v) {
        for (View x = v; x != null;
             x = (x.getParent() instanceof View) ? (View) x.getParent() : null) {
            if (x.isClickable()) return x;
        }
        return v;
    }

    // dl_row in its focused state, drawn over the area
    void focused(Canvas canvas, RectF area) { focused(canvas, area, 1f); }
    /**
     * alpha 0..1 becomes 0..255; nothing is drawn when the drawable can't be loaded.
     */
    void focused(Canvas canvas, RectF area, float alpha) {
        Drawable d = activity.getDrawable(R.drawable.dl_row);
        if (d == null) return;
        d.setAlpha(Math.round(alpha * 255));
        d.setState(new int[] { android.R.attr.state_focused });
        d.setBounds(new Rect(Math.round(area.left), Math.round(area.top),
                Math.round(area.right), Math.round(area.bottom)));
        d.draw(canvas);
    }

    // a finger: large pale disc with a ring, press draws a progress arc
    void finger(Canvas canvas, Paint paint, float x, float y, float alpha, boolean down, float press) {
        if (alpha <= 0f) return;
        float r = dp(down ? 20 : 24);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor((Math.round(110 * alpha) << 24) | 0xffffff);
        canvas.drawCircle(x, y, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setColor((Math.round(230 * alpha) << 24) | 0xffffff);
        canvas.drawCircle(x, y, r, paint);
        if (press > 0) {
            paint.setStrokeWidth(dp(3));
            paint.setColor(0xFFFFC531);
            canvas.drawArc(new RectF(x - r - dp(8), y - r - dp(8), x + r + dp(8), y + r + dp(8)),
                    -90, 360 * Math.min(1f, press), false, paint);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    // controller: a small cursor instead of a big finger
    void pointer(Canvas canvas, Paint paint, float x, float y) {
        float r = dp(14);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x73ffffff);
        canvas.drawCircle(x, y, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r / 6f);
        paint.setColor(0x99000000);
        canvas.drawCircle(x, y, r, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    // click ripple, p from 0 to 1
    void click(Canvas canvas, Paint paint, float x, float y, float p) {
        if (p < 0 || p > 1) return;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setColor((Math.round((1 - p) * 200) << 24) | 0xffffff);
        canvas.drawCircle(x, y, dp(8) + dp(18) * p, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws a dark pill half the text width plus 12 dp to each side of x, from 15 dp above y to 9
     * dp below, and centres the text on x. The paint keeps this typeface, size and alignment
     * afterwards.
     */
    void label(Canvas canvas, Paint paint, String text, float x, float y, int color) {
        paint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        paint.setTextSize(dp(15));
        paint.setTextAlign(Paint.Align.CENTER);
        float w = paint.measureText(text) / 2 + dp(12);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xCC0A1B30);
        canvas.drawRoundRect(new RectF(x - w, y - dp(15), x + w, y + dp(9)),
                dp(10), dp(10), paint);
        paint.setColor(color);
        canvas.drawText(text, x, y + dp(1), paint);
    }

    /**
     * c is cut to a whole number of milliseconds; t 5300 with c 2000 gives 1300 / 2000 = 0.65.
     */
    static float loop(long t, float c) { return (t % (long) c) / c; } // 0..1 cycle
    /**
     * Smoothstep between s and e, clamped to 0..1: with s 0.4 and e 0.6, rel 0.45 gives f 0.25 and
     * 0.15625.
     */
    static float ease(float rel, float s, float e) {
        float f = Math.max(0f, Math.min(1f, (rel - s) / (e - s)));
        return f * f * (3 - 2 * f);
    }

    // a finger tapping the centre of rect around pressAt, with a click ripple
    void tap(Canvas canvas, Paint paint, RectF rect, float rel, float pressAt) {
        if (rect == null) return;
        float alpha = rel < pressAt - 0.25f ? 0f : rel < pressAt - 0.15f ? (rel - pressAt + 0.25f) / 0.1f : rel < pressAt + 0.15f ? 1f : Math.max(0f, 1f - (rel - pressAt - 0.15f) / 0.1f);
        finger(canvas, paint, rect.centerX(), rect.centerY(), alpha, rel >= pressAt && rel < pressAt + 0.08f, 0f);
        if (rel >= pressAt && rel < pressAt + 0.2f) click(canvas, paint, rect.centerX(), rect.centerY(), (rel - pressAt) / 0.2f);
    }
}
