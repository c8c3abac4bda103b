package io.github.zaltavel.mareshine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.RoundedCorner;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Base activity for the app's screens: UI scaling, safe-area padding, winter snow and
 * gamepad navigation. */
public class AppActivity extends Activity {
	/** Tag of the message line in a choice dialog. */
	static final String CHOICE_MESSAGE = "choice_message";
	/** Factor applied to the reference size on touch devices. */
	static final float TOUCH_SIZE = 0.8f;
	/** Reference screen size in dp. */
	static final int REF_WIDTH_DP = 960;
	static final int REF_HEIGHT_DP = 540;
	/** Minimum inset kept on every side of a touch screen, in dp. */
	static final int TOUCH_MARGIN_DP = 12;

	@Override protected void onResume() {
		super.onResume();
		MenuKeys.load(this);
		// mWinter is set in onPostCreate, which runs before onResume; the keys are reloaded on
		// each resume.
		if (mWinter) { Winter.screenShown(this); updateSnow(); }}

	@Override protected void onPause() {
		super.onPause();
		// screenHidden pairs with the screenShown in onResume under the same flag.
		if (mWinter) Winter.screenHidden();
		// A direction held while the screen is left repeats no more.
		mPadVert = 0;
		mPadRepeat.removeCallbacks(mPadRepeatStep); }

	/** The falling snow overlay, or null. */
	private SnowView mSnow;
	/** Whether winter effects run on this screen. */
	private boolean mWinter;

	@Override public boolean dispatchTouchEvent(MotionEvent e) {
		// the snow reacts to touches, which still go on to the screen
		if (mSnow != null) mSnow.touch(e);
		return super.dispatchTouchEvent(e); }

	/** The falling snow, when this screen has winter on, or null. */
	SnowView snow() { return mSnow; }

	/** Applies changed winter settings to this screen. */
	void updateWinter() {
		if (!mWinter) return;
		updateSnow();
		Winter.updateMusic(this); }

	/** Adds the snow overlay to the decor view when the settings want snow, removes it
	 * otherwise. */
	private void updateSnow() {
		final boolean want = Winter.snow(Settings.read(this));
		if (want && mSnow == null) {
			mSnow = new SnowView(this);
			// Added last to the decor, the snow draws above the content; the decor takes
			// FrameLayout parameters.
			ViewGroup decor = (ViewGroup) getWindow().getDecorView();
			decor.addView(mSnow, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); }
		else if (!want && mSnow != null) {
			((ViewGroup) mSnow.getParent()).removeView(mSnow);
			mSnow = null; }}

	@Override protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		Configuration pin = scaledConfiguration(base);
		// This must run here, before anything reads this activity's resources; the size is
		// measured from the base context because this one is not set up yet.
		if (pin != null) applyOverrideConfiguration(pin); }

	/** Whether this device has a touchscreen. */
	static boolean isTouch(Context c) {
		return c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN); }

	/** The insets of system bars and display cutout, widened on touch devices by a margin
	 * and the rounded display corners. */
	static int[] safeArea(Context c, WindowInsets in, float density) {
		int[] a = new int[4];                                 // left, top, right, bottom
		// Visibility is ignored so the padding does not jump when hidden bars are swiped in for a
		// moment.
		if (Build.VERSION.SDK_INT >= 30) {
			Insets bars = in.getInsetsIgnoringVisibility(
				WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
			a[0] = bars.left; a[1] = bars.top; a[2] = bars.right; a[3] = bars.bottom; }
		else {
			a[0] = in.getStableInsetLeft(); a[1] = in.getStableInsetTop();
			a[2] = in.getStableInsetRight(); a[3] = in.getStableInsetBottom();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
				&& in.getDisplayCutout() != null) {
				DisplayCutout cutout = in.getDisplayCutout();
				a[0] = Math.max(a[0], cutout.getSafeInsetLeft());
				a[1] = Math.max(a[1], cutout.getSafeInsetTop());
				a[2] = Math.max(a[2], cutout.getSafeInsetRight());
				a[3] = Math.max(a[3], cutout.getSafeInsetBottom()); }}
		if (isTouch(c)) {
			// keep controls clear of the screen edge and its rounded corners
			int pad = Math.round(TOUCH_MARGIN_DP * density);
			if (Build.VERSION.SDK_INT >= 31) {
				int radius = 0;
				for (int corner : new int[]{
					RoundedCorner.POSITION_TOP_LEFT,
					RoundedCorner.POSITION_TOP_RIGHT,
					RoundedCorner.POSITION_BOTTOM_LEFT,
					RoundedCorner.POSITION_BOTTOM_RIGHT}) {
					RoundedCorner rc = in.getRoundedCorner(corner);
					if (rc != null) radius = Math.max(radius, rc.getRadius()); }
				// At least 0.3 of the largest corner radius: a 120 px radius gives 36 px, the same
				// as 12 dp at density 3.
				pad = Math.max(pad, Math.round(radius * 0.3f)); }
			for (int i = 0; i < 4; i++) a[i] = Math.max(a[i], pad); }
		return a; }

	/** A configuration that lowers the density so the reference size fits the safe area of
	 * the screen, and caps the font scale at 1; null when no change is needed. */
	static Configuration scaledConfiguration(Context c) {
		Configuration base = c.getResources().getConfiguration();
		DisplayMetrics dm = c.getResources().getDisplayMetrics();
		int w, h;
		WindowManager wm = c.getSystemService(WindowManager.class);
		if (Build.VERSION.SDK_INT >= 30 && wm != null) {
			WindowMetrics m = wm.getMaximumWindowMetrics();
			Rect full = m.getBounds();
			int[] safe = safeArea(c, m.getWindowInsets(), dm.density);
			w = full.width() - safe[0] - safe[2]; h = full.height() - safe[1] - safe[3];
			// portrait bounds: subtract the insets as they fall in landscape
			if (full.height() > full.width()) { w = full.width() - safe[1] - safe[3];
				h = full.height() - safe[0] - safe[2]; }}
		else { w = dm.widthPixels; h = dm.heightPixels; }
		int longer = Math.max(w, h), shorter = Math.min(w, h);
		float touch = isTouch(c) ? TOUCH_SIZE : 1f;
		// Worked example: a touch screen with a 2200 × 1000 px safe area at density 3 fits 768 ×
		// 432 dp, so cfg = min(3, 2200/768, 1000/432) = 2.315, which gives 370 dpi, 950 dp wide
		// and 432 dp high.
		float cfg = Math.min(dm.density,
			Math.min(longer / (REF_WIDTH_DP * touch), shorter / (REF_HEIGHT_DP * touch)));
		// The 0.001 tolerance keeps float rounding from forcing an override that changes nothing;
		// null is returned only when the density already fits and the font scale is not above 1.
		if (cfg >= dm.density - 0.001f && base.fontScale <= 1f) return null;
		Configuration s = new Configuration();
		// Kept at least 1 so a zero or tiny safe area cannot yield a zero densityDpi.
		s.densityDpi = Math.max(1, Math.round(160 * cfg));
		s.fontScale = Math.min(base.fontScale, 1f);
		s.screenWidthDp = Math.round(longer / cfg);
		// Both dp heights come from the shorter side and the width from the longer, so the
		// reported size is always landscape-shaped whatever the screen's orientation.
		s.smallestScreenWidthDp = s.screenHeightDp = Math.round(shorter / cfg);
		return s; }

	@Override protected void onPostCreate(Bundle s) {
		super.onPostCreate(s);
		// Winter shows only on screens padded clear of the system UI.
		mWinter = keepClearOfSystemUi() && Winter.shownOn(this);
		View content = findViewById(android.R.id.content);
		if (content != null && keepClearOfSystemUi()) {
			// the padding insets the content, so its background is copied onto the padded
			// view to still fill the whole screen
			if (content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0) {
				Drawable bg = ((ViewGroup) content).getChildAt(0).getBackground();
				// A new drawable from the constant state keeps the two views from sharing drawable
				// state.
				if (bg != null && bg.getConstantState() != null)
					content.setBackground(bg.getConstantState().newDrawable()); }
			content.setOnApplyWindowInsetsListener((v, in) -> {
				int[] a = safeArea(this, in, getResources().getDisplayMetrics().density);
				v.setPadding(a[0], a[1], a[2], a[3]);
				return in; });
			// This makes the listener run now instead of waiting for the next inset change.
			content.requestApplyInsets(); }
		hideSystemBars(); }

	/** Whether the content is padded clear of the system UI; winter effects show only on
	 * such screens. */
	protected boolean keepClearOfSystemUi() { return true; }

	@Override public void onWindowFocusChanged(boolean focus) {
		super.onWindowFocusChanged(focus);
		// Losing focus, for example to a dialog, hides the cursor and cancels its touch.
		if (focus) hideSystemBars(); else hideCursor(); }

	/** Hides the status and navigation bars and makes them appear transiently, so that
	 * the app does not use up screen space. */
	@SuppressWarnings("deprecation")
	protected void hideSystemBars() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowManager.LayoutParams attr = getWindow().getAttributes();
			// Content may lay out under the cutout; safeArea padding keeps it clear.
			attr.layoutInDisplayCutoutMode =
				WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			getWindow().setAttributes(attr); }
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			getWindow().setDecorFitsSystemWindows(false);
			WindowInsetsController c = getWindow().getInsetsController();
			if (c != null) {
				c.hide(WindowInsets.Type.systemBars());
				c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); }}
		else getWindow().getDecorView().setSystemUiVisibility(
			View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_STABLE); }

	/** A button that closes the screen. */
	TextView closeButton() {
		TextView b = new TextView(this);
		b.setText("\u2715");
		b.setTextColor(Color.WHITE);
		b.setTextSize(24);
		int p = Math.round(8 * getResources().getDisplayMetrics().density);
		b.setPadding(p * 2, p, p * 2, p);
		// Not focusable, so gamepad navigation never lands on it.
		b.setFocusable(false);
		b.setBackgroundResource(R.drawable.dl_tab);
		b.setContentDescription(L.t("Close"));
		b.setOnClickListener(v -> finish());
		return b; }

	/** A dialog listing the options and Cancel; picking an entry closes the dialog and runs
	 * its action.
	 * @param message an optional line between title and list
	 * @return the shown dialog */
	Dialog choice(String title, String message, String[] options, Runnable[] onSel) {
		return choice(title, message, options, onSel, null); }

	/** As <code>choice</code>, with entries that can be shown dimmed.
	 * @param disabled marks the dimmed entries, or null when none are */
	Dialog choice(String title, String message, String[] options, Runnable[] onSel,
		boolean[] disabled) {
		float density = getResources().getDisplayMetrics().density;
		Dialog dialog = new MenuDialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundResource(R.drawable.dl_panel);
		int padH = Math.round(20 * density), padV = Math.round(14 * density);
		content.setPadding(padH, padV, padH, padV);
		TextView heading = new TextView(this);
		heading.setText(title);
		heading.setTextColor(0xFFFFC93C);
		heading.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
		heading.setTextSize(22);
		content.addView(heading);
		if (message != null) {
			TextView body = new TextView(this);
			body.setText(message);
			body.setTextColor(getColor(R.color.dl_dim));
			body.setTextSize(14);
			body.setPadding(0, Math.round(4 * density), 0, Math.round(6 * density));
			// lets choiceProgress find and update this line
			body.setTag(CHOICE_MESSAGE);
			content.addView(body); }
		// The caller's array stays unchanged; Cancel is always the last entry.
		options = Arrays.copyOf(options, options.length + 1);
		options[options.length - 1] = L.t("Cancel");
		// more than five entries go into a scroll area of fixed height
		LinearLayout listParent = content;
		// The count includes Cancel, so five options plus Cancel already scroll in a 216 dp area.
		if (options.length > 5) {
			ScrollView scroll = new ScrollView(this);
			LinearLayout column = new LinearLayout(this);
			column.setOrientation(LinearLayout.VERTICAL);
			scroll.addView(column);
			scroll.setScrollbarFadingEnabled(false);
			listParent = column;
			content.addView(scroll, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, Math.round(216 * density))); }
		View first = null;
		for (int idx = 0; idx < options.length; idx++) {
			// Cancel, and any entry without a matching action, only closes the dialog.
			final Runnable action = idx < onSel.length ? onSel[idx] : null;
			TextView button = new TextView(this);
			button.setText(options[idx]);
			boolean blocked = disabled != null && idx < disabled.length && disabled[idx];
			// Cancel and blocked entries are drawn in the dim colour.
			button.setTextColor(idx < options.length - 1 && !blocked ? 0xFFFFFFFF : getColor(R.color.dl_dim));
			if (blocked) button.setAlpha(0.5f);
			button.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
			button.setTextSize(18);
			button.setPadding(padV, Math.round(10 * density),
				padV, Math.round(10 * density));
			button.setFocusable(true);
			button.setBackgroundResource(R.drawable.dl_menu_item);
			button.setOnClickListener(v -> { dialog.dismiss(); if (action != null) action.run(); });
			listParent.addView(button, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			if (first == null) first = button; }
		dialog.setContentView(content);
		dialog.setCanceledOnTouchOutside(true);
		Window w = dialog.getWindow();
		// not focusable while showing, so the system bars stay hidden; the dialog takes the
		// activity's UI visibility and then becomes focusable again
		if (w != null) {
			w.setBackgroundDrawable(new ColorDrawable(0x00000000));
			w.setLayout(Math.round(420 * density), WindowManager.LayoutParams.WRAP_CONTENT);
			w.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE); }
		dialog.show();
		// The decor view exists only after show, so the UI visibility is copied here.
		if (w != null) { w.getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
			w.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE); }
		// This gives gamepad navigation a starting point.
		if (first != null) first.requestFocus();
		return dialog; }

	/** Downloads the winter music if winter is on and it is not complete yet, showing the
	 * progress in a dialog; runs the continuation once that dialog closes, or at once when
	 * nothing needs downloading. */
	void fetchWinterMusic(Runnable then) {
		if (!Winter.on(Settings.read(this)) || WinterMusic.complete(this)) {
			if (then != null) then.run(); return; }
		WinterMusic.fetchIfNeeded(this);
		final String head = L.t("Downloading the winter music…");
		final Dialog dlg = choice(L.t("Winter music"), head,
			new String[0], new Runnable[0]);
		// A one-element array lets the lambda change the flag.
		final boolean[] fired = { false };
		// the continuation runs only once
		final Runnable done = () -> {
			if (fired[0]) return;
			fired[0] = true;
			if (then != null) then.run(); };
		// Every way the dialog closes, whether Cancel, an outside tap or the poll, goes through
		// this listener.
		dlg.setOnDismissListener(d -> done.run());
		final long started = SystemClock.uptimeMillis();
		final Handler poll = new Handler(Looper.getMainLooper());
		poll.post(new Runnable() {
			@Override public void run() {
				// The poll ends once the dialog is closed.
				if (!dlg.isShowing()) return;
				long d = WinterMusic.done(), t = WinterMusic.total();
				boolean active = WinterMusic.running();
				if (t > 0) {
					// a finished and complete download shows as 100 percent
					if (!active && WinterMusic.complete(AppActivity.this)) d = t;
					// Clamping keeps the percentage at most 100 and the fraction at most 1.
					d = Math.min(d, t);
					// Worked example: 3,500,000 of 10,000,000 bytes shows "35 %  ·  3.5 / 10.0 MB"
					// and a 0.35 bar; Locale.ROOT fixes the decimal point.
					choiceProgress(dlg, head + "\n" + String.format(Locale.ROOT, "%d %%  ·  %.1f / %.1f MB",
						100 * d / t, d / 1e6, t / 1e6), d / (float) t); }
				// the dialog stays up at least 1.2 seconds
				if (!active && SystemClock.uptimeMillis() - started >= 1200) {
					// The music is updated before dismissing, so it is set up before the
					// continuation runs.
					Winter.updateMusic(AppActivity.this);
					dlg.dismiss(); return; }
				poll.postDelayed(this, 150); }}); }

	/** Sets a choice dialog's message line and, unless the fraction is negative, a progress
	 * bar below it. */
	static void choiceProgress(Dialog dlg, String line, float fraction) {
		if (dlg == null || dlg.getWindow() == null) return;
		View v = dlg.getWindow().getDecorView().findViewWithTag(CHOICE_MESSAGE);
		if (!(v instanceof TextView)) return;
		((TextView) v).setText(line);
		if (fraction < 0) return;
		ViewGroup container = (ViewGroup) v.getParent();
		// Found by tag, so repeated calls reuse one bar placed just after the message.
		ProgressBar bar = container.findViewWithTag("choice_bar");
		if (bar == null) {
			bar = new ProgressBar(dlg.getContext(), null, android.R.attr.progressBarStyleHorizontal);
			bar.setTag("choice_bar");
			bar.setMax(1000);
			bar.setProgressTintList(ColorStateList.valueOf(0xFFFFC531));
			container.addView(bar, container.indexOfChild(v) + 1,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					Math.round(14 * dlg.getContext().getResources().getDisplayMetrics().density))); }
		// Worked example: a fraction of 0.35 sets 350 of 1000; out-of-range values clamp to 0 or
		// 1000.
		bar.setProgress(Math.round(1000 * Math.max(0, Math.min(1, fraction)))); }

	/** The share of done in total as a percentage suffix, or empty when the total is
	 * unknown. */
	static String pct(long done, long total) {
		// Integer division, capped at 100: 50 of 200 gives "  ·  25 %".
		return total > 0 ? "  ·  " + Math.min(100, 100 * done / total) + " %" : ""; }

	/** Shows a full-screen scrim with a panel 620 dp wide and full height, centred on top of
	 * it and headed by the title and a close button. A tap beside the panel closes the screen.
	 * Returns the panel for the screen's own content. */
	LinearLayout panelScreen(String heading) {
		float density = getResources().getDisplayMetrics().density;
		FrameLayout scrim = new FrameLayout(this);
		scrim.setBackgroundResource(R.drawable.dl_scrim_strong);
		LinearLayout panel = new LinearLayout(this);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundResource(R.drawable.dl_panel);
		int padH = Math.round(20 * density), padV = Math.round(14 * density);
		panel.setPadding(padH, padV, padH, padV);
		FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(
			Math.round(620 * density), ViewGroup.LayoutParams.MATCH_PARENT);
		plp.gravity = Gravity.CENTER;
		plp.topMargin = plp.bottomMargin = Math.round(16 * density);
		scrim.addView(panel, plp);
		LinearLayout head = new LinearLayout(this);
		head.setOrientation(LinearLayout.HORIZONTAL);
		head.setGravity(Gravity.CENTER_VERTICAL);
		TextView title = new TextView(this);
		title.setText(heading);
		title.setTextColor(0xFFFFC93C);
		title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
		title.setTextSize(24);
		head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		head.addView(closeButton());
		panel.addView(head);
		closeOnOutsideTap(this, scrim, panel);
		setContentView(scrim);
		return panel; }

	/** Closes the activity on a tap on <code>under</code> outside <code>panel</code>. */
	static void closeOnOutsideTap(Activity a, View under, View panel) {
		// A clickable panel consumes its own taps, so they do not reach under and close the
		// screen.
		panel.setClickable(true);
		under.setOnClickListener(v -> a.finish()); }

	/** One step of gamepad navigation along the items returned by {@link #padItems}, or by
	 * focus search when the screen gives none.
	 * @param dir -1 up, +1 down
	 * @return whether the step was handled */
	protected boolean onPadMove(int dir) {
		List<View> items = padItems();
		View focus = getCurrentFocus();
		if (items == null) {
			if (focus == null) return false;
			View next = focus.focusSearch(dir < 0 ? View.FOCUS_UP : View.FOCUS_DOWN);
			// requestFocusFromTouch focuses even when the window is in touch mode.
			if (next != null) next.requestFocusFromTouch();
			return true; }
		List<View> shown = new ArrayList<>();
		for (View v : items)
			if (v != null && v.isShown() && v.isFocusable()) shown.add(v);
		// With no reachable item the key is still consumed.
		if (shown.isEmpty()) return true;
		int at = -1;
		// the focus may be on an item or inside one
		for (int i = 0; i < shown.size() && focus != null; i++) {
			View it = shown.get(i);
			// The last matching item wins.
			if (it == focus || (it instanceof ViewGroup && isDescendant((ViewGroup) it, focus))) at = i; }
		// with the focus outside the items, go to the screen's default item if it has one
		View seed = padDefault();
		if (at < 0 && seed != null && shown.contains(seed)) { seed.requestFocusFromTouch(); return true; }
		// There is no wrap-around: the step stops at the first and last items, and focus outside
		// the items goes to the first.
		View next = shown.get(at < 0 ? 0 : Math.max(0, Math.min(shown.size() - 1, at + dir)));
		next.requestFocusFromTouch();
		return true; }

	/** Whether the view lies inside the group. */
	private static boolean isDescendant(ViewGroup group, View focus) {
		for (ViewParent p = focus.getParent(); p != null; p = p.getParent())
			if (p == group) return true;
		return false; }

	/** Focuses the first shown, focusable pad item. */
	protected void padFocusFirst() {
		List<View> items = padItems();
		if (items == null) return;
		for (View v : items)
			if (v != null && v.isShown() && v.isFocusable()) { v.requestFocusFromTouch(); break; }}

	/** The items the gamepad's up and down step between, in order; a group counts as one
	 * item.
	 * @return the items, or null to use the system's focus search */
	protected List<View> padItems() { return null; }

	/** The item to focus when the focus is outside the pad items, or null for the first. */
	protected View padDefault() { return null; }

	/** Whether the right stick moves an on-screen cursor. */
	protected boolean usesPadCursor() { return false; }

	/** Whether gamepad navigation is on for this screen. */
	protected boolean usesPadNav() { return false; }

	/** The on-screen cursor moved by the right stick; null until first shown. */
	private View mCursor;
	private float mCursorX = -1, mCursorY;
	private long mCursorFrame, mCursorLastUse, mCursorDownTime;
	/** Whether the cursor is shown. */
	private boolean mCursorShown;
	/** Whether the cursor's touch is pressed. */
	private boolean mCursorDown;
	/** The right stick's tilt along each axis, with the dead zone removed. */
	private float mStickX, mStickY;
	/** The directions last reported by hat or left stick. */
	private int mPadHatX, mPadVert;
	private final Handler mPadRepeat = new Handler(Looper.getMainLooper());
	private final Runnable mPadRepeatStep = new Runnable() {
		@Override public void run() {
			// A zero direction ends the repetition.
			if (mPadVert == 0) return;
			onPadMove(mPadVert);
			mPadRepeat.postDelayed(this, 120); }}; // repeats while held

	/** Moves the cursor every frame while the stick is tilted, and hides it after four
	 * seconds without use. */
	private final Runnable mCursorStep = new Runnable() {
		@Override public void run() {
			if (!mCursorShown) return;
			long now = SystemClock.uptimeMillis();
			// capped so a late frame does not make the cursor jump
			float dt = Math.min(0.05f, (now - mCursorFrame) / 1000f);
			mCursorFrame = now;
			View decor = getWindow().getDecorView();
			if (mStickX == 0 && mStickY == 0) {
				// A held touch keeps the cursor visible past the four seconds.
				if (!mCursorDown && now - mCursorLastUse > 4000) { hideCursor(); return; }}
			else {
				// full tilt crosses the screen width in under a second; the square gives
				// finer control near rest
				float v = 1.1f * decor.getWidth();
				mCursorX = Math.max(0, Math.min(decor.getWidth() - 1,
					mCursorX + mStickX * Math.abs(mStickX) * v * dt));
				mCursorY = Math.max(0, Math.min(decor.getHeight() - 1,
					mCursorY + mStickY * Math.abs(mStickY) * v * dt));
				placeCursor();
				if (mCursorDown) cursorTouch(MotionEvent.ACTION_MOVE);
				mCursorLastUse = now; }
			// This shares mPadRepeat's handler; roughly 60 steps per second.
			mPadRepeat.postDelayed(this, 16); }}; // about one frame apart

	private void cursorStick(float x, float y) {
		// dead zone of 0.2, the rest rescaled to [-1,1]
		mStickX = Math.abs(x) < 0.2f
			? 0 : (x - Math.signum(x) * 0.2f) / 0.8f;
		mStickY = Math.abs(y) < 0.2f
			? 0 : (y - Math.signum(y) * 0.2f) / 0.8f;
		if ((mStickX != 0 || mStickY != 0) && !mCursorShown) showCursor(); }

	private void showCursor() {
		ViewGroup decor = (ViewGroup) getWindow().getDecorView();
		if (mCursor == null) {
			float r = 14 * getResources().getDisplayMetrics().density;
			mCursor = new View(this) {
				private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
				private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
				{ fill.setColor(0x73FFFFFF); ring.setColor(0x99000000);
					ring.setStyle(Paint.Style.STROKE); ring.setStrokeWidth(r / 6); }
				@Override protected void onDraw(Canvas c) {
					// The view is square, so its width serves as both centre coordinates.
					c.drawCircle(getWidth() / 2f, getWidth() / 2f, r, fill);
					c.drawCircle(getWidth() / 2f, getWidth() / 2f, r, ring); }};
			mCursor.setFocusable(false);
			mCursor.setClickable(false);
			mCursor.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			// The side leaves room for the ring's stroke, which reaches r/12 beyond the radius on
			// each side.
			int s = Math.round(r * 2 + r / 3);
			decor.addView(mCursor, new FrameLayout.LayoutParams(s, s));
			// The high elevation, together with bringToFront, keeps the cursor above the snow and
			// the content.
			mCursor.setElevation(1000);
		}
		// starts in the middle of the screen
		if (mCursorX < 0) { mCursorX = decor.getWidth() / 2f; mCursorY = decor.getHeight() / 2f; }
		mCursor.bringToFront();
		mCursor.setVisibility(View.VISIBLE);
		mCursorShown = true;
		placeCursor();
		mCursorFrame = mCursorLastUse = SystemClock.uptimeMillis();
		// Clearing first keeps a single frame loop running.
		mPadRepeat.removeCallbacks(mCursorStep);
		mPadRepeat.post(mCursorStep); }

	/** Moves the cursor view to the tracked screen coordinates. */
	private void placeCursor() {
		if (mCursor == null) return;
		mCursor.setTranslationX(mCursorX - mCursor.getWidth() / 2f);
		mCursor.setTranslationY(mCursorY - mCursor.getHeight() / 2f); }

	/** Hides the cursor, cancelling a touch it still holds. */
	private void hideCursor() {
		if (mCursorDown) cursorTouch(MotionEvent.ACTION_CANCEL);
		mCursorShown = false;
		mPadRepeat.removeCallbacks(mCursorStep);
		if (mCursor != null) mCursor.setVisibility(View.GONE); }

	/** Sends a touch event at the cursor's position to the screen. */
	private void cursorTouch(int action) {
		long t = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) mCursorDownTime = t;
		// Every event of one press carries the down time of its ACTION_DOWN, as a gesture needs.
		MotionEvent e = MotionEvent.obtain(mCursorDownTime, t, action, mCursorX, mCursorY, 0);
		e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		// UP and CANCEL clear the pressed state, so hideCursor sends no second cancel.
		mCursorDown = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
		mCursorLastUse = t;
		// This calls super directly, so the snow does not see the cursor's own touches.
		super.dispatchTouchEvent(e);
		e.recycle(); }

	@Override public boolean dispatchGenericMotionEvent(MotionEvent motionEvent) {
		// hat and left stick navigate like the arrow keys; the right stick moves the cursor
		if (usesPadNav() && motionEvent.isFromSource(InputDevice.SOURCE_JOYSTICK)
			&& motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
			int hat = Math.round(motionEvent.getAxisValue(MotionEvent.AXIS_HAT_X));
			int vert = Math.round(motionEvent.getAxisValue(MotionEvent.AXIS_HAT_Y));
			float sx = motionEvent.getAxisValue(MotionEvent.AXIS_X);
			float sy = motionEvent.getAxisValue(MotionEvent.AXIS_Y);
			// Beyond 0.6 the left stick counts as a hat press in that direction.
			if (hat == 0) hat = sx < -0.6f ? -1 : sx > 0.6f ? 1 : 0;
			if (vert == 0) vert = sy < -0.6f ? -1 : sy > 0.6f ? 1 : 0;
			if (usesPadCursor()) {
				float z = motionEvent.getAxisValue(MotionEvent.AXIS_Z);
				float rz = motionEvent.getAxisValue(MotionEvent.AXIS_RZ);
				float rx = motionEvent.getAxisValue(MotionEvent.AXIS_RX);
				float ry = motionEvent.getAxisValue(MotionEvent.AXIS_RY);
				// pads report the right stick on Z/RZ or on RX/RY; use the pair that moved more
				boolean zAxes = Math.abs(z) + Math.abs(rz) >= Math.abs(rx) + Math.abs(ry);
				cursorStick(zAxes ? z : rx, zAxes ? rz : ry); }
			// Hat or stick navigation hides the cursor and cancels any touch it holds.
			if (hat != 0 || vert != 0) hideCursor();
			// Only a change of direction acts, so holding the hat or stick sideways steps once.
			if (hat != mPadHatX) {
				mPadHatX = hat;
				if (hat != 0) {
					// left and right go to the screen's tabs first, then to the focused
					// view, then to the focus search
					if (!onPadTab(hat, false)) {
						View focus = getCurrentFocus();
						if (focus != null) {
							int code = hat < 0 ? KeyEvent.KEYCODE_DPAD_LEFT
								: KeyEvent.KEYCODE_DPAD_RIGHT;
							// The focused view gets the arrow key first, so a slider can use it;
							// focus moves only when the view does not take it.
							boolean took = focus.dispatchKeyEvent(new KeyEvent(
								KeyEvent.ACTION_DOWN, code));
							focus.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
							View next = took ? null
								: focus.focusSearch(hat < 0 ? View.FOCUS_LEFT : View.FOCUS_RIGHT);
							if (next != null) next.requestFocusFromTouch(); }}}}
			if (vert != mPadVert) {
				mPadVert = vert;
				mPadRepeat.removeCallbacks(mPadRepeatStep);
				// A held direction steps at once, then repeats every 120 ms after a 400 ms delay
				// until it returns to 0.
				if (vert != 0) { onPadMove(vert); mPadRepeat.postDelayed(mPadRepeatStep, 400); }}
			// Every joystick move is consumed on these screens, even one that changes nothing.
			return true; }
		return super.dispatchGenericMotionEvent(motionEvent); }

	/** Lets the screen handle the A button on the focused view itself.
	 * @param focused the current focus
	 * @return whether the screen consumed the press */
	protected boolean onPadA(View focused) { return false; }

	/** Lets the screen switch tabs or move sideways.
	 * @param dir -1 for the previous tab, +1 for the next
	 * @param whole true for the shoulder buttons, false for left and right
	 * @return whether the screen handled it */
	protected boolean onPadTab(int dir, boolean whole) { return false; }

	@Override public boolean dispatchKeyEvent(KeyEvent e) {
		// Key remapping applies before any check, so remapped keys drive navigation too.
		e = MenuKeys.apply(e);
		if (!usesPadNav()) return super.dispatchKeyEvent(e);
		int code = e.getKeyCode();
		boolean down = e.getAction() == KeyEvent.ACTION_DOWN, start = down && e.getRepeatCount() == 0;
		// shoulder buttons and triggers switch tabs
		if (code == KeyEvent.KEYCODE_BUTTON_L1 || code == KeyEvent.KEYCODE_BUTTON_R1
			|| code == KeyEvent.KEYCODE_BUTTON_L2 || code == KeyEvent.KEYCODE_BUTTON_R2) {
			// Only the first down acts; repeats and releases are consumed so the system does not
			// react to them.
			if (start) onPadTab(code == KeyEvent.KEYCODE_BUTTON_L1 || code == KeyEvent.KEYCODE_BUTTON_L2 ? -1 : 1, true);
			return true; }
		if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
			if (down) hideCursor();
			if (down && onPadTab(code == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1, false))
				return true;
			return super.dispatchKeyEvent(e); }
		// with the cursor shown, A presses the touch at the cursor
		if (code == KeyEvent.KEYCODE_BUTTON_A && (mCursorShown || mCursorDown)) {
			if (start) cursorTouch(MotionEvent.ACTION_DOWN);
			else if (!down && mCursorDown) cursorTouch(MotionEvent.ACTION_UP);
			return true; }
		if (down && (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN
			|| code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT))
			hideCursor();
		if (code == KeyEvent.KEYCODE_BUTTON_A) {
			View f = getCurrentFocus();
			// releasing A before the long-press timeout clicks the held view
			if (!down) {
				if (mPadHeld != null) { mPadRepeat.removeCallbacks(mPadHold);
					View h = mPadHeld; mPadHeld = null;
					if (h.isClickable()) h.performClick(); }
				return true; }
			if (start && f != null && onPadA(f)) return true;
			// A long-clickable view waits for the timeout; the release before it clicks, mPadHold
			// after it long-clicks.
			if (start && f != null && f.isLongClickable()) { mPadHeld = f;
				mPadRepeat.postDelayed(mPadHold, ViewConfiguration.getLongPressTimeout()); }
			else if (start && f != null && f.isClickable()) f.performClick();
			else if (start) onPadMove(+1);
			return true; }
		if (code == KeyEvent.KEYCODE_BUTTON_B) { if (start) onBackPressed(); return true; }
		if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) {
			if (down && onPadMove(code == KeyEvent.KEYCODE_DPAD_UP ? -1 : +1)) return true;
			// Releases are consumed; a down that onPadMove did not handle goes on to the system.
			if (!down) return true; }
		return super.dispatchKeyEvent(e); }

	/** The view A is held on, until the long-press timeout or the release. */
	private View mPadHeld;
	/** Long-clicks the held view once the timeout passes, or clicks it when it takes no long
	 * click. */
	private final Runnable mPadHold = () -> {
		View held = mPadHeld;
		mPadHeld = null;
		// performLongClick returns false when nothing took the long click, so the view is clicked
		// instead.
		if (held != null && !held.performLongClick() && held.isClickable()) held.performClick(); };
}
