package io.github.zaltavel.mareshine;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The achievements of this game's list, each with whether it is unlocked. */
public class AchievementsActivity extends AppActivity {

    /** One row per achievement, for pad navigation. */
    private final List<View> mRows = new ArrayList<>();

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        L.init(this);

        LinearLayout panel = panelScreen(L.t("ACHIEVEMENTS"));

        TextView summary = new TextView(this);
        summary.setTextColor(getColor(R.color.dl_dim));
        summary.setTextSize(14);
        summary.setPadding(0, dp(2), 0, dp(8));
        panel.addView(summary);

        ScrollView scroll = new ScrollView(this);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        panel.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        if (Achievements.game(this) == null) {
            summary.setText(L.t("This game has no achievements."));
            return;
        }
        JSONObject state = Achievements.state(this);
        JSONObject unlocked = state == null ? null : state.optJSONObject("unlocked");
        int total = 0, done = 0;
        for (Achievements.Category cat : Achievements.load(this)) {
            TextView header = new TextView(this);
            header.setText(cat.title);
            header.setTextColor(0xFFFFC93C);
            header.setTextSize(17);
            header.setPadding(0, dp(10), 0, dp(4));
            list.addView(header);
            for (Achievements.Def d : cat.items) {
                JSONObject u = unlocked == null ? null : unlocked.optJSONObject(d.id);
                total++;
                if (u != null) done++;
                list.addView(row(d, u), rowParams());
            }
        }
        summary.setText(L.t("%d of %d unlocked", done, total));
    }

    private View row(Achievements.Def d, JSONObject unlocked) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundResource(R.drawable.dl_row);
        row.setPadding(dp(12), dp(8), dp(12), dp(8));
        row.setFocusable(true);
        // A secret achievement keeps its title and text until it is unlocked.
        boolean hidden = d.secret && unlocked == null;
        TextView name = new TextView(this);
        String mark = unlocked == null ? "\u25CB  " : "\uD83C\uDFC6  ";
        name.setText(mark + (hidden ? L.t("Secret achievement") : d.title));
        name.setTextColor(getColor(unlocked == null ? R.color.dl_dim : R.color.dl_text));
        name.setTextSize(16);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        row.addView(name);
        String about = hidden ? "" : d.text;
        if (unlocked != null) about = (about.isEmpty() ? "" : about + "\n")
                + (unlocked.optBoolean("cheats") ? L.t("Unlocked with cheats") : L.t("Unlocked"));
        if (!about.isEmpty()) {
            TextView text = new TextView(this);
            text.setText(about);
            text.setTextColor(getColor(R.color.dl_dim));
            text.setTextSize(13);
            row.addView(text);
        }
        mRows.add(row);
        return row;
    }

    private LinearLayout.LayoutParams rowParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(6);
        return lp;
    }

    @Override
    protected List<View> padItems() {
        return mRows;
    }

    @Override
    protected boolean usesPadNav() {
        return true;
    }

    /** Tabs are consumed and do nothing here. */
    @Override
    protected boolean onPadTab(int direction, boolean shoulder) {
        return true;
    }
}
