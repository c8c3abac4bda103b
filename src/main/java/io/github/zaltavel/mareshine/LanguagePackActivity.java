/*
 * Lets the player build extra game languages from a European disc image combined with their North
 * American one. The screen is built in code and shows which discs are found and which languages
 * are installed. It runs two long jobs on worker threads: copying a picked disc into the PAL
 * folder, and calling LanguagePackBuilder. Each job sets mBusy and clears mCancel on the UI
 * thread, polls mCancel from the worker and posts progress through runOnUiThread. Each then clears
 * mBusy and calls refresh, which works out the button states again from the files on disk. After a
 * successful build the player is offered deletion of the European disc.
 */
package io.github.zaltavel.mareshine;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** Builds the language packs from the player's own European disc image together with their
 *  North American one, and installs them into the languages folder. */
public class LanguagePackActivity extends AppActivity {
    /**
     * Request code passed to the file picker; onActivityResult acts only on results carrying this
     * code.
     */
    private static final int REQUEST_PICK = 2001;
    private static final int TEXT = 0xFFF4F8FF, DIM = 0xFF8FB4D4;

    private TextView tvInfo, tvStatus;
    private Button btnPick, btnBuild, btnClose;
    private ProgressBar bar;
    /**
     * Written on the UI thread and read by the worker threads, so both are volatile; mBusy blocks
     * a second job from starting, and mCancel is the stop request the workers poll.
     */
    private volatile boolean mCancel, mBusy;

    /**
     * Converts density-independent pixels to pixels with rounding, e.g. density 2.75 turns 18 into
     * 49.5, which rounds to 50.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private Button button(String label, boolean primary) {
        Button b = new Button(this);
        b.setText(L.t(label));
        b.setAllCaps(true);
        b.setTypeface(android.graphics.Typeface.create("sans-serif-condensed", android.graphics.Typeface.BOLD));
        b.setTextSize(15);
        // Removing the state list animator drops the default press elevation animation, so the
        // flat background drawable is all that shows.
        b.setStateListAnimator(null);
        b.setBackgroundResource(R.drawable.dl_row);
        b.setPadding(dp(18), dp(10), dp(18), dp(10));
        // The primary button gets a tinted background and dark text; the others keep the plain row
        // background with light text.
        if (primary) {
            b.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFFFFB020));
            b.setTextColor(0xFF0A1B30);
        } else {
            b.setTextColor(0xFFF4F8FF);
        }
        return b;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.init(this);
        // The screen stays on while this activity is shown, which covers the long copy and build.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0A1B30);
        ScrollView scroll = new ScrollView(this);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundResource(R.drawable.dl_panel);
        panel.setPadding(dp(32), dp(22), dp(32), dp(22));
        scroll.addView(panel);
        // The panel is a fixed 760dp wide and centred, with the scroll view letting tall content
        // scroll inside it.
        root.addView(scroll, new FrameLayout.LayoutParams(dp(760),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        TextView title = new TextView(this);
        title.setText(L.t("EXTRACT LANGUAGES FROM YOUR OWN EU .ISO"));
        title.setTextColor(0xFFFFC531);
        title.setTypeface(android.graphics.Typeface.create("sans-serif-condensed", android.graphics.Typeface.BOLD));
        title.setTextSize(22);
        panel.addView(title);

        tvInfo = new TextView(this);
        tvInfo.setTextColor(TEXT);
        tvInfo.setTypeface(android.graphics.Typeface.create("sans-serif-condensed", android.graphics.Typeface.NORMAL));
        tvInfo.setTextSize(16);
        tvInfo.setLineSpacing(0, 1.15f);
        tvInfo.setPadding(0, dp(10), 0, dp(10));
        tvInfo.setText(L.t("The North American game is English only. The European release also has French, German, "
                + "Spanish and Italian: pick your own European disc image with the button below, and the app makes the languages from it. "
                + "Nothing is downloaded.\n\n"
                + "It must be a plain .iso or .gcm file. You can also copy it into "
                + "iso/pal/ in your data folder. When the languages are made, you can delete it."));
        panel.addView(tvInfo);

        tvStatus = new TextView(this);
        tvStatus.setTextColor(0xFFBFD98A);
        tvStatus.setTypeface(android.graphics.Typeface.create("sans-serif-condensed", android.graphics.Typeface.BOLD));
        tvStatus.setTextSize(16);
        panel.addView(tvStatus);

        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Progress is kept in thousandths, so both jobs scale their fraction by 1000 before
        // calling setProgress.
        bar.setMax(1000);
        bar.setProgressTintList(android.content.res.ColorStateList.valueOf(0xFFFFC531));
        bar.setVisibility(View.GONE);
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(16));
        barLp.topMargin = dp(8);
        panel.addView(bar, barLp);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        buttons.setPadding(0, dp(16), 0, 0);
        btnPick = button("Select European ISO", false);
        btnBuild = button("Build language packs", true);
        btnClose = button("Close", false);
        for (Button b : new Button[] {btnPick, btnBuild, btnClose}) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(dp(6), 0, dp(6), 0);
            buttons.addView(b, lp);
        }
        panel.addView(buttons);

        btnPick.setOnClickListener(v -> Pickers.openFile(this, REQUEST_PICK));
        btnBuild.setOnClickListener(v -> build());
        // While a job runs, Close only requests cancellation and disables itself; the worker's
        // final UI step enables it again, after which Close finishes the activity.
        btnClose.setOnClickListener(v -> {
            if (mBusy) {
                mCancel = true;
                btnClose.setEnabled(false);
            } else {
                finish();
            }
        });
        setContentView(root);
        refresh();
    }

    @Override
    public void onBackPressed() {
        btnClose.performClick(); // back acts like Close: cancels while busy
    }

    private File europeanDisc() {
        return europeanDisc(this);
    }

    /** The first .iso/.gcm over 10 MB in the PAL folder, else the ROM folder, that
     *  LauncherActivity recognizes as a European disc; null if there is none. */
    static File europeanDisc(Context c) {
        // The PAL folder is searched before the ROM folder, and names are sorted so the same file
        // wins each time; listFiles gives null for a missing or unreadable folder, which is
        // skipped.
        for (File dir : new File[] {DataDir.palDir(c), DataDir.romDir(c)}) {
            File[] files = dir.listFiles();
            if (files == null) continue;
            Arrays.sort(files);
            for (File f : files) {
                String name = f.getName().toLowerCase(java.util.Locale.ROOT);
                // The extension and the 10 MB floor (10,485,760 bytes) are tested first, so small
                // or unrelated files never reach the isEuropeanDisc check; the .tmp name used
                // while copying never matches either extension.
                if ((name.endsWith(".iso") || name.endsWith(".gcm"))
                        && f.length() > 10L * 1024 * 1024
                        && LauncherActivity.isEuropeanDisc(f)) {
                    return f;
                }
            }
        }
        return null;
    }

    private void refresh() {
        File eu = europeanDisc();
        File na = LauncherActivity.findIsoFile(this);
        StringBuilder status = new StringBuilder();
        // The North American line is ticked only if a disc is found and its header check passes.
        status.append(na != null && DiscCheck.checkHeader(na).ok
                ? "\u2713  " + L.t("North American disc: %s", na.getName())
                : "\u26a0  " + L.t("No North American disc (GMSE01) set: Settings \u2192 GAME \u2192 Disc image"));
        status.append('\n');
        status.append(eu != null
                ? "\u2713  " + L.t("European disc: %s", eu.getName())
                : "\u2022  " + L.t("No European disc (GMSP01) in iso/pal/ yet"));
        String installed = installedList();
        if (!installed.isEmpty()) {
            status.append("\n\u2713  ").append(L.t("Installed: %s", installed));
        }
        tvStatus.setText(status.toString());
        // Build is usable only when both discs are present and no job is running; a disabled Build
        // is dimmed to 45% opacity.
        btnBuild.setEnabled(eu != null && na != null && !mBusy);
        btnBuild.setAlpha(btnBuild.isEnabled() ? 1f : 0.45f);
        btnPick.setEnabled(!mBusy);
        // Focus goes to Build once a European disc exists, otherwise to the pick button.
        View focus = (eu != null) ? btnBuild : btnPick;
        focus.requestFocus();
    }

    private String installedList() {
        StringBuilder out = new StringBuilder();
        File[] langs = DataDir.languagesDir(this).listFiles();
        if (langs == null) return "";
        Arrays.sort(langs);
        for (File d : langs) {
            // A language folder counts as installed only if it holds a "files" subdirectory; e.g.
            // sorted folders de and fr, both with files, give "Deutsch, Français".
            if (new File(d, "files").isDirectory()) {
                out.append(out.length() > 0 ? ", " : "").append(languageName(d.getName()));
            }
        }
        return out.toString();
    }

    static String languageName(String code) {
        switch (code) {
            case "fr": return "Français";
            case "de": return "Deutsch";
            case "es": return "Español";
            case "it": return "Italiano";
            case "en": return "English";
            case "pl": return "Polski";
            // Codes not listed are shown unchanged.
            default:   return code;
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled picker or a result without a URI does nothing.
        if (req == REQUEST_PICK && res == RESULT_OK && data != null && data.getData() != null) {
            copyIn(data.getData());
        }
    }

    /** Copies the picked disc into the PAL folder as GMSP01.iso, through a temp file that is
     *  renamed only once the copy is complete. */
    private void copyIn(Uri uri) {
        // These flags and the refresh run on the UI thread before the worker starts, so Build and
        // pick are disabled for the whole copy.
        mBusy = true;
        mCancel = false;
        bar.setVisibility(View.VISIBLE);
        refresh();
        new Thread(() -> {
            // Query failure is not fatal: copying still works, only the space pre-check and the
            // percentage display need the size.
            long total = -1;
            try (Cursor cur = getContentResolver().query(uri, null, null, null, null)) {
                if (cur != null && cur.moveToFirst()) {
                    int idx = cur.getColumnIndex(android.provider.OpenableColumns.SIZE);
                    if (idx >= 0) total = cur.getLong(idx);
                }
            } catch (Exception ignored) {}
            // A size of -1 means unknown: the space check is skipped and the bar is not advanced.
            final long size = total;
            File dir = DataDir.palDir(this);
            dir.mkdirs();
            File dest = new File(dir, "GMSP01.iso");
            File tmp = new File(dir, "GMSP01.iso.tmp");
            String problem = null;
            try {
                // Requires 64 MiB of headroom over the disc size, e.g. a 1,400,000,000 byte disc
                // needs 1,467,108,864 usable bytes.
                if (size > 0 && dir.getUsableSpace() < size + 64L * 1024 * 1024) {
                    throw new Exception(L.t("not enough free space"));
                }
                try (InputStream in = getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(tmp)) {
                    // Check the game ID before copying the rest.
                    byte[] head = new byte[6];
                    int got = in.read(head);
                    // If the first read returns fewer than six bytes, the serial is empty and the
                    // shorter message is chosen.
                    String serial = (got == 6) ? new String(head, java.nio.charset.StandardCharsets.ISO_8859_1) : "";
                    if (!serial.startsWith("GMSP")) {
                        throw new Exception(serial.isEmpty()
                                ? L.t("this is not the European Super Mario Sunshine (GMSP01). It must be a plain .iso or .gcm.")
                                : L.t("this is not the European Super Mario Sunshine (GMSP01), it is %s. It must be a plain .iso or .gcm.",
                                serial.replaceAll("[^ -~]", "?")));
                    }
                    // The six header bytes have already been consumed from the stream, so they are
                    // written out first to keep the copy byte-for-byte.
                    out.write(head, 0, got);
                    long copied = got;
                    byte[] buf = new byte[128 * 1024];
                    long lastUi = 0;
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        // Cancellation is checked once per 128 KiB chunk and is raised as an
                        // exception, so the shared catch removes the partial file.
                        if (mCancel) throw new Exception(L.t("cancelled"));
                        out.write(buf, 0, n);
                        copied += n;
                        long now = System.currentTimeMillis();
                        // UI updates are throttled to one every 250 ms; copied is captured in a
                        // final local for the lambda.
                        if (now - lastUi > 250) {
                            lastUi = now;
                            final long c = copied;
                            runOnUiThread(() -> {
                                tvStatus.setText(L.t("Copying the European disc… %.0f MB", c / 1e6)
                                        + pct(c, size));
                                // e.g. 500,000,000 of 1,400,000,000 bytes sets progress to 357.
                                if (size > 0) bar.setProgress((int) (c * 1000 / size));
                            });
                        }
                    }
                }
                // The old image is removed first so the rename has no existing target; the
                // finished image appears under its real name only after a complete copy.
                if (dest.exists()) dest.delete();
                if (!tmp.renameTo(dest)) throw new Exception(L.t("cannot rename the copy"));
            } catch (Exception e) {
                // Any failure, including cancellation or a wrong disc, deletes the temp file and
                // keeps the exception message for the dialog.
                tmp.delete();
                problem = e.getMessage();
            }
            String failure = problem;
            runOnUiThread(() -> {
                mBusy = false;
                bar.setVisibility(View.GONE);
                btnClose.setEnabled(true);
                refresh();
                if (failure != null) {
                    message(L.t("European disc not copied"), failure);
                }
            });
        }, "pal-copy").start();
    }

    private void build() {
        File eu = europeanDisc();
        File na = LauncherActivity.findIsoFile(this);
        // Guards against the discs vanishing since refresh enabled the button.
        if (eu == null || na == null) return;
        // LanguagePackBuilder decides whether the two discs can be combined.
        String why = LanguagePackBuilder.checkDiscs(eu, na);
        if (why != null) {
            message(L.t("Cannot build the language packs"), why);
            return;
        }
        mBusy = true;
        mCancel = false;
        bar.setVisibility(View.VISIBLE);
        bar.setProgress(0);
        refresh();
        new Thread(() -> {
            String failure = null;
            try {
                LanguagePackBuilder.build(eu, na, DataDir.languagesDir(this),
                        Arrays.asList(LanguagePackBuilder.LANG_CODES),
                        new LanguagePackBuilder.Progress() {
                            // The builder reports a label and a fraction from 0 to 1; e.g. 0.42
                            // sets the bar to 420.
                            @Override public void step(String s, double f) {
                                runOnUiThread(() -> {
                                    tvStatus.setText(L.t("Building: %s", s)
                                            + pct(Math.round(f * 1000), 1000));
                                    bar.setProgress((int) (f * 1000));
                                });
                            }
                            // The builder polls this to stop early; the same flag is set by Close
                            // or Back.
                            @Override public boolean cancelled() { return mCancel; }
                        });
                // A build that returns normally after a cancel request is still reported as a
                // failure, so the delete prompt is not offered.
                if (mCancel) failure = L.t("Cancelled.");
            } catch (Throwable t) {
                // Throwable is caught so errors as well as exceptions reach the dialog; a null
                // message falls back to the throwable's toString.
                failure = t.getMessage() != null ? t.getMessage() : t.toString();
                // Keep the stack trace next to the crash log.
                try (java.io.PrintWriter pw = new java.io.PrintWriter(
                        new java.io.FileWriter(new File(CrashLog.dir(this), "language-build.log")))) {
                    t.printStackTrace(pw);
                } catch (Exception ignored) {}
            }
            String fail = failure;
            runOnUiThread(() -> {
                mBusy = false;
                bar.setVisibility(View.GONE);
                btnClose.setEnabled(true);
                refresh();
                if (fail != null) {
                    message(L.t("Building the language packs failed"),
                            fail + "\n\n" + L.t("Details: logs/language-build.log"));
                } else {
                    // Only a build that finished without failure or cancellation offers deleting
                    // the European disc.
                    askDelete(eu);
                }
            });
        }, "language-packs").start();
    }

    /** Deletes the disc image. Returns null on success, else its path and the error. */
    static String deleteDisc(File disc) {
        try {
            // A file that is already gone still counts as success, since deleteIfExists does not
            // throw for it.
            Files.deleteIfExists(disc.toPath());
            return null;
        } catch (Exception e) {
            // The path and exception text go on separate lines so the dialog shows which file was
            // kept.
            return disc.getAbsolutePath() + "\n" + e;
        }
    }

    private void askDelete(File eu) {
        new DlDialog(this)
                .setTitle(L.t("Language packs ready"))
                .setMessage(L.t("Français, Deutsch, Español and Italiano are installed. Choose one in Settings → GAME → Language.\n\n"
                        + "The packs do not need the European disc any more. Delete %s (%.2f GB) now?", eu.getName(), eu.length() / 1e9))
                .setPositiveButton(L.t("Delete it"), (d, w) -> {
                    String failure = deleteDisc(eu);
                    if (failure != null) {
                        message(L.t("The European disc could not be deleted"), failure);
                    }
                    // Refreshing afterwards updates the European disc line and disables Build once
                    // the image is gone.
                    refresh();
                })
                .setNegativeButton(L.t("Keep it"), null)
                .show();
    }

    private void message(String title, String body) {
        // Shared single-button dialog used for every error and notice on this screen.
        new DlDialog(this).setTitle(title).setMessage(body)
                .setPositiveButton(L.t("OK"), null)
                .show();
    }
}
