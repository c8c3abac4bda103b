/*
 * Screen that shares this device and lists the others. onResume builds a Host, which shows the
 * code and address and toasts merge results, and a Search, which fills mFound for showFound to
 * draw. onPause stops and drops both, so each return to the screen brings a new code and port.
 * Tapping a found device, or typing an address, asks for the code, and syncWith then hands a Peer
 * to Sync.run.
 */
package io.github.zaltavel.mareshine;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;

public class WifiSyncActivity extends AppActivity {


    private LinearLayout mList;
    private TextView mOwn;
    private TextView mEmpty;

    private WifiSync.Host mHost;
    private WifiSync.Search mSearch;

    // Name to (host, port), in the order they are found.
    private final Map<String, String[]> mFound = new LinkedHashMap<>();

    /**
     * For example, 16 at a density of 2.75 gives 44 pixels.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the first L.t call below.
        L.init(this);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0A1B30);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundResource(R.drawable.dl_panel);
        panel.setPadding(dp(24), dp(16), dp(24), dp(16));
        FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(dp(640), FrameLayout.LayoutParams.MATCH_PARENT);
        plp.gravity = Gravity.CENTER;
        plp.topMargin = plp.bottomMargin = dp(16);
        root.addView(panel, plp);

        TextView title = new TextView(this);
        title.setText(L.t("WI-FI SYNC"));
        title.setTextColor(0xFFFFC93C);
        title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        title.setTextSize(24f);
        panel.addView(title);

        TextView howto = new TextView(this);
        howto.setText(L.t(
                "Open this screen on both devices, in the same Wi-Fi. On one of them, choose the other device and enter the code it shows. Both then have the same saves, save states and achievements."));
        howto.setTextColor(getColor(R.color.dl_text));
        howto.setTextSize(14f);
        howto.setPadding(0, dp(4), 0, dp(10));
        panel.addView(howto);

        panel.addView(heading(L.t("THIS DEVICE")));
        mOwn = new TextView(this);
        mOwn.setBackgroundResource(R.drawable.dl_row);
        mOwn.setPadding(dp(14), dp(10), dp(14), dp(10));
        mOwn.setTextColor(0xFFFFFFFF);
        mOwn.setTextSize(16f);
        mOwn.setText(L.t("Getting ready…"));
        panel.addView(mOwn);

        panel.addView(heading(L.t("OTHER DEVICES")));
        ScrollView scroll = new ScrollView(this);
        mList = new LinearLayout(this);
        mList.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(mList);
        // Zero height with weight 1 gives the list all remaining height, which keeps the manual
        // row at the bottom of the panel.
        panel.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        mEmpty = new TextView(this);
        mEmpty.setText(L.t("Searching… Open this screen on the other device too."));
        mEmpty.setTextColor(getColor(R.color.dl_dim));
        mEmpty.setTextSize(14f);
        mEmpty.setPadding(0, dp(6), 0, dp(6));
        // mEmpty is a single view: showFound removes it and adds it back whenever the map becomes
        // empty.
        mList.addView(mEmpty);

        TextView manual = row(L.t("Enter an address instead"), null);
        manual.setOnClickListener(v -> askAddress());
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mp.topMargin = dp(8);
        panel.addView(manual, mp);

        setContentView(root);
    }

    private TextView heading(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(0xFF5ED3DD);
        view.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        view.setTextSize(17f);
        view.setPadding(0, dp(10), 0, dp(6));
        return view;
    }

    private TextView row(String title, String detail) {
        TextView view = new TextView(this);
        view.setBackgroundResource(R.drawable.dl_row);
        view.setPadding(dp(14), dp(12), dp(14), dp(12));
        view.setTextColor(0xFFFFFFFF);
        view.setTextSize(16f);
        view.setText(detail != null ? title + "\n" + detail : title);
        view.setFocusable(true);
        view.setClickable(true);
        return view;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Host posts these callbacks to the main thread, so they can change views directly.
        mHost = new WifiSync.Host(this, new WifiSync.HostListener() {
            @Override
            public void ready(String code, int port) {
                String address = WifiSync.localAddress();
                // When localAddress returns null, the address line is left out.
                mOwn.setText(L.t("Visible as %s", WifiSync.deviceName()) + "\n"
                        + L.t("Code: %s", code)
                        + (address != null ? "\n" + L.t("Address: %s", address + ":" + port) : ""));
            }

            @Override
            public void failed(String error) {
                mOwn.setText(L.t("Cannot share this device: %s", error));
            }

            @Override
            public void synced(String summary, boolean changed) {
                Toast.makeText(WifiSyncActivity.this, summary, Toast.LENGTH_LONG).show();
            }
        });
        mHost.start();

        // Passing this device's name keeps its own announcement out of the list.
        mSearch = new WifiSync.Search(this, WifiSync.deviceName(), new WifiSync.Found() {
            @Override
            public void found(String name, String host, int port) {
                // Keyed by service name. A repeated find overwrites the entry but keeps its place
                // in the LinkedHashMap.
                mFound.put(name, new String[] { host, Integer.toString(port) });
                showFound();
            }

            @Override
            public void lost(String name) {
                mFound.remove(name);
                showFound();
            }
        });
        mSearch.start();
    }

    @Override
    protected void onPause() {
        // Both are set to null so the next onResume builds fresh ones.
        if (mSearch != null) mSearch.stop();
        if (mHost != null) mHost.stop();
        mSearch = null;
        mHost = null;
        // After Search stops, no lost calls arrive, so the list is cleared here.
        mFound.clear();
        showFound();
        super.onPause();
    }

    private void showFound() {
        // The whole list is rebuilt on every change.
        mList.removeAllViews();
        if (mFound.isEmpty()) {
            mList.addView(mEmpty);
            return;
        }
        for (Map.Entry<String, String[]> entry : mFound.entrySet()) {
            String name = entry.getKey();
            String host = entry.getValue()[0];
            // The port is stored as a string in the map and parsed back here.
            int port = Integer.parseInt(entry.getValue()[1]);
            TextView view = row(name, host);
            view.setOnClickListener(v -> askCode(name, host, port));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dp(6);
            mList.addView(view, lp);
        }
    }

    private void askCode(String name, String host, int port) {
        EditText input = new EditText(this);
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        input.setHint("123456");
        // The typed code is trimmed, and syncWith ignores it if it is empty.
        new DlDialog(this)
                .setTitle(L.t("Sync with %s", name))
                .setMessage(L.t("Enter the code %s shows.", name))
                .setView(input)
                .setPositiveButton(L.t("Sync"), (d, w) ->
                        syncWith(host, port, input.getText().toString().trim()))
                .setNegativeButton(L.t("Cancel"), null)
                .show();
    }

    private void askAddress() {
        EditText input = new EditText(this);
        input.setHint("192.168.1.20:41234");
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        new DlDialog(this)
                .setTitle(L.t("Enter an address instead"))
                .setMessage(L.t("The address the other device shows under This device."))
                .setView(input)
                .setPositiveButton(L.t("Next"), (d, w) -> {
                    String addr = input.getText().toString().trim();
                    int colon = addr.lastIndexOf(':');
                    try {
                        String host = addr.substring(0, colon);
                        int port = Integer.parseInt(addr.substring(colon + 1));
                        // The address doubles as the display name in the code dialog.
                        askCode(host, host, port);
                    } catch (Exception bad) {
                        Toast.makeText(this, L.t(
                                "That is not an address like 192.168.1.20:41234."), Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(L.t("Cancel"), null)
                .show();
    }

    private void syncWith(String host, int port, String code) {
        // An empty code sends nothing.
        if (code.isEmpty()) return;
        Toast.makeText(this, L.t("Syncing…"), Toast.LENGTH_SHORT).show();
        // Sync.run drives Peer.read and write. Only a non-null summary is shown.
        Sync.run(this, new WifiSync.Peer(host, port, code), (summary, changed) -> {
            if (summary != null) Toast.makeText(this, summary, Toast.LENGTH_LONG).show();
        });
    }
}
