/*
 * Builds a custom-styled dialog through chained setters that only record title, message, items, a
 * content view and up to three buttons. create() assembles them into a vertical panel on a
 * MenuDialog: title, then a scrolling body, then a right-aligned button row. Every item and button
 * dismisses the dialog before calling its listener. show() wraps create() and copies the
 * activity's system UI visibility to the dialog window. Setter calls made after create() do not
 * change a dialog already built.
 */
package io.github.zaltavel.mareshine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Custom-styled dialog panel with AlertDialog-like builder methods. */
final class DlDialog {
    private final Context ctx;
    private CharSequence title, message;
    /**
     * The slot index 0, 1 or 2 is mapped in create() to BUTTON_NEGATIVE, BUTTON_NEUTRAL or
     * BUTTON_POSITIVE.
     */
    private final CharSequence[] buttons = new CharSequence[3]; // negative, neutral, positive
    private final DialogInterface.OnClickListener[] clicks = new DialogInterface.OnClickListener[3];
    private View content;
    private CharSequence[] items;
    private DialogInterface.OnClickListener itemClick;
    /**
     * Governs both the back key and touches outside the panel.
     */
    private boolean cancelable = true;

    DlDialog(Context ctx) { this.ctx = ctx; }

    DlDialog setTitle(CharSequence t) { title = t; return this; }
    DlDialog setMessage(CharSequence m) { message = m; return this; }
    DlDialog setView(View v) { content = v; return this; }
    DlDialog setCancelable(boolean c) { cancelable = c; return this; }
    DlDialog setItems(CharSequence[] items, DialogInterface.OnClickListener l) { this.items = items; itemClick = l; return this; }
    DlDialog setNegativeButton(CharSequence t, DialogInterface.OnClickListener l) { return button(0, t, l); }
    DlDialog setNeutralButton(CharSequence t, DialogInterface.OnClickListener l) { return button(1, t, l); }
    DlDialog setPositiveButton(CharSequence t, DialogInterface.OnClickListener l) { return button(2, t, l); }

    /**
     * Setting the same slot again replaces its text and listener.
     */
    private DlDialog button(int slot, CharSequence t, DialogInterface.OnClickListener l) {
        buttons[slot] = t; clicks[slot] = l; return this;
    }

    Dialog create() {
        // The dp-to-pixel factor: at density 2, the 20 dp side padding becomes 40 px.
        final float d = ctx.getResources().getDisplayMetrics().density;
        final Dialog dlg = new MenuDialog(ctx);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setCancelable(cancelable);
        dlg.setCanceledOnTouchOutside(cancelable);

        LinearLayout panel = new LinearLayout(ctx);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundResource(R.drawable.dl_panel);
        final int pad = Math.round(20 * d);
        panel.setPadding(pad, Math.round(14 * d), pad, Math.round(12 * d));

        if (title != null) {
            TextView t = new TextView(ctx);
            t.setText(title);
            t.setTextColor(0xFFFFC93C);
            t.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            t.setTextSize(22f);
            panel.addView(t);
        }

        // Set to the first list item so that keyboard focus can start there.
        View focus = null;
        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);
        if (message != null) {
            TextView m = new TextView(ctx);
            m.setText(message);
            m.setTextColor(ctx.getColor(R.color.dl_text));
            m.setTextSize(16f);
            m.setLineSpacing(0f, 1.15f);
            m.setPadding(0, Math.round(6 * d), 0, Math.round(6 * d));
            body.addView(m);
        }
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                final int which = i;
                TextView item = entry(items[i], true, d);
                // Dismissing first lets the listener open another dialog without this one staying
                // on screen.
                item.setOnClickListener(v -> {
                    dlg.dismiss();
                    if (itemClick != null) itemClick.onClick(dlg, which);
                });
                body.addView(item, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                if (focus == null) focus = item;
            }
        }
        // addView throws if the child already has a parent, so a view left in an earlier create()
        // is removed first.
        if (content != null) {
            // detach the view from any previous parent first
            if (content.getParent() instanceof ViewGroup)
                ((ViewGroup) content.getParent()).removeView(content);
            body.addView(content);
        }
        ScrollView scroll = new ScrollView(ctx);
        scroll.addView(body);
        // Zero height with weight 1 gives the scroll view the space left after the title and
        // button row.
        panel.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout actions = new LinearLayout(ctx);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.END);
        View lastButton = null;
        // Slots are added in index order under END gravity, so buttons appear as negative,
        // neutral, positive from left to right.
        for (int i = 0; i < 3; i++) {
            if (buttons[i] == null) continue;
            final DialogInterface.OnClickListener l = clicks[i];
            final int which = i == 0 ? DialogInterface.BUTTON_NEGATIVE
                    : i == 1 ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_POSITIVE;
            // Only the positive button gets the accent text color.
            TextView b = entry(buttons[i], i == 2, d);
            lastButton = b;
            b.setGravity(Gravity.CENTER);
            b.setOnClickListener(v -> {
                dlg.dismiss();
                if (l != null) l.onClick(dlg, which);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = Math.round(8 * d);
            actions.addView(b, lp);
        }
        // The button row is left out entirely when no button was set.
        if (actions.getChildCount() > 0) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = Math.round(8 * d);
            panel.addView(actions, lp);
        }

        dlg.setContentView(panel);
        Window w = dlg.getWindow();
        if (w != null) {
            // The transparent window background lets only the panel drawable show.
            w.setBackgroundDrawable(new ColorDrawable(0));
            // Width is the smaller of 560 dp and 90% of the screen: at density 2 on a 1000 px
            // screen, min(1120, 900) = 900 px.
            int dialogWidth = Math.round(560 * d);
            int screenWidth = Math.round(ctx.getResources().getDisplayMetrics().widthPixels * 0.9f);
            w.setLayout(Math.min(dialogWidth, screenWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // first item, or else the last button
        final View finalFocus = focus != null ? focus : lastButton;
        dlg.setOnShowListener(d2 -> {
            if (finalFocus == null || !(ctx instanceof Activity)) return;
            // only move focus when the activity already has a focused view
            if (((Activity) ctx).getCurrentFocus() != null) finalFocus.requestFocus();
        });
        return dlg;
    }

    /**
     * Clearing the flag after copying the visibility lets the dialog's items and buttons take
     * focus again.
     */
    Dialog show() {
        Dialog dlg = create();
        // Not focusable while showing, then copy the activity's system UI visibility to the dialog.
        Window w = dlg.getWindow();
        if (w != null) w.addFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dlg.show();
        if (w != null) {
            if (ctx instanceof Activity)
                w.getDecorView().setSystemUiVisibility(((Activity) ctx).getWindow()
                        .getDecorView().getSystemUiVisibility());
            w.clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        return dlg;
    }

    /**
     * A shared style for list items and buttons. accent picks white text instead of dl_dim. Being
     * focusable and clickable lets a keyboard or D-pad select the entry.
     */
    private TextView entry(CharSequence text, boolean accent, float d) {
        TextView t = new TextView(ctx);
        t.setText(text);
        t.setTextColor(accent ? 0xFFFFFFFF : ctx.getColor(R.color.dl_dim));
        t.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        t.setTextSize(18f);
        final int pad = Math.round(14 * d);
        t.setPadding(pad, Math.round(10 * d), pad, Math.round(10 * d));
        t.setFocusable(true);
        t.setClickable(true);
        // One hover/selected state set for every entry type.
        t.setBackgroundResource(R.drawable.dl_menu_item);
        return t;
    }
}
