/*
 * Shows a chain of intro pages picked by the id in the launching intent. Each page has a title and
 * text panel, an animated picture drawn every frame by a PictureView, and a row of buttons. The
 * builder chosen in pages() fills mPages. onCreate drops asking pages when this intro may not ask,
 * and show() then renders one page at a time and wires its Back, Skip, Next or choice buttons. The
 * page at mTourAfter hands off to a Tour activity, whose result comes back to that page or the one
 * after it. finishIntro marks the intro done, then either opens a pending intro with this one as
 * its Back target or fades out to the launcher.
 */
package io.github.zaltavel.mareshine;

import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Intro pages shown on first start or after an update: a few illustrated
 * pages, some of them asking a question, some leading into a tour.
 */
public class IntroActivity extends AppActivity
{
    /** The intro to show. */
    static final String EXTRA_ID = "intro";
    /** The intro shown before this one in a chain, for Back. */
    static final String EXTRA_BEFORE = "intro_before";
    /**
     * Sample rate in Hz, shared by pop(), which generates the samples, and wav(), which writes it
     * into the header, so the two always agree. 19845 samples at this rate last 0.9 s.
     */
    private static final int FX_RATE = 22050;
    private static final int GIFT_RED = 0xFFD42A2A;
    private static final int GIFT_RED_LIT = 0xFFE64545;
    private static final int GOLD = 0xFFFFC531;
    private static final int GOLD_DARK = 0xFFDD9A12;
    /**
     * Times in ms since the first mod page opened. The discs start sweeping in at START and take
     * 1100 ms, so they settle exactly at LAND (800 + 1100 = 1900). The ring, flash, names and
     * confetti all count from LAND.
     */
    private static final long START = 800, LAND = 1900;
    private static final int MAIN = 0xFFFFA41C;
    private static final int MAIN_LIT = 0xFFFFE45C;
    /**
     * Request code passed to startActivityForResult; onActivityResult ignores any other code.
     */
    private static final int REQUEST_TOUR = 1;
    /**
     * Number of rockets drawn per frame, and the length of the per-rocket sound state arrays
     * below.
     */
    private static final int ROCKETS = 7;
    private static final int TEXT = 0xFFF4F8FF;
    private static final String WINTER_TEXT = "Until 6 January winter moves into Mareshine, and it gets Christmassy. During the winter event snow falls, the Mareshine logo and parts of the menu light up, and three pieces of music made exclusively for the event play, inspired by the instruments of Super Mario Sunshine. All of it can be switched off as you like.";
    /**
     * Burst colours. Each launch picks one by bits of its seed, so a rocket's colour changes from
     * cycle to cycle.
     */
    private static final int[] FIREWORKS =
            {GOLD, 0xFFFF3D8B, 0xFF2FB8C9, 0xFF46E06A, 0xFFFF7A1C, 0xFFB98CFF, TEXT};
    /**
     * Flake colours, cycled by flake index so the same flake keeps its colour in every frame.
     */
    private static final int[] CONFETTI =
            {GOLD, MAIN, 0xFFFF3D8B, 0xFF2FB8C9, 0xFF46E06A, TEXT};

    /**
     * Filled once in onCreate by the builder that pages() selects, then pruned of asking pages.
     * mIndex points into it.
     */
    private final List<Page> mPages = new ArrayList<>();
    /**
     * Kept as a single instance so removeCallbacks in show() can cancel the pulse scheduled for
     * the previous page's button.
     */
    private final Runnable mPulse = this::pulse;
    private PictureView mView;
    private LinearLayout mPanel, mButtons;
    private TextView mTitle, mText;
    private Button mLink, mMain;
    /**
     * Loaded by the builders that need them. A missing asset leaves null, and disc() then simply
     * draws nothing for it.
     */
    private Bitmap mLogo, mEclipseDisc, mSunburnDisc, mTfDisc;
    /**
     * Shown instead of a picture on pages with logo set; show() resizes it to the picture area.
     */
    private WinterLogoView mWinterLogo;
    // Snow over the intro while the winter music plays and snow is on.
    private SnowView mIntroSnow;

    /**
     * mIndex stays -1 until show() runs for the first time. mTourAfter is -1 when no page leads
     * into a tour, so Next never starts one and back() skips its tour branch.
     */
    private int mIndex = -1, mTourAfter = -1;
    /**
     * mTouring blocks a second tour launch while one is open. mAsks keeps asking pages. mMusic
     * marks intros that play the winter music and may show snow. mQuiet is set while the sound
     * button has muted that music.
     */
    private boolean mTouring, mAsks, mMusic, mQuiet;
    // The touch settings as they were before the GameCube question.
    private String mOrigStyle, mOrigSlider;
    // The tour the page at mTourAfter leads into.
    private String[] mTourSteps = Tour.MODS;
    /**
     * mStyle and mSlider hold the answer to the button-style question. A null mStyle means the
     * player kept their layout. mSlider "0" makes drawLayout show R+ as a separate button.
     */
    private String mId, mStyle, mSlider;
    /**
     * Uptime in ms when the current page was shown. PictureView hands each picture the time since
     * then, so animations restart on every page change.
     */
    private long mPageStart;
    // Firework sounds: per rocket the cycle last seen and whether its pop
    // already played, and whether a previous frame exists to compare with.
    private final int[] mFxCycle = new int[ROCKETS];
    private final boolean[] mFxPopped = new boolean[ROCKETS];
    /**
     * Created lazily by fireworkSounds and released in onDestroy.
     */
    private SoundPool mFx;
    /**
     * mFxOn is the player's sound switch. mFxSeen becomes true after the first fireworks frame, so
     * the sound logic has a previous frame to compare with.
     */
    private boolean mFxOn, mFxSeen;
    /**
     * Set from the SoundPool load listener, which may run off the main thread, and read while
     * drawing.
     */
    private volatile boolean mFxReady;
    private View mSound;
    /**
     * SoundPool sample ids, assigned on the loader thread. startSound only plays them once
     * mFxReady is true.
     */
    private int mFxStart, mFxPop;

    /**
     * The intro draws edge to edge under the hidden system bars.
     */
    @Override protected boolean keepClearOfSystemUi() { return false; }
    @Override protected boolean usesPadNav() { return true; }

    @Override protected void onCreate(Bundle state)
    {
        super.onCreate(state);
        // L must be initialised before pages() runs, because every builder calls L.t for its
        // texts.
        L.init(this);
        mId = getIntent().getStringExtra(EXTRA_ID);
        // Without an intro id there is nothing to build; finishing here also skips Intro.done.
        if (mId == null) { finish(); return; }
        // The welcome and winter intros always keep their asking pages; the others keep them only
        // when Intro.asks allows it.
        mAsks = Intro.asks(this, mId) || "welcome".equals(mId)
                || "winter_2_2".equals(mId);
        mMusic = "winter_2_2".equals(mId)
                || Intro.isNewYear(mId);
        // Must run before the asking pages are pruned and before buildUi, because buildUi and show
        // read the page list.
        pages();
        // Pages that ask are only shown when this intro may ask.
        for (int i = mPages.size() - 1; i >= 0; i--)
            if (mPages.get(i).asks && !mAsks) mPages.remove(i);
        // Every page was pruned, or the id built none. finishIntro still records the intro and may
        // chain on; with no UI built, it takes its no-fade path.
        if (mPages.isEmpty()) { finishIntro(); return; }
        // In a chain, Back on the first page leads to the intro before.
        if (getIntent().getStringExtra(EXTRA_BEFORE) != null
                && mPages.get(0).choices.isEmpty()) mPages.get(0).back = true;
        // Builds the views that show() fills in, so it must come before show(0).
        buildUi();
        hideSystemUi();
        show(0);
        // Fade the whole screen in.
        final View v = findViewById(android.R.id.content);
        v.setAlpha(0f);
        // The root starts transparent and fades in after a 150 ms delay over 700 ms, so the first
        // page appears smoothly.
        v.animate().alpha(1f).setStartDelay(150).setDuration(700).start();
    }

    @Override protected void onResume()
    {
        super.onResume();
        if (mMusic)
        {
            // Skipped while the sound button has muted the music, so resuming does not restart it.
            if (!mQuiet) Winter.screenShown(this);
            // Reapplies the snow setting, which may have changed while the activity was paused.
            updateIntroSnow();
        }
    }

    /** Adds or removes the snow over the intro, following the settings. */
    private void updateIntroSnow()
    {
        // Snow appears only on music intros and only when the snow setting is on; otherwise any
        // existing snow view is removed.
        final boolean wanted = mMusic && Winter.snow(Settings.read(this));
        if (wanted && mIntroSnow == null)
        {
            // Added to the decor view, not the content root, so the content's fade-in and fade-out
            // do not dim it.
            mIntroSnow = new SnowView(this);
            ((ViewGroup) getWindow().getDecorView()).addView(mIntroSnow,
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
        }
        else if (!wanted && mIntroSnow != null)
        {
            ((ViewGroup) mIntroSnow.getParent()).removeView(mIntroSnow);
            mIntroSnow = null;
        }
    }

    @Override public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // The snow sees every touch before normal dispatch. Its return value is ignored, so
        // buttons still get their clicks.
        if (mIntroSnow != null) mIntroSnow.touch(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override protected void onPause()
    {
        super.onPause();
        // Pairs with screenShown in onResume. It is skipped when muted, because toggleSound
        // already called screenHidden.
        if (mMusic && !mQuiet) Winter.screenHidden();
    }

    @Override public void onWindowFocusChanged(boolean focus)
    {
        super.onWindowFocusChanged(focus);
        // Bars can return after a swipe or a dialog, so they are hidden again whenever the window
        // regains focus.
        if (focus) hideSystemUi();
    }

    @Override protected List<View> padItems()
    {
        // Order for pad navigation: the link when visible, then the bottom buttons left to right,
        // then the sound button.
        List<View> out = new ArrayList<>();
        if (mLink != null && mLink.getVisibility() == View.VISIBLE) out.add(mLink);
        if (mButtons != null)
            for (int i = 0; i < mButtons.getChildCount(); i++)
                out.add(mButtons.getChildAt(i));
        if (mSound != null) out.add(mSound);
        return out;
    }

    /**
     * mMain is the page's primary button, set by show(), so pad navigation starts on Next or on
     * the first choice.
     */
    @Override protected View padDefault() { return mMain; }

    /** Fullscreen; the system bars come back for a moment on a swipe. */
    @SuppressWarnings("deprecation")
    private void hideSystemUi()
    {
        // API 30 and newer use WindowInsetsController; the deprecated flags below serve older
        // releases.
        if (Build.VERSION.SDK_INT >= 30)
        {
            WindowInsetsController ctrl = getWindow().getInsetsController();
            if (ctrl != null)
            {
                ctrl.hide(WindowInsets.Type.systemBars());
                ctrl.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
            return;
        }
        // Before API 30: immersive sticky with status and navigation bar hidden.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * mIndex is -1 only before the first page is shown; Back then counts as Skip.
     */
    @Override public void onBackPressed()
    {
        // Back steps back where the page allows it, otherwise it skips.
        if (mIndex >= 0 && mPages.get(mIndex).back) back();
        else skip();
    }

    private void pages()
    {
        // An id matching no case and not a New Year id adds no pages, so onCreate ends the intro
        // at once.
        switch (mId)
        {
            case "welcome": welcome(); break;
            case "winter_2_2": winterUpdate(); break;
            case "mod_manager": modManager(); break;
            case "editor_fold": editorFold(); break;
            case "gyro_aiming": gyroAiming(); break;
            case "swap_ab": swapAb(); break;
            case "skip_movies": skipMovies(); break;
            case "gamecube_touch": gamecubeTouch(); break;
            case "tour_again": tourAgain(); break;
            default:
                if (Intro.isNewYear(mId)) newYear();
                break;
        }
    }

    private Bitmap asset(String name)
    {
        // Returns null when the asset is missing, and also when BitmapFactory cannot decode it.
        try (InputStream in = getAssets().open(name))
        { return BitmapFactory.decodeStream(in); }
        catch (IOException e) { return null; }
    }

    // --- the mod manager --------------------------------------------------

    private void modManager()
    {
        // Both discs are shared by drawDiscs and drawPreviews on the first two pages.
        mEclipseDisc = asset("mods/eclipse-disc.png");
        mSunburnDisc = asset("mods/sunburn-disc.png");
        mPages.add(new Page(L.t("New: Mods"),
                L.t("Super Mario Sunburn (SMSB) and Super Mario Eclipse (SME) now run in Mareshine, made from your own disc. SMSB in every language of the app, SME in English and German for now (more to come)."),
                this::drawDiscs));
        Page menu = new Page(L.t("The mod menu"),
                L.t("Everything about mods is in the mod menu: install mods from SEARCH MODS, or make your own and import it. The next pages show you around, on the app's own screens."),
                this::drawPreviews);
        // Back on this page returns to the first page, since that page has no choices.
        menu.back = true;
        mPages.add(menu);
        // Next on this page starts the mod menu tour.
        mTourAfter = mPages.size() - 1;
        Page maker = new Page(L.t("Make your own mods"),
                L.t("Change stages, textures or music and share it as a mod. The guide on GitHub shows how, step by step."),
                (c, p, w, h, t) -> TouchDraw.background(c, p, w, h));
        maker.link = L.t("Open the guide");
        // The link first asks for confirmation. Only its Open choice fires the browser intent.
        maker.linkAction = () -> choice(L.t("Open GitHub?"),
                L.t("The guide to making mods opens in your browser."),
                new String[]{L.t("Open")}, new Runnable[]{() -> {
            try
            {
                // ACTION_VIEW on a web address is answered by whatever browser is installed. With
                // none, ActivityNotFoundException falls through to the dialog below.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://github.com/mareshine-dev/mareshine/blob/main/docs/MODS.md")));
            }
            catch (ActivityNotFoundException e)
            {
                // No browser: show the address instead.
                choice(L.t("No browser"),
                        "https://github.com/mareshine-dev/mareshine/blob/main/docs/MODS.md",
                        new String[]{L.t("OK")}, new Runnable[]{null});
            }
        }});
        // Back from here goes to the page before. When that page is the tour page, back() reopens
        // the tour at its last step.
        maker.back = true;
        mPages.add(maker);
    }

    // --- the GameCube button look -----------------------------------------

    /**
     * The GameCube button style, the R+ slider, and the question whether to
     * switch to them.
     */
    private void gamecubeTouch()
    {
        // The new default layout, shown on the pages about the new style.
        final List<TouchDraw.Elem> old = TouchDraw.defaults();
        // Each element of the shown layout is reset with true.
        for (TouchDraw.Elem n : old) n.reset(true);
        Map<String, String> settings = Settings.read(this);
        // The stored touch settings, kept so that a No answer writes them back unchanged.
        mOrigStyle = settings.get("SMS_TOUCH_STYLE");
        mOrigSlider = settings.get("SMS_TOUCH_R_SLIDER");
        // Any stored style other than "classic", including none at all, counts as the grid style.
        boolean oldGc = !"classic".equals(mOrigStyle);
        // The slider counts as on unless it is stored as "0".
        boolean rSlider = !"0".equals(mOrigSlider);
        // The player's own layout as it stands, for the last page when they keep it.
        final List<TouchDraw.Elem> neo = TouchDraw.defaults();
        TouchDraw.reset(neo, oldGc, rSlider);
        // The player's saved positions come from the layout bank that matches their current style.
        String bank = oldGc ? "SMS_TOUCH_LAYOUT_GAMECUBE" : "SMS_TOUCH_LAYOUT";
        TouchDraw.applyLayout(neo, settings.get(bank));

        // t / 1400 fades the layout in over the page's first 1.4 s, then holds it fully opaque.
        mPages.add(new Page(L.t("New: the GameCube button style"),
                L.t("The touch buttons now have the shapes and colours of the GameCube controller, and sit where it has them."),
                (c, p, w, h, t) -> drawLayout(c, p, old, w, h,
                        Math.min(1f, t / 1400f), null)));
        mPages.add(new Page(L.t("R and R+ on one button"),
                L.t("Press R and swipe down: past the dashed circle R becomes R+, pressed all the way in."),
                (c, p, w, h, t) -> drawRSlide(c, p, old, w, h, t)));
        final Page q = new Page(L.t("Switch to the new buttons?"),
                L.t("You are updating: your touch buttons stay as they were unless you switch."),
                (c, p, w, h, t) -> drawLayout(c, p, old, w, h, 1f, null));
        // The first choice becomes the primary, pulsing button. The answers store slider "1",
        // slider "0", or null to restore the originals.
        q.choice(L.t("Yes"), () -> chooseTouch("gamecube", "1"))
                .choice(L.t("Yes, with a separate R+ button"), () -> chooseTouch("gamecube", "0"))
                .choice(L.t("No"), () -> chooseTouch(null, null));
        mPages.add(q);
        Page done = new Page(L.t("All set"),
                L.t("You can change this at any time: Settings, Input, Touch (Button style, and the R+ slider under Customize layout)."),
                (c, p, w, h, t) ->
                {
                    // mStyle is null after No, so the page shows the player's own layout; after
                    // Yes it shows the new layout as answered.
                    if (mStyle == null)
                        // Kept as it was: the player's own layout.
                        drawOwn(c, p, neo, oldGc, rSlider, w, h, Math.min(1f, t / 600f));
                    else drawLayout(c, p, old, w, h, 1f, null);
                });
        // Marked as asking, so onCreate drops it together with the question whenever this intro
        // may not ask.
        done.asks = true;
        done.back = true;
        mPages.add(done);
    }

    private void skipMovies()
    {
        mPages.add(new Page(L.t("New: skip the movies"),
                L.t("Seen them all? Settings, VIDEO, Cutscene settings, Skip movies: the game's movies end at once. Your disc and your HD cutscenes stay as they are, and you can switch it back at any time."),
                this::drawSkip));
    }

    /** The skip symbol: two triangles and a bar. */
    private void drawSkip(Canvas c, Paint p, float w, float h, long t)
    {
        // u is 22% of the shorter side. Two triangles u wide sit side by side, and a bar follows
        // them from 2.1u to 2.3u. Starting at w/2 - 1.1u, the symbol spans w/2 - 1.1u to w/2 +
        // 1.2u, about centred. With w = 1000 and h = 500, u = 110 and the first triangle starts at
        // x = 379.
        float u = Math.min(w, h) * 0.22f;
        float bx = w / 2f - u * 1.1f, by = h * 0.62f;
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFFF4C430);
        for (int i = 0; i < 2; i++)
        {
            Path tri = new Path();
            float x = bx + i * u;
            tri.moveTo(x, by - u * 0.6f);
            tri.lineTo(x + u, by);
            tri.lineTo(x, by + u * 0.6f);
            tri.close();
            c.drawPath(tri, p);
        }
        float x = bx + 2f * u;
        c.drawRect(x + u * 0.1f, by - u * 0.6f, x + u * 0.3f, by + u * 0.6f, p);
    }

    // --- gyro aiming -------------------------------------------------------

    private void gyroAiming()
    {
        mPages.add(new Page(L.t("New: gyro aiming"),
                L.t("Turn your phone to aim FLUDD with R+ or to look around with Y. Your stick still works as well."),
                this::drawGyroPhone));
        // Next on the only page starts the gyro tour.
        mTourAfter = 0;
        mTourSteps = Tour.GYRO;
    }

    /** A phone turning back and forth, the crosshair following it. */
    private void drawGyroPhone(Canvas c, Paint p, float w, float h, long t)
    {
        float pw = dp(190), ph = dp(88);
        // Swings between -1 and 1 with a period of about 5.65 s (2π × 900 ms).
        float swing = (float) Math.sin(t / 900.0);
        c.save();
        c.translate(w / 2f, h * 0.7f);
        // Narrows the phone by up to 16% at full swing so it looks turned away. The crosshair's x
        // offset below follows the same swing.
        c.scale(1f - Math.abs(swing) * 0.16f, 1f);
        c.rotate(swing * 4f);
        RectF body = new RectF(-pw / 2f, -ph / 2f, pw / 2f, ph / 2f);
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFFD6E0EA);
        c.drawRoundRect(body, dp(14), dp(14), p);
        body.inset(dp(7), dp(7));
        p.setColor(0xFF10304C);
        c.drawRoundRect(body, dp(8), dp(8), p);
        // The crosshair gliding over the screen.
        float dx = swing * pw * 0.3f;
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dp(3));
        p.setColor(GOLD);
        c.drawCircle(dx, 0f, dp(13), p);
        c.drawLine(dx - dp(20), 0f, dx - dp(8), 0f, p);
        c.drawLine(dx + dp(8), 0f, dx + dp(20), 0f, p);
        c.drawLine(dx, -dp(20), dx, -dp(8), p);
        c.drawLine(dx, dp(8), dx, dp(20), p);
        p.setStyle(Paint.Style.FILL);
        c.restore();
    }

    // --- welcome and tours -------------------------------------------------

    private void welcome()
    {
        Page page = new Page(L.t("Welcome to Mareshine!"),
                L.t("Mareshine can show you its features since version 2.1 in a short tour. Do you want to see all of it, only the newest features, or skip it? You can watch the tour at any time under OTHER, Tour."),
                this::drawLogo);
        // The three choices call Intro.choose with (all, newest) as (true, false), (false, true)
        // and (false, false).
        page.choice(L.t("Complete tour"), () -> chooseTours(true, false));
        page.choice(L.t("Newest features"), () -> chooseTours(false, true));
        page.choice(L.t("Skip for now"), () -> chooseTours(false, false));
        mPages.add(page);
    }

    private void chooseTours(boolean all, boolean newest)
    {
        // Records the choice and ends the intro at once; no further page follows a welcome answer.
        Intro.choose(this, all, newest);
        finishIntro();
    }

    private void tourAgain()
    {
        mPages.add(new Page(L.t("Missed a tour?"), L.t("You can watch every tour again at any time."),
                this::drawLogo));
        // Next on the only page starts the tour in Tour.AGAIN.
        mTourAfter = 0;
        mTourSteps = Tour.AGAIN;
    }

    // --- swapping A and B --------------------------------------------------

    private void swapAb()
    {
        mPages.add(new Page(L.t("New: swap A and B"),
                L.t("Would you rather confirm with B and go back with A, as on a Nintendo controller? The game's own buttons stay as they are."),
                this::drawSwapAb));
        mTourAfter = 0;
        mTourSteps = Tour.AB;
    }

    private void drawSwapAb(Canvas c, Paint p, float w, float h, long t)
    {
        // Swap, hold, swap back.
        float k = (t % 3600) / 3600f;
        // s stays 0 until k = 0.3, rises to 1 by 0.5, holds until 0.8, and falls back to 0 at 1.0:
        // swap, hold, swap back.
        float s = k < 0.3f ? 0f : k < 0.5f ? (k - 0.3f) / 0.2f
                : k < 0.8f ? 1f : 1f - (k - 0.8f) / 0.2f;
        // Smoothstep eases both ends, so s = 0.25 becomes 0.156 and 0.5 stays 0.5.
        s = s * s * (3f - 2f * s);
        float cy = h * 0.72f, gap = dp(70), r = dp(34);
        // The two buttons pass each other on an arc.
        float arc = (float) Math.sin(s * Math.PI) * dp(26);
        // At s = 0, A sits at w/2 - gap and B at w/2 + gap; at s = 1 they have traded places.
        button(c, p, w / 2f + gap * (2f * s - 1f), cy - arc, r,
                0xFF2FB56A, "A");
        button(c, p, w / 2f - gap * (2f * s - 1f), cy + arc, r,
                0xFFE5534B, "B");
    }

    private void button(Canvas c, Paint p, float x, float y, float r, int col, String letter)
    {
        p.setStyle(Paint.Style.FILL);
        p.setColor(col);
        c.drawCircle(x, y, r, p);
        // The baseline 0.42 r below the centre puts capital letters of height 1.2 r roughly in the
        // middle of the circle.
        text(c, p, letter, x, y + r * 0.42f, r * 1.2f, 0xFFFFFFFF, Paint.Align.CENTER);
    }

    // --- the layout editor's toolbar --------------------------------------

    private void editorFold()
    {
        final List<TouchDraw.Elem> list = TouchDraw.defaults();
        final Map<String, String> settings = Settings.read(this);
        // The picture uses the player's current style: anything but "classic" counts as the grid
        // style.
        final boolean gc = !"classic".equals(settings.get("SMS_TOUCH_STYLE"));
        TouchDraw.reset(list, gc, !"0".equals(settings.get("SMS_TOUCH_R_SLIDER")));
        mPages.add(new Page(L.t("Fold the layout editor's toolbar"),
                L.t("In Customize layout, tap ◀ under the button's name: the toolbar folds up out of the way. ▶ opens it again."),
                (c, p, w, h, t) -> drawFold(c, p, list, gc, w, h, t)));
    }

    private void chooseTouch(String style, String slider)
    {
        // Stored before the settings write so the "All set" page and drawLayout show the answer
        // just given.
        mStyle = style; mSlider = slider;
        Map<String, String> m = Settings.read(this);
        // No answer keeps what was set before.
        put(m, "SMS_TOUCH_STYLE", style != null ? style : mOrigStyle);
        put(m, "SMS_TOUCH_R_SLIDER", slider != null ? slider : mOrigSlider);
        Settings.write(this, m);
        // Goes to the page after the question, the "All set" page.
        show(mIndex + 1);
    }

    private static void put(Map<String, String> m, String key, String value)
    {
        // A null value removes the key, so a setting that was unset stays unset after writing.
        if (value != null) m.put(key, value);
        else m.remove(key);
    }

    /**
     * Converts dp to pixels with the display density; on a density of 2.0, dp(14) is 28 px.
     */
    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    /** The player's own layout in the style they keep. */
    private void drawOwn(Canvas c, Paint p, List<TouchDraw.Elem> list,
                         boolean oldGc, boolean rSlider, float w, float h, float a)
    {
        TouchDraw.background(c, p, w, h);
        // a runs from 0 to 1 and scales the alpha up to 225, leaving the buttons slightly
        // see-through over the background.
        int alpha = Math.round(225 * a);
        for (TouchDraw.Elem n : list)
        {
            // Hidden elements are skipped. With the slider on, R+ has no button of its own and is
            // skipped as well.
            if (!n.shown || rSlider && n.name.equals("RPLUS")) continue;
            // When drawGc reports false for an element, it is drawn in the classic style instead.
            if (oldGc && TouchDraw.drawGc(c, p, n, n.x * w, n.y * h, n.r * h,
                    alpha, dp(6))) continue;
            TouchDraw.drawClassic(c, p, n, n.x * w, n.y * h, n.r * h,
                    alpha, dp(6), dp(1));
        }
    }

    /**
     * The new layout in the GameCube style.
     *
     * @param except a button left out, the others then drawn faded
     */
    private void drawLayout(Canvas c, Paint p, List<TouchDraw.Elem> list,
                            float w, float h, float a, String except)
    {
        TouchDraw.background(c, p, w, h);
        // With a separate R+ button, R and R+ trade places.
        boolean separate = "0".equals(mSlider);
        TouchDraw.Elem r = null, rp = null;
        for (TouchDraw.Elem n : list)
        {
            if (n.name.equals("R")) r = n;
            if (n.name.equals("RPLUS")) rp = n;
        }
        for (TouchDraw.Elem n : list)
        {
            if (n.name.equals("RPLUS") && !separate) continue;
            if (except != null && n.name.equals(except)) continue;
            // With a separate R+ button, R is drawn at R+'s position and R+ at R's. The shape and
            // radius still come from the element itself.
            TouchDraw.Elem shown = separate && n == r ? rp : separate && n == rp ? r : n;
            // With an element left out, the rest drop to 35%; at a = 1 that is round(225 × 0.35) =
            // 79.
            int alpha = Math.round(225 * a * (except != null ? 0.35f : 1f));
            if (!TouchDraw.drawGc(c, p, n, shown.x * w, shown.y * h,
                    n.r * h, alpha, dp(6)))
            {
                TouchDraw.drawClassic(c, p, n, shown.x * w, shown.y * h,
                        n.r * h, alpha, dp(6), dp(1));
            }
        }
    }

    /** The toolbar folding up and opening again, the finger tapping its fold button. */
    private void drawFold(Canvas c, Paint p, List<TouchDraw.Elem> list, boolean gc,
                          float w, float h, long t)
    {
        TouchDraw.background(c, p, w, h);
        // The buttons muted behind the toolbar.
        for (TouchDraw.Elem n : list)
        {
            // R+ is never drawn here. Hidden elements are skipped only in the classic style; the
            // grid style draws every element.
            if (n.name.equals("RPLUS")) continue;
            if (!gc && !n.shown) continue;
            // Alpha 120 mutes the buttons behind the toolbar. In the grid style, drawGc is tried
            // first and classic is the fallback.
            if (!gc || !TouchDraw.drawGc(c, p, n, n.x * w, n.y * h, n.r * h,
                    120, dp(6)))
            {
                TouchDraw.drawClassic(c, p, n, n.x * w, n.y * h, n.r * h,
                        120, dp(6), dp(1));
            }
        }

        // The toolbar's 4.4 s cycle: open until 0.25, folding over 0.25–0.35, folded until 0.67,
        // opening over 0.67–0.77, then open again.
        float ph = (t % 4400) / 4400f;
        float fold = ph < 0.25f ? 0f : ph < 0.35f ? (ph - 0.25f) / 0.10f
                : ph < 0.67f ? 1f : ph < 0.77f ? 1f - (ph - 0.67f) / 0.10f : 0f;
        fold = fold * fold * (3f - 2f * fold);
        // The fold button shows ▶ while the bar is folded or about to fold, from 0.30 to 0.72.
        boolean tapping = ph >= 0.30f && ph < 0.72f;
        float left = w * 0.17f, top = h * 0.40f;
        float fullW = w * 0.66f, foldedW = dp(150);
        float fullH = dp(108), foldedH = dp(70);
        // Blends the width linearly from fullW at fold 0 to foldedW at fold 1; the height does the
        // same.
        float barW = (foldedW - fullW) * fold + fullW;
        float barH = fullH + (foldedH - fullH) * fold;
        RectF bar = new RectF(left, top, barW + left, top + barH);
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xF00E2440);
        c.drawRoundRect(bar, dp(12), dp(12), p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dp(2));
        p.setColor(0xFF2FB8C9);
        c.drawRoundRect(bar, dp(12), dp(12), p);

        c.save();
        // Clipping to the bar makes the toolbar's buttons vanish behind its edge as it folds,
        // instead of shrinking them.
        c.clipRect(bar);
        p.setStyle(Paint.Style.FILL);
        p.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        p.setTextAlign(Paint.Align.LEFT);
        p.setTextSize(dp(16));
        p.setColor(GOLD);
        c.drawText("✥ A  100%", left + dp(16), top + dp(28), p);
        // The fold button under the button's name.
        RectF tag = new RectF(left + dp(14), top + dp(38), left + dp(56), top + dp(60));
        p.setColor(0xFF143456);
        c.drawRoundRect(tag, dp(8), dp(8), p);
        p.setColor(TEXT);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(dp(13));
        c.drawText(tapping ? "▶" : "◀", tag.centerX(), tag.centerY() + dp(5), p);
        String[] names = {"GCUBE", "SIZE −", "SIZE +", "HIDE", "R+ SLIDER", "RESET ALL", "CANCEL", "SAVE"};
        // Toolbar buttons share the width from 170 dp to 10 dp short of the full bar, evenly. The
        // last one, SAVE, is highlighted.
        float bx = left + dp(170), cols = (fullW - dp(180)) / names.length;
        for (int i = 0; i < names.length; i++)
        {
            RectF b = new RectF(bx + i * cols + dp(3), top + dp(14),
                    bx + (i + 1) * cols - dp(3), top + dp(46));
            p.setColor(i == names.length - 1 ? 0xFFFFB020 : 0xFF143456);
            c.drawRoundRect(b, dp(8), dp(8), p);
            p.setColor(i == names.length - 1 ? 0xFF0A1B30 : TEXT);
            p.setTextSize(dp(11));
            c.drawText(names[i], b.centerX(), b.centerY() + dp(4), p);
        }
        p.setColor(GOLD);
        c.drawRoundRect(new RectF(left + fullW * 0.35f, top + dp(70),
                left + fullW * 0.75f, top + dp(84)), dp(7), dp(7), p);
        c.restore();

        // The finger: press onto the fold button, let go.
        float pk = ph < 0.12f || ph >= 0.72f ? -1f
                : ph < 0.30f ? (ph - 0.12f) / 0.18f
                : ph < 0.54f ? -1f : (ph - 0.54f) / 0.18f;
        if (pk >= 0f)
        {
            // sin(pk π) peaks mid-tap, so the touch mark fades in and out around each press.
            float s = (float) Math.sin(pk * Math.PI);
            float fx = tag.centerX(), fy = tag.centerY();
            p.setStyle(Paint.Style.FILL);
            p.setColor((Math.round(110 * s) << 24) | 0xFFFFFF);
            c.drawCircle(fx, fy, dp(20), p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dp(2));
            p.setColor((Math.round(s * 230) << 24) | 0xFFFFFF);
            c.drawCircle(fx, fy, dp(20), p);
        }
    }

    /** R pressed and swiped down past the dashed circle, turning into R+. */
    private void drawRSlide(Canvas c, Paint p, List<TouchDraw.Elem> list, float w, float h, long t)
    {
        // Draws the layout without R and with the rest faded; the animated R is drawn on top
        // below.
        drawLayout(c, p, list, w, h, 1f, "R");
        TouchDraw.Elem r = null;
        for (TouchDraw.Elem n : list)
            if (n.name.equals("R")) r = n;
        if (r == null) return;
        float x = r.x * w, y = r.y * h, rad = r.r * h;
        // Radius of the dashed circle, 6% of the height. Sliding the finger beyond it turns R into
        // R+.
        float reach = 0.06f * h;
        float ph = t % 2800 / 2800f;
        float fade = 1f;
        // The finger holds still until 0.3 of the 2.8 s cycle, then slides down over the next 0.25
        // to 1.7 × reach below R. It passes reach at about ph 0.447 (0.3 + 0.25 / 1.7); at ph 0.45
        // it is 1.02 × reach down, so R+ shows.
        float fy = (ph < 0.3f ? 0f : Math.min(1f, (ph - 0.3f) / 0.25f)) * reach * 1.7f + y;
        boolean pressed = ph >= 0.15f && ph < 0.85f;
        boolean plus = pressed && fy - y > reach;
        // The finger fades in over the first 15% of the cycle and out over the last 15%, matching
        // the pressed window of 0.15 to 0.85.
        if (ph < 0.15f) fade = ph / 0.15f;
        else if (ph > 0.85f) fade = (1f - ph) / 0.15f;
        // The dashed circle the finger has to pass.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dp(2));
        p.setColor(0xCCFFFFFF);
        float[] dash = {dp(6), dp(5)};
        p.setPathEffect(new DashPathEffect(dash, 0f));
        c.drawCircle(x, y, reach, p);
        p.setPathEffect(null);
        // The shape and label switch to the R+ trigger only while pressed and past the circle.
        int shape = TouchDraw.gcIndex(plus ? "TRIGGER_RPLUS" : "TRIGGER_R");
        int col = pressed ? 0xF0F2F5 : TouchDraw.gcColor("R");
        String label = plus ? "R+" : "R";
        TouchDraw.drawGcShape(c, p, shape, label, x, y, rad * 0.94f, TouchDraw.gcTilt("R"), col, 235,
                TouchDraw.gcLetterScale("R"));
        // A pulsing ring around R.
        float glow = (float) (Math.sin(t / 260.0) * 0.5 + 0.5);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dp(3));
        p.setColor((Math.round(105 * glow + 150) << 24) | 0xFFC531);
        c.drawCircle(x, y, 1.25f * rad + dp(4) * glow, p);
        if (fade > 0f)
        {
            // The finger.
            float fr = dp(pressed ? 20 : 24);
            p.setStyle(Paint.Style.FILL);
            p.setColor((Math.round(110 * fade) << 24) | 0xFFFFFF);
            c.drawCircle(x, fy, fr, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dp(2));
            p.setColor(0xFFFFFF | (Math.round(fade * 230) << 24));
            c.drawCircle(x, fy, fr, p);
        }
    }

    // --- the picture area -------------------------------------------------

    /** The area between the text panel and the button row. */
    private float areaTop(float h)
    {
        // The area starts 14 dp below the panel but never above 42% of the height. Before layout,
        // getBottom is 0 and the 42% floor applies.
        float panel = mPanel != null ? mPanel.getBottom() : 0;
        return Math.max(h * 0.42f, panel + dp(14));
    }

    private float areaBottom(float h)
    {
        // getTop is 0 before the row is laid out, so 88% of the height stands in until then; the
        // area stops 12 dp above the row.
        float row = mButtons != null && mButtons.getTop() > 0
                ? mButtons.getTop() : h * 0.88f;
        return row - dp(12);
    }

    private void text(Canvas c, Paint p, String s, float x, float y, float size, int color, Paint.Align align)
    {
        // Every property is set each time, because all pictures share one Paint and earlier
        // drawing leaves it in any state.
        p.setStyle(Paint.Style.FILL);
        p.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        p.setTextAlign(align);
        p.setTextSize(size);
        p.setColor(color);
        c.drawText(s, x, y, p);
    }

    /** A disc image turned by the given angle. */
    private void disc(Canvas c, Paint p, Bitmap disc, float cx, float cy, float r, float turn) { disc(c, p, disc, cx, cy, r, turn, 255); }

    private void disc(Canvas c, Paint p, Bitmap disc, float cx, float cy, float r, float turn, int alpha)
    {
        // A missing disc asset leaves the bitmap null, and the disc is then skipped.
        if (disc == null) return;
        c.save();
        c.rotate(turn, cx, cy);
        p.setFilterBitmap(true);
        // The alpha stays on the shared Paint after this call; later setColor calls replace it.
        p.setAlpha(alpha);
        c.drawBitmap(disc, null, new RectF(cx - r, cy - r, cx + r, cy + r), p);
        c.restore();
    }

    /** The two mod discs spinning in from the sides, a flash, their names and confetti. */
    private void drawDiscs(Canvas c, Paint p, float w, float h, long t)
    {
        TouchDraw.background(c, p, w, h);
        // The discs share the picture area, minus 26 dp at the bottom for their names.
        float top = areaTop(h), bottom = areaBottom(h) - dp(26);
        // The radius fits the band height, capped at 13% of the width so the two discs never meet.
        float r = Math.min((bottom - top) / 2f, w * 0.13f);
        float cy = (top + bottom) / 2f;
        // A constant spin of 45° per second.
        float turn = t * 0.045f;
        // Progress of the fly-in: 0 until START, 1 at START + 1100 ms.
        float sweep = Math.max(0f, Math.min(1f, (t - START) / 1100f));
        // How far the discs still are from their places, overshooting a little.
        float away = 1f - (sweep <= 0f ? 0f : backOut(sweep));
        // An extra 540° of spin that unwinds as the discs arrive.
        float spin = away * 540f;
        float eclipseX0 = w * 0.36f, sunburnX0 = w * 0.64f;
        // At away = 1 each disc starts 0.6 × w outside its resting place, so both begin off the
        // visible area.
        float off = away * w * 0.6f;
        float eclipseX = eclipseX0 - off, sunburnX = sunburnX0 + off;
        float since = t - LAND;
        // pop runs from 0 to 1 over the 900 ms after LAND; the ring and flash draw only in
        // between.
        float pop = since / 900f;
        if (pop > 0f && pop < 1f)
        {
            // An expanding ring and a flash once the discs have landed.
            float cxr = w / 2f;
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dp(10) * (1f - pop));
            p.setColor((Math.round(220 * (1f - pop)) << 24) | 0xFFC531);
            // The ring grows from 0.6 r to 3 r while its stroke and alpha shrink to zero.
            c.drawCircle(cxr, cy, r * (2.4f * pop + 0.6f), p);
            p.setStyle(Paint.Style.FILL);
            p.setShader(new RadialGradient(cxr, cy, 2.6f * r,
                    (Math.round((1f - pop) * 150) << 24) | 0xFFE9A0,
                    0xFFE9A0, Shader.TileMode.CLAMP));
            c.drawCircle(cxr, cy, 2.6f * r, p);
            p.setShader(null);
        }
        disc(c, p, mEclipseDisc, eclipseX, cy + (float) Math.sin(t / 700.0) * dp(4), r, turn + spin);
        disc(c, p, mSunburnDisc, sunburnX, cy + (float) Math.sin(t / 700.0 + 1.6) * dp(4), r, -turn - spin);
        // The names fade in under the discs' final places.
        float fade = Math.max(0f, Math.min(1f, since / 500f));
        int na = Math.round(fade * 255);
        float nameY = cy + r + dp(22);
        text(c, p, "Super Mario Eclipse", eclipseX0, nameY, dp(15), (na << 24) | 0xF4F8FF, Paint.Align.CENTER);
        text(c, p, "Super Mario Sunburn", sunburnX0, cy + r + dp(22), dp(15), (na << 24) | 0xF4F8FF, Paint.Align.CENTER);
        // The confetti time starts at LAND; confetti() draws nothing before it.
        confetti(c, p, w / 2f, cy, since / 1000f, h);
    }

    /** Confetti thrown up from a point and falling for three seconds. */
    private void confetti(Canvas c, Paint p, float cx, float cy, float s, float h)
    {
        // Draws only during the 3 s after launch; for negative s it returns at once.
        if (s < 0f || s > 3f) return;
        p.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 130; i++)
        {
            // Steps of 137.5° wrapped into 160° scatter the 130 flakes over an upward fan from
            // -170° to -10°.
            double ang = Math.toRadians(-90 + ((i * 137.5) % 160) - 80);
            // Speeds range from 380 to 799 dp/s, set by the flake index so each frame recomputes
            // the same flight.
            float sp = dp(380 + (i * 53) % 420);
            float grav = dp(900);
            float x = cx + (float) Math.cos(ang) * sp * s * (1f + (i % 5) * 0.25f);
            // Ballistic height: launch speed times time plus half of 900 dp/s² times time squared,
            // so flakes rise, stop, then fall.
            float y = cy + (float) Math.sin(ang) * sp * s + grav * s * s / 2f;
            // Flakes that have fallen more than 20 dp below the bottom are not drawn.
            if (y > h + dp(20)) continue;
            // Full opacity until 2.2 s, then a linear fade to zero at 3 s.
            float vis = Math.max(0f, Math.min(1f, (3f - s) / 0.8f));
            p.setColor((Math.round(vis * 255) << 24) | (CONFETTI[i % CONFETTI.length] & 0xFFFFFF));
            c.save();
            c.rotate(s * (200 + (i * 37) % 400) * (i % 2 == 0 ? 1 : -1), x, y);
            // The flake's height follows its flipping.
            float cwid = dp(5 + i % 5);
            // |cos| makes the height shrink and grow, so the flake seems to flip over.
            float chei = dp(9 + i % 6) * Math.abs((float) Math.cos(s * 6 + i));
            c.drawRect(x - cwid / 2f, y - chei / 2f, x + cwid / 2f, y + chei / 2f, p);
            c.restore();
        }
    }

    /** The two mods as cards, each with its disc, turning rays and rising sparks. */
    private void drawPreviews(Canvas c, Paint p, float w, float h, long t)
    {
        TouchDraw.background(c, p, w, h);
        float top = areaTop(h), bottom = areaBottom(h) - dp(52);
        // Each card is 16:9 and at most 0.38 w wide, so both cards and the 24 dp gap fit across.
        float ch = Math.min(bottom - top, 0.38f * w * 9f / 16f);
        float cw = 16f * ch / 9f;
        float cy = (top + bottom) / 2f;
        float gap = dp(24);
        // The cards fade in over 900 ms.
        float fade = Math.min(1f, t / 900f);
        int alpha = Math.round(255 * fade);
        float cx = w / 2f;
        float[] xs = {cx - gap / 2f - cw / 2f, cx + gap / 2f + cw / 2f};
        Bitmap[] discs = {mEclipseDisc, mSunburnDisc};
        int[][] colors = {{0xFF2A0B4A, 0xFF7A1450, 0xFFFF3D8B}, {0xFF5A1206, 0xFFC2410C, 0xFFFFB02E}};
        String[] names = {"Super Mario Eclipse", "Super Mario Sunburn"};
        for (int i = 0; i < 2; i++)
        {
            RectF card = new RectF(xs[i] - cw / 2f, cy - ch / 2f, xs[i] + cw / 2f, cy + ch / 2f);
            int[] col = colors[i];
            c.save();
            Path clip = new Path();
            clip.addRoundRect(card, dp(12), dp(12), Path.Direction.CW);
            c.clipPath(clip);
            p.setStyle(Paint.Style.FILL);
            p.setShader(new LinearGradient(card.left, card.top, card.right, card.bottom, col[0], col[1],
                    Shader.TileMode.CLAMP));
            p.setAlpha(alpha);
            c.drawRect(card, p);
            float turn = (i == 0 ? -1 : 1) * t * 0.006f;
            p.setShader(null);
            p.setColor(col[2] & 0xFFFFFF | Math.round(38 * fade) << 24);
            Path rays = new Path();
            // Twelve rays 12° wide, one every 30°. Their length of cw reaches past the card's
            // corners, and the clip trims them.
            for (int k = 0; k < 12; k++)
            {
                float a = k * 30 + turn;
                double ra = Math.toRadians(a);
                double rb = Math.toRadians(a + 12f);
                rays.moveTo(card.centerX(), card.centerY());
                rays.lineTo(card.centerX() + (float) Math.cos(ra) * cw,
                        card.centerY() + (float) Math.sin(ra) * cw);
                rays.lineTo(card.centerX() + (float) Math.cos(rb) * cw,
                        card.centerY() + (float) Math.sin(rb) * cw);
                rays.close();
            }
            c.drawPath(rays, p);
            // The glow radius breathes between 0.51 and 0.59 of the card height, offset per card
            // by i.
            float glow = ((float) Math.sin(t / 900.0 + i) * 0.04f + 0.55f) * ch;
            float ga = fade * 150;
            p.setShader(new RadialGradient(card.centerX(), card.centerY(), glow,
                    col[2] & 0xFFFFFF | Math.round(ga) << 24, col[2] & 0xFFFFFF, Shader.TileMode.CLAMP));
            c.drawCircle(card.centerX(), card.centerY(), glow, p);
            p.setShader(null);
            for (int k = 0; k < 10; k++)
            {
                // Each spark rises from bottom to top every 5.2 s. The phase offset of 0.173 per
                // spark keeps them apart.
                float f = (t / 5200f + k * 0.173f) % 1f;
                float fy = card.bottom - card.height() * f;
                // sin(f π) fades each spark in at the bottom and out at the top.
                p.setColor(Math.round((float) Math.sin(f * Math.PI) * ga) << 24 | 0xFFFFFF);
                c.drawCircle(card.left + card.width() * ((0.137f * k + i * 0.31f) % 1f), fy,
                        dp(k % 3 + 1.6f), p);
            }
            p.setAlpha(255);
            float pulse = (float) Math.sin(t / 2600.0 + i * 1.7) * 0.06f + 1f;
            disc(c, p, discs[i], card.centerX(), card.centerY(), 0.36f * ch * pulse,
                    t * (i == 0 ? 0.03f : -0.03f), alpha);
            // The clip ends here, so the outline below is drawn whole rather than half cut by the
            // card's own edge.
            c.restore();
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dp(2));
            p.setColor(alpha << 24 | 0x2FB8C9);
            c.drawRoundRect(card, dp(12), dp(12), p);
            p.setStyle(Paint.Style.FILL);
            text(c, p, names[i], xs[i], card.bottom + dp(22), dp(15), TEXT, Paint.Align.CENTER);
        }
        text(c, p, L.t("and more (soon)"), cx, cy + ch / 2f + dp(48), dp(15), GOLD,
                Paint.Align.CENTER);
    }

    // --- New Year ----------------------------------------------------------

    private void newYear()
    {
        // The year is the last part of the id.
        String year = mId.substring(mId.lastIndexOf('_') + 1);
        // The panel text is the same every year; only the picture shows the year.
        mPages.add(new Page(L.t("Happy New Year!"),
                L.t("Alex Sample wishes all of you a happy new year. Thank you for using Mareshine!"),
                (c, p, w, h, t) -> drawFireworks(c, p, w, h, t, year)));
        // The text sits in the middle, over the fireworks.
        mPages.get(mPages.size() - 1).middle = true;
        // The firework sounds follow the winter music setting when the page opens; the sound
        // button can change this later.
        mFxOn = Winter.music(Settings.read(this));
        if (mFxOn) fireworkSounds();
    }

    private void toggleSound()
    {
        // The switch flips first; the pool is created the first time sound is turned on, if it was
        // off at start.
        mFxOn = !mFxOn;
        if (mFxOn && mFx == null) fireworkSounds();
        // The sound button also switches the screen's music.
        if (mMusic && mQuiet == mFxOn)
        {
            mQuiet = !mFxOn;
            if (mFxOn) Winter.screenShown(this); else Winter.screenHidden();
        }
        // Keeps the accessibility label in step with the new state.
        mSound.setContentDescription(L.t("Fireworks sound")
                + ": " + L.t(mFxOn ? "On" : "Off"));
        mSound.invalidate();
    }

    /** Loads the rocket start and the synthesized pop into a SoundPool. */
    private void fireworkSounds()
    {
        // Up to six sounds at once, enough for overlapping rocket starts and pops.
        SoundPool pool = new SoundPool.Builder().setMaxStreams(6).setAudioAttributes(
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()).build();
        mFx = pool;
        // An array so the listener lambda can count. mFxReady turns true only after both samples
        // loaded with status 0; if either fails, the fireworks stay silent.
        final int[] done = new int[1];
        pool.setOnLoadCompleteListener((sp, id, status) ->
        {
            // Both samples must load before any can play, so the count must reach exactly 2.
            if (status == 0 && ++done[0] == 2) mFxReady = true;
        });
        // Generating and writing the pop, then loading both samples, runs on its own thread
        // instead of the UI thread.
        new Thread(() ->
        {
            try
            {
                File pop = new File(getCacheDir(), "firework-pop.wav");
                // SoundPool loads from a file or resource, so the generated pop is written as a
                // WAV into the cache directory first.
                wav(pop, pop());
                mFxStart = pool.load(this, R.raw.firework_start, 1);
                mFxPop = pool.load(pop.getAbsolutePath(), 1);
            }
            catch (Exception silent) { /* the fireworks run without sound */ }
        }, "FireworkSounds").start();
    }

    /** A firework's pop: filtered noise with a low tone, and some crackle after it. */
    private static short[] pop()
    {
        // 19845 samples at 22050 Hz is 0.9 s.
        int n = 19845;
        short[] out = new short[n];
        // The fixed seed makes every pop sound the same.
        Random noise = new Random(11);
        double lp = 0;
        for (int i = 0; i < n; i++)
        {
            double t = i / (double) FX_RATE;
            // One-pole low-pass on white noise. The coefficient starts at 0.55, bright, and decays
            // toward 0.05, dull, so the bang darkens as it fades.
            lp += (noise.nextDouble() * 2 - 1 - lp) * (0.05 + 0.5 * Math.exp(-18 * t));
            // An 85 Hz tone.
            double body = lp * Math.exp(-9 * t) * 0.9
                    + Math.sin(2 * Math.PI * 85 * t) * Math.exp(-16 * t) * 0.5;
            // Crackle.
            if (t > 0.12 && noise.nextDouble() < 0.012 * Math.exp(-3 * (t - 0.12)))
                body += (noise.nextDouble() * 2 - 1) * 0.35 * Math.exp(-4 * (t - 0.12));
            // Clamped to [-1, 1] so the sum of noise, tone and crackle cannot wrap when scaled to
            // 16 bits.
            double v = Math.max(-1, Math.min(1, body));
            out[i] = (short) (v * Short.MAX_VALUE);
        }
        return out;
    }

    /** Writes 16-bit mono PCM as a WAV file. */
    private static void wav(File f, short[] pcm) throws IOException
    {
        // A 44-byte RIFF header plus two bytes per sample, little-endian as WAV requires; 19845
        // samples make a 39734-byte file.
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The header fields are: RIFF size (36 + data), fmt size 16, PCM format 1, one channel,
        // the sample rate, the byte rate (rate × 2), block align 2, 16 bits, and the data size.
        b.put("RIFF".getBytes("US-ASCII")).putInt(36 + pcm.length * 2)
                .put("WAVEfmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(FX_RATE).putInt(FX_RATE * 2).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes("US-ASCII"))
                .putInt(pcm.length * 2);
        for (short s : pcm) b.putShort(s);
        try (OutputStream out = new FileOutputStream(f))
        {
            out.write(b.array());
        }
    }

    /** Plays one firework sound, panned by x, gain and pitch varied by the rocket's seed. */
    private void startSound(int id, float x, int seed, float vol, float pitchLo, float pitchHi)
    {
        if (mFxOn && mFxReady && mFx != null)
        {
            // x is the rocket's position as a fraction of the width, clamped to [0, 1].
            float pan = Math.max(0f, Math.min(1f, x));
            // Bits 5 to 12 of the seed give a gain between 0.7 and 1.0 times vol, so rockets
            // differ in loudness.
            float gain = (((seed >>> 5) & 0xFF) / 255f * 0.3f + 0.7f) * vol;
            float k = pan * 0.6f;
            // Left gets gain × (1 - 0.6x) and right gain × (0.4 + 0.6x): at x = 0, left is full
            // and right 0.4; at x = 1, the reverse. Bits 9 to 16 pick the rate between pitchLo and
            // pitchHi.
            mFx.play(id, gain * (1f - k), gain * (k + 0.4f), 1, 0,
                    pitchLo + (pitchHi - pitchLo) * (((seed >>> 9) & 0xFF) / 255f));
        }
    }

    @Override protected void onDestroy()
    {
        super.onDestroy();
        // Frees the pool's streams and samples; a later startSound then sees null and stays
        // silent.
        if (mFx != null) { mFx.release(); mFx = null; }
    }

    /** Rockets rising and bursting, with the year glowing over them. */
    private void drawFireworks(Canvas c, Paint p, float w, float h, long t, String year)
    {
        c.drawColor(0xFF050D1C);
        for (int i = 0; i < ROCKETS; i++)
        {
            // Neighbours are staggered so they do not start together.
            float tt = t + i * 2800f / ROCKETS + i % 2 * 310;
            // cycle counts the 2800 ms launches of this rocket; p2 is its progress through the
            // current one.
            int cycle = (int) (tt / 2800f);
            float p2 = (tt % 2800f) / 2800f;
            // The seed mixes the rocket index with its cycle, so each launch gets a fresh
            // position, height, colour and size.
            int seed = 73856093 * i ^ 19349663 * cycle;
            // Launch x lies between 10% and 90% of the width; apex y lies between 10% and 46% of
            // the height.
            float ox = w * (((seed >>> 3) & 1023) / 1023f * 0.8f + 0.1f);
            float apex = h * (((seed >>> 13) & 1023) / 1023f * 0.36f + 0.1f);
            int col = FIREWORKS[(seed >>> 23 & 0x7FFFFFFF) % FIREWORKS.length];
            // Burst radius between 70 and 130 dp.
            float maxR = dp(70) + dp(60) * (((seed >>> 7) & 255) / 255f);
            // The part of the cycle the rocket rises.
            float FL = 0.22f;
            // No sound on the first frame: a recreated activity must not play
            // every rocket at once.
            if (mFxSeen && cycle != mFxCycle[i])
            {
                mFxPopped[i] = false;
                startSound(mFxStart, ox / w, seed, 0.176f, 0.7f, 1f);
            }
            // The pop plays once per cycle, on the first frame at or past the end of the rise.
            if (mFxSeen && p2 >= FL && !mFxPopped[i] && cycle == mFxCycle[i])
                startSound(mFxPop, ox / w, seed, 0.119f, 0.85f, 1.15f);
            // On the first frame, rockets already past their rise are marked popped, so they do
            // not pop on the next frame. Otherwise the flag only sets once the rise has ended.
            if (p2 >= FL || !mFxSeen) mFxPopped[i] = p2 >= FL;
            mFxCycle[i] = cycle;
            p.setStyle(Paint.Style.FILL);

            if (p2 < FL)
            {
                // The rocket rising, with its trail.
                float u = p2 / FL;
                float inv = 1f - u;
                // Ease-out climb from the bottom edge to the apex: quick at launch, slowing at the
                // top.
                float py = h + (apex - h) * (1f - inv * inv);
                p.setColor(0xC8FFF3B0);
                c.drawCircle(ox, py, dp(2.2f), p);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(dp(1.6f));
                p.setColor(0x5AFFF3B0);
                c.drawLine(ox, py, ox, py + dp(26) * (1f - u * 0.6f), p);
                p.setStyle(Paint.Style.FILL);
                continue;
            }

            // b runs from 0 to 1 over the remaining 78% of the cycle.
            float b = (p2 - FL) / 0.78f;
            float inv = 1f - b;
            // A cubic ease-out, so sparks fly out fast and slow down.
            float e = 1f - inv * inv * inv;
            // Sparks droop by up to 46 dp, growing with b².
            float gravity = dp(46) * b * b;
            int alpha = Math.round((float) Math.pow(inv, 0.7) * 255);
            // A nearly invisible burst is skipped entirely.
            if (alpha <= 2) continue;
            if (b < 0.12f)
            {
                // The flash of the burst.
                float f = b / 0.12f;
                p.setColor((Math.round((1f - f) * 150) << 24) | 0xFFFFFF);
                c.drawCircle(ox, apex, 0.35f * maxR * (f + 0.3f), p);
            }
            // Forty sparks at 9° steps (π/20). Every other one reaches only 62% as far, giving two
            // rings.
            for (int r = 0; r < 40; r++)
            {
                // The seed turns each burst by up to 3.15 rad, so bursts do not look identical.
                double ang = r * (Math.PI / 20) + (seed & 63) * 0.05;
                float spread = maxR * e * (r % 2 == 0 ? 1f : 0.62f);
                float x = ox + (float) Math.cos(ang) * spread;
                float y = (float) Math.sin(ang) * spread + apex + gravity;
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(dp(1.3f));
                int rgb = col & 0xFFFFFF;
                p.setColor(rgb | alpha / 2 << 24);
                c.drawLine((float) Math.cos(ang) * spread * 0.8f + ox,
                        (float) Math.sin(ang) * spread * 0.8f + apex + gravity, x, y, p);
                p.setStyle(Paint.Style.FILL);
                // Late sparks twinkle.
                int core = b > 0.55f && (r + t / 90) % 3 == 0 ? alpha / 3 : alpha;
                // A wide soft halo at a fifth of the alpha, then a small bright core.
                p.setColor(rgb | core / 5 << 24);
                c.drawCircle(x, y, dp(7f), p);
                p.setColor(rgb | core << 24);
                c.drawCircle(x, y, dp(3f), p);
            }
        }
        // Set after the first full frame, so sounds start only on frames that can be compared with
        // a previous one.
        mFxSeen = true;
        // The year over the show, its glow breathing.
        float ty = areaBottom(h) - dp(10);
        // The year is at most 84 dp tall, or half the picture area on small screens.
        float size = Math.min(dp(84), (areaBottom(h) - areaTop(h)) * 0.5f);
        float pulse = 0.75f + 0.25f * (float) Math.sin(t / 600.0);
        // The shadow blurs between 13.5 and 18 dp in the orange main colour; it is cleared right
        // after so no other drawing gets it.
        p.setShadowLayer(dp(18) * pulse, 0, 0, MAIN);
        text(c, p, year, w / 2f, ty, size, GOLD, Paint.Align.CENTER);
        p.clearShadowLayer();
    }

    // --- the logo ----------------------------------------------------------

    private void drawLogo(Canvas c, Paint p, float w, float h, long t)
    {
        // Decoded lazily on the first frame that needs it and kept for later frames.
        if (mLogo == null) mLogo = BitmapFactory.decodeResource(getResources(), R.drawable.mareshine_logo);
        if (mLogo == null) return;
        // 230 dp wide, with the height from the bitmap's aspect ratio.
        float wd = dp(230), hd = wd * mLogo.getHeight() / mLogo.getWidth();
        float cy = h * 0.67f + (float) Math.sin(t / 900.0) * dp(4);
        c.drawBitmap(mLogo, null, new RectF(w / 2f - wd / 2f, cy - hd / 2f, w / 2f + wd / 2f, cy + hd / 2f), p);
    }

    // --- the winter update -------------------------------------------------

    private void winterUpdate()
    {
        // The question page appears only while Winter still needs an answer; otherwise, in season,
        // the same text appears without a question.
        if (Winter.needsAsking(this))
        {
            Page ask = new Page(L.t("❄️ It is getting frosty in Mareshine"),
                    L.t(WINTER_TEXT) + "\n\n"
                    + L.t("Turn it on?"),
                    (c, p, w, h, t) -> { });
            // Logo pages show the lit logo view over an empty picture.
            ask.logo = true;
            ask.choice(L.t("Turn on"), () -> answerWinter(true))
                    .choice(L.t("No, thanks"), () -> answerWinter(false));
            mPages.add(ask);
        }
        else if (Winter.inSeason(this))
        {
            // Already answered: the same page without the question.
            Page covered = new Page(L.t("❄️ It is getting frosty in Mareshine"),
                    L.t(WINTER_TEXT),
                    (c, p, w, h, t) -> { });
            covered.logo = true;
            mPages.add(covered);
        }

        mEclipseDisc = asset("mods/eclipse-disc.png");
        mSunburnDisc = asset("mods/sunburn-disc.png");
        // The present pages only when the Tropical Freeze disc is packaged.
        mTfDisc = asset("mods/tropicalfreeze-disc.png");
        // The present pages appear only when the disc asset is packaged.
        if (mTfDisc != null)
        {
            Page tease = new Page(L.t("It stays frosty"),
                    L.t("We have a present for you. Open it!"),
                    (c, p, w, h, t) -> drawGift(c, p, w, h, t, false));
            tease.next = L.t("Open");
            // Back is offered when a page comes before this one and the first page has no choices.
            tease.back = !mPages.isEmpty() && mPages.get(0).choices.isEmpty();
            mPages.add(tease);
            Page open = new Page("Super Mario Tropical Freeze!",
                    L.t("The mod by Super Mario Elements now runs in Mareshine: Isle Delfino frozen over, with icy floors, fog and new music. You find it in the mod menu under SEARCH MODS."),
                    (c, p, w, h, t) -> drawGift(c, p, w, h, t, true));
            open.back = true;
            // The text waits for the present to open.
            open.textDelay = 1900;
            mPages.add(open);
            // A brief intro stops after the present pages.
            if (Intro.brief(this, mId) && !mPages.isEmpty()) return;
            Page trophies = new Page(L.t("More achievements"),
                    L.t("Super Mario Sunburn, Super Mario Eclipse and Super Mario Tropical Freeze now have achievements of their own."),
                    this::drawTrophy);
            trophies.back = true;
            mPages.add(trophies);
        }
        // A brief intro stops here as long as it already has pages; with none it goes on, so it
        // still shows something.
        if (Intro.brief(this, mId) && !mPages.isEmpty()) return;

        if (AppActivity.isTouch(this))
        {
            Page stick = new Page(L.t("A more precise touch stick"),
                    L.t("The touch stick is more precise now: walking slowly and running fast now flow into each other. The stick you hold also grows, which gives your thumb more room.\n\nAt players' request: the stick's centre can now be fixed instead of following your thumb. Settings → Input → Touch behavior → Fixed stick centre."),
                    this::drawStick);
            // Back appears only when a page comes before this one.
            stick.back = !mPages.isEmpty();
            mPages.add(stick);
        }

        Page hw = new Page(L.t("More speed on weaker devices"),
                L.t("With Mareshine 2.2.0 we have looked after weaker devices. They are often weak on a single core but mostly have several CPU cores, and the performance mode uses exactly those for Mareshine. On a Moto G15 this gives nearly steady 30 FPS at 1.5 times the resolution, instead of about 20.\n\nMareshine suggests the performance mode by itself on devices it suits. Otherwise turn it on under Settings → Video → Performance mode."),
                this::drawGauge);
        hw.back = !mPages.isEmpty();
        mPages.add(hw);
        Page gpu = new Page(L.t("Steadier than before"),
                L.t("Mali-G52 devices with an outdated driver version crashed together with ANGLE. This is a bug on older Android versions, which Mareshine now gets round with an exclusive workaround. Other crashes and bugs are fixed, and the freeze report no longer comes up by mistake.\n\nOur test farm has grown, and more devices will follow, to give you the best possible performance on every device."),
                this::drawCheck);
        gpu.back = !mPages.isEmpty();
        mPages.add(gpu);
    }

    private void answerWinter(boolean on)
    {
        // The answer is stored first, so updateIntroSnow reads the new setting.
        Winter.answer(this, on);
        updateIntroSnow();
        // The next page follows once the winter music has been fetched.
        final int next = mIndex + 1;
        fetchWinterMusic(() ->
        {
            Winter.updateMusic(this);
            // Runs only once the fetch calls back; the music is updated before the next page
            // shows.
            show(next);
        });
    }

    /** The present: shaking while closed; opened, its lid flies off and the disc rises out. */
    private void drawGift(Canvas c, Paint p, float w, float h, long t, boolean open)
    {
        // The box fills 56% of the picture band's height and is 1.2 times as wide as tall,
        // standing 4 dp above the band's bottom.
        float top = areaTop(h), bot = areaBottom(h), bandH = bot - top;
        float sz = bandH * 0.56f, wd = sz * 1.2f;
        float cx = w / 2f, base = bot - dp(4), y = base - sz * 0.74f;
        float tilt;
        // Once opened, the box shakes for 450 ms: four swings from 6°, dying away.
        if (open)
            tilt = t < 450 ? (float) Math.sin(t / 450.0 * 8 * Math.PI) * 6f * (1f - t / 450f) : 0f;
        else
        {
            // Closed, it shakes during the first 600 ms of every 2.4 s: three swings from 5°.
            float k = t % 2400 / 2400f;
            tilt = k < 0.25f ? (float) Math.sin(k / 0.25 * 6 * Math.PI) * 5f * (1f - k / 0.25f) : 0f;
        }

        float lid = 0, rays = 0, disc = 0;
        if (open)
        {
            // Opening timeline in ms: lid 450–1100, light rays 500–1200, disc 850–1950.
            lid = Math.max(0f, Math.min(1f, (t - 450) / 650f));
            rays = Math.max(0f, Math.min(1f, (t - 500) / 700f));
            disc = Math.max(0f, Math.min(1f, (t - 850) / 1100f));
        }
        if (rays > 0f)
        {
            // Light beams reaching up out of the open box.
            float spread = ((float) Math.sin(t / 700.0) * 0.06f + 1.5f) * wd;
            Path ray = new Path();
            ray.moveTo(cx - 0.42f * wd, y);
            ray.lineTo(cx - spread, 0);
            ray.lineTo(cx + spread, 0);
            ray.lineTo(cx + 0.42f * wd, y);
            ray.close();
            p.setStyle(Paint.Style.FILL);
            // Vertical gradient from up to 235 alpha at the box top to transparent at the screen's
            // top edge.
            p.setShader(new LinearGradient(0, y, 0, 0,
                    (Math.round(235 * rays) << 24) | 0xFFD95A,
                    0xFFD95A, Shader.TileMode.CLAMP));
            c.drawPath(ray, p);
            Path core = new Path();
            core.moveTo(cx - wd * 0.2f, y);
            core.lineTo(cx - spread * 0.45f, 0);
            core.lineTo(cx + spread * 0.45f, 0);
            core.lineTo(cx + wd * 0.2f, y);
            core.close();
            p.setShader(new LinearGradient(0, y, 0, 0,
                    (Math.round(rays * 170) << 24) | 0xFFF6C8,
                    0xFFF6C8, Shader.TileMode.CLAMP));
            c.drawPath(core, p);
            p.setShader(null);
        }
        if (disc > 0f && mTfDisc != null)
        {
            // The disc rises out of the box, overshooting a little, then floats.
            float dr = Math.min(0.25f * bandH, dp(64));
            float end = top + dr + dp(2);
            // It starts just below the box top, hidden by the box drawn later, and rises to just
            // inside the band's top.
            float start = dr * 0.2f + y;
            float bo = backOut(disc);
            float yc = start + (end - start) * bo;
            // disc reaches 1 at t = 1950, where sin(0) = 0, so the floating starts without a jump.
            if (disc >= 1f) yc += (float) Math.sin((t - 1950) / 800.0) * dp(4);
            // The disc grows from 35% of its radius to full size as it rises.
            float swell = dr * (Math.min(1f, bo) * 0.65f + 0.35f);
            // A turning burst and a glow behind the disc.
            p.setColor((Math.round(110 * disc) << 24) | 0xFFD34A);
            Path burst = new Path();
            for (int i = 0; i < 12; i++)
            {
                // Twelve 12° rays turning at 20° per second, 2.1 times the disc's radius long.
                double d = t * 0.02 + i * 30;
                double a = Math.toRadians(d);
                double b = Math.toRadians(d + 12);
                burst.moveTo(cx, yc);
                burst.lineTo((float) Math.cos(a) * swell * 2.1f + cx,
                        (float) Math.sin(a) * swell * 2.1f + yc);
                burst.lineTo(cx + (float) Math.cos(b) * swell * 2.1f,
                        (float) Math.sin(b) * swell * 2.1f + yc);
                burst.close();
            }
            c.drawPath(burst, p);
            p.setShader(new RadialGradient(cx, yc, swell * 1.7f,
                    (Math.round(220 * disc) << 24) | 0xFFE27A,
                    0xFFE27A, Shader.TileMode.CLAMP));
            c.drawCircle(cx, yc, swell * 1.7f, p);
            p.setShader(null);
            disc(c, p, mTfDisc, cx, yc, swell, t * 0.03f, 255);
            // Sparks rising from the box.
            for (int i = 0; i < 14; i++)
            {
                float f = (t / 2600f + 0.173f * i) % 1f;
                // Sparks rise from the box top to 30 dp above the band's top.
                float fy = y - (y - top + dp(30)) * f;
                p.setColor((Math.round(200 * disc * (float) Math.sin(f * Math.PI)) << 24)
                        | 0xFFFFFF);
                c.drawCircle(cx + (i * 0.37f % 1f - 0.5f) * wd * (1.6f * f + 0.8f),
                        fy, dp(i % 3 * 0.7f + 1.4f), p);
            }
        }

        c.save();
        // Rotating about the bottom centre makes the box rock on its base.
        c.rotate(tilt, cx, base);
        p.setStyle(Paint.Style.FILL);
        p.setColor(GIFT_RED);
        float half = wd / 2f, left = cx - half, right = cx + half;
        c.drawRoundRect(new RectF(left, y, right, base), dp(5), dp(5), p);
        // Shade on the right side and under the lid.
        p.setColor(0x26000000);
        c.drawRect(cx + 0.22f * wd, y, right, base, p);
        p.setColor(0x33000000);
        c.drawRect(left, y, right, y + 0.07f * sz, p);
        float rw = 0.085f * wd, rl = cx - rw, rr = cx + rw;
        ribbon(c, p, rl, y, rr, base);
        // The lid flies off to the right and fades out.
        float dx = lid * lid * wd * 0.9f;
        float dy = -(float) Math.sin(lid * Math.PI * 0.75) * sz * 1.5f;
        // The lid stays opaque until lid 0.55, then fades to zero at 1.
        int la = Math.round((1f - Math.max(0f, (lid - 0.55f) / 0.45f)) * 255);
        if (la > 0)
        {
            // A layer fades the lid, its ribbon and its bow as one; a plain save suffices when it
            // is opaque.
            int save = la < 255 ? c.saveLayerAlpha(0, 0, w, h, la) : c.save();
            c.translate(dx, dy);
            c.rotate(lid * 70, cx, y);
            float lt = y - sz * 0.2f, lb = y + 0.05f * sz, lh = 0.56f * wd;
            p.setColor(GIFT_RED_LIT);
            c.drawRoundRect(new RectF(cx - lh, lt, cx + lh, lb), dp(5), dp(5), p);
            ribbon(c, p, rl, lt, rr, lb);
            bow(c, p, cx, lt, wd, sz);
            // Drops the layer or save from just above, leaving the rotation save for the restore
            // below.
            c.restoreToCount(save);
        }
        c.restore();
        if (!open)
        {
            // Twinkles around the closed present.
            for (int i = 0; i < 6; i++)
            {
                // Six twinkles on an arc from 0.15 to π - 0.15 rad around the box top.
                double a = i * (Math.PI - 0.3) / 5 + 0.15;
                star(c, p, (float) Math.cos(a) * wd * 0.85f + cx,
                        y + sz * 0.2f - (float) Math.sin(a) * sz * 0.75f,
                        dp(7) * (float) Math.sin((t / 1800f + i * 0.31f) % 1f * Math.PI), GOLD);
            }
        }
    }

    /** A gold ribbon band with a highlight stripe. */
    private void ribbon(Canvas c, Paint p, float left, float top, float right, float bottom)
    {
        p.setStyle(Paint.Style.FILL);
        p.setColor(GOLD);
        c.drawRect(left, top, right, bottom, p);
        p.setColor(0x66FFFFFF);
        float rw = right - left;
        // The highlight covers 38% to 56% of the band's width.
        c.drawRect(left + 0.38f * rw, top, left + rw * 0.56f, bottom, p);
    }

    /** The bow on the lid: two loops, two hanging ends and the knot. */
    private void bow(Canvas c, Paint p, float cx, float y, float wd, float sz)
    {
        float lr = 0.26f * wd, lt = sz * 0.2f;
        // s = -1 draws the left loop and end, s = 1 the right; each loop is tilted 22° outward.
        for (int s = -1; s <= 1; s += 2)
        {
            c.save();
            c.rotate(-22f * s, cx, y);
            RectF r = new RectF(s > 0 ? cx : cx - lr, y - lt,
                    s > 0 ? cx + lr : cx, y);
            p.setStyle(Paint.Style.FILL);
            p.setColor(GOLD_DARK);
            c.drawOval(r, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(0.05f * wd);
            p.setColor(GOLD);
            c.drawOval(r, p);
            c.restore();
            // The loose end on this side.
            p.setStyle(Paint.Style.FILL);
            p.setColor(GOLD);
            float reach = s * wd;
            Path tail = new Path();
            tail.moveTo(cx, y - lt * 0.2f);
            tail.lineTo(reach * 0.2f + cx, 0.1f * sz + y);
            tail.lineTo(reach * 0.11f + cx, 0.13f * sz + y);
            tail.close();
            c.drawPath(tail, p);
        }
        p.setStyle(Paint.Style.FILL);
        p.setColor(GOLD);
        c.drawCircle(cx, y - lt * 0.3f, 0.06f * wd, p);
    }

    /** A four-pointed star; nothing below half a pixel. */
    private void star(Canvas c, Paint p, float x, float y, float r, int color)
    {
        if (r <= 0.5f) return;
        Path path = new Path();
        // Eight points at 45° steps, alternating between the full radius and 0.3 of it, give four
        // long points.
        for (int k = 0; k < 8; k++)
        {
            double a = k * Math.PI / 4;
            float rr = k % 2 == 0 ? r : 0.3f * r;
            float px = (float) Math.cos(a) * rr + x;
            float py = (float) Math.sin(a) * rr + y;
            if (k == 0) path.moveTo(px, py);
            else path.lineTo(px, py);
        }
        path.close();
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        c.drawPath(path, p);
    }

    /** A trophy with the three mod discs orbiting it. */
    private void drawTrophy(Canvas c, Paint p, float w, float h, long t)
    {
        float top = areaTop(h), band = areaBottom(h) - top;
        float cx = w / 2f, ch = band * 0.72f, cw = ch * 0.62f;
        // The cup is centred in the band and bobs by 3 dp.
        float y = (band - ch) / 2f + top + (float) Math.sin(t / 900.0) * dp(3);
        float r = Math.min(0.2f * band, dp(50));
        Bitmap[] discs = {mSunburnDisc, mTfDisc, mEclipseDisc};
        // The discs behind the cup first, then the ones in front of it.
        for (int i = 0; i < 3; i++)
            orbit(c, p, discs[i], i, cx, top + 0.52f * band, cw + 1.5f * r, 0.13f * band, r, t, false);
        drawCup(c, p, cx, y, cw, ch, t);
        for (int i = 0; i < 3; i++)
            orbit(c, p, discs[i], i, cx, top + band * 0.52f, cw + r * 1.5f, band * 0.13f, r, t, true);
    }

    private void orbit(Canvas c, Paint p, Bitmap bmp, int i, float cx, float cy, float rx, float ry,
                       float r, long t, boolean front)
    {
        // The three discs are 120° apart and go round once every 9 s (2π / 0.0007 ms).
        double a = t * 0.0007 + i * 2 * Math.PI / 3.0;
        // Screen y grows downward, so sin(a) ≥ 0 is the lower half of the ellipse, the half in
        // front of the cup.
        if (Math.sin(a) >= 0.0 != front) return;
        // Discs scale from 0.7 at the back to 1.0 at the front.
        float scale = (float) Math.sin(a) * 0.15f + 0.85f;
        disc(c, p, bmp, (float) Math.cos(a) * rx + cx, (float) Math.sin(a) * ry + cy, r * scale, t * 0.03f,
                255);
    }

    private void drawCup(Canvas c, Paint p, float cx, float y, float cw, float ch, long t)
    {
        // Handles.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(0.1f * cw);
        p.setColor(GOLD_DARK);
        // The handles are oval outlines reaching 0.2 to 0.78 of the cup width out from the centre,
        // between 6% and 42% of its height.
        float ho = 0.78f * cw, hi = 0.2f * cw, ht = 0.06f * ch + y, hb = 0.42f * ch + y;
        c.drawOval(new RectF(cx - ho, ht, cx - hi, hb), p);
        c.drawOval(new RectF(cx + hi, ht, cx + ho, hb), p);
        // Bowl.
        p.setStyle(Paint.Style.FILL);
        p.setColor(GOLD);
        Path bowl = new Path();
        float left = cx - cw * 0.5f, right = cx + cw * 0.5f;
        bowl.moveTo(left, y);
        bowl.lineTo(right, y);
        float mid = 0.5f * ch + y, k = 0.18f * cw, low = y + 0.6f * ch;
        // Two cubic curves take the bowl from its rim down to a point at 60% of the cup height.
        bowl.cubicTo(right, mid, cx + k, low, cx, low);
        bowl.cubicTo(cx - k, low, left, mid, left, y);
        bowl.close();
        c.drawPath(bowl, p);
        // Stem and foot.
        float stem = 0.07f * cw, foot = y + 0.82f * ch;
        c.drawRect(cx - stem, 0.58f * ch + y, cx + stem, foot, p);
        p.setColor(GOLD_DARK);
        float fw = cw * 0.36f;
        c.drawRoundRect(new RectF(cx - fw, foot, cx + fw, y + ch), dp(4), dp(4), p);
        // Shine and a twinkle.
        p.setColor(0x55FFFFFF);
        float sx = cw * 0.34f;
        c.drawRect(cx - sx, ht, cx - 0.22f * cw, y + ch * 0.36f, p);
        // The twinkle shows during the first 40% of each 2.6 s cycle.
        float ph = t % 2600 / 2600f;
        star(c, p, cx + sx, y + 0.08f * ch,
                dp(11) * (ph < 0.4f ? (float) Math.sin(ph / 0.4 * Math.PI) : 0f), 0xFFFFFFFF);
    }

    /** The touch stick moving slowly and fast, the ring showing how far out it is. */
    private void drawStick(Canvas c, Paint p, float w, float h, long t)
    {
        float top = areaTop(h), bot = areaBottom(h);
        float cx = w / 2f, cy = (top + bot) / 2f;
        float ring = Math.min((bot - top) * 0.42f, dp(92));
        // A 5.2 s cycle: the stick stays at 0.18 until 0.25, moves out to 1.0 by 0.7, then back to
        // 0.18 by the end.
        float ph = (t % 5200) / 5200f;
        float sat = 0.18f;
        if (ph >= 0.25f && ph < 0.7f)
            sat = 0.18f + (ph - 0.25f) / 0.45f * 0.82f;
        else if (ph >= 0.7f)
            sat = 1f - (ph - 0.7f) / 0.3f * 0.82f;
        // The knob circles the centre at the current distance.
        double ang = t / 620.0;
        // The knob circles once about every 3.9 s (2π × 620 ms) at 0.62 × ring × sat from the
        // centre.
        float kx = cx + (float) Math.cos(ang) * ring * 0.62f * sat;
        float ky = cy + (float) Math.sin(ang) * ring * 0.62f * sat;

        p.setStyle(Paint.Style.FILL);
        p.setColor(0xCC0A1420);
        c.drawCircle(cx, cy, ring, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dp(4));
        p.setColor(0xFFD6DCE4);
        c.drawCircle(cx, cy, ring, p);
        // The arc filling as the stick moves further out.
        p.setStrokeWidth(dp(5));
        p.setStrokeCap(Paint.Cap.ROUND);
        // The arc turns green when the stick is above 0.85, about at full run.
        p.setColor(sat > 0.85f ? 0xFF46E06A : GOLD);
        // The arc starts at the top and sweeps clockwise over sat × 360°, 12 dp outside the ring.
        c.drawArc(new RectF(cx - ring - dp(12), cy - ring - dp(12),
                cx + ring + dp(12), cy + ring + dp(12)), -90f, sat * 360f, false, p);
        p.setStrokeCap(Paint.Cap.BUTT);
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFFC9CFD6);
        c.drawCircle(kx, ky, ring * 0.42f, p);
    }

    /** A gauge whose needle climbs from the red into the green. */
    private void drawGauge(Canvas c, Paint p, float w, float h, long t)
    {
        float top = areaTop(h), bot = areaBottom(h);
        float cx = w / 2f, r = Math.min((bot - top) * 0.62f, dp(120));
        // The centre sits near the bottom of the area; only the upper half-circle is drawn.
        float cy = bot - dp(6);
        RectF face = new RectF(cx - r, cy - r, cx + r, cy + r);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(r * 0.12f);
        p.setColor(0xFF1E3A5C);
        c.drawArc(face, 180f, 180f, false, p);
        // The needle eases from 38 % to 88 %, then trembles.
        float age = (t - 300) / 1400f;
        age = Math.max(0f, Math.min(1f, age));
        float eased = age * age * (3f - 2f * age);
        // Goes from 0.38 to 0.88 of the scale, then trembles by ±0.012 about every 0.57 s.
        float frac = 0.5f * eased + 0.38f + (eased >= 1f
                ? (float) Math.sin(t / 90.0) * 0.012f : 0f);
        // The sweep starts at 3 o'clock and goes clockwise, so the arc from 180° to 360° shows
        // positions 0.5 to 1: the main colour, then gold at 0.72, then green.
        p.setShader(new SweepGradient(cx, cy, new int[]{MAIN, MAIN, GOLD, 0xFF46E06A},
                new float[]{0f, 0.5f, 0.72f, 1f}));
        c.drawArc(face, 180f, frac * 180f, false, p);
        p.setShader(null);

        // frac 0 puts the needle at the left end (π) and frac 1 at the right (0). Subtracting sin
        // moves it upward on screen.
        double ang = (1f - frac) * Math.PI;
        p.setStrokeWidth(0.05f * r);
        p.setColor(TEXT);
        c.drawLine(cx, cy, cx + (float) Math.cos(ang) * r * 0.78f,
                cy - (float) Math.sin(ang) * r * 0.78f, p);
        p.setStrokeCap(Paint.Cap.BUTT);
        p.setStyle(Paint.Style.FILL);
        c.drawCircle(cx, cy, r * 0.09f, p);
    }

    /** A circle drawing itself, then a check mark inside it. */
    private void drawCheck(Canvas c, Paint p, float w, float h, long t)
    {
        float top = areaTop(h), bot = areaBottom(h);
        float cx = w / 2f, cy = (top + bot) / 2f;
        float r = Math.min((bot - top) * 0.36f, dp(80));
        // The ring draws itself over 600 ms. The check starts at 500 ms and takes 450 ms,
        // overlapping the ring's end.
        float ring = Math.max(0f, Math.min(1f, t / 600f));
        float tick = Math.max(0f, Math.min(1f, (t - 500) / 450f));
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeWidth(0.14f * r);
        p.setColor(0xFF46E06A);
        c.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), -90f, ring * 360f, false, p);
        if (tick > 0f)
        {
            float[] xs = {cx - 0.45f * r, cx - 0.1f * r, cx + 0.5f * r};
            float[] ys = {0.02f * r + cy, 0.38f * r + cy, cy - r * 0.36f};
            // The short stroke first, then the long one.
            float first = Math.min(1f, tick / 0.4f);
            float second = Math.max(0f, (tick - 0.4f) / 0.6f);
            Path path = new Path();
            path.moveTo(xs[0], ys[0]);
            path.lineTo(xs[0] + (xs[1] - xs[0]) * first, ys[0] + (ys[1] - ys[0]) * first);
            if (second > 0f)
                path.lineTo(xs[1] + (xs[2] - xs[1]) * second, ys[1] + (ys[2] - ys[1]) * second);
            c.drawPath(path, p);
        }
        p.setStrokeCap(Paint.Cap.BUTT);
        p.setStrokeJoin(Paint.Join.MITER);
        p.setStyle(Paint.Style.FILL);
    }

    // --- widgets -----------------------------------------------------------

    private Button button(String label, boolean primary)
    {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(true);
        b.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        b.setTextSize(15f);
        // Removing the state list animator drops the default press elevation.
        b.setStateListAnimator(null);
        b.setBackgroundResource(R.drawable.dl_row);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(Math.round(dp(18)), Math.round(dp(8)), Math.round(dp(18)), Math.round(dp(8)));
        // The primary button gets its own GradientDrawable; pulse() casts mMain's background to it
        // and recolours it. show() always makes the main button a primary one.
        if (primary)
        {
            final GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(10));
            bg.setColor(MAIN);
            b.setBackground(bg);
            // A light outline when focused.
            b.setOnFocusChangeListener((v, focus) ->
                    bg.setStroke(focus ? Math.round(dp(2)) : 0, 0xFFFFF3C4));
            b.setTextColor(0xFF0A1B30);
        }
        else b.setTextColor(TEXT);
        return b;
    }

    private void buildUi()
    {
        // Children are stacked in the order added: picture, winter logo, panel, link, button row,
        // sound button on top.
        FrameLayout root = new FrameLayout(this);

        mView = new PictureView(this);
        root.addView(mView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The lit winter logo, shown on the winter pages.
        mWinterLogo = new WinterLogoView(this, null);
        mWinterLogo.setWinter(true, true);
        mWinterLogo.setChase(true);
        mWinterLogo.setAdjustViewBounds(true);
        mWinterLogo.setVisibility(View.GONE);
        // 40% of the screen height at first; show() resizes it to the picture area on logo pages.
        root.addView(mWinterLogo, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Math.round(getResources().getDisplayMetrics().heightPixels * 0.40f),
                Gravity.CENTER_HORIZONTAL | Gravity.TOP));

        mPanel = new LinearLayout(this);
        mPanel.setOrientation(LinearLayout.VERTICAL);
        mPanel.setBackgroundResource(R.drawable.dl_panel);
        int pad = Math.round(dp(16));
        mPanel.setPadding(pad, Math.round(dp(12)), pad, Math.round(dp(14)));

        mTitle = new TextView(this);
        mTitle.setTextColor(GOLD);
        mTitle.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        mTitle.setTextSize(22f);
        mPanel.addView(mTitle);

        mText = new TextView(this);
        mText.setTextColor(TEXT);
        mText.setTextSize(16f);
        mText.setPadding(0, Math.round(dp(6)), 0, 0);
        mPanel.addView(mText);

        // The panel is half the screen wide and 17% down; show() moves it to 40% on middle pages.
        FrameLayout.LayoutParams panel = new FrameLayout.LayoutParams(
                Math.round(getResources().getDisplayMetrics().widthPixels * 0.5f),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        panel.topMargin = Math.round(getResources().getDisplayMetrics().heightPixels * 0.17f);
        root.addView(mPanel, panel);

        mLink = button("", true);
        mLink.setTextSize(20f);
        mLink.setVisibility(View.GONE);
        // The link acts on whichever page is current when it is tapped.
        mLink.setOnClickListener(v ->
        {
            Page page = mPages.get(mIndex);
            if (page.linkAction != null) page.linkAction.run();
        });
        FrameLayout.LayoutParams link = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        link.topMargin = Math.round(getResources().getDisplayMetrics().heightPixels * 0.62f);
        root.addView(mLink, link);

        mButtons = new LinearLayout(this);
        mButtons.setOrientation(LinearLayout.HORIZONTAL);
        mButtons.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams buttons = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        buttons.bottomMargin = Math.round(dp(14));
        root.addView(mButtons, buttons);

        // The sound switch exists only on New Year intros, so mSound stays null elsewhere and
        // padItems leaves it out.
        if (Intro.isNewYear(mId))
        {
            mSound = new SoundButton();
            int d = Math.round(dp(52)), m = Math.round(dp(18));
            FrameLayout.LayoutParams pos = new FrameLayout.LayoutParams(
                    d, d, Gravity.BOTTOM | Gravity.END);
            pos.setMargins(0, 0, m, m);
            root.addView(mSound, pos);
        }

        setContentView(root);
    }

    private void addButton(Button b)
    {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 6 dp on each side, 12 dp between buttons.
        lp.setMargins(Math.round(dp(6)), 0, Math.round(dp(6)), 0);
        mButtons.addView(b, lp);
    }

    private void show(int index)
    {
        // Moving past the last page ends the intro.
        if (index >= mPages.size()) { finishIntro(); return; }
        mIndex = index;
        // Resetting the clock restarts the new page's picture from t = 0.
        mPageStart = SystemClock.uptimeMillis();
        Page page = mPages.get(index);

        mTitle.setText(page.title);
        mText.setText(page.text);
        mLink.setText(page.link != null ? page.link : "");
        mLink.setVisibility(page.link != null ? View.VISIBLE : View.GONE);
        mWinterLogo.setVisibility(page.logo ? View.VISIBLE : View.GONE);
        FrameLayout.LayoutParams pl = (FrameLayout.LayoutParams) mPanel.getLayoutParams();
        pl.topMargin = Math.round(getResources().getDisplayMetrics().heightPixels
                * (page.middle ? 0.40f : 0.17f));
        mPanel.setLayoutParams(pl);
        // mutate() keeps this alpha change from reaching other users of the same panel drawable.
        mPanel.getBackground().mutate().setAlpha(page.middle ? 150 : 255);
        if (page.logo)
        {
            // Once laid out, the logo fills the picture area below the panel.
            mPanel.post(() ->
            {
                float h = mView.getHeight();
                float top = areaTop(h), bot = areaBottom(h);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mWinterLogo.getLayoutParams();
                lp.topMargin = Math.round(top);
                // At least 1 px, so a collapsed picture area cannot give a zero or negative
                // height.
                lp.height = Math.max(1, Math.round(bot - top));
                mWinterLogo.setLayoutParams(lp);
            });
        }
        mPanel.setAlpha(0f);
        // The mod manager's first page lets its animation play before the text.
        long delay = index == 0 && "mod_manager".equals(mId) ? 2200 : page.textDelay;
        // Pages with a textDelay fade their text in over 700 ms instead of 350 ms.
        mPanel.animate().alpha(1f).setStartDelay(delay).setDuration(
                page.textDelay > 0 ? 700 : 350).start();

        mButtons.removeAllViews();
        Button primary = null;
        if (!page.choices.isEmpty())
        {
            // One button per choice, with the first as the primary one. choices and actions share
            // indexes, as Page.choice keeps them.
            for (int i = 0; i < page.choices.size(); i++)
            {
                Button b = button(page.choices.get(i), i == 0);
                Runnable action = page.actions.get(i);
                b.setOnClickListener(v -> action.run());
                addButton(b);
                if (primary == null) primary = b;
            }
        }
        else
        {
            // The last page, unless it starts a tour, has no Skip button, and Next reads "Got it".
            boolean last = index == mPages.size() - 1 && index != mTourAfter;
            if (page.back)
            {
                Button back = button(L.t("Back"), false);
                back.setOnClickListener(v -> back());
                addButton(back);
            }
            if (!last)
            {
                Button skip = button(L.t("Skip"), false);
                skip.setOnClickListener(v -> skip());
                addButton(skip);
            }
            // A page's own next label replaces "Next" or "Got it".
            Button next = button(page.next != null ? page.next
                    : L.t(last ? "Got it" : "Next"), true);
            next.setOnClickListener(v ->
            {
                // Reads mIndex at click time, so it acts on the page that is current then.
                if (mIndex == mTourAfter) startTour();
                else show(mIndex + 1);
            });
            addButton(next);
            primary = next;
        }
        // The primary button takes focus for pad navigation.
        primary.requestFocus();
        mView.invalidate();
        // The main button pulses to draw the eye.
        mButtons.removeCallbacks(mPulse);
        mMain = primary;
        mButtons.postDelayed(mPulse, 3000);
    }

    /** One pulse of the main button: its colour lights up and it grows for a moment. */
    private void pulse()
    {
        final Button main = mMain;
        // A button that has left the window, because its page changed or the intro ended, stops
        // the pulsing chain.
        if (main == null || !main.isAttachedToWindow()) return;
        final GradientDrawable bg = (GradientDrawable) main.getBackground();
        // Over 700 ms the colour goes from the main colour to its light tone and back.
        ValueAnimator wiggle = ValueAnimator.ofArgb(MAIN, MAIN_LIT, MAIN);
        wiggle.setDuration(700);
        wiggle.addUpdateListener(a -> bg.setColor((Integer) a.getAnimatedValue()));
        wiggle.start();
        // The button grows to 112% in 300 ms, then shrinks back in 400 ms.
        main.animate().scaleX(1.12f).scaleY(1.12f).setDuration(300)
                .withEndAction(() -> main.animate().scaleX(1f).scaleY(1f)
                        .setDuration(400).start()).start();
        mButtons.postDelayed(mPulse, 4000);
    }

    private void back()
    {
        // From the first page of a chained intro back to the intro before.
        String before = getIntent().getStringExtra(EXTRA_BEFORE);
        // On the first page of a chained intro, Back relaunches the earlier intro and this one
        // finishes with a crossfade.
        if (mIndex == 0 && before != null)
        {
            startActivity(new Intent(this, IntroActivity.class).putExtra(EXTRA_ID, before));
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            return;
        }
        // From the page after the tour back into the tour's last step.
        if (mTourAfter >= 0 && mIndex == mTourAfter + 1)
        { startTour(mTourSteps.length - 1); return; }
        // Back to the last question, else one page back.
        for (int i = mIndex - 1; i >= 0; i--)
            if (!mPages.get(i).choices.isEmpty()) { show(i); return; }
        // On page 0 with no chain, Back does nothing.
        if (mIndex > 0) show(mIndex - 1);
    }

    private void skip()
    {
        // Skip ahead to the next question; without one the intro ends,
        // unless this page itself is a question.
        for (int i = mIndex + 1; i < mPages.size(); i++)
            if (!mPages.get(i).choices.isEmpty()) { show(i); return; }
        // Skip on a question page with no later question does nothing, so an open question cannot
        // be skipped this way.
        if (mIndex < 0 || mPages.get(mIndex).choices.isEmpty()) finishIntro();
    }

    private void startTour() { startTour(0); }

    private void startTour(int at)
    {
        // Guards against a second launch, for example from a double tap, until onActivityResult
        // clears the flag.
        if (mTouring) return;
        mTouring = true;
        // Only the mod tour brackets its run with Mods.tourStart and tourEnd.
        if (mTourSteps == Tour.MODS) Mods.tourStart(this);
        // Its result decides in onActivityResult where the intro goes next.
        startActivityForResult(Tour.intent(this, mTourSteps, at), REQUEST_TOUR);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override protected void onActivityResult(int code, int result, Intent data)
    {
        super.onActivityResult(code, result, data);
        if (code != REQUEST_TOUR) return;
        // Closes the bracket opened by Mods.tourStart.
        if (mTourSteps == Tour.MODS) Mods.tourEnd(this);
        // Any result other than RESULT_BACK or RESULT_DONE ends the intro.
        mTouring = false;
        // RESULT_BACK: back to the page that started the tour; RESULT_DONE: on to the page after it.
        if (result == Tour.RESULT_BACK)
        { if (mIndex != mTourAfter) show(mTourAfter); }
        else if (result == Tour.RESULT_DONE) show(mTourAfter + 1);
        else finishIntro();
    }

    private void finishIntro()
    {
        // Marks this intro done before asking Intro.pending for the next one.
        Intro.done(this, mId);
        // A further intro may be waiting; it follows with this one as its Back target.
        final String next = Intro.pending(this);
        final View root = findViewById(android.R.id.content);
        // When the UI was never built, as for an empty intro, it chains or finishes at once
        // without the fade.
        if (mView == null || root == null)
        {
            if (next != null) startActivity(new Intent(this, IntroActivity.class)
                    .putExtra(EXTRA_ID, next).putExtra(EXTRA_BEFORE, mId));
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        mButtons.setEnabled(false);
        // The content fades out over 450 ms before the next intro opens or the activity finishes.
        root.animate().alpha(0f).setDuration(450).withEndAction(() ->
        {
            if (next != null)
            {
                startActivity(new Intent(this, IntroActivity.class)
                        .putExtra(EXTRA_ID, next).putExtra(EXTRA_BEFORE, mId));
                finish();
                overridePendingTransition(0, 0);
                return;
            }
            // The launcher fades in after the intro.
            LauncherActivity.sFadeIn = true;
            finish();
            overridePendingTransition(0, 0);
        }).start();
    }

    /** Ease-out that overshoots a little before settling at 1. */
    private static float backOut(float x)
    {
        // f(0) = 0 and f(1) = 1, with a peak of about 1.0024 near x = 0.85, so it overshoots
        // slightly before settling.
        float u = x - 1f;
        return u * u * (1.3f * u + 0.3f) + 1f;
    }

    // --- model --------------------------------------------------------------

    private interface Picture { void draw(Canvas c, Paint p, float w, float h, long t); }

    /**
     * One intro page: texts, a picture drawn every frame, optional choices with their actions, and
     * flags that show() reads.
     */
    private static final class Page
    {
        final String title, text;
        final Picture picture;
        final List<String> choices = new ArrayList<>();
        final List<Runnable> actions = new ArrayList<>();
        /**
         * asks marks pages onCreate removes when the intro may not ask; choice() sets it too. logo
         * shows the winter logo view, back adds a Back button, and middle moves the panel to 40%
         * and makes it translucent.
         */
        boolean asks, logo, back, middle;
        /**
         * Milliseconds before the panel fades in; also lengthens the fade to 700 ms.
         */
        int textDelay;
        /**
         * Label for the Next button; null keeps "Next" or "Got it".
         */
        String next;
        String link;
        /**
         * Run when the link button is tapped; link is its label, and null hides the button.
         */
        Runnable linkAction;

        Page(String title, String text, Picture picture)
        {
            this.title = title;
            this.text = text;
            this.picture = picture;
        }

        Page choice(String label, Runnable action)
        {
            // Labels and actions are appended together, so the same index always pairs them.
            choices.add(label);
            actions.add(action);
            asks = true;
            return this;
        }
    }

    /** Draws the current page's picture, animated for as long as it is shown. */
    private class PictureView extends View
    {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PictureView(Context context) { super(context); }

        @Override protected void onDraw(Canvas c)
        {
            // Nothing is drawn before the first show() call or past the end of the list.
            if (mIndex < 0 || mIndex >= mPages.size()) return;
            mPages.get(mIndex).picture.draw(c, paint, getWidth(), getHeight(),
                    SystemClock.uptimeMillis() - mPageStart);
            // Requests the next frame straight away, so the picture animates for as long as the
            // view is attached.
            postInvalidateOnAnimation();
        }
    }

    /** The fireworks sound switch: a speaker with sound arcs, struck out when off. */
    private final class SoundButton extends View
    {
        private final Paint mP = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mCone = new Path();

        SoundButton()
        {
            super(IntroActivity.this);
            setFocusable(true);
            setClickable(true);
            // The label is set once here and updated by toggleSound.
            setContentDescription(L.t("Fireworks sound")
                    + ": " + L.t(mFxOn ? "On" : "Off"));
            setOnClickListener(v -> toggleSound());
        }

        @Override protected void onFocusChanged(boolean gained, int dir, Rect prev)
        {
            super.onFocusChanged(gained, dir, prev);
            // The focus outline depends on isFocused, so a focus change needs a redraw.
            invalidate();
        }

        @Override protected void drawableStateChanged()
        {
            super.drawableStateChanged();
            // The fill colour depends on isPressed, so a state change needs a redraw.
            invalidate();
        }

        @Override protected void onDraw(Canvas c)
        {
            float w = getWidth(), h = getHeight();
            // s is half the shorter side; the circle sits 2 dp inside the view so its stroke is
            // not clipped.
            float s = Math.min(w, h) / 2f, cx = w / 2f, cy = h / 2f;
            mP.setStyle(Paint.Style.FILL);
            mP.setColor(isPressed() ? 0xCC1D4673 : 0xAA102A44);
            c.drawCircle(cx, cy, s - dp(2), mP);
            mP.setStyle(Paint.Style.STROKE);
            mP.setStrokeWidth(dp(2));
            mP.setColor(isFocused() ? 0xFFFFF3C4 : 0x66F4F8FF);
            c.drawCircle(cx, cy, s - dp(2), mP);
            // Speaker: a small box plus cone.
            int ink = mFxOn ? TEXT : 0xFF9AAAC0;
            // g is a tenth of the shorter side; the speaker starts 1.9 g left of the centre.
            float g = s * 0.2f, x = cx - g * 1.9f;
            mCone.rewind();
            mCone.moveTo(x, cy - g * 0.75f);
            mCone.lineTo(x + g, cy - g * 0.75f);
            mCone.lineTo(x + g * 2.1f, cy - g * 1.8f);
            mCone.lineTo(x + g * 2.1f, cy + g * 1.8f);
            mCone.lineTo(x + g, cy + g * 0.75f);
            mCone.lineTo(x, cy + g * 0.75f);
            mCone.close();
            mP.setStyle(Paint.Style.FILL);
            mP.setColor(ink);
            c.drawPath(mCone, mP);
            mP.setStyle(Paint.Style.STROKE);
            mP.setStrokeCap(Paint.Cap.ROUND);
            mP.setStrokeWidth(dp(2.2f));
            float wx = x + g * 2.7f;
            if (mFxOn)  // two sound arcs
                for (int i = 1; i <= 2; i++)
                {
                    // The two arcs have radii of 1.5 g and 2.25 g and span 84° around the
                    // right-hand direction.
                    float r = g * (0.75f + i * 0.75f);
                    c.drawArc(wx - r - g * 0.4f, cy - r, wx + r - g * 0.4f, cy + r,
                            -42f, 84f, false, mP);
                }
            else  // struck out
            {
                // A cross of two 1.5 g diagonals to the right of the speaker replaces the arcs
                // when the sound is off.
                float mid = wx + g * 0.75f;
                c.drawLine(mid - g * 0.75f, cy - g * 0.75f, mid + g * 0.75f, cy + g * 0.75f, mP);
                c.drawLine(mid - g * 0.75f, cy + g * 0.75f, mid + g * 0.75f, cy - g * 0.75f, mP);
            }
            mP.setStrokeCap(Paint.Cap.BUTT);
        }
    }
}
