/*
 * Runs a full-screen editor where the user drags, resizes, hides and shows the on-screen touch
 * controls held in mElems, and tunes their opacity and an optional slide ring around R. Saved
 * settings are read once in onCreate, the matching layout string is applied, and the toolbar and
 * EditorView are built on top of that state. Clicks, pinches and drags change the shared fields
 * (mSel, mSlideSel, mSlide, mOpacity, mGc), then call updateToolbar and invalidate so the label
 * and canvas follow. Two layouts are kept, one per style, and save writes both back before
 * finishing.
 */
package io.github.zaltavel.mareshine;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TouchLayoutActivity extends AppActivity
{
  private static final float SLIDE_DEFAULT = 0.06f;

  /**
   * Shared by the toolbar handlers and EditorView; elements are edited in place and looked up by
   * name through elem.
   */
  private final List<TouchDraw.Elem> mElems = new ArrayList<>();
  private EditorView mView;
  private TextView   tvSel;
  private Button     btnShow;

  /**
   * Fraction from 0 to 1, stored in settings as a whole percent.
   */
  private float   mOpacity   = 0.7f;
  private boolean mSlider;
  /**
   * Radius of the R+ slide ring as a fraction of the view height, kept within 0.02 to 0.4.
   */
  private float   mSlide     = SLIDE_DEFAULT;
  private boolean mGc;
  /**
   * Serialised layouts for the two styles, or null when none is stored; only the one for the
   * current mGc is live in mElems.
   */
  private String  mLayoutGc, mLayoutClassic;
// state
  private TouchDraw.Elem mSel;     // selected control (for resize/hide)
  private boolean mSlideSel;             // the slide ring for R+ is selected
  /**
   * True while the fold button has collapsed the toolbar down to its label and fold button.
   */
  private boolean mFolded;

  @Override
  protected void onCreate(Bundle s)
  {
    super.onCreate(s);
    // Runs before buildUi, whose button labels go through L.t.
    L.init(this);
    // Defaults are added before load, so a stored layout string is applied on top of a full
    // element list.
    mElems.addAll(TouchDraw.defaults());
    load();
    buildUi();
    hideSystemUi();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
    super.onWindowFocusChanged(hasFocus);
    // Bars shown by a swipe or a dialog are hidden again whenever the window regains focus.
    if (hasFocus) hideSystemUi();
  }

  private void hideSystemUi()
  {
    // API 30 and up use WindowInsetsController; older releases fall back to the deprecated
    // visibility flags.
    if (Build.VERSION.SDK_INT >= 30)
    {
      WindowInsetsController c = getWindow().getInsetsController();
      if (c != null)
      {
        c.hide(WindowInsets.Type.systemBars());
        c.setSystemBarsBehavior(
            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      }
    }
    else
      getWindow().getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
          View.SYSTEM_UI_FLAG_FULLSCREEN |
          View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
          View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
  }

// settings
  private void load()
  {
    Map<String, String> m = Settings.read(this);
    try
    {
      // A missing value gives "70"; a value that won't parse leaves the field default. For example
      // "35" becomes 0.35, and "2" is raised to the 0.05 floor.
      float n = Float.parseFloat(m.getOrDefault("SMS_TOUCH_OPACITY", "70"));
      mOpacity = Math.max(0.05f, Math.min(1f, n / 100f));
    }
    catch (NumberFormatException ignored) { }
    // Any stored value other than "0", absence included, turns the slider on.
    mSlider = !"0".equals(m.getOrDefault("SMS_TOUCH_R_SLIDER", "1"));
    try { mSlide = clamp(Float.parseFloat(m.getOrDefault("SMS_TOUCH_R_SLIDE",
      Float.toString(SLIDE_DEFAULT))), 0.02f, 0.4f); }
    catch (NumberFormatException ignored) { }
    // Anything but "classic", including no value, selects the GameCube style.
    mGc       = !"classic".equals(m.get("SMS_TOUCH_STYLE"));
    mLayoutClassic = m.get("SMS_TOUCH_LAYOUT");
    mLayoutGc      = m.get("SMS_TOUCH_LAYOUT_GAMECUBE");
    apply(mGc ? mLayoutGc : mLayoutClassic);
  }

  private void apply(String spec)
  {
    // Resets first, so TouchDraw.applyLayout always starts from the state TouchDraw.reset gives
    // for the current style and slider setting.
    resetAll();
    TouchDraw.applyLayout(mElems, spec);
  }

  private void resetAll()
  {
    TouchDraw.reset(mElems, mGc, mSlider);
  }

  private void swapR()
  {
    TouchDraw.swapR(mElems);
  }

  // Serialise; parsing lives in TouchDraw.applyLayout.
  private String layoutString()
  {
    // Gives "name=x,y,r,shown" per element joined by ';', e.g. "R=0.850,0.700,0.080,1;…".
    // Locale.ROOT keeps '.' as the decimal point whatever the device locale.
    StringBuilder b = new StringBuilder();
    for (TouchDraw.Elem e : mElems)
    {
      if (b.length() > 0) b.append(';');
      b.append(String.format(Locale.ROOT, "%s=%.3f,%.3f,%.3f,%d",
        e.name, e.x, e.y, e.r, e.shown ? 1 : 0));
    }
    return b.toString();
  }

  private void save()
  {
    // Captures the live layout into the field for the current style, so the other style's stored
    // layout is written back unchanged.
    if (mGc) mLayoutGc = layoutString();
    else     mLayoutClassic = layoutString();
    Map<String, String> m = Settings.read(this);
    if (mLayoutClassic != null) m.put("SMS_TOUCH_LAYOUT", mLayoutClassic);
    if (mLayoutGc      != null) m.put("SMS_TOUCH_LAYOUT_GAMECUBE", mLayoutGc);
    m.put("SMS_TOUCH_STYLE", mGc ? "gamecube" : "classic");
    // Opacity goes back as a rounded percent, e.g. 0.7 becomes "70", the same form load parses.
    m.put("SMS_TOUCH_OPACITY", Integer.toString(Math.round(mOpacity * 100f)));
    m.put("SMS_TOUCH_R_SLIDER", mSlider ? "1" : "0");
    m.put("SMS_TOUCH_R_SLIDE", String.format(Locale.ROOT, "%.3f", mSlide));
    Settings.write(this, m);
    Toast.makeText(this,
      L.t("Touch layout saved. In the game it applies as soon as you go back to it."),
      Toast.LENGTH_LONG).show();
    // Leaves the editor once the settings are written.
    finish();
  }

  private static float clamp(float v, float lo, float hi) { return Math.max(lo, Math.min(hi, v)); }
  /**
   * Converts dp to pixels; at density 2.0, dp(28) is 56.
   */
  private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

  private void buildUi()
  {
    FrameLayout root = new FrameLayout(this);
    mView = new EditorView(this);
    root.addView(mView, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    LinearLayout bar = new LinearLayout(this);
    bar.setOrientation(LinearLayout.HORIZONTAL);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setBackgroundResource(R.drawable.dl_panel);
    bar.setPadding(dp(10), dp(6), dp(10), dp(6));
    FrameLayout.LayoutParams lp =
      new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    // Places the toolbar at 27% of the screen height. This same lp is reused for the panel further
    // down.
    lp.topMargin = Math.round(getResources().getDisplayMetrics().heightPixels * 0.27f);
    root.addView(bar, lp);

    // Label stacked above its fold button.
    tvSel = new TextView(this);
    tvSel.setTextColor(0xFFFFC531);
    tvSel.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
    tvSel.setTextSize(16);
    tvSel.setPadding(dp(8), 0, dp(12), 0);
    tvSel.setMinWidth(dp(130));
    LinearLayout info = new LinearLayout(this);
    info.setOrientation(LinearLayout.VERTICAL);
    info.addView(tvSel, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // The fold button sits under the label in info, which is the one child of bar left visible
    // when folded.
    Button fold = tool("◀", false);
    fold.setPadding(dp(12), dp(2), dp(12), dp(2));
    LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    flp.setMargins(dp(4), dp(4), 0, 0);
    info.addView(fold, flp);
    bar.addView(info);

    Button btnMinus  = tool("Size −", false);
    Button btnPlus   = tool("Size +", false);
    btnShow          = tool("Hide",   false);
    Button btnSlider = tool(mSlider ? "R+ slider: On" : "R+ slider: Off", false);
    Button btnGc     = tool(mGc ? "GCube" : "Classic", false);
    Button btnReset  = tool("Reset all", false);
    Button btnCancel = tool("Cancel", false);
    Button btnSave   = tool("Save", true);
    // Array order is the left-to-right order in which the buttons are added to bar.
    Button[] tools = {btnGc, btnMinus, btnPlus, btnShow, btnSlider, btnReset, btnCancel, btnSave};
    for (Button b : tools)
    {
      LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      p.setMargins(dp(4), 0, dp(4), 0);
      bar.addView(b, p);
    }

    // Each step scales the radius by 1.1 or its inverse, e.g. 0.10 becomes 0.11 or about 0.091,
    // clamped in resize.
    btnMinus.setOnClickListener(v -> resize(1f / 1.1f));
    btnPlus.setOnClickListener(v -> resize(1.1f));
    btnShow.setOnClickListener(v -> {
      // Hide has no effect on the slide ring or when nothing is selected.
      if (mSel == null || mSlideSel) return;
      mSel.shown = !mSel.shown;
      updateToolbar();
      mView.invalidate();
    });
    btnSlider.setOnClickListener(v -> {
      mSlider = !mSlider;
      btnSlider.setText(L.t(mSlider ? "R+ slider: On" : "R+ slider: Off"));
      // Turning the slider off while the ring is selected moves selection to R, since the ring is
      // no longer drawn or hit.
      if (!mSlider && mSlideSel)
      {
        mSlideSel = false;
        mSel = elem("R");
      }
      // Turning it on while RPLUS is selected moves selection to R, because unused then hides
      // RPLUS from drawing and picking.
      if (mSlider && mSel != null && mSel.name.equals("RPLUS")) mSel = elem("R");
      // In the GameCube style the R elements are also swapped through TouchDraw.swapR.
      if (mGc) swapR();
      updateToolbar();
      mView.invalidate();
    });
    btnGc.setOnClickListener(v -> {
      // Stores the current style's layout before switching, so going back restores the edits made
      // before the switch.
      if (mGc) mLayoutGc = layoutString();
      else     mLayoutClassic = layoutString();
      mGc = !mGc;
      apply(mGc ? mLayoutGc : mLayoutClassic);
      btnGc.setText(L.t(mGc ? "GCube" : "Classic"));
      updateToolbar();
      mView.invalidate();
    });
    btnReset.setOnClickListener(v -> {
      resetAll();
      // Reset restores element positions and the ring size; opacity and the slider toggle keep
      // their values.
      mSlide = SLIDE_DEFAULT;
      updateToolbar();
      mView.invalidate();
    });
    btnCancel.setOnClickListener(v -> finish());
    btnSave.setOnClickListener(v -> save());

    LinearLayout op = new LinearLayout(this);
    op.setOrientation(LinearLayout.HORIZONTAL);
    op.setGravity(Gravity.CENTER_VERTICAL);
    TextView opLabel = new TextView(this);
    opLabel.setTextColor(0xFFF4F8FF);
    opLabel.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
    opLabel.setTextSize(14);
    opLabel.setPadding(dp(8), 0, dp(8), 0);
    opLabel.setMinWidth(dp(118));
    op.addView(opLabel);
    SeekBar opBar = new SeekBar(this);
    // Progress 0..90 maps to 10..100% opacity, so 0.7 starts at progress 60 and progress 25 gives
    // 0.35.
    opBar.setMax(90);
    opBar.setProgress(Math.round(mOpacity * 100f) - 10);
    opBar.setProgressTintList(ColorStateList.valueOf(0xFFFFC531));
    opBar.setThumbTintList(ColorStateList.valueOf(0xFFFFB020));
    opBar.setProgressBackgroundTintList(
      ColorStateList.valueOf(0xFF2A5A85));
    op.addView(opBar, new LinearLayout.LayoutParams(dp(260), ViewGroup.LayoutParams.WRAP_CONTENT));
    Runnable showOp = () -> opLabel.setText(L.t("Opacity %d%%",
                                                                         Math.round(mOpacity * 100f)));
    showOp.run();
    opBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      public void onProgressChanged(SeekBar s, int p, boolean u)
        { mOpacity = (p + 10) / 100f; showOp.run(); mView.invalidate(); }
      public void onStartTrackingTouch(SeekBar s) { }
      public void onStopTrackingTouch(SeekBar s) { }
    });

    // Toolbar and opacity slider share one draggable panel, centred
    // horizontally once it has been laid out.
    LinearLayout panel = new LinearLayout(this);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setGravity(Gravity.CENTER_HORIZONTAL);
    ((ViewGroup) bar.getParent()).removeView(bar);
    panel.setBackgroundResource(R.drawable.dl_panel);
    bar.setBackground(null);
    panel.addView(bar, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    panel.addView(op, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    panel.setPadding(0, 0, 0, dp(6));
    // CHANGING transitions animate the panel and bar resizing when fold hides or shows children.
    LayoutTransition panelT = new LayoutTransition();
    panelT.enableTransitionType(LayoutTransition.CHANGING);
    panel.setLayoutTransition(panelT);

    LayoutTransition barT = new LayoutTransition();
    barT.enableTransitionType(LayoutTransition.CHANGING);
    bar.setLayoutTransition(barT);
    fold.setOnClickListener(v -> {
      // Clicks while either transition runs are ignored, so the fold state cannot flip partway
      // through an animation.
      if (panelT.isRunning() || barT.isRunning()) return;
      mFolded = !mFolded;
      for (int i = 0; i < bar.getChildCount(); i++)
        if (bar.getChildAt(i) != info)
          bar.getChildAt(i).setVisibility(mFolded ? View.GONE : View.VISIBLE);
      op.setVisibility(mFolded ? View.GONE : View.VISIBLE);
      fold.setText(mFolded ? "▶" : "◀");
    });
    // Switching lp to TOP|START keeps the 27% top margin but pins the panel left; the pre-draw
    // listener then centres it by translation, which is also what the drag handler moves.
    lp.gravity = Gravity.TOP | Gravity.START;
    root.addView(panel, lp);
    panel.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
    {
      public boolean onPreDraw()
      {
        // Removed on first call, so the panel is centred once, after its first layout, and later
        // drags are not undone.
        panel.getViewTreeObserver().removeOnPreDrawListener(this);
        panel.setTranslationX((root.getWidth() - panel.getWidth()) / 2f);
        return true;
      }
    });

    // Drag the panel by its label.
    tvSel.setOnTouchListener(dragToolbar(panel));

    // Starts with whichever element sits at index 2 of mElems selected.
    mSel = mElems.get(2);   // default selection
    updateToolbar();
    setContentView(root);
  }

  private View.OnTouchListener dragToolbar(final View panel)
  {
    return new View.OnTouchListener()
    {
      // Raw start point of the finger and panel translation captured at ACTION_DOWN.
      float sx, sy, bx, by;
      public boolean onTouch(View v, MotionEvent e)
      {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
          // Raw screen coordinates are used because the label moves with the panel, so coordinates
          // local to it would shift during the drag.
          sx = e.getRawX();
          sy = e.getRawY();
          bx = panel.getTranslationX();
          by = panel.getTranslationY();
        }
        else if (e.getActionMasked() == MotionEvent.ACTION_MOVE)
        {
          panel.setTranslationX(bx + e.getRawX() - sx);
          panel.setTranslationY(by + e.getRawY() - sy);
        }
        // Consumes every event so the label keeps getting the MOVE events of the gesture.
        return true;
      }
    };
  }

  private void resize(float f)
  {
    // When the ring is selected, the size buttons change its radius instead of an element's.
    if (mSlideSel)
    {
      mSlide = clamp(mSlide * f, 0.02f, 0.4f);
      updateToolbar();
      mView.invalidate();
      return;
    }
    if (mSel == null) return;
    mSel.r = clamp(mSel.r * f, 0.02f, 0.4f);
    updateToolbar();
    mView.invalidate();
  }

  private void updateToolbar()
  {
    if (mSlideSel)
    {
      // Shows the ring size relative to the default, e.g. mSlide 0.09 gives 150%.
      tvSel.setText("✥ R+ ◌  " + Math.round(mSlide / SLIDE_DEFAULT * 100f) + "%");
      btnShow.setText(L.t("Hide"));
      return;
    }
    if (mSel == null) { tvSel.setText(L.t("Tap a control")); return; }
    // Shows r as a percentage of dr, e.g. r 0.11 over dr 0.10 gives 110%.
    tvSel.setText("✥ " + mSel.label + "  " + Math.round(mSel.r / mSel.dr * 100f) + "%");
    btnShow.setText(L.t(mSel.shown ? "Hide" : "Show"));
  }

  private TouchDraw.Elem elem(String n)
  {
    // Linear scan returning the first element with that name, or null when none matches.
    for (TouchDraw.Elem e : mElems) if (e.name.equals(n)) return e;
    return null;
  }

  // While the R+ slider is on, the R+ face button is replaced by the slide
  // ring, so it is neither drawn nor picked.
  private boolean unused(TouchDraw.Elem e) { return mSlider && e.name.equals("RPLUS"); }

  @Override
  protected boolean keepClearOfSystemUi() { return false; }

  private Button tool(String t, boolean accent)
  {
    Button b = new Button(this);
    b.setText(L.t(t));
    b.setAllCaps(true);
    b.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
    b.setTextSize(14);
    b.setStateListAnimator(null);
    b.setBackgroundResource(R.drawable.dl_row);
    b.setMinWidth(0);
    b.setMinimumWidth(0);
    b.setPadding(dp(14), dp(6), dp(14), dp(6));
    if (accent)
    {
      // Only the Save button uses the accent tint with dark text.
      b.setBackgroundTintList(ColorStateList.valueOf(0xFFFFB020));
      b.setTextColor(0xFF0A1B30);
    }
    else
      b.setTextColor(0xFFF4F8FF);
    return b;
  }

  // Drawing + hit testing
  private class EditorView extends View
  {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pinch-resize acts on the ring or the selected element, the same targets as the size buttons.
     */
    private final ScaleGestureDetector scale;
    /**
     * Element being moved by one finger, or null when no element drag is active.
     */
    private TouchDraw.Elem drag;
    /**
     * True while a one-finger drag is resizing the slide ring.
     */
    private boolean dragSlide;
    /**
     * Offset from the touch point to the element centre in pixels, so the element does not jump to
     * put its centre under the finger.
     */
    private float offX, offY;

    EditorView(Context c)
    {
      super(c);
      scale = new ScaleGestureDetector(c,
        new ScaleGestureDetector.SimpleOnScaleGestureListener()
      {
        @Override public boolean onScale(ScaleGestureDetector d)
        {
          if (mSlideSel)
          {
            // Pinching scales by the detector's factor each step and uses the same 0.02 to 0.4
            // clamp as the buttons.
            mSlide = clamp(mSlide * d.getScaleFactor(), 0.02f, 0.4f);
            updateToolbar();
            invalidate();
          }
          else if (mSel != null)
          {
            mSel.r = clamp(mSel.r * d.getScaleFactor(), 0.02f, 0.4f);
            updateToolbar();
            invalidate();
          }
          return true;
        }
      });
    }

    // Nearest control within reach of the point.
    private TouchDraw.Elem hit(float px, float py)
    {
      float w = getWidth(), h = getHeight();
      TouchDraw.Elem best = null;
      float bestD = Float.MAX_VALUE;
      for (TouchDraw.Elem e : mElems)
      {
        if (unused(e)) continue;
        float d = (float) Math.hypot(px - e.x * w, py - e.y * h);
        // Reach is 1.2 times the drawn radius but never less than 28dp. With h 1000 and r 0.1 that
        // is 120px; a small control at density 2 still gets 56px. Among controls in reach the
        // closest centre wins.
        float reach = Math.max(e.r * h * 1.2f, dp(28));
        if (d <= reach && d < bestD) { bestD = d; best = e; }
      }
      return best;
    }

    @Override public boolean onTouchEvent(MotionEvent e)
    {
      // The detector sees every event first, so isInProgress is current when ACTION_MOVE checks
      // it.
      scale.onTouchEvent(e);
      float w = getWidth(), h = getHeight();
      switch (e.getActionMasked())
      {
        case MotionEvent.ACTION_DOWN:
        {
          TouchDraw.Elem r = elem("R");
          if (mSlider && r != null && r.shown)
          {
            float dist = (float) Math.hypot(e.getX() - r.x * w, e.getY() - r.y * h);
            // The ring is hit within 18dp of its circle and outside 60% of R's radius, and this
            // check comes before hit so it wins over controls under it. With h 1000, mSlide 0.06
            // and R radius 0.08, a touch 70px from R at density 2 is 10px from the ring and beyond
            // 48px, so the ring is selected.
            if (Math.abs(dist - mSlide * h) <= dp(18) && dist > r.r * h * 0.6f)
            {
              mSlideSel = true;
              mSel = null;
              dragSlide = true;
              updateToolbar();
              invalidate();
              break;
            }
          }
          // A tap on empty space leaves the current selection as it is.
          TouchDraw.Elem t = hit(e.getX(), e.getY());
          if (t != null)
          {
            mSlideSel = false;
            mSel = t;
            drag = t;
            offX = t.x * w - e.getX();
            offY = t.y * h - e.getY();
            updateToolbar();
            invalidate();
          }
          break;
        }
        case MotionEvent.ACTION_POINTER_DOWN:
          // A second finger cancels both drags, so a pinch only resizes and moves nothing.
          drag = null;
          dragSlide = false;
          break;
        case MotionEvent.ACTION_MOVE:
        {
          if (dragSlide && e.getPointerCount() == 1 && !scale.isInProgress())
          {
            TouchDraw.Elem r = elem("R");
            if (r != null)
              mSlide = clamp((float) Math.hypot(
                e.getX() - r.x * w, e.getY() - r.y * h) / h, 0.02f, 0.4f);
            updateToolbar();
            invalidate();
          }
          if (drag != null && e.getPointerCount() == 1 && !scale.isInProgress())
          {
            // Positions are stored as fractions of the view size and kept inside the view.
            drag.x = clamp((e.getX() + offX) / w, 0f, 1f);
            drag.y = clamp((e.getY() + offY) / h, 0f, 1f);
            invalidate();
          }
        }
        break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          drag = null;
          dragSlide = false;
          break;
      }
      return true;
    }

    @Override protected void onDraw(Canvas c)
    {
      float w = getWidth(), h = getHeight();
      TouchDraw.background(c, paint, w, h);

      paint.setStyle(Paint.Style.FILL);
      paint.setColor(0x668FB4D4);
      paint.setTextSize(dp(15));
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
      c.drawText(L.t("Drag the controls. Pinch or use Size −/+ to "
        + "resize. Drag the toolbar by its label."),
        w / 2, h - dp(14), paint);

      for (TouchDraw.Elem e : mElems)
      {
        if (unused(e)) continue;
        float px = e.x * w, py = e.y * h;
        // Selection ring base radius: 94% of the scaled radius for sticks, 92% for other elements.
        float radius = e.r * h * (e.stick ? 0.94f : 0.92f);
        // Visible controls reach full alpha 225 at opacity 0.7 or above and scale down below it,
        // so opacity 0.35 gives 113; hidden controls stay faintly drawn at 60 so they can still be
        // found.
        int alpha = e.shown ? Math.round(Math.min(1f, mOpacity / 0.7f) * 225f) : 60;
        // The classic drawing is used in the classic style, or when drawGc returns false for this
        // element.
        if (!mGc || !TouchDraw.drawGc(c, paint, e, px, py, e.r * h, alpha, dp(6)))
          TouchDraw.drawClassic(c, paint, e, px, py, e.r * h, alpha, dp(6), dp(1));

        // selection ring
        drawSelection(c, paint, e, px, py, radius);
      }

      TouchDraw.Elem r = elem("R");
      // Drawn after the elements, so the ring stays on top of them.
      if (mSlider && r != null && r.shown) drawSlideMark(c, r, w, h);
    }

    private void drawSelection(Canvas c, Paint paint, TouchDraw.Elem e,
                               float px, float py, float radius)
    {
      // Only the selected element gets a ring, drawn 6dp outside the base radius passed in.
      if (e != mSel) return;
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(dp(3));
      paint.setColor(0xFFFFC531);
      c.drawCircle(px, py, radius + dp(6), paint);
    }

    private void drawSlideMark(Canvas c, TouchDraw.Elem r, float w, float h)
    {
      float px = r.x * w, py = r.y * h, dist = mSlide * h;
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(dp(mSlideSel ? 3 : 2));
      paint.setColor(mSlideSel ? 0xFFFFC531 : 0xCCFFFFFF);
      paint.setPathEffect(new DashPathEffect(
        new float[] { dp(6), dp(5) }, 0));
      c.drawCircle(px, py, dist, paint);
      // The dash effect is cleared because the same paint draws all later shapes and text.
      paint.setPathEffect(null);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(mSlideSel ? 0xFFFFC531 : 0xDDFFFFFF);
      paint.setTextSize(dp(14));
      paint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
      paint.setTextAlign(Paint.Align.CENTER);
      // The "R+" label sits 6dp above the top of the ring.
      c.drawText("R+", px, py - dist - dp(6), paint);
    }
  }
}
