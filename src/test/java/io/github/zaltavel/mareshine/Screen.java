package io.github.zaltavel.mareshine;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

/** What a screen or its latest dialog shows, and the views that show it. */
final class Screen {
    private Screen() {}

    /** The texts of every text view below v, a line each. */
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** The view showing this text, the one a tap reaches. */
    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found.isClickable() || found.isLongClickable() ? found
                        : v.isClickable() || v.isLongClickable() ? v : found;
            }
        return null;
    }

    /** The shown view whose text starts so. */
    static View starting(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = starting(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The latest dialog's texts, or "" before any. */
    static String dialog() {
        return ShadowDialog.getLatestDialog() == null ? "" : texts(dialogView());
    }

    /** Taps the latest dialog's entry with this text. */
    static void press(String text) {
        find(dialogView(), text).performClick();
    }
}
