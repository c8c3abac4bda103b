/*
 * Runs the mod manager screen, which lists installed mods in load order on one tab and the catalog
 * on the other, with paging, an action menu for each mod, and imports that run on background
 * threads. Every change reloads mMods from Mods.list, saves through Mods.save and redraws the list
 * through showList. A snapshot of state() taken in onCreate is compared again in leave(), so the
 * user is only asked about applying changes when something really differs. Update checks feed a
 * queue that nextUpdate, afterUpdate, onPause and onResume advance one install at a time. The
 * volatile mBusy and mCancel flags pass state between the UI thread and the worker threads.
 */
package io.github.zaltavel.mareshine;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The mod manager: mods can be switched on or off, options changed, moved in the load order,
 * installed from the catalog, imported from a zip, checked for updates and deleted. Changes only take
 * effect when the game starts and therefore directly offer a restart if the game is already running.
 */
public class ModsActivity extends AppActivity {

    /** Guide on making own mods. */
    static final String GUIDE =
        "https://mods-guide.example/docs/MODS.md";

    /** Choices for the number of rows per page. */
    private static final int PER_PAGE[] = { 5, 8, 10, 15 };
    /**
     * Holds the rows-per-page choice as a decimal string in the settings map; perPageCount only
     * accepts values found in PER_PAGE.
     */
    private static final String PER_PAGE_KEY   = "SMS_MODS_PER_PAGE";

    public static final String AUTO_UPDATES_KEY = "SMS_MODS_AUTO_UPDATES";
    /** Settings key: "1" shows untested mods in the search tab. */
    public static final String UNTESTED_KEY = "SMS_MODS_UNTESTED";

    /**
     * Request codes that onActivityResult uses to tell a picked zip from a mod page's result;
     * codes 11 and 12 come from other flows.
     */
    private static final int REQUEST_IMPORT = 1;
    private static final int REQUEST_PAGE   = 3;
    /** Set when opened from the running game: leaving then offers a restart. */
    public static final String EXTRA_IN_GAME = "in_game";
    /** Result: the game should restart so the mod changes apply. */
    public static final int RESULT_RESTART = 1;
    /** Set to check for updates right after opening. */
    public static final String EXTRA_UPDATES = "updates";

    /**
     * Text colours.
     */
    private static final int TEXT = 0xFFF4F8FF;
    private static final int GOLD = 0xFFFFC93C;
    private static final int DIM  = 0xFF8FB4D4;
    private static final int WARN = 0xFFFFA25C;

    /**
     * Only visible on the installed tab when at least one mod is installed (see showList).
     */
    private Button mUpdate;

    /** The installed mods in load order: top first, a mod lower down wins. */
    private List<Mods.Mod> mMods = new ArrayList<>();

    /**
     * Container that showList empties and refills with the rows of the current page.
     */
    private LinearLayout mList;
    /**
     * Rows of the current page in display order, rebuilt by every showList; the tour, changed()
     * and the pad navigation index into it.
     */
    private final List<View> mRows = new ArrayList<>();
    private Button mClose;
    private TextView mHint;
    private TextView mTexWarn;
    /**
     * Index 0 is the installed tab and index 1 is the search tab, matching the values of mTab.
     */
    private final TextView[] mTabs = new TextView[2];
    private Button mCreate;
    private Button mImport;
    private Button mPerPage;
    private Button mPrev, mNext;
    private TextView mPageText;
    private Button mUntested;
    private TextView mStatus;
    private ProgressBar mBar;

    /**
     * Read once from EXTRA_IN_GAME; it decides whether leave() offers a restart or only a notice.
     */
    private boolean mInGame;
    /**
     * 0 shows installed mods and 1 shows the catalog; showList branches on it in several places.
     */
    private int mTab;
    private boolean mShowUntested;
    /**
     * Zero-based page index. page() may push it out of range, and showList clamps it back before
     * use.
     */
    private int mPage;
    /**
     * Set by any save, import, update or mod page result. leave() still compares state() against
     * mStart, so a change that was undone does not prompt.
     */
    private boolean mChanged;
    /**
     * Snapshot of state() taken after migration in onCreate, so work done by the migration never
     * counts as a user change.
     */
    private String mStart;
    /**
     * Volatile because importMod and importEclipseTextures poll it on their worker threads through
     * Progress.cancelled(), while leave() sets it on the UI thread.
     */
    private volatile boolean mCancel;
    /**
     * Non-null while the tour runs; back handling, pad focus and tab switching all check it first.
     */
    private Tour mTour;

    /** Mods, their options, the language and the mod versions. Changed -> restart. */
    private String state()
    {
        // Joins the saved mod list, the options and the language with '|' separators, then adds
        // every installed mod's id and version. A missing key appears as the text "null", and it
        // does so the same way in both snapshots.
        Map<String, String> map = Settings.read(this);
        StringBuilder sb = new StringBuilder().append(map.get("SMS_MODS")).append('|')
                .append(map.get("SMS_MOD_OPTIONS")).append('|').append(map.get("language"));
        for (Mods.Mod m : Mods.list(this))
            sb.append('|').append(m.id).append(' ').append(m.version);
        return sb.toString();
    }

    /**
     * Converts density-independent units to pixels with rounding; for example, at density 2.0,
     * dp(12) gives 24.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Calls the base class first, then prepares the L translations before any label is built,
     * because buildUi and showList both call L.t.
     */
    @Override protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        L.init(this);
        mInGame = getIntent().getBooleanExtra(EXTRA_IN_GAME, false);

        // Migration runs before the mStart snapshot, so its effect is part of the baseline rather
        // than a change.
        EclipseMod.migrate(this);
        mStart = state();
        mShowUntested = "1".equals(Settings.read(this).getOrDefault(UNTESTED_KEY, "0"));

        buildUi();
        reload();
        // Only on a fresh start, so a recreated activity (savedState non-null) does not check
        // again. Posting to mList delays the check until after onCreate has returned.
        if (getIntent().getBooleanExtra(EXTRA_UPDATES, false) && savedState == null)
            mList.post(() -> checkUpdates(null));
        // Redraw when fresh ratings arrive, unless something is running.
        Ratings.refresh(this, () -> {
            // Redrawing during an import or check would rebuild the rows under the running flow,
            // so fresh ratings wait for the next redraw.
            if (!mBusy)
                showList();
        });
        // Starts the tour only while Tour.step reports a pending step; a step of "search" shows
        // the catalog tab instead of the installed tab.
        if (Tour.step(this) != null)
            tour();
    }

    /** Action menu the tour shows while demonstrating a long press. */
    private Dialog mTourMenu;
    /** Tour loop in which the menu was last shown. */
    private int mTourCycle = -1;

    /** Length of one loop of the long-press demo and the points in it (as parts of the loop). */
    private static final long STEP           = 7000;
    /**
     * Fractions of one STEP loop: the action menu is open between WAIT_AT_TOP and WAIT_AT_BOT, and
     * the finger presses between HOLD_MIN and HOLD_END.
     */
    private static final float WAIT_AT_TOP   = 0.38f;
    private static final float WAIT_AT_BOT   = 0.68f;
    private static final float HOLD_MIN      = 0.14f;
    private static final float HOLD_END     = 0.40f;

    /**
     * Opens the catalog or installed tab for the current step, then hands Tour three drawing
     * callbacks: the long-press demo, a focus ring on the first row, and a short tap before moving
     * on. Each callback reads the first row's rectangle anew, so an empty list draws nothing.
     */
    private void tour() {
        boolean search = "search".equals(Tour.step(this));
        showTab(search ? 1 : 0);
        mTour = new Tour(this);
        mTour.show(Gravity.BOTTOM | Gravity.END, 0.45f, (cv, pen, t) -> {
            RectF first = mRows.isEmpty() ? null : mTour.rectOf(mRows.get(0));
            if (search) {
                // On the search step the finger only taps the first catalog row on a 2600 ms loop
                // and skips the long-press demo below.
                mTour.tap(cv, pen, first, Tour.loop(t, 2600), 0.45f);
                return;
            }
            if (first == null)
                return;
            // p is the position inside the current 7000 ms loop and cycle counts whole loops; for
            // t = 9800, cycle is 1 and p is 0.4, so the finger is fully shown and the menu window
            // has just opened.
            float p = Tour.loop(t, STEP);
            int cycle = (int) (t / STEP);
            float a;
            // Finger opacity stays at 0 before 0.05, fades in to 1 by 0.12, holds until 0.42, then
            // fades out over 0.08. At p = 0.46 that gives 1 - 0.04/0.08 = 0.5.
            if (p < 0.05f)
                a = 0;
            else if (p < 0.12f)
                a = (p - 0.05f) / 0.07f;
            else if (p < 0.42f)
                a = 1;
            else
                a = Math.max(0, 1 - (p - 0.42f) / 0.08f);

            float x = first.left + first.width() * 0.15f;
            float y = first.centerY();
            // The press flag is true between HOLD_MIN and HOLD_END, and its eased progress
            // completes at 0.36, slightly before the press ends.
            mTour.finger(cv, pen, x, y, a, p >= HOLD_MIN && p < HOLD_END,
                    Tour.ease(p, HOLD_MIN, HOLD_END - 0.04f));

            // Opens the menu at most once per loop: mTourCycle remembers the loop it was last
            // opened in, and the mTourMenu null check stops a second dialog while one is still
            // open.
            if (p >= WAIT_AT_TOP && p < WAIT_AT_BOT && mTourCycle != cycle && mTourMenu == null) {
                mTourCycle = cycle;
                // Uses onlySwitch, so the menu for row 0 shows its entries but none of them act.
                mTourMenu = actions(0, true);
                // The flags keep the demo dialog from taking focus or touches away from the screen
                // under the tour.
                Window w = mTourMenu.getWindow();
                if (w != null)
                    w.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            } else
            if (p >= WAIT_AT_BOT && mTourMenu != null) {
                // Closes the menu once the loop passes WAIT_AT_BOT, so the next loop can open it
                // again.
                closeTourMenu();
            }
        });
        if (search)
            return;

        // The hint names B or A according to MenuKeys.swapped().
        mTour.then(L.t("A mod's own page"), L.t(MenuKeys.swapped()
                ? "Tap a mod shortly (or press B) to open its own page with all its settings."
                : "Tap a mod shortly (or press A) to open its own page with all its settings."),
                (cv, pen, t) -> {
            // The previous step's demo menu may still be open, so it is closed before the focus
            // ring is drawn.
            closeTourMenu();
            RectF first = mTour.rectOf(mRows.isEmpty() ? null : mRows.get(0));
            if (first != null) {
                // The sine of t/400 is mapped from -1..1 into 0..1, which gives a pulse that
                // repeats roughly every 2.5 seconds.
                float turn = (float) Math.sin(t / 400.0) * 0.5f + 0.5f;
                mTour.focused(cv, first, turn);
            }
        });
        // For 1450 ms before the next step: the tap on the row's name runs during the first 600
        // ms, with its progress going from 0.25 to 0.85, and the focus ring appears after 300 ms.
        mTour.beforeNext(1450, (cv, pen, t) -> {
            closeTourMenu();
            RectF r = name();
            if (t > 300) {
                mTour.focused(cv, mTour.rectOf(mRows.isEmpty() ? null : mRows.get(0)));
            }
            if (t < 600)
                mTour.tap(cv, pen, r, 0.25f + t / 600f * 0.6f, 0.5f);

        });
    }

    /**
     * Safe to call on every frame; it only acts while a demo menu is open.
     */
    private void closeTourMenu() {
        if (mTourMenu == null)
            return;
        mTourMenu.dismiss();
        mTourMenu = null;
    }

    /** Left part of the first row, where the tour taps. */
    private RectF name() {
        // Narrows the first row's rectangle to its left 30 percent, so the tap lands on the
        // picture and name rather than the On/Off label; with no rows it returns null.
        RectF cell = mRows.isEmpty() ? null : mTour.rectOf(mRows.get(0));
        if (cell != null)
            cell.set(cell.left, cell.top, cell.left + cell.width() * 0.3f, cell.bottom);
        return cell;
    }

    @Override protected void onDestroy() {
        // A demo menu that outlives the activity would leak its window, so it is dismissed before
        // the base class tears down.
        if (mTourMenu != null)
            mTourMenu.dismiss();
        super.onDestroy();
    }

    private TextView text(String s, int color, int sp, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(color);
        t.setTextSize(sp);
        // Every label uses the condensed sans-serif family; only the weight varies with bold.
        t.setTypeface(Typeface.create("sans-serif-condensed", bold ? Typeface.BOLD : Typeface.NORMAL));
        return t;
    }

    /** A footer button; the special one is highlighted. */
    private Button button(String label, boolean special) {
        Button b = new Button(this);
        b.setText(L.t(label));
        b.setAllCaps(true);
        b.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        b.setTextSize(15);
        // Removing the state list animator drops the default press elevation animation, so the
        // flat row background is all that shows.
        b.setStateListAnimator(null);
        b.setBackgroundResource(R.drawable.dl_row);
        b.setPadding(dp(18), dp(10), dp(18), dp(10));
        if (special) {
            // The special button gets a tint over the shared row background together with dark
            // text; the others keep the background and use TEXT.
            b.setBackgroundTintList(ColorStateList.valueOf(0xFFFFB020));
            b.setTextColor(0xFF0A1B30);
        } else {
            b.setTextColor(TEXT);
        }
        return b;
    }
    /**
     * Builds the screen: header with tabs, the list, status line and progress bar,
     * and the footer with its buttons and page turning.
     */
    private void buildUi() {
        // The scrim fills the window, and the panel sits inside it with fixed margins on every
        // side.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundResource(R.drawable.dl_scrim_strong);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundResource(R.drawable.dl_panel);
        panel.setPadding(dp(28), dp(10), dp(28), dp(12));
        FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        pl.setMargins(dp(16), dp(12), dp(16), dp(12));
        root.addView(panel, pl);

        /** Header: title, tabs and close button. */
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(text(L.t("MODS"), GOLD, 24, true));

        LinearLayout tabs = new LinearLayout(this);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setGravity(Gravity.CENTER);
        // Both tabs share one click path through showTab, which resets the page to 0.
        for (int i = 0; i < 2; i++) {
            TextView t = text(L.t(i == 0 ? "INSTALLED" : "SEARCH MODS"), TEXT, 18, true);
            t.setPadding(dp(18), dp(8), dp(18), dp(8));
            t.setBackgroundResource(R.drawable.dl_tab);
            t.setFocusable(true);
            final int index = i;
            t.setOnClickListener(v -> showTab(index));
            tabs.addView(t);
            mTabs[i] = t;
        }
        // Weight 1 with zero width lets the tab strip take the space between the title and the
        // close button, so the tabs stay centred.
        LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        header.addView(tabs, tabParams);

        TextView close = closeButton();
        close.setOnClickListener(v -> leave());
        header.addView(close);
        panel.addView(header);

        mHint = text("", DIM, 14, false);
        mHint.setPadding(0, dp(2), 0, dp(6));
        panel.addView(mHint);

        /** Warning shown when more than one texture pack is active. */
        mTexWarn = text("", WARN, 14, true);
        mTexWarn.setPadding(0, 0, 0, dp(6));
        mTexWarn.setVisibility(View.GONE);
        panel.addView(mTexWarn);

        ScrollView scroll = new ScrollView(this);
        mList = new LinearLayout(this);
        mList.setOrientation(LinearLayout.VERTICAL);
        mList.setPadding(0, 0, dp(6), dp(8));
        scroll.addView(mList);
        // Height 0 with weight 1 makes the scroll area fill whatever the header, hint, warning,
        // status and footer leave free.
        panel.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        /** Status line and progress bar for update checks, downloads and imports. */
        mStatus = text("", 0xFFBFD98A, 15, true);
        mStatus.setVisibility(View.GONE);
        panel.addView(mStatus);
        // Starts indeterminate; the import progress callbacks switch it to determinate only once a
        // total size is known, and the end handlers switch it back.
        mBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        mBar.setIndeterminate(true);
        mBar.setVisibility(View.GONE);
        panel.addView(mBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(12)));

        LinearLayout footer = new LinearLayout(this);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setPadding(0, dp(8), 0, 0);

        mCreate = button("Create own mods?", false);
        mUpdate = button("Install updates", false);
        mPrev = button("‹ " + L.t("Back"), false);
        mPageText = text("", DIM, 15, true);
        mPageText.setPadding(dp(8), 0, dp(8), 0);
        mNext = button(L.t("Next") + " ›", false);
        mPerPage = button("", false);
        mUntested = button("", false);
        mImport = button("Import mod", true);
        mClose = button("Close", false);
        // Buttons on the left side; a weighted spacer follows and pushes the remaining buttons to
        // the right edge.
        for (View v : new View[] { mCreate, mUpdate, mPrev, mPageText, mNext }) {
            footer.addView(v, buttonParams());
        }
        footer.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        for (View v : new View[] { mPerPage, mUntested, mImport, mClose }) {
            footer.addView(v, buttonParams());
        }
        panel.addView(footer);

        // Passing null checks all installed mods rather than one.
        mUpdate.setOnClickListener(v-> checkUpdates(null));
        mCreate.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GUIDE)));
            } catch (ActivityNotFoundException e) {
                // Without a browser, the guide's address is shown in a dialog instead.
                choice(L.t("No browser"), GUIDE,
                        new String[] { L.t("OK") }, new Runnable[] { null });
            }
        });
        mPrev.setOnClickListener(v -> page(-1));
        mNext.setOnClickListener(v -> page(1));
        mPerPage.setOnClickListener(v -> perPage());
        // Flips the catalog filter and stores it as "1" or "0" under UNTESTED_KEY; resetting to
        // page 0 avoids landing past the end of a shorter list.
        mUntested.setOnClickListener(v -> {
            mShowUntested = !mShowUntested;
            Map<String, String> map = Settings.read(this);
            map.put(UNTESTED_KEY, mShowUntested ? "1" : "0");
            Settings.write(this, map);
            mPage = 0;
            showList();
        });
        // One job at a time: the busy flag is shared, and leaving cancels only an import.
        mImport.setOnClickListener(v -> { if (!mBusy) Pickers.openFile(this, REQUEST_IMPORT); });
        mClose.setOnClickListener(v -> leave());
        setContentView(root);
    }

    /** Wrap content with a small margin on each side. */
    private LinearLayout.LayoutParams buttonParams() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(dp(4), 0, dp(4), 0);
        return p;
    }

    /**
     * Re-reads the installed mods from disk and redraws, dropping any unsaved reordering in mMods.
     */
    private void reload() {
        mMods = Mods.list(this);
        showList();
    }

    /**
     * Back from another screen: go on with a paused update queue and
     * pick up mods that were added meanwhile.
     */
    @Override protected void onResume() {
        // The update part runs first, because an update flow that left for another screen must
        // resume even though the reload below is skipped while busy.
        super.onResume();
        // Both flags must be set: onPause marks the pause only while a flow runs.
        if (mUpdateFlow && mUpdatePaused) {
            mUpdatePaused = false;
            /** A picked file is being imported; its end moves the queue on. */
            if (mUpdateHold)
                mUpdateHold = false;
            else
            if (!mBusy)
                mList.post(this::nextUpdate);
        }
        // mList is null only if buildUi has not run; while an import is busy the list is left
        // alone, so rows are not rebuilt under it.
        if (mBusy || mList == null)
            return;
        // Compares counts before and after the reload; a different count, for example a folder put
        // into mods/ while the activity was away, marks the session as changed.
        boolean added = mMods.size() != Mods.list(this).size();
        reload();
        if (added)
            mChanged = true;
    }
    /**
     * Rows per page: the saved value if it is one of PER_PAGE, else 8.
     */
    private int perPageCount() {
        // A missing key defaults to "8"; a number outside PER_PAGE (for example "12") or text that
        // is not a number also ends at 8.
        try {
            int n = Integer.parseInt(Settings.read(this).getOrDefault(PER_PAGE_KEY, "8"));
            for (int k : PER_PAGE)
                if (k == n)
                    return n;
        } catch (NumberFormatException e) {
            //Invalid Entry
        }
        return 8;
    }

    /**
     * Cycles through the choices: 5, 8, 10, 15, back to 5.
     */
    private void perPage() {
        // Finds the current choice and takes the one after it, wrapping around; for example, 15 is
        // at index 3 and (3+1)%4 = 0 gives 5. If nothing matches, next stays at 5.
        int current = perPageCount();
        int next = PER_PAGE[0];
        for (int i = 0; i < PER_PAGE.length; i++) {
            if (PER_PAGE[i] == current) {
                next = PER_PAGE[(i + 1) % PER_PAGE.length];
            }
        }
        Map<String, String> map = Settings.read(this);
        map.put(PER_PAGE_KEY, String.valueOf(next));
        Settings.write(this, map);
        // Returns to page 0 because the old page index may not exist with the new page size. Focus
        // goes back to the button so a pad user can keep cycling.
        mPage = 0;
        showList();
        mPerPage.requestFocus();
    }

    private void showTab(int tab) {
        mTab = tab;
        mPage = 0;
        showList();
    }

    /**
     * No range check is needed here; showList clamps mPage. Focus returns to the button just
     * pressed, so repeated presses keep working.
     */
    private void page(int dir) {
        mPage += dir;
        showList();
        (dir < 0 ? mPrev : mNext).requestFocus();
    }

    /** The catalog, without untested mods unless they are shown. */
    private List<Mods.Release> catalog() {
        // Keeps a catalog entry when it is tested, or when the untested filter is switched on.
        List<Mods.Release> out = new ArrayList<>();
        for (Mods.Release m : Mods.catalog(this))
            if (m.tested || mShowUntested)
                out.add(m);
        return out;
    }

    /**
     * Rebuilds the whole screen from mTab, mPage, the page size and the mod lists: the warning,
     * the tab colours, the hint, the rows and the footer controls.
     */
    private void showList() {
        /** The HD textures count as a pack next to those of the mods. */
        int packs = Mods.textureFolders(this).size();
        // HD textures count as an extra pack unless their setting is "0" (a missing key counts as
        // on). The folder must also exist and hold files; list() gives null when it is missing.
        if (!"0".equals(Settings.read(this).getOrDefault("SMS_HD_TEXTURES", "1"))) {
            String[] files = DataDir.texturesDir(this).list();
            if (files != null && files.length > 0)
                packs++;
        }
        mTexWarn.setText("⚠  " + L.t("Texture packs from mods load after this one and win where both replace the same texture. "
                + "Several packs at once can clash: textures that do not match, or more video memory and longer loading. "
                + "If something looks wrong, switch the other packs off."));
        // The warning only matters for installed mods, so the catalog tab always hides it.
        mTexWarn.setVisibility(packs > 1 && mTab == 0 ? View.VISIBLE : View.GONE);

        for (int i = 0; i < 2; i++)
            mTabs[i].setTextColor(i == mTab ? GOLD : DIM);
        mHint.setText(mTab == 0
                ? L.t("Tap a mod for its page, hold it to switch it on or off, move or delete it. "
                        + "They load top first: a mod lower down wins over one above it. Changes apply when the game starts.")
                : L.t("Mods made from your own disc: tap one to install it."));

        // Rows are recreated on every call, so listeners built earlier for a row index never
        // survive a change of order.
        mList.removeAllViews();
        mRows.clear();
        int per = perPageCount();
        List<?> all = mTab == 0 ? mMods : catalog();
        // Ceiling division with at least one page: 17 items at 8 per page gives (17+7)/8 = 3
        // pages, while 0 items still gives 1 page, so the page text reads 1 / 1.
        int pages = Math.max(1, (all.size() + per - 1) / per);
        // Clamps mPage into 0..pages-1; for example, after deleting the last mod of page 3 it
        // falls back to page 2.
        mPage = Math.max(0, Math.min(mPage, pages - 1));
        int first = mPage * per;
        // The end index is capped at the list size, so the last page may be short.
        int last = Math.min(all.size(), first + per);
        if (mTab == 0) {
            if (mMods.isEmpty()) {
                TextView hint = text(L.t(
                        "No mods installed yet. Find one in Search Mods, import a mod package (.zip) with the button below, "
                                + "or put a mod's folder into mods/ in your data folder."),
                        TEXT, 16, false);
                hint.setPadding(0, dp(16), 0, dp(16));
                mList.addView(hint);
            }
            for (int i = first; i < last; i++) {
                addModRow(i);
            }
        } else {
            // The catalog is filtered again here; it matches the all list above as long as the
            // settings have not changed in between.
            List<Mods.Release> list = catalog();
            if (list.isEmpty()) {
                TextView hint = text(L.t("Nothing to find here yet."), TEXT, 16, false);
                hint.setPadding(0, dp(16), 0, dp(16));
                mList.addView(hint);
            }
            for (int i = first; i < last; i++)
                addReleaseRow(list.get(i));
        }

        // Page controls appear only with more than one page. At either end the matching button is
        // disabled and dimmed to 40 percent opacity.
        boolean paged = pages > 1;
        mPrev.setVisibility(paged ? View.VISIBLE : View.GONE);
        mNext.setVisibility(paged ? View.VISIBLE : View.GONE);
        mPageText.setVisibility(paged ? View.VISIBLE : View.GONE);
        mPrev.setEnabled(mPage > 0);
        mPrev.setAlpha(mPage > 0 ? 1 : 0.4f);
        mNext.setEnabled(mPage < pages - 1);
        mNext.setAlpha(mPage < pages - 1 ? 1 : 0.4f);
        mPageText.setText((mPage + 1) + " / " + pages);
        mPerPage.setText(L.t("Per page: %d", per));
        mUntested.setText(L.t(mShowUntested ? "Hide untested mods" : "Show untested mods"));
        mUntested.setVisibility(mTab == 1 ? View.VISIBLE : View.GONE);
        mImport.setVisibility(mTab == 0 ? View.VISIBLE : View.GONE);
        mUpdate.setVisibility(mTab == 0 && !mMods.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * One list row: picture, title with an optional sun rating, up to two lines of detail
     * and a label on the right.
     */
    private LinearLayout row(String icon, String name, String detail, float rating, String right, int rightColor) {
        // Rows can be focused and long-clicked so the pad and the hold gesture both reach the
        // action menu.
        LinearLayout line = new LinearLayout(this);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setBackgroundResource(R.drawable.dl_row);
        line.setPadding(dp(12), dp(6), dp(18), dp(6));
        line.setFocusable(true);
        line.setClickable(true);
        line.setLongClickable(true);

        ModViews.Disc disc = new ModViews.Disc(this);
        // The disc first shows the name without a picture; the asynchronous load then replaces it
        // with the bitmap scaled to 96 dp.
        disc.set(null, name);
        ModViews.load(this, icon, dp(96), bm -> disc.set(bm, name));
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(52), dp(52));
        ip.rightMargin = dp(14);
        line.addView(disc, ip);

        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        LinearLayout titleLine = new LinearLayout(this);
        titleLine.setOrientation(LinearLayout.HORIZONTAL);
        titleLine.setGravity(Gravity.CENTER_VERTICAL);
        titleLine.addView(text(name, TEXT, 18, true));
        // A negative rating hides the suns completely, for example for a mod without a rating.
        if (rating >= 0) {
            ModViews.Suns suns = new ModViews.Suns(this);
            suns.setRating(rating);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(16));
            sp.leftMargin = dp(12);
            titleLine.addView(suns, sp);
        }
        text.addView(titleLine);
        // An empty detail adds no second line; a longer one is cut to two lines with an ellipsis.
        if (!detail.isEmpty()) {
            TextView d = text(detail, DIM, 14, false);
            d.setMaxLines(2);
            d.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(d);
        }
        line.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView tag = text(right, rightColor, 18, true);
        tag.setPadding(dp(12), 0, 0, 0);
        line.addView(tag);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(6);
        mList.addView(line, lp);
        // Registers the row in mRows so the tour, the pad items and changed() can find it by its
        // position on the page.
        mRows.add(line);
        return line;
    }

    /**
     * i is the index into mMods, not into the page; the number shown and the menu's move and
     * delete actions all use it.
     */
    private void addModRow(int i) {
        Mods.Mod m = mMods.get(i);
        StringBuilder d = new StringBuilder();
        // Detail parts are joined with "  ·  ", and a separator is only placed once something
        // comes before it.
        if (!m.author.isEmpty())
            d.append(L.t("by %s", m.author));
        if (m.isGame())
            d.append(d.length() > 0 ? "  ·  " : "").append(L.t("its own game"));
        if (m.files() != null)
            d.append(d.length() > 0 ? "  ·  " : "").append(L.t("game files"));
        if (m.textures() != null)
            d.append(d.length() > 0 ? "  ·  " : "").append(L.t("textures"));
        /** A switched-on mod warns about the mods it needs that are not switched on above it. */
        List<String> missing = m.enabled ? Mods.missing(m, mMods) : new ArrayList<>();
        if (!missing.isEmpty())
            d.append("\n⚠  ").append(L.t("Needs %s, switched on and above it.", String.join(", ", missing)));
        // For example, the third mod named Foo at version 1.2 reads "3.  Foo  1.2"; an empty
        // version drops the trailing part.
        String n = (i + 1) + ".  " + m.name + (m.version.isEmpty() ? "" : "  " + m.version);
        LinearLayout line = row(m.picture(m.icon), n, d.toString(), Ratings.shown(m),
                L.t(m.enabled ? "On" : "Off"), m.enabled ? GOLD : DIM);
        line.setOnClickListener(v -> ModPageActivity.start(this, m.id, "", REQUEST_PAGE));
        /**
         *  Holding a row opens its action menu.
         */
        line.setOnLongClickListener(v -> { actions(i, false); return true; });
    }

    /**
     * Catalog rows show the download size for mods not yet installed and an Installed label
     * otherwise; a tap opens the mod's page or the install offer.
     */
    private void addReleaseRow(Mods.Release m) {
        boolean installed = Mods.installed(this, m);
        String detail = L.t("by %s", m.author) + "  ·  " + L.t(m.description)
                + (m.tested ? "" : "  ·  " + L.t("untested"));
        /** An installed mod shows its own picture and rating. */
        Mods.Mod own = installed ? Mods.find(this, m.id) : null;
        // An installed mod's rating comes from its own entry; otherwise the catalog entry's id and
        // rating are used.
        float rating = own != null ? Ratings.shown(own) : Ratings.shown(m.id, m.rating);
        LinearLayout line = row(own != null ? own.picture(own.icon) : m.icon, m.name + "  " + m.version, detail, rating,
                installed ? L.t("Installed")
                        : "⬇  " + L.t("%.1f GB", m.size / 1e9),
                installed ? DIM : GOLD);
        line.setOnClickListener(v -> {
            if (installed) {
                ModPageActivity.start(this, m.id, "", REQUEST_PAGE);
            } else {
                offer(m);
            }
        });
    }

    /** 
     * Asks before installing; tells the download size and the space the installed mod needs.
     *  */
    private void offer(Mods.Release m) {
        // The catalog entry with id "eclipse" does not use the download dialog; it starts the
        // language flow instead.
        if (m.id.equals("eclipse")) {
            ModFlows.languages(this);
            return;
        }
        if (m.urls.length == 0) {
            /** No download address: the manual flow takes over. */
            ModFlows.manual(this, m);
            return;
        }
        // The dialog gives the download size and the installed size, both in gigabytes, and its
        // single button starts ModInstallActivity.
        choice(L.t("Install %s?", m.name),
                L.t(
                        "%s is downloaded (%.1f GB) and made from your own Super Mario Sunshine disc image (North American, GMSE01): "
                                + "the download holds only the changes, nothing of the game. "
                                + "It then needs about %.1f GB and is switched on: Play starts it, "
                                + "and switching it off here plays Super Mario Sunshine again.",
                        m.name, m.size / 1e9, m.imageSize / 1e9),
                new String[] { L.t("Install") }, new Runnable[] { () -> ModInstallActivity.start(this, m) });
    }

    /**
     * Switch on or off / options / Check for updates / Move up / Move down / Delete.
     * With onlySwitch the menu is only shown and its entries do nothing (used by the tour).
     */
    private Dialog actions(int i, boolean onlySwitch) {
        // labels, actions and disabled are filled in step, so entry k of each list belongs to the
        // same menu item. Each action captures the row index i, which stays valid because every
        // change rebuilds the rows.
        Mods.Mod m = mMods.get(i);
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        List<Boolean> disabled = new ArrayList<>();
        labels.add(L.t(m.enabled ? "Switch off" : "Switch on"));
        // Reloads from disk after the switch before saving and refocusing, so mMods reflects the
        // new enabled flag.
        actions.add(() -> ModFlows.setEnabled(this, m, !m.enabled, () -> {
            mMods = Mods.list(this);
            changed(i);
        }));
        disabled.add(false);
        for (Mods.Option o : m.options) {
            // Only toggle and choice options get a menu entry; other option kinds are left to the
            // mod's own page.
            if (o.isToggle() || o.isChoice()) {
                // A toggle shows On for the value "1" and Off for anything else. A choice shows
                // its value's label, or the raw stored value when no label matches it.
                String shown = o.isToggle()
                        ? L.t(m.value(o).equals("1") ? "On" : "Off")
                        : o.value(m.value(o)) != null ? o.value(m.value(o)).label : m.value(o);
                labels.add(o.label + ": " + shown);
                actions.add(() -> option(m, o, i));
                disabled.add(false);
            }
        }
        labels.add(L.t("Check for updates"));
        actions.add(() -> checkUpdates(m.id));
        disabled.add(false);
        labels.add(L.t("Move up"));
        actions.add(() -> move(i, -1));
        // Moving up is disabled on the first row and moving down on the last, so move() never gets
        // an index out of range from the menu.
        disabled.add(i == 0);
        labels.add(L.t("Move down"));
        actions.add(() -> move(i, 1));
        disabled.add(i == mMods.size() - 1);
        labels.add(L.t("Delete"));
        actions.add(() -> confirmDelete(i));
        disabled.add(false);

        // Unboxes the flags into the array form that choice takes.
        boolean[] off = new boolean[disabled.size()];
        for (int k = 0; k < off.length; k++)
            off[k] = disabled.get(k);
        return choice(m.name, null, labels.toArray(new String[0]),
                onlySwitch ? new Runnable[0] : actions.toArray(new Runnable[0]), off);
    }

    /** Changes one option: toggles flip, choices open a list; Eclipse's language and HD have their own flows. */
    private void option(Mods.Mod m, Mods.Option o, int rowIndex) {
        // Two options of the mod with id "eclipse" have their own flows. The HD option first asks
        // for textures when ModFlows.texturesDir is not a folder yet.
        if (m.id.equals("eclipse") && o.id.equals("language")) {
            ModFlows.languages(this);
            return;
        }
        if (m.id.equals("eclipse") && o.id.equals("hd") && !ModFlows.texturesDir(this).isDirectory()) {
            ModFlows.textures(this);
            return;
        }
        if (m.id.equals("eclipse") && o.id.equals("hd")) {
            ModFlows.eclipseHd(this, m, o, () -> {
                mMods = Mods.list(this);
                changed(rowIndex);
            });
            return;
        }
        if (o.isToggle()) {
            // Toggles store "1" or "0", and any value other than "1" switches to "1". The list is
            // then reloaded so the row shows the stored value.
            Mods.setOption(this, m, o, m.value(o).equals("1") ? "0" : "1");
            mMods = Mods.list(this);
            changed(rowIndex);
            return;
        }
        // Builds one entry per allowed value, with a check mark on the current one; picking an
        // entry stores its id and refreshes like a toggle.
        String[] labels = new String[o.values.size()];
        Runnable[] actions = new Runnable[o.values.size()];
        for (int k = 0; k < o.values.size(); k++) {
            Mods.Value v = o.values.get(k);
            labels[k] = (v.id.equals(m.value(o)) ? "✓  " : "") + v.label;
            actions[k] = () -> {
                // A game mod's Language is the app-wide game language, as on the mod's page.
                if (m.isGame() && o.id.equals(ModLanguage.LANGUAGE)) Settings.put(this, ModLanguage.LANGUAGE, v.id);
                else Mods.setOption(this, m, o, v.id);
                mMods = Mods.list(this);
                changed(rowIndex);
            };
        }
        choice(o.label, null, labels, actions);
    }

    /**
     * Moves a mod one place up or down in the load order; the focus follows it.
     */
    private void move(int row, int dir) {
        // Out-of-range targets are ignored. Otherwise the mod is taken out and put back one place
        // away; for example, row 3 with dir -1 lands at index 2, and the mod that was there moves
        // to 3.
        int to = row + dir;
        if (to < 0 || to >= mMods.size())
            return;
        Mods.Mod m = mMods.remove(row);
        mMods.add(to, m);
        changed(to);
    }

    /**
     * Saves the order, shows the page holding the given row and puts the focus on it.
     */
    private void changed(int row) {
        // Saves mMods as the new order and enabled state before redrawing, so the list on disk and
        // the one on screen match.
        mChanged = true;
        Mods.save(this, mMods);
        int per = perPageCount();
        // Picks the page that holds the row; for example, row 9 at 8 per page is page 1, and its
        // position on that page is 9 - 8 = 1. A negative row keeps the current page and gives no
        // focus.
        if (row >= 0)
            mPage = row / per;
        showList();
        int at = row - mPage * per;
        if (at >= 0 && at < mRows.size())
            mRows.get(at).requestFocus();
    }

    private void confirmDelete(int row) {
        // The mod object is captured now; removing it by object rather than by index keeps the
        // right entry even if mMods was reloaded before the user confirms.
        Mods.Mod m = mMods.get(row);
        choice(L.t("Delete %s?", m.name),
                L.t("Its folder is removed from mods/ in your data folder."),
                new String[] { L.t("Delete") }, new Runnable[] { () -> {
                    Mods.delete(m);
                    mMods.remove(m);
                    // Focus goes to the row that took the deleted one's place, or to the new last
                    // row. Deleting the only mod passes -1, so no row is focused.
                    changed(Math.min(row, mMods.size() - 1));
                } });
    }

    /** 
     * Set while an update check, download or import runs: a second one is not started
     * and leaving cancels an import instead.
     */
    private volatile boolean mBusy;

    /**
     * True while queued updates are being installed one after another; nextUpdate clears it once
     * the queue is empty.
     */
    private boolean mUpdateFlow;
    /**
     * Set in onPause during a flow, so onResume knows an install left for another screen and must
     * continue the queue.
     */
    private boolean mUpdatePaused;
    /** A file was picked for the update flow; its import moves the queue on, not onResume. */
    private boolean mUpdateHold;
    /**
     * Filled by ask() with the updates the user accepted and emptied from the front by nextUpdate.
     */
    private final List<ModUpdates.Update> mUpdateQueue = new ArrayList<>();

    @Override protected void onPause() {
        super.onPause();
        /** An update left for another screen: onResume goes on with the queue. */
        if (mUpdateFlow)
            mUpdatePaused = true;
    }

    /**
     * only is a mod id to check just that mod, or null to check all of them. mBusy makes a second
     * call return at once until the first has reported.
     */
    private void checkUpdates(String only) {
        if (mBusy)
            return;
        mBusy = true;
        mStatus.setVisibility(View.VISIBLE);
        mStatus.setText(L.t("Checking for updates…"));
        mBar.setVisibility(View.VISIBLE);
        // The network check runs off the UI thread; any exception leaves found as null, which the
        // UI side reports as being offline.
        new Thread(() -> {
            List<ModUpdates.Update> found = null;
            try {
                found = ModUpdates.check(this, only);
            } catch (Exception e) {
                // found stays null: reported below
            }
            List<ModUpdates.Update> updates = found;
            runOnUiThread(() -> {
                // Clears the busy flag and reloads before showing any dialog, since the check may
                // have changed the installed versions.
                mBusy = false;
                mBar.setVisibility(View.GONE);
                mStatus.setVisibility(View.GONE);
                reload();
                if (updates == null) {
                    choice(L.t("Updates"),
                            L.t("Could not look for updates. Are you online?"),
                            new String[] { L.t("OK") }, new Runnable[] { null });
                } else if (updates.isEmpty()) {
                    choice(L.t("Updates"),
                            L.t(only == null ? "All mods are up to date." : "This mod is up to date."),
                            new String[] { L.t("OK") }, new Runnable[] { null });
                } else {
                    // The queue is cleared before new answers are collected, so stale entries from
                    // an earlier flow cannot run.
                    mUpdateQueue.clear();
                    ask(updates, 0);
                }
            });
        }, "mod-updates").start();
    }

    /** One yes-no question per update; the chosen ones are queued and then installed one by one. */
    private void ask(List<ModUpdates.Update> updates, int i) {
        // The dialogs chain through recursion: each answer asks about the next update, and after
        // the last one the queue starts.
        if (i >= updates.size()) {
            nextUpdate();
            return;
        }
        ModUpdates.Update u = updates.get(i);
        String detail = L.t("%s → %s", u.from, u.to)
                + (updates.size() > 1 ? "\n" + L.t("Update %d of %d", i + 1, updates.size()) : "");
        choice(L.t("Update %s?", u.title), detail,
                new String[] { L.t("Update"), L.t("Skip") },
                new Runnable[] { () -> {
                    mUpdateQueue.add(u);
                    ask(updates, i + 1);
                }, () -> ask(updates, i + 1) });
    }

    /**
     * Starts the next queued update, or ends the update flow when the queue is empty.
     */
    private void nextUpdate() {
        // Starting or ending an install clears the hold, so a later onResume can move the queue on
        // again.
        mUpdateHold = false;
        if (mUpdateQueue.isEmpty()) {
            mUpdateFlow = false;
            return;
        }
        mUpdateFlow = true;
        ModUpdates.Update u = mUpdateQueue.remove(0);
        mChanged = true;
        // The update's own install routine takes over; it may call downloadAndImport or leave for
        // another screen, and afterUpdate brings control back here.
        u.install.accept(this);
    }

    /** Goes on with the queue after an update finished or failed. */
    private void afterUpdate() {
        // Outside an update flow an import ends without touching the queue.
        if (mUpdateFlow)
            nextUpdate();
    }

    /**
     * Downloads a mod update with progress and then imports it like a picked zip.
     */
    void downloadAndImport(String url, String title) {
        // Sets the busy flag directly, with no guard like checkUpdates, and shows the download
        // status in the shared status line.
        mBusy = true;
        mStatus.setVisibility(View.VISIBLE);
        mStatus.setText(L.t("Downloading %s…", title));
        mBar.setVisibility(View.VISIBLE);
        new Thread(() -> {
            Uri zip = null;
            String error = null;
            try {
                zip = ModUpdates.download(this, url);
            } catch (Exception e) {
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            Uri file = zip;
            String why = error;
            runOnUiThread(() -> {
                // On success the status line and bar stay visible, because importMod reuses them
                // and sets busy again at once.
                mBusy = false;
                if (file != null) {
                    importMod(file);
                    return;
                }
                mBar.setVisibility(View.GONE);
                mStatus.setVisibility(View.GONE);
                // The error text from the exception is shown, and dismissing it continues the
                // queue with the next update.
                choice(L.t("Update failed"), why,
                        new String[] { L.t("OK") }, new Runnable[] { this::afterUpdate });
            });
        }, "mod-update-download").start();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only a successful pick with a URI starts an import; a cancelled picker does nothing.
        if (request == REQUEST_IMPORT && result == RESULT_OK && data != null && data.getData() != null)
            importMod(data.getData());
        // A file picked for ModFlows or a texture pack picked for Eclipse; their import continues
        // the update flow.
        boolean picked = result == RESULT_OK && data != null && data.getData() != null;
        if ((request == ModFlows.PICK_TRANSLATION || request == ModFlows.PICK_TEXTURES) && picked)
            mUpdateHold = mUpdateFlow;
        if (request == ModFlows.PICK_TRANSLATION && picked)
            ModFlows.picked(this, data.getData());
        if (request == ModFlows.PICK_TEXTURES && picked)
            importEclipseTextures(data.getData());
        // A mod page returning RESULT_OK is taken to mean it changed something, so leave()
        // compares the state again.
        if (request == REQUEST_PAGE && result == RESULT_OK)
            mChanged = true;
    }

    /**
     * Imports an HD texture pack for the Eclipse mod, switches its hd option on
     * and records the version named in the file name.
     */
    private void importEclipseTextures(Uri uri) {
        // The total size is read before the thread starts; a total of 0 or less keeps the bar
        // indeterminate.
        long total = Mods.sizeOf(this, uri);
        mBusy = true;
        mCancel = false;
        mStatus.setVisibility(View.VISIBLE);
        mStatus.setText(L.t("Importing…"));
        mBar.setVisibility(View.VISIBLE);
        new Thread(() -> {
            String error = null;
            try {
                // The parent folder of the texture directory is created first, so the import has
                // somewhere to write.
                ModFlows.texturesDir(this).getParentFile().mkdirs();
                Mods.importTextures(this, uri, ModFlows.texturesDir(this), new Mods.Progress() {
                    long last;
                    @Override public void step(long done) {
                        long now = System.currentTimeMillis();
                        // Updates are throttled to at most one UI post every 250 ms, so a fast
                        // copy does not flood the main thread.
                        if (now - last < 250)
                            return;
                        last = now;
                        runOnUiThread(() -> {
                            mStatus.setText(L.t("Importing…") + "  "
                                    + Mods.progressText(done, total));
                            if (total > 0) {
                                mBar.setIndeterminate(false);
                                mBar.setMax(1000);
                                // The bar runs from 0 to 1000; for example, 300 MB done out of 1.2
                                // GB gives 250.
                                mBar.setProgress((int) (done * 1000 / total));
                            }
                        });
                    }
                    @Override public boolean cancelled() {
                        return mCancel;
                    }
                });
                // After the copy, the hd option of the installed "eclipse" mod is set to "1", and
                // the version read from the picked file's display name is stored.
                Mods.Mod eclipse = Mods.find(this, "eclipse");
                if (eclipse != null)
                    for (Mods.Option o : eclipse.options)
                        if (o.id.equals("hd"))
                            Mods.setOption(this, eclipse, o, "1");
                EclipseMod.setVersion(this, "hd", ModUpdates.versionIn(Mods.displayName(this, uri)));
            } catch (Exception e) {
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            String err = error;
            runOnUiThread(() -> {
                mBusy = false;
                mBar.setVisibility(View.GONE);
                // The bar goes back to indeterminate so the next operation starts without a stale
                // fill.
                mBar.setIndeterminate(true);
                mStatus.setVisibility(View.GONE);
                if (err != null) {
                    choice(L.t("Textures not imported"), err,
                            new String[] { L.t("OK") }, new Runnable[] { this::afterUpdate });
                    return;
                }
                mChanged = true;
                reload();
                // Success and failure both continue an update flow; after a failure this only
                // happens once the error dialog is dismissed.
                afterUpdate();
            });
        }, "mod-textures").start();
    }

    /**
     * Extract the zip from the mod in the background — with progress and (anytime) abort.
     * Afterwards the focus goes to the imported mod.
     */
    private void importMod(Uri uri) {
        long total = Mods.sizeOf(this, uri);
        mBusy = true;
        mCancel = false;
        // The import button stays disabled during the extraction so a second zip cannot be picked
        // at the same time.
        mImport.setEnabled(false);
        mStatus.setVisibility(View.VISIBLE);
        mStatus.setText(L.t("Importing…"));
        mBar.setVisibility(View.VISIBLE);
        new Thread(() -> {
            Mods.Mod mod = null;
            String error = null;
            try {
                mod = Mods.importZip(this, uri, new Mods.Progress() {
                    long last;
                    @Override public void step(long done) {
                        long now = System.currentTimeMillis();
                        if (now - last < 250)
                            return;
                        last = now;
                        runOnUiThread(() -> {
                            mStatus.setText(L.t("Importing… %.0f MB", done / 1e6)
                                    + AppActivity.pct(done, total));
                            if (total > 0) {
                                mBar.setIndeterminate(false);
                                mBar.setMax(1000);
                                // The value is capped at 1000 in case the bytes counted go past
                                // the reported total.
                                mBar.setProgress((int) Math.min(1000, done * 1000 / total));
                            }
                        });
                    }
                    @Override public boolean cancelled() {
                        return mCancel;
                    }
                });
            } catch (Exception e) {
                // A cancel through mCancel or a broken zip ends here, and its message is shown
                // below.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            Mods.Mod imported = mod;
            String err = error;
            runOnUiThread(() -> {
                mBusy = false;
                mImport.setEnabled(true);
                mBar.setVisibility(View.GONE);
                mBar.setIndeterminate(true);
                mStatus.setVisibility(View.GONE);
                if (err != null) {
                    choice(L.t("Mod not imported"), err,
                            new String[] { L.t("OK") }, new Runnable[] { this::afterUpdate });
                    return;
                }
                /** The imported mod is switched on unless the saved mod list already names it. */
                List<Mods.Mod> stack = Mods.list(this);
                for (Mods.Mod m : stack)
                    if (m.id.equals(imported.id)
                            && !Settings.read(this).getOrDefault("SMS_MODS", "").contains(imported.id + ":"))
                        m.enabled = true;
                mMods = stack;
                // Finds the imported mod's position so changed() saves the list, shows its page
                // and focuses it; the last match wins, and 0 is used if none is found.
                int row = 0;
                for (int i = 0; i < mMods.size(); i++)
                    if (mMods.get(i).id.equals(imported.id))
                        row = i;
                changed(row);
                afterUpdate();
            });
        }, "mod-import").start();
    }

    /**
     * Back and the close buttons share leave(), so cancelling an import and the restart question
     * apply the same way.
     */
    @Override public void onBackPressed() {
        /**
         * During the tour, back does nothing here.
         */
        if (mTour == null)
            leave();
    }

    private void leave() {
        // While busy, leaving only asks the running import to stop, and the activity stays open.
        // An update check or download has no cancel check of its own and simply keeps running.
        if (mBusy) {
            /** A running import is cancelled instead. */
            mCancel = true;
            return;
        }
        // Nothing to report when no change was flagged, or when the current state() equals the
        // snapshot from onCreate.
        if (!mChanged || state().equals(mStart)) {
            finish();
            return;
        }
        /** Outside the game the changes wait for the next start; from the game a restart is offered. */
        if (!mInGame) {
            choice(L.t("Mods changed"), L.t("They apply the next time the game starts."),
                    new String[] { L.t("OK") }, new Runnable[] { () -> finish() });
            return;
        }
        choice(L.t("Please restart"),
                L.t("Mods load when the game starts. Restart the game now? "
                        + "Unsaved progress is lost. Otherwise the changes apply at the next start."),
                new String[] { L.t("Restart now"), L.t("Later") },
                new Runnable[] { () -> {
                    // RESULT_RESTART tells the caller to restart the game; Later finishes without
                    // a result.
                    setResult(RESULT_RESTART);
                    finish();
                }, () -> finish() });
    }

    /** Auf dem Tour-Schritt gilt der Tour-Standard. */
    @Override protected View padDefault() {
        // Outside the tour this returns null.
        if (mTour != null)
            return mTour.padDefault();
        return null;
    }

    /** The rows, then the visible and enabled buttons; during the tour the tour's items. */
    @Override protected List<View> padItems() {
        // During the tour only the tour's own items can be reached with the pad.
        if (mTour != null)
            return mTour.padItems();
        List<View> items = new ArrayList<>(mRows);
        for (View v : new View[] { mCreate, mUpdate, mPrev, mNext, mPerPage, mUntested, mImport, mClose })
            if (v.getVisibility() == View.VISIBLE && v.isEnabled())
                items.add(v);
        return items;
    }

    /**
     * While the tour runs the tab key is taken only when gripped, and the tab stays as it is.
     */
    @Override protected boolean onPadTab(int dir, boolean gripped) {
        if (mTour != null)
            return gripped;
        // An ungripped tab press only switches tabs while a row has focus; otherwise it returns
        // false and is not handled here.
        if (!gripped && !mRows.contains(getCurrentFocus()))
            return false;
        // The target tab is clamped to 0 or 1, so pressing left on the first tab or right on the
        // last does not change the tab but still moves focus to the first row.
        int next = Math.max(0, Math.min(1, mTab + dir));
        if (next != mTab)
            showTab(next);
        if (!mRows.isEmpty())
            mRows.get(0).requestFocus();
        return true;
    }

    @Override public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        /*
         * Without touch, give the pad a first focus when nothing has it.
         */
        if (focus && getCurrentFocus() == null && !isTouch(this))
            padFocusFirst();
    }

    @Override protected boolean usesPadCursor() {
        return true;
    }

    @Override protected boolean usesPadNav() {
        return true;
    }

}
