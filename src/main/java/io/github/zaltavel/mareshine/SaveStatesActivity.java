/*
 * Builds a screen that lists each save-state slot with a thumbnail, a star on the quick slot, and
 * the place and time it was saved, plus a toggle row for the save/load delay. onCreate lays out
 * the fixed parts once and calls fill, which rebuilds every slot row from SaveStates; changing the
 * quick slot or deleting a slot calls fill again so the list stays current. Tapping a row opens
 * options, which builds matching lists of labels, actions and dim flags and hands them to choice.
 * Saving, or a load that native code reports as done, sets RESULT_OK and closes the screen.
 * padItems gives pad navigation the delay row and then the slot rows.
 */
package io.github.zaltavel.mareshine;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Manage the five save-state slots: see saves, save, load, overwrite or delete them. */
public class SaveStatesActivity extends AppActivity {

    private LinearLayout mList;
    /**
     * Kept as a field so padItems can put the delay row ahead of the slot rows.
     */
    private View mDelay;

    /**
     * Converts density-independent units to pixels, rounded; for example 8 at density 2.0 gives
     * 16.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        L.init(this);

        LinearLayout panel = panelScreen(L.t("SAVE STATES"));

        TextView hint = new TextView(this);
        hint.setText(L.t(
                "The quick slot (★) is the one the SAVE and LOAD buttons use. On a controller, hold the hotkey (Select) and press R1 to save or L1 to load."));
        hint.setTextColor(getColor(R.color.dl_dim));
        hint.setTextSize(13);
        hint.setPadding(0, dp(2), 0, dp(8));
        panel.addView(hint);

        // Checked only when the screen is created; options checks readiness again on every tap.
        if (!ready()) {
            TextView wait = new TextView(this);
            wait.setText(L.t(
                    "Save states work once you are in a level. Load your game first."));
            wait.setTextColor(0xFFFFC93C);
            wait.setTextSize(15);
            wait.setPadding(0, 0, 0, dp(8));
            panel.addView(wait);
        }

        // Save/Load delay, shown as a toggle row.
        TextView delayRow = new TextView(this);
        mDelay = delayRow;
        delayRow.setTextColor(getColor(R.color.dl_text));
        delayRow.setTextSize(16);
        delayRow.setPadding(dp(12), dp(10), dp(12), dp(10));
        delayRow.setBackgroundResource(R.drawable.dl_row);
        delayRow.setFocusable(true);
        // The label is read back from the stored setting each time, so after a toggle it shows
        // what SaveStates.delay now returns.
        Runnable renderDelay = () -> delayRow.setText(L.t("Save/Load delay")
                + ":  " + L.t(SaveStates.delay(this) ? "On" : "Off"));
        renderDelay.run();
        delayRow.setOnClickListener(v -> {
            // setDelay stores the flipped value and also passes it to native code, so a running
            // game picks it up straight away.
            SaveStates.setDelay(this, !SaveStates.delay(this));
            renderDelay.run();
        });
        LinearLayout.LayoutParams dlp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        dlp.bottomMargin = dp(8);
        panel.addView(delayRow, dlp);

        ScrollView scroll = new ScrollView(this);
        mList = new LinearLayout(this);
        mList.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(mList);
        // Height 0 with weight 1 makes the scroll view take whatever space is left below the hint
        // and delay rows.
        panel.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        fill();
    }

    private void fill() {
        // Old rows are cleared first because fill runs again after quick-slot changes and deletes.
        mList.removeAllViews();
        // Read once per fill so exactly one row gets the star; quickSlot falls back to 1 for a
        // missing value or one outside 1..SLOTS.
        int quick = SaveStates.quickSlot(this);
        for (int slot = 1; slot <= SaveStates.SLOTS; slot++) {
            SaveStates.Slot info = SaveStates.slot(slot);

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setBackgroundResource(R.drawable.dl_row);
            row.setPadding(dp(8), dp(6), dp(12), dp(6));
            row.setFocusable(true);
            row.setClickable(true);
            LinearLayout.LayoutParams rlp =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.bottomMargin = dp(6);

            // A screenshot when the state has one, a dark placeholder otherwise.
            ImageView shot = new ImageView(this);
            shot.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A thumbnail is fetched only for used slots; a null result, meaning no PNG or one
            // that cannot be decoded, leaves the dark placeholder.
            Bitmap png = info.used ? SaveStates.thumbnail(slot) : null;
            if (png != null) {
                shot.setImageBitmap(png);
            } else {
                shot.setBackgroundColor(0x33000000);
            }
            row.addView(shot, new LinearLayout.LayoutParams(dp(112), dp(63)));

            LinearLayout text = new LinearLayout(this);
            text.setOrientation(LinearLayout.VERTICAL);
            text.setPadding(dp(12), 0, 0, 0);

            TextView label = new TextView(this);
            label.setText(L.t("Slot %d", slot) + (slot == quick ? "  ★" : ""));
            label.setTextColor(0xFFFFFFFF);
            label.setTypeface(Typeface.create("sans-serif-condensed",
                    Typeface.BOLD));
            label.setTextSize(17);
            text.addView(label);

            TextView sub = new TextView(this);
            sub.setTextColor(getColor(R.color.dl_text));
            sub.setTextSize(14);
            if (!info.used) {
                sub.setText(L.t("Empty"));
            } else {
                // For stage "A" and episode "B" this gives "A · B"; an empty episode leaves just
                // the stage.
                String where = info.stage + (info.episode.isEmpty() ? "" : " · " + info.episode);
                // If stage and episode are both blank, only the time is shown and the
                // position-only note is dropped as well.
                sub.setText(where.trim().isEmpty()
                        ? info.when
                        : where + "\n" + info.when + (info.exact
                        ? "" : "  (" + L.t("position only") + ")"));
            }
            text.addView(sub);

            row.addView(text, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // The loop counter is copied so the lambda can capture it; info is captured as read in
            // this pass of fill.
            int number = slot;
            row.setOnClickListener(v -> options(number, info));
            mList.addView(row, rlp);
        }
    }

    @Override
    protected List<View> padItems() {
        // The order decides pad navigation: the delay row first, then the slots from top to
        // bottom.
        List<View> items = new ArrayList<>();
        items.add(mDelay);
        for (int i = 0; i < mList.getChildCount(); i++) items.add(mList.getChildAt(i));
        return items;
    }

    @Override
    protected boolean usesPadNav() {
        return true;
    }

    /** Tabs are consumed and do nothing here. */
    @Override
    protected boolean onPadTab(int direction, boolean shoulder) {
        // Returning true consumes tab presses so that nothing else acts on them.
        return true;
    }

    private boolean ready() {
        try {
            // If the native call throws, save states count as ready, so the menu entries stay
            // enabled.
            return SaveStates.nativeReady() != 0;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * The three lists grow together, one entry per menu item, so index i in each one describes the
     * same item.
     */
    private void options(int slot, SaveStates.Slot info) {
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        List<Boolean> dimmed = new ArrayList<>();

        // Before a level is loaded, saving and loading explain why they are unavailable.
        boolean ready = ready();
        // Shared by save and load, so dimmed entries still react to a tap by explaining why they
        // cannot be used.
        Runnable notReady = () -> new DlDialog(this)
                .setTitle(L.t("Slot %d", slot))
                .setMessage(L.t(
                        "Save states work once you are in a level. Load your game first."))
                .setPositiveButton(L.t("OK"), null)
                .show();

        labels.add(info.used
                ? L.t("Save here (replaces it)")
                : L.t("Save here"));
        dimmed.add(!ready);
        actions.add(ready ? () -> {
            // nativeSave returns nothing, so the screen closes with RESULT_OK right after the save
            // is requested.
            SaveStates.nativeSave(slot);
            // Return to the game.
            setResult(RESULT_OK);
            finish();
        } : notReady);

        if (info.used) {
            labels.add(L.t("Load"));
            dimmed.add(!ready);
            // Load asks for confirmation first, and only a nonzero nativeLoad result closes the
            // screen; otherwise it stays open.
            actions.add(ready ? () -> choice(L.t("Load slot %d?", slot),
                    L.t("Progress since you saved it is lost."),
                    new String[] {L.t("Load")},
                    new Runnable[] {() -> {
                        if (SaveStates.nativeLoad(slot) != 0) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }}) : notReady);
        }

        int quick = SaveStates.quickSlot(this);
        // The slot that is already quick gets no entry to make it quick again.
        if (slot != quick) {
            labels.add(L.t("Use as quick slot"));
            dimmed.add(false);
            actions.add(() -> {
                // setQuickSlot stores the slot and passes it to native code; fill then redraws the
                // rows to move the star.
                SaveStates.setQuickSlot(this, slot);
                fill();
            });
        }

        if (info.used) {
            labels.add(L.t("Delete"));
            dimmed.add(false);
            actions.add(() -> choice(L.t("Delete slot %d?", slot), null,
                    new String[] {L.t("Delete")},
                    new Runnable[] {() -> {
                        SaveStates.nativeDelete(slot);
                        // fill rereads the info for every slot, so this row shows Empty once
                        // native code no longer reports info for it.
                        fill();
                    }}));
        }

        // choice takes a primitive boolean array, so the boxed list is copied into one here.
        boolean[] flags = new boolean[dimmed.size()];
        for (int i = 0; i < flags.length; i++) flags[i] = dimmed.get(i);
        choice(L.t("Slot %d", slot), null,
                labels.toArray(new String[0]), actions.toArray(new Runnable[0]), flags);
    }
}
