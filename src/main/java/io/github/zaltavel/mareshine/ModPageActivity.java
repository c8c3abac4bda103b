/*
 * Shows one page of a mod's options. load() resolves the mod and a slash-separated path of option
 * indices from the intent. buildUi() lays out a heading with ON/OFF, the rating and Back. Below it
 * sit a sheet with a title and either an auto-scrolling description (root page) or option rows
 * (sub-page), and a paged button bar. refresh() repaints everything from the current mMod, and
 * changed() reloads after any setting change and reports RESULT_OK so the page that opened this
 * one reloads too. Sub-pages open as further instances through start(), texture imports run on a
 * worker thread, and a tour can draw animated hints over the screen.
 */
package io.github.zaltavel.mareshine;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** A page of a mod: its root page or one of its sub-pages. */
public class ModPageActivity extends AppActivity {

    /**
     * Intent extra keys: the mod's id, and the page path that load() walks segment by segment.
     */
    static final String EXTRA_ID = "mod", EXTRA_PAGE = "page";

    /** Most option buttons shown at once; more are paged. */
    static final int PER_PAGE = 4;

    /**
     * Replaced by every load(), so a refresh after a reload reads the mod's current enabled flag,
     * values and options.
     */
    private Mods.Mod mMod;
    /** The options shown now: the mod's root options or a section's. */
    private List<Mods.Option> mOptions;
    /** Option indices joined with slashes; empty for the root page. */
    private String mPage;
    /** The section this is - or null for the mod's root page. */
    private Mods.Option mPageOption;

    /**
     * The two heading buttons; they are also the first and last entries of the gamepad list in
     * padItems() and of the tour's focus walk.
     */
    private Button mBack, mOnOff;
    /**
     * mTranslator is created only on the root page, so it stays null on sub-pages and refresh()
     * skips the credits there.
     */
    private TextView mScore, mTranslator;
    private ModViews.Suns mSuns;
    /** The rating button. */
    private View mRating;
    /**
     * The bottom bar; showButtons() empties and refills it on every refresh or page turn.
     */
    private LinearLayout mButtons;
    /** Set while the tour is running. */
    private Tour mTour;
    /**
     * The demo rating dialog opened by the tour; non-null only while it shows, so at most one is
     * open and onDestroy can dismiss it.
     */
    private Dialog mTourMenu;
    /** The last tour cycle that opened the rating menu. */
    private int mTourCycle = -1;
    /**
     * ARGB colours with full alpha: TEXT for main labels, DIM for secondary text and off states,
     * GOLD for the score and on values, ON for an enabled switch.
     */
    private static final int TEXT = 0xFFF4F8FF;
    private static final int DIM = 0xFF8FB4D4;
    private static final int GOLD = 0xFFFFC93C;
    private static final int ON = 0xFF46E06A;
    /**
     * The bar's buttons in left-to-right order, paging buttons included; read by the tour and by
     * padItems().
     */
    private final List<View> mButtonViews = new ArrayList<>();
    /**
     * The sub-page rows in order; stays empty on the root page.
     */
    private final List<View> mRowViews = new ArrayList<>();
    /** The first of the {@link #PER_PAGE} buttons shown. */
    private int mFirst;
    /** When the hint about the frame was last shown. */
    private long mFrameHint;

    // The middle part: the description that scrolls by itself, or the option rows
    private ScrollView mScroll;
    /**
     * Created only on a sub-page, so a null here tells refresh() that the middle part is the
     * description instead.
     */
    private LinearLayout mRows;
    /**
     * Bound to the main looper, so mAuto and its delayed steps touch views on the UI thread;
     * stopAuto() and onDestroy() clear every message on it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The auto-scroll position in pixels kept as a float, so steps smaller than a pixel add up
     * instead of being lost when rounded.
     */
    private float mAutoAt;
    /**
     * Once set it is never cleared; mAuto and its rest step check it before moving the text.
     */
    private boolean mAutoOff;
    /** A texture import is running, or was asked to stop. */
    private volatile boolean mImporting, mCancelImport;

    /**
     * Converts dp to whole pixels with the screen density, e.g. 12 dp at density 2.75 gives 33 px.
     */
    private int dp(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /** A label. */
    private TextView text(String text, int color, float size, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(size);
        view.setTypeface(Typeface.create("sans-serif-condensed",
                bold ? Typeface.BOLD : Typeface.NORMAL));
        return view;
    }

    /** The common look of this screen's buttons. */
    private Button button(String label) {
        // Dropping the state list animator removes the press elevation animation; zeroing both the
        // TextView and the View minimum heights leaves the size to the layout params and the
        // padding.
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        button.setTextSize(17);
        button.setTextColor(TEXT);
        button.setStateListAnimator(null);
        button.setBackgroundResource(R.drawable.dl_row);
        button.setPadding(dp(16), dp(6), dp(16), dp(6));
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        return button;
    }

    /** @param page the option indices joined with slashes; empty for the root page. */
    static void start(Activity activity, String id, String page, int request) {
        // The request code comes back in the caller's onActivityResult; this class itself passes 1
        // when it opens a sub-page.
        activity.startActivityForResult(new Intent(activity, ModPageActivity.class)
                .putExtra(EXTRA_ID, id).putExtra(EXTRA_PAGE, page), request);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        L.init(this);
        // A missing page extra means the root page, the same as an empty path.
        mPage = getIntent().getStringExtra(EXTRA_PAGE);
        if (mPage == null) mPage = "";
        // A mod that no longer exists or a broken path closes the screen before any view is built,
        // which leaves mOnOff null.
        if (!load()) {
            finish();
            return;
        }
        buildUi();
        // The tour runs only when Tour.step reports a step; its value picks which of the two demos
        // tour() shows.
        if (Tour.step(this) != null) tour();
    }

    /** Shows the tour: either the rating step or the gamepad step. */
    private void tour() {
        // mTour is set first because onBackPressed, onPadTab, padDefault and padItems all switch
        // to tour behaviour on it; the auto-scroll stops so the description stays still under the
        // hints.
        mTour = new Tour(this);
        stopAuto();
        if ("rate".equals(Tour.step(this))) {
            mTour.show(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0.55f, 66, (canvas, paint, elapsed) -> {
                float phase = Tour.loop(elapsed, 7000);
                // cycle counts whole 7-second loops, e.g. elapsed 15000 ms is cycle 2; comparing
                // it with mTourCycle opens the menu once per loop, though the frame callback runs
                // many times inside the window.
                int cycle = (int) (elapsed / 7000);
                mTour.tap(canvas, paint, mTour.rectOf(mRating), phase, 0.3f);
                // While the tap shows, the rating menu opens as a demo, once a cycle.
                if (phase >= 0.36f && phase < 0.68f && mTourCycle != cycle && mTourMenu == null) {
                    mTourCycle = cycle;
                    mTourMenu = rateMenu(true);
                    // The added flags keep the demo dialog from taking focus or touches, so it can
                    // only be looked at.
                    Window window = mTourMenu.getWindow();
                    if (window != null) window.addFlags(
                            android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                } else if (phase >= 0.68f && mTourMenu != null) {
                    // From 68% of the loop on the demo menu closes and mTourMenu is cleared, so
                    // the next cycle can open it again.
                    mTourMenu.dismiss();
                    mTourMenu = null;
                }
            });
            return;
        }
        // Gamepad step: a 9-second loop whose first 45% shows the pointer reaching the second
        // option button and whose rest walks the focus across the buttons.
        mTour.show(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0.55f, 66, (canvas, paint, elapsed) -> {
            float phase = Tour.loop(elapsed, 9000);
            // Rebuilt every frame so it follows paging: ON/OFF, then the bar's buttons, then Back.
            List<View> buttons = new ArrayList<>();
            buttons.add(mOnOff);
            buttons.addAll(mButtonViews);
            buttons.add(mBack);
            // First the right stick moves the pointer, then the left stick moves
            // the focus from button to button.
            RectF moving = mButtonViews.size() > 1 ? mTour.rectOf(mButtonViews.get(1)) : null;
            RectF rating = mTour.rectOf(mRating);
            float midX = canvas.getWidth() / 2f;
            // The hint label sits 26 dp below the rating box, or 90 dp from the top when the box
            // has no rect.
            float y = rating != null ? rating.bottom + mTour.dp(26) : mTour.dp(90);
            if (phase < 0.45f) {
                // With fewer than two bar buttons there is no target, and the pointer part draws
                // nothing.
                if (moving == null) return;
                // The focus ring appears only in the last 30% of the pointer part, from phase
                // 0.315, once the pointer has arrived.
                if (phase / 0.45f >= 0.7f) mTour.focused(canvas, moving);
                mTour.label(canvas, paint, L.t("Right stick: pointer"),
                        midX, y, 0xFFFFFFFF);
            } else {
                // Spreads the rest of the loop over the list. With six entries (ON/OFF, four
                // options, Back) and phase 0.72, (0.27 / 0.55) * 6.5 gives about 3.19, so index 3,
                // the third option. The extra half step pushes late phases past 5, and the clamp
                // holds them on Back.
                int which = Math.min(buttons.size() - 1,
                        (int) ((phase - 0.45f) / 0.55f * (buttons.size() + 0.5f)));
                RectF active = mTour.rectOf(buttons.get(which));
                if (active != null) mTour.focused(canvas, active);
                mTour.label(canvas, paint,
                        L.t("Left stick: from button to button"), midX, y, GOLD);
            }
        });
        // Draws over everything with the same 9-second loop, so the pointer stays in step with the
        // focus part drawn by show().
        mTour.over((canvas, paint, elapsed) -> {
            float phase = Tour.loop(elapsed, 9000);
            if (phase >= 0.45f || mButtonViews.size() < 2) return;
            RectF rect = mTour.rectOf(mButtonViews.get(1));
            if (rect == null) return;
            // p rescales the pointer part to 0..1, and t is Tour.ease of it with the bounds 0.1
            // and 0.6, the fraction of the way travelled.
            float p = phase / 0.45f;
            float t = Tour.ease(p, 0.1f, 0.6f);
            // The pointer starts at the middle of the screen, 42% down, and moves linearly by t
            // toward the button's centre, e.g. t = 0.5 puts it halfway.
            float startX = canvas.getWidth() * 0.5f, startY = canvas.getHeight() * 0.42f;
            float x = startX + (rect.centerX() - startX) * t;
            float cy = startY + (rect.centerY() - startY) * t;
            // The click progress (p - 0.7) / 0.3 is negative before p reaches 0.7 and 1 at the end
            // of the part, the same moment the focus ring appears.
            mTour.click(canvas, paint, x, cy, (p - 0.7f) / 0.3f);
            mTour.pointer(canvas, paint, x, cy);
        });
    }

    @Override
    public void onBackPressed() {
        // While the tour runs Back does nothing at all; otherwise the usual finish applies.
        if (mTour == null) super.onBackPressed();
    }

    /** Finds this page's mod and this page's options; false if the page is gone. */
    private boolean load() {
        // The mod is fetched again on every call, so changes written elsewhere show up after a
        // reload.
        mMod = Mods.find(this, getIntent().getStringExtra(EXTRA_ID));
        if (mMod == null) return false;
        // Starts at the root options; each path segment picks an option and descends into its
        // options. For "2/0", option 2 of the root is entered, then option 0 of that becomes the
        // page and its options are listed.
        mOptions = mMod.options;
        Mods.Option page = null;
        if (!mPage.isEmpty()) {
            for (String part : mPage.split("/")) {
                int index;
                try {
                    index = Integer.parseInt(part);
                } catch (NumberFormatException broken) {
                    // Any segment that is not a number, including the empty one that "1//2" splits
                    // into, counts as a page that is gone.
                    return false;
                }
                if (index < 0 || index >= mOptions.size()) return false;
                page = mOptions.get(index);
                mOptions = page.options;
            }
        }
        // An empty path leaves page null, which marks the root page everywhere else in the class.
        mPageOption = page;
        return true;
    }

    private void buildUi() {
        // The layers stack in order: dark fill, preview picture, dim scrim, then the page content.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0A1B30);

        // The mod's preview picture behind everything.
        ImageView background = new ImageView(this);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(background, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // A dim sheet over the picture, so the text is readable.
        View scrim = new View(this);
        scrim.setBackgroundColor(0x55000000);
        root.addView(scrim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Asks for the preview decoded for the screen width; a null bitmap leaves the dark
        // background in place.
        int picture = getResources().getDisplayMetrics().widthPixels;
        ModViews.load(this, mMod.picture(mMod.preview), picture, bitmap -> {
            if (bitmap != null) background.setImageBitmap(bitmap);
        });

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(12), dp(8), dp(12), dp(10));
        root.addView(page, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Keeps the content inside the safe area.
        page.setOnApplyWindowInsetsListener((view, insets) -> {
            // The safe area is used as left, top, right and bottom insets, each added to the base
            // padding so the margins stay inside the safe area; the insets go on unconsumed.
            int[] area = safeArea(this, insets, getResources().getDisplayMetrics().density);
            view.setPadding(area[0] + dp(12), area[1] + dp(8),
                    area[2] + dp(12), area[3] + dp(10));
            return insets;
        });

        // ON/OFF to the left, the rating in the middle, BACK to the right.
        FrameLayout heading = new FrameLayout(this);
        // Left blank here; refresh() sets the ON/OFF text, colour and description from the mod.
        mOnOff = button("");
        mOnOff.setTextSize(24);
        mOnOff.setPadding(dp(22), dp(2), dp(22), dp(2));
        mOnOff.setOnClickListener(view -> {
            // Asks for the opposite of the current flag; ModFlows calls changed() back, which
            // reloads the mod and repaints the switch.
            ModFlows.setEnabled(this, mMod, !mMod.enabled, this::changed);
        });
        heading.addView(mOnOff, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(48),
                Gravity.CENTER_VERTICAL | Gravity.START));
        LinearLayout ratingBox = new LinearLayout(this);
        ratingBox.setOrientation(LinearLayout.VERTICAL);
        ratingBox.setGravity(Gravity.CENTER_HORIZONTAL);
        mSuns = new ModViews.Suns(this);
        ratingBox.addView(mSuns, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(30)));
        mScore = text("", GOLD, 14, false);
        // The rating is a button of its own that opens the rating menu.
        ratingBox.setClickable(true);
        // Focusable so a gamepad can land on it; padItems() lists it right after ON/OFF.
        ratingBox.setFocusable(true);
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(0x99000000);
        fill.setCornerRadius(dp(12));
        // A translucent black rounded fill drawn under the dl_tab drawable gives the box a dark
        // base over the picture.
        ratingBox.setBackground(new LayerDrawable(new Drawable[] {
                fill, getDrawable(R.drawable.dl_tab)}));
        ratingBox.setPadding(dp(10), dp(2), dp(10), dp(2));
        ratingBox.setContentDescription(L.t("Rate"));
        ratingBox.setOnClickListener(view -> rate());
        mRating = ratingBox;
        // A shadow keeps the score readable over the picture.
        mScore.setShadowLayer(dp(3), 0, dp(1), 0xFF000000);
        LinearLayout.LayoutParams scoreParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scoreParams.gravity = Gravity.CENTER_HORIZONTAL;
        ratingBox.addView(mScore, scoreParams);
        // CENTER in the heading keeps the rating midway between ON/OFF and Back whatever their
        // widths.
        heading.addView(ratingBox, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mBack = button(L.t("Back"));
        mBack.setTextSize(20);
        mBack.setPadding(dp(22), dp(2), dp(22), dp(2));
        mBack.setOnClickListener(view -> finish());
        heading.addView(mBack, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(48),
                Gravity.CENTER_VERTICAL | Gravity.END));
        page.addView(heading, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(60)));

        // Everything else sits in a translucent sheet.
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable sheet = new GradientDrawable();
        sheet.setColor(0xB30A1B30);
        sheet.setCornerRadius(dp(10));
        sheet.setStroke(dp(1), 0x99FFFFFF);
        panel.setBackground(sheet);
        panel.setPadding(dp(24), dp(10), dp(24), dp(10));
        // Height 0 with weight 1 lets the sheet take all the height left between the 60 dp heading
        // and the 56 dp bar.
        LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        panelParams.setMargins(dp(40), dp(10), dp(40), dp(12));
        page.addView(panel, panelParams);

        // A sub-page shows its section's label; the root shows the mod's name, plus the version
        // when it has one.
        String title = mPageOption != null ? L.t(mPageOption.label)
                : mMod.name + (mMod.version.isEmpty() ? "" : " " + mMod.version);
        panel.addView(text(title, 0xFFFFA41C, 26, false));

        // The middle: the options, or a long description to scroll through.
        panel.addView(mScroll = new ScrollView(this),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        if (mPageOption == null) {
            // Prepending a newline lets a bullet on the first line match too, and substring(1)
            // drops it again: "- a\n* b" becomes "• a\n• b".
            String about = ("\n" + L.t(mMod.description)).replaceAll(
                    "\n[*-] ", "\n\u2022 ").substring(1);
            TextView description = text(about, TEXT, 19, false);
            // Centred, or flush to the start once the lines are bullets.
            description.setGravity(about.contains("\n\u2022")
                    ? Gravity.START : Gravity.CENTER_HORIZONTAL);
            description.setPadding(0, dp(6), 0, dp(6));
            mScroll.addView(description);
            // Touching the text stops the auto-scroll for good.
            mScroll.setOnTouchListener((view, motion) -> {
                // Returning false leaves the touch to the ScrollView, so the user can still scroll
                // by hand.
                if (motion.getAction() == MotionEvent.ACTION_DOWN) stopAuto();
                return false;
            });
            // The first auto-scroll step comes 3 seconds after the page opens.
            mHandler.postDelayed(mAuto, 3000);
        } else {
            // On a sub-page the middle holds the option rows, filled by showRows() during
            // refresh().
            mRows = new LinearLayout(this);
            mRows.setOrientation(LinearLayout.VERTICAL);
            mScroll.addView(mRows);
        }

        // The translators and the mod's author, on the root page only.
        if (mPageOption == null) {
            FrameLayout credit = new FrameLayout(this);
            mTranslator = text("", DIM, 15, true);
            credit.addView(mTranslator, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL | Gravity.START));
            // An author colour of 0 falls back to DIM.
            if (!mMod.author.isEmpty()) {
                credit.addView(text(L.t("by %s", mMod.author),
                                mMod.authorColor != 0 ? mMod.authorColor : DIM, 15, true),
                        new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                Gravity.CENTER_VERTICAL | Gravity.END));
            }
            credit.setPadding(0, dp(4), 0, 0);
            panel.addView(credit);
        }

        // Filled and paged in showButtons().
        mButtons = new LinearLayout(this);
        mButtons.setOrientation(LinearLayout.HORIZONTAL);
        mButtons.setGravity(Gravity.CENTER);
        page.addView(mButtons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));

        // The views must exist before refresh() fills them; Ratings.refresh calls showScore again
        // once fresh ratings arrive.
        setContentView(root);
        refresh();
        Ratings.refresh(this, this::showScore);
        mOnOff.requestFocus();   // a gamepad starts here
    }

    /** Stops the description's auto-scroll for good. */
    private void stopAuto() {
        // The flag comes first so a step already running stops at its next check; clearing every
        // message also drops a pending rest or restart.
        mAutoOff = true;
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        // No auto-scroll step may run after the views are gone, and the tour's demo dialog must
        // not outlive the activity.
        mHandler.removeCallbacksAndMessages(null);
        if (mTourMenu != null) mTourMenu.dismiss();
        super.onDestroy();
    }

    private final Runnable mAuto = new Runnable() {
        @Override public void run() {
            // On a sub-page mAuto is never posted, so a null mScroll only guards a step that runs
            // too early.
            if (mAutoOff || mScroll == null) return;
            View child = mScroll.getChildAt(0);
            // The distance the text can scroll, e.g. 1400 px of text in an 800 px view gives 600.
            int range = child == null ? 0 : Math.max(0, child.getHeight() - mScroll.getHeight());
            // If the text fits, or has no height yet, the loop ends without posting itself again.
            if (range == 0) return;
            if (mScroll.getScrollY() >= range) {
                // All the way down: rest, go back to the top, start again.
                mHandler.postDelayed(() -> {
                    if (mAutoOff) return;
                    mScroll.smoothScrollTo(0, 0);
                    mAutoAt = 0;
                    mHandler.postDelayed(this, 3000);
                }, 3000);
                return;
            }
            // At density 2 each 16 ms tick adds 48 / 60 = 0.8 px, and scrollTo gets the rounded
            // total.
            mAutoAt += dp(24) / 60f;   // about 24 dp a second
            mScroll.scrollTo(0, Math.round(mAutoAt));
            mHandler.postDelayed(this, 16);
        }
    };

    /** Reloads the page after a change made elsewhere. */
    void reloadPage() {
        // Package-visible way for other code to reload this page; it takes the same path as a
        // local change.
        changed();
    }

    private void changed() {
        // Setting RESULT_OK on each change means the opener's onActivityResult reloads when this
        // page closes, and it sets the result too, so the change climbs up the chain of pages.
        setResult(RESULT_OK);
        if (!load()) {   // this page is gone
            finish();
            return;
        }
        refresh();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent intent) {
        super.onActivityResult(request, result, intent);
        // Both picker flows need a URI; a cancelled pick or a null intent leaves picked null and
        // does nothing.
        Uri picked = intent == null ? null : intent.getData();
        // A file picked for ModFlows, or a texture pack to import.
        if (request == ModFlows.PICK_TRANSLATION) {
            if (result == RESULT_OK && picked != null) ModFlows.picked(this, picked);
            return;
        }
        if (request == ModFlows.PICK_TEXTURES) {
            if (result == RESULT_OK && picked != null) importTextures(picked);
            return;
        }
        // A sub-page that reported a change reloads through changed(), which also passes RESULT_OK
        // up; otherwise the page is reloaded and repainted, and if load fails it stays until
        // onResume finishes it.
        if (result == RESULT_OK) changed();
        else if (load()) refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reload, unless a texture import is running. A page whose mod is gone closes.
        if (mOnOff != null && !mImporting) {
            if (load()) refresh();
            else finish();
        }
    }

    private void importTextures(Uri folder) {
        // Set before the dialog exists, so its dismiss listener only ever counts a dismissal
        // during the import as a cancel.
        mImporting = true;
        mCancelImport = false;
        // No items and no actions: a progress-only dialog that choiceProgress updates from the
        // worker.
        Dialog dialog = choice(L.t("Importing\u2026"), L
                .t("Unpacking the textures. A large pack takes a few minutes."),
                new String[0], new Runnable[0]);
        // Dismissing the dialog cancels the import.
        dialog.setOnDismissListener(done -> {
            // The worker reads mCancelImport through cancelled(); both flags are volatile because
            // they cross threads.
            if (mImporting) mCancelImport = true;
        });
        // Eclipse's textures go to ModFlows' folder, every other mod's to its own.
        boolean eclipse = mMod.id.equals("eclipse");
        // The Eclipse mod's textures go to ModFlows' directory, every other mod's to the
        // ModLanguage directory for that mod.
        File target = eclipse ? ModFlows.texturesDir(this)
                : ModLanguage.texturesDir(mMod);
        // Measured on the UI thread before the worker starts; it is the denominator of the
        // progress fraction.
        long inside = Mods.sizeOf(this, folder);
        new Thread(() -> {
            int textures = 0;
            String problem = null;
            try {
                // Only the parent directories are created here; the import is handed target
                // itself.
                target.getParentFile().mkdirs();
                textures = Mods.importTextures(this, folder, target,
                        new Mods.Progress() {
                    // last starts at 0, so the first step always draws; later steps within 300 ms
                    // of the last draw are dropped.
                    long last;
                    @Override public void step(long got) {
                        long now = System.currentTimeMillis();
                        if (now - last < 300) return;
                        last = now;
                        // The fraction is got over inside, e.g. 150 MB of 600 MB gives 0.25; when
                        // inside is 0 or less, -1 is passed instead.
                        runOnUiThread(() -> AppActivity.choiceProgress(dialog,
                                L.t("Unpacking the textures\u2026")
                                        + "\n" + Mods.progressText(got, inside),
                                inside > 0 ? (float) got / inside : -1));
                    }
                    @Override public boolean cancelled() {
                        return mCancelImport;
                    }
                });
            } catch (Exception e) {
                // Falls back to toString when the exception has no message, so the error dialog
                // never gets null text.
                problem = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            // Effectively final copies, so the UI-thread lambda can read the worker's results.
            int done = textures;
            String oops = problem;
            runOnUiThread(() -> {
                // Cleared before dismissing, so the dismiss listener does not mark a finished
                // import as cancelled.
                mImporting = false;
                if (dialog.isShowing()) dialog.dismiss();
                if (mCancelImport) return;   // the user cancelled
                if (oops != null) {
                    choice(L.t("Textures not imported"), oops,
                            new String[] {L.t("OK")}, new Runnable[] {null});
                    return;
                }
                // The mod is reloaded so allOptions() sees the imported files before the hd option
                // is written.
                load();
                if (eclipse) {
                    for (Mods.Option option : mMod.allOptions()) {
                        if (option.id.equals("hd")) Mods.setOption(this, mMod, option, "1");
                    }
                    // The Eclipse mod turns hd on with "1" and stores the version read from the
                    // picked folder's display name.
                    EclipseMod.setVersion(this, "hd",
                            ModUpdates.versionIn(Mods.displayName(this, folder)));
                } else {
                    // Switch the imported pack on.
                    for (Mods.Option option : mMod.allOptions()) {
                        if (option.id.equals("hd")) {
                            Mods.setOption(this, mMod, option, "own");
                        }
                    }
                }
                // Reloads again after the option writes and repaints, then reports the count of
                // textures imported.
                changed();
                choice(L.t("HD textures"), L
                                .t("%d textures imported and switched on.", done),
                        new String[] {L.t("OK")}, new Runnable[] {null});
            });
        }, "mod-textures").start();
    }

    private void showScore() {
        // A negative shown score means no rating yet; votes and the user's own rating are added
        // only when above zero.
        float score = Ratings.shown(mMod);
        int votes = Ratings.votes(mMod.id);
        mSuns.setRating(score);
        // Locale.ROOT keeps a dot as the decimal sign in every language, e.g. 4.256 shows as
        // "4.26/5".
        String text = score >= 0
                ? String.format(Locale.ROOT, "%.2f/5", score)
                : L.t("Not rated yet");
        if (votes > 0) text += "  \u00b7  " + L.t(
                votes == 1 ? "%d vote" : "%d votes", votes);
        int mine = Mods.myRating(this, mMod.id);
        if (mine > 0) text += "  \u00b7  " + L.t("yours: %d", mine);
        mScore.setText(text);
    }

    /** Opens the rating menu, or says how long to wait before rating again. */
    private void rate() {
        int mine = Mods.myRating(this, mMod.id);
        long wait = Ratings.waitLeft(this, mMod.id);
        // Only a user who has already rated and still has wait left is held back; a first rating
        // always opens the menu.
        if (mine > 0 && wait > 0) {
            // Rounds the wait up to whole minutes with at least 1, e.g. 61000 ms gives 120999 /
            // 60000 = 2 minutes.
            int minutes = (int) Math.max(1, (wait + 59999) / 60000);
            choice(L.t("Rate %s", mMod.name),
                    L.t(minutes == 1
                                    ? "You gave it %d suns. You can change your rating again in %d minute."
                                    : "You gave it %d suns. You can change your rating again in %d minutes.",
                            mine, minutes),
                    new String[] {L.t("OK")}, new Runnable[] {null});
            return;
        }
        rateMenu(false);
    }

    /** The sun menu. With {@code demo} its items do nothing: the tour only shows it. */
    private Dialog rateMenu(boolean demo) {
        int mine = Mods.myRating(this, mMod.id);
        // Items run from five suns down to one, so value v goes at index 5 - v.
        String[] items = new String[5];
        Runnable[] actions = new Runnable[5];
        for (int value = 5; value >= 1; value--) {
            StringBuilder sunImages = new StringBuilder();
            for (int i = 0; i < 5; i++) {
                sunImages.append(i < value ? "\u2600" : "\u00b7");
            }
            // For value 3 the label is three suns and two dots, then "3", e.g. "☀☀☀··   3", with a
            // tick in front when it is the user's current rating.
            items[5 - value] = (value == mine ? "\u2713  " : "") + sunImages
                    + "   " + value;
            // A per-item copy so each action sends its own value.
            final int picked = value;
            actions[5 - value] = () -> {
                Ratings.rate(this, mMod.id, picked, this::showScore);
                showScore();   // at once, before the server answers
            };
        }
        // With demo set an empty action array goes to choice, and the tour gets the dialog back to
        // dismiss it later.
        return choice(L.t("Rate %s", mMod.name),
                L.t("How many suns do you give it?"),
                items, demo ? new Runnable[0] : actions);
    }

    private void refresh() {
        // Every part is repainted from mMod, so refresh() is the step after each load().
        showScore();
        mOnOff.setText(L.t(mMod.enabled ? "ON" : "OFF"));
        mOnOff.setTextColor(mMod.enabled ? ON : DIM);
        mOnOff.setContentDescription(L.t(mMod.enabled ? "On" : "Off"));
        showButtons();
        // Rows exist only on a sub-page; the root page shows its options in the bar.
        if (mRows != null) showRows();
        if (mTranslator != null) {
            // Credits the translator of every chosen value that has one.
            StringBuilder credits = new StringBuilder();
            for (Mods.Option option : mMod.allOptions()) {
                // Only choices count; a value not found among the choice's values gives null and
                // is skipped.
                Mods.Value chosen = option.isChoice() ? option.value(mMod.value(option)) : null;
                if (chosen != null && !chosen.translator.isEmpty()) {
                    // The separator goes only between credits, so one translator shows alone.
                    credits.append(credits.length() > 0 ? "  \u00b7  " : "")
                            .append(L.t("Translated by %s", chosen.translator));
                }
            }
            mTranslator.setText(credits);
        }
    }

    /** What an option shows as its value: on/off as words, a choice as its
        value's label, and the rest as the raw value. */
    private String shown(Mods.Option option) {
        String value = mMod.value(option);
        // A toggle counts as on only for "1"; any other stored value reads as Off.
        if (option.isToggle()) return L.t(value.equals("1") ? "On" : "Off");
        // An hd option of a mod ModLanguage applies to reads "No pack" when it is set to "default"
        // while the own pack is off.
        if (option.id.equals("hd") && ModLanguage.applies(mMod)
                && "default".equals(ModLanguage.hd(mMod))
                && !ModFlows.ownPackOn(this)) {
            return L.t("No pack");
        }
        Mods.Value chosen = option.value(value);
        // A value not among the choice's values is shown raw.
        return chosen != null ? chosen.label : value;
    }

    /** Fills the button bar, paging the options by {@link #PER_PAGE}. */
    private void showButtons() {
        // Both the bar and its list are cleared, so mButtonViews always matches what is shown.
        mButtons.removeAllViews();
        mButtonViews.clear();
        // On a sub-page the list is empty, so the bar holds no option buttons; the options are
        // shown as rows instead.
        List<Mods.Option> options = mPageOption == null ? mOptions : new ArrayList<>();
        int count = options.size();
        // A stale first index snaps to the last page, e.g. 9 options with mFirst 12 gives (9 - 1)
        // / 4 * 4 = 8; with no options it becomes 0.
        if (mFirst >= count) mFirst = Math.max(0, (count - 1) / PER_PAGE * PER_PAGE);

        // Back and Next appear only with more than four options, on each side of the page's
        // buttons.
        boolean paged = count > PER_PAGE;
        if (paged) {
            Button back = button("\u2039 " + L.t("Back"));
            // On the first page Back is disabled and faded to 40%, but it keeps its place so the
            // layout does not shift.
            back.setEnabled(mFirst > 0);
            back.setAlpha(mFirst > 0 ? 1f : 0.4f);
            back.setOnClickListener(v -> page(-1));
            addButton(back);
        }
        // i indexes the full list, which on the root page is mOptions, so it matches the indices
        // load() walks.
        for (int i = mFirst; i < Math.min(count, mFirst + PER_PAGE); i++) {
            addButton(optionButton(options.get(i), i));
        }
        if (paged) {
            Button next = button(L.t("Next") + " \u203a");
            // Next is live while a later page exists, e.g. with mFirst 4 and 9 options, since 8 <
            // 9.
            next.setEnabled(mFirst + PER_PAGE < count);
            next.setAlpha(mFirst + PER_PAGE < count ? 1f : 0.4f);
            next.setOnClickListener(v -> page(1));
            addButton(next);
        }
    }

    private void addButton(Button button) {
        // Paged buttons on the root page share the whole width; others have a fixed width.
        LinearLayout.LayoutParams params = mOptions.size() > PER_PAGE && mPageOption == null
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1)
                : new LinearLayout.LayoutParams(dp(160), ViewGroup.LayoutParams.MATCH_PARENT);
        // A 5 dp gap on each side of every button, paging buttons included.
        params.setMargins(dp(5), 0, dp(5), 0);
        mButtons.addView(button, params);
        // Recorded so the tour and padItems() see the buttons in their bar order.
        mButtonViews.add(button);
    }

    /**
     * Moves by whole pages and ignores moves off either end: with 9 options, mFirst 4 and
     * direction 1 give 8, while 8 and direction 1 give 12, which is dropped.
     */
    private void page(int direction) {
        int count = mOptions.size();
        int target = mFirst + direction * PER_PAGE;
        if (target < 0 || target >= count) return;
        mFirst = target;
        showButtons();
        // Keep the focus on the paging button that was used.
        if (!mButtonViews.isEmpty()) {
            mButtonViews.get(direction > 0 ? mButtonViews.size() - 1 : 0).requestFocus();
        }
    }

    /**
     * Builds one bar button whose tap runs act() with the option's list index. A long press goes
     * to longPress(), and returning false there leaves the long press unhandled.
     */
    private Button optionButton(Mods.Option option, int from) {
        Button button = button(L.t(option.label));
        if (option.isToggle() || option.isChoice()) {
            String value = shown(option);
            boolean on = option.isToggle() && mMod.value(option).equals("1");
            // Toggles and choices get two lines: the label, a newline, then the shown value.
            SpannableStringBuilder text = new SpannableStringBuilder(
                    L.t(option.label) + "\n" + value);
            // The label part is 75% size and dim; for "Music\nOn" that is characters 0 to 5.
            text.setSpan(new RelativeSizeSpan(0.75f), 0,
                    L.t(option.label).length(), 0);
            text.setSpan(new ForegroundColorSpan(DIM), 0,
                    L.t(option.label).length(), 0);
            // The value part, after the newline at label length, turns gold only for a toggle that
            // is on.
            if (on) text.setSpan(new ForegroundColorSpan(GOLD),
                    L.t(option.label).length() + 1, text.length(), 0);
            button.setText(text);
            // Lines are pulled closer together so the two lines fit in the 56 dp bar.
            button.setLineSpacing(0, 0.9f);
        }
        // An option that needs the frame looks dull; a second tap within
        // 4 seconds turns the frame on.
        if (needsFrame(option)) button.setAlpha(0.4f);
        // The frame check runs again at tap time, since the frame may have been turned on
        // elsewhere after the button was built.
        button.setOnClickListener(v -> {
            if (needsFrame(option)) {
                // uptimeMillis does not move with the wall clock, so changing the device time
                // cannot break the 4-second window.
                long now = SystemClock.uptimeMillis();
                if (now - mFrameHint < 4000) {
                    // Reset to 0 so the next tap starts a fresh pair instead of counting as a
                    // second tap.
                    mFrameHint = 0;
                    CutscenePack.turnFrameOn(this);
                    refresh();
                } else {
                    mFrameHint = now;
                    Toast.makeText(this, L.t(
                            "The frame is off. Tap again to turn it on."), Toast.LENGTH_LONG).show();
                }
                return;
            }
            // from is the option's index in the page's list, used to build a sub-page's path.
            act(option, from);
        });
        // A long press offers extra actions.
        button.setOnLongClickListener(v -> longPress(option));
        return button;
    }

    /** A toggle whose folder holds a frame while the frame is off. */
    private boolean needsFrame(Mods.Option option) {
        // True only for a toggle with a folder, that folder holding a frame, and the frame off;
        // any other option is never dimmed.
        return option.isToggle() && !option.folder.isEmpty()
                && Mods.frameIn(new File(mMod.dir, option.folder)) != null
                && !CutscenePack.frameOn(this);
    }

    /** Does what an option's button or row does. */
    private void act(Mods.Option option, int from) {
        // Eclipse's language and HD textures have flows of their own.
        if (mMod.id.equals("eclipse")) {
            // The Eclipse mod's language opens its own flow instead of a plain choice.
            if (option.id.equals("language")) {
                ModFlows.languages(this);
                return;
            }
            // The Eclipse mod's hd option starts the texture flow while ModFlows' texture
            // directory is missing, and its own HD flow once it exists.
            if (option.id.equals("hd") && !ModFlows.texturesDir(this).isDirectory()) {
                ModFlows.textures(this);
                return;
            }
            if (option.id.equals("hd")) {
                ModFlows.eclipseHd(this, mMod, option, this::changed);
                return;
            }
        }
        // Game mods that ModLanguage applies to route language and hd choices to the pickers
        // below; other options fall through.
        if (ModLanguage.applies(mMod) && mMod.isGame()) {
            if (option.id.equals("language") && option.isChoice()) {
                chooseLanguage(option);
                return;
            }
            if (option.id.equals("hd") && option.isChoice()) {
                chooseHd(option);
                return;
            }
        }
        if (option.isToggle()) {
            // Flips a toggle: "1" becomes "0" and any other value becomes "1".
            Mods.setOption(this, mMod, option, mMod.value(option).equals("1") ? "0" : "1");
            changed();
        } else if (option.isChoice()) {
            choose(option);
        } else if (option.isPage()) {
            // Appends the index to the path, e.g. from 0 on page "2" opens "2/0", from 2 on the
            // root opens "2"; request 1 comes back in onActivityResult.
            start(this, mMod.id, mPage.isEmpty() ? String.valueOf(from)
                            : mPage + "/" + from, 1);
        } else if (option.isLink() && !option.url.isEmpty()) {
            try {
                // Opens the URL with any app that handles it; with none, the URL is shown in a
                // dialog.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(option.url)));
            } catch (ActivityNotFoundException e) {
                choice(L.t("No browser"), option.url,
                        new String[] {L.t("OK")}, new Runnable[] {null});
            }
        }
    }

    /** Lets the user pick one of a choice's values; the current one is ticked. */
    private void choose(Mods.Option option) {
        // Labels and actions are parallel arrays in the option's value order.
        String[] labels = new String[option.values.size()];
        Runnable[] actions = new Runnable[option.values.size()];
        String current = mMod.value(option);
        for (int i = 0; i < labels.length; i++) {
            Mods.Value value = option.values.get(i);
            labels[i] = (value.id.equals(current) ? "\u2713  " : "") + value.label;
            actions[i] = () -> {
                Mods.setOption(this, mMod, option, value.id);
                changed();
            };
        }
        choice(L.t(option.label),
                option.text.isEmpty() ? null : option.text, labels, actions);
    }

    /** Picks the game language, which is a setting for every game alike. */
    private void chooseLanguage(Mods.Option option) {
        // The current value comes from the mod, but a new one is written to the shared setting, so
        // it applies to every game.
        String current = mMod.value(option);
        String[] labels = new String[option.values.size()];
        Runnable[] actions = new Runnable[option.values.size()];
        for (int i = 0; i < labels.length; i++) {
            Mods.Value value = option.values.get(i);
            labels[i] = (value.id.equals(current) ? "\u2713  " : "") + value.label;
            // The current value gets no action; any other one first asks for confirmation.
            actions[i] = value.id.equals(current) ? null : () -> choice(
                    L.t("Change the game language?"), L
                            .t("The language is the game language of Settings (GAME \u2192 Game language): it changes to %1$s for Super Mario Sunshine and %2$s alike.",
                                    value.label, mMod.name),
                    new String[] {L.t("Change")}, new Runnable[] {
                            () -> {
                                // Written to Settings, not to the mod, then reloaded so the mod
                                // reads the new language.
                                Settings.put(this, "language", value.id);
                                changed();
                            }
                    });
        }
        choice(L.t(option.label), null, labels, actions);
    }

    /** Picks the mod's HD textures; an own pack that is not there yet is picked first. */
    private void chooseHd(Mods.Option option) {
        // The tick follows ModLanguage's hd value instead of the stored option value.
        String current = ModLanguage.hd(mMod);
        File target = ModLanguage.texturesDir(mMod);
        String[] labels = new String[option.values.size()];
        Runnable[] actions = new Runnable[option.values.size()];
        for (int i = 0; i < labels.length; i++) {
            Mods.Value value = option.values.get(i);
            labels[i] = (value.id.equals(current) ? "\u2713  " : "") + value.label;
            // Three cases: "default" without the own pack only explains where to install it; "own"
            // with no imported directory opens the picker; anything else is set directly.
            if (value.id.equals("default") && !ModFlows.ownPackOn(this)) {
                actions[i] = () -> choice(L.t("HD textures"), L
                        .t("The HD texture pack Mareshine uses is not installed or switched off. Install it in Settings \u2192 VIDEO \u2192 HD textures."),
                        new String[] {L.t("OK")}, new Runnable[] {null});
            } else if (value.id.equals("own") && !target.isDirectory()) {
                actions[i] = () -> ModFlows.pick(this, ModFlows.PICK_TEXTURES);
            } else {
                actions[i] = () -> {
                    Mods.setOption(this, mMod, option, value.id);
                    changed();
                };
            }
        }
        choice(L.t(option.label),
                option.text.isEmpty() ? null : option.text, labels, actions);
    }

    /** Offers to replace or delete imported textures and languages; false if
        there is nothing to offer. */
    private boolean longPress(Mods.Option option) {
        // A mod that ModLanguage applies to and that has an imported pack offers importing another
        // pack or deleting the own one.
        if (option.id.equals("hd") && ModLanguage.applies(mMod)
                && ModLanguage.texturesDir(mMod).isDirectory()) {
            choice(L.t("HD textures"), null, new String[] {
                    L.t("Import another pack"),
                    L.t("Delete the own pack")
            }, new Runnable[] {
                    () -> ModFlows.pick(this, ModFlows.PICK_TEXTURES),
                    () -> {
                        // The pack's parent directory is removed and hd goes back to "default".
                        TexturePackActivity.remove(ModLanguage.texturesDir(mMod).getParentFile());
                        Mods.setOption(this, mMod, option, "default");
                        changed();
                    }
            });
            return true;
        }
        // Apart from the branch above, only the Eclipse mod has long-press actions.
        if (!mMod.id.equals("eclipse")) return false;
        if (option.id.equals("language")) {
            // Only languages EclipseMod reports as present are listed.
            List<Mods.Release> got = new ArrayList<>();
            for (Mods.Release language : EclipseMod.languages()) {
                if (EclipseMod.has(this, language)) got.add(language);
            }
            // With fewer than two installed there is nothing that may be deleted here, so only an
            // explanation is shown.
            if (got.size() < 2) {
                choice(L.t("Delete a language"), L
                        .t("This is the only language installed. Delete Super Mario Eclipse in the mod list (hold it there) to remove it."),
                        new String[] {L.t("OK")}, new Runnable[] {null});
                return true;
            }
            String[] labels = new String[got.size()];
            Runnable[] actions = new Runnable[got.size()];
            for (int i = 0; i < labels.length; i++) {
                Mods.Release language = got.get(i);
                // The size is shown in decimal gigabytes, e.g. 4,700,000,000 bytes reads "4.7 GB".
                labels[i] = L.t("Delete %s (%.1f GB)",
                        EclipseMod.languageName(language), language.imageSize / 1e9);
                actions[i] = () -> {
                    try {
                        EclipseMod.delete(this, language);
                    } catch (Exception e) {
                        // A failed delete shows a toast and the page reloads anyway, so it matches
                        // what is left on disk.
                        Toast.makeText(this, L.t("Failed: %s", e.getMessage()), Toast.LENGTH_LONG).show();
                        // the page is refreshed either way
                    }
                    changed();
                };
            }
            choice(L.t("Delete a language"), null, labels, actions);
            return true;
        }
        // The Eclipse mod's hd offers a new import or deleting ModFlows' texture directory.
        if (option.id.equals("hd") && ModFlows.texturesDir(this).isDirectory()) {
            choice(L.t("HD textures"), null, new String[] {
                    L.t("Import another pack"),
                    L.t("Delete the HD textures")
            }, new Runnable[] {
                    () -> ModFlows.textures(this),
                    () -> {
                        // Removes the parent directory of the textures, then turns hd off with
                        // "0".
                        TexturePackActivity.remove(ModFlows.texturesDir(this).getParentFile());
                        Mods.setOption(this, mMod, option, "0");
                        changed();
                    }
            });
            return true;
        }
        // Other options fall through, leaving the long press unhandled.
        return false;
    }

    /** Lists a sub-page's options as rows. */
    private void showRows() {
        // Rows are rebuilt from scratch, so mRowViews always matches what is shown.
        mRows.removeAllViews();
        mRowViews.clear();
        for (int i = 0; i < mOptions.size(); i++) {
            Mods.Option option = mOptions.get(i);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundResource(R.drawable.dl_row);
            row.setPadding(dp(16), dp(8), dp(16), dp(8));
            row.setFocusable(true);
            row.setClickable(true);

            LinearLayout text = new LinearLayout(this);
            text.setOrientation(LinearLayout.VERTICAL);
            text.addView(text(L.t(option.label), TEXT, 18, true));
            if (!option.text.isEmpty()) text.addView(text(option.text, DIM, 14, false));
            row.addView(text, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            // Toggles and choices show their value; a sub-page shows an arrow, any other option a
            // link arrow.
            String value = option.isToggle() || option.isChoice() ? shown(option)
                    : option.isPage() ? "\u203a" : "\u2197";
            // && binds tighter than ||: gold for a toggle that is on, or for any choice.
            boolean on = option.isToggle() && mMod.value(option).equals("1")
                    || option.isChoice();
            TextView end = text(value, on ? GOLD : DIM, 18, true);
            end.setPadding(dp(12), 0, 0, 0);
            row.addView(end);

            final int index = i;
            // index is the row's place in mOptions, the same index load() would walk for a
            // sub-page.
            row.setOnClickListener(view -> act(option, index));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(6);
            mRows.addView(row, params);
            mRowViews.add(row);
        }
    }

    // The gamepad's tab keys page the option buttons; the tour swallows them.
    @Override
    protected boolean onPadTab(int direction, boolean down) {
        // While the tour runs the tab keys never page; presses are reported as handled and
        // releases are not.
        if (mTour != null) return down;
        if (!down) return false;
        page(direction);
        return true;
    }

    @Override
    protected View padDefault() {
        // Outside the tour no default is given.
        return mTour != null ? mTour.padDefault() : null;
    }

    @Override
    protected List<View> padItems() {
        if (mTour != null) return mTour.padItems();
        // Gamepad order follows the screen from top to bottom: ON/OFF, the rating, the rows, the
        // bar, then Back.
        List<View> items = new ArrayList<>();
        items.add(mOnOff);
        items.add(mRating);
        items.addAll(mRowViews);
        items.addAll(mButtonViews);
        items.add(mBack);
        return items;
    }

    /** The insets listener keeps the content inside the safe area itself. */
    @Override
    protected boolean keepClearOfSystemUi() {
        return false;
    }

    @Override
    protected boolean usesPadCursor() {
        // This screen takes the gamepad pointer driven by the right stick, as the tour shows.
        return true;
    }

    @Override
    protected boolean usesPadNav() {
        // And the focus moves between padItems() with the left stick.
        return true;
    }
}
