/*
 * Runs one of two long background jobs behind a progress screen. The install job downloads a patch
 * per movie and applies it to data read from the user's disc image. The convert job encodes the
 * installed movies to MP4 and switches the playback settings to them. onCreate builds the views in
 * code, picks the job from the intent extra and starts a single worker thread. The worker reports
 * through status, progress and done, which post to the UI thread, while the volatile cancel flag
 * carries the request to stop the other way.
 */
package io.github.zaltavel.mareshine;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

public class CutsceneActivity extends AppActivity {

    /**
     * Intent extra that selects the job; any value other than JOB_CONVERT, including a missing
     * extra, runs the install job.
     */
    public static final String EXTRA_JOB = "job";
    // Build the HD pack from the downloaded patches and the user's disc.
    public static final String JOB_INSTALL = "install";
    // Encode the installed pack to MP4s + switch playback over.
    public static final String JOB_CONVERT = "convert";

    // Setting that points playback at the directory of converted MP4 files.
    static final String MP4_SETTING = "SMS_HD_MOVIES_MP4";

    /**
     * Thread running install or convert; the Cancel button checks isAlive on it to decide between
     * requesting a stop and closing the screen.
     */
    private Thread mWorker;
    /**
     * Written on the UI thread and read on the worker, hence volatile; once set it is never
     * cleared, so a cancelled job cannot be restarted within this activity instance.
     */
    private volatile boolean mCancel;

    private TextView tvTitle, tvStatus;
    private ProgressBar bar;
    private Button btnCancel;

    static File mp4Dir(Context context) { return new File(CutscenePack.dir(context), "mp4"); }

    // Every movie except EX128x144_q0 is converted to MP4 and streamed.
    static boolean streamed(CutscenePack.Movie movie) {
        return !movie.stem().equalsIgnoreCase("EX128x144_q0");
    }

    /**
     * Counts streamed movies whose MP4 already exists in mp4Dir; if the catalog cannot be read it
     * reports 0 rather than throwing.
     */
    static int mp4Count(Context context) {
        int n = 0;
        try {
            for (CutscenePack.Movie m : CutscenePack.catalog(context))
                if (streamed(m) && new File(mp4Dir(context), m.stem() + ".mp4").isFile()) n++;
        } catch (IOException ignored) { return 0; }
        return n;
    }

    /**
     * Number of movies the convert job handles; falls back to a fixed 20 when reading the catalog
     * throws.
     */
    static int streamedCount(Context context) {
        try {
            int n = 0;
            for (CutscenePack.Movie m : CutscenePack.catalog(context))
                if (streamed(m)) n++;
            return n;
        } catch (IOException ignored) { return 20; }
    }

    /**
     * Rounds to whole pixels; at density 2.0, 32 dp becomes 64 px.
     */
    private int dpToPx(int dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        L.init(this);
        // Keeps the display on for the whole job, since downloads and encoding can run for a long
        // time without touches.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0A1B30);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundResource(R.drawable.dl_panel);
        panel.setPadding(dpToPx(32), dpToPx(24), dpToPx(32), dpToPx(24));
        root.addView(panel, new FrameLayout.LayoutParams(dpToPx(640),
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        tvTitle = new TextView(this);
        tvTitle.setText(L.t("HD cutscenes").toUpperCase(Locale.getDefault()));
        tvTitle.setTextColor(0xFFFFC531);
        tvTitle.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        tvTitle.setTextSize(22);
        panel.addView(tvTitle);

        tvStatus = new TextView(this);
        tvStatus.setTextColor(0xFFF4F8FF);
        tvStatus.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        tvStatus.setTextSize(17);
        tvStatus.setPadding(0, dpToPx(12), 0, dpToPx(12));
        panel.addView(tvStatus);

        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A range of 1000 lets progress() show tenths of a percent of a 0..1 ratio.
        bar.setMax(1000);
        bar.setProgressTintList(ColorStateList.valueOf(0xFFFFC531));
        panel.addView(bar, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(18)));

        btnCancel = new Button(this);
        btnCancel.setText(L.t("Cancel"));
        btnCancel.setTextColor(0xFFF4F8FF);
        btnCancel.setBackgroundResource(R.drawable.dl_row);
        btnCancel.setStateListAnimator(null);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.gravity = Gravity.END;
        cp.topMargin = dpToPx(16);
        panel.addView(btnCancel, cp);
        // While the worker runs, a click only sets the flag and disables the button; the worker
        // notices at its next check and calls done, which re-enables the button as Close.
        btnCancel.setOnClickListener(v -> {
            if (mWorker != null && mWorker.isAlive()) {
                mCancel = true;
                btnCancel.setEnabled(false);
                status(L.t("Cancelling… (the installation continues next time from where it stopped)"));
            } else finish();
        });

        setContentView(root);
        btnCancel.requestFocus();

        // A missing extra yields null here, which equals nothing, so the default is install.
        boolean convert = JOB_CONVERT.equals(getIntent().getStringExtra(EXTRA_JOB));
        if (convert) tvTitle.setText(
            L.t("Convert to MP4").toUpperCase(Locale.getDefault()));

        // Started after setContentView because the worker immediately posts updates to these
        // views.
        mWorker = new Thread(convert ? this::convert : this::install, "hd-cutscenes");
        mWorker.start();
    }

    /**
     * Back is routed through the Cancel button, so it asks the worker to stop instead of leaving
     * mid-job.
     */
    @Override
    public void onBackPressed() { btnCancel.performClick(); }

    private void status(String text) { runOnUiThread(() -> tvStatus.setText(text)); }

    /**
     * Clamps the ratio before scaling; 0.4567 becomes 457 of 1000, and 1.2 becomes 1000.
     */
    private void progress(double ratio) {
        runOnUiThread(() -> bar.setProgress((int) Math.round(Math.max(0, Math.min(1, ratio)) * 1000)));
    }

    /**
     * On success the bar is filled and RESULT_OK set; on failure the result is left as the
     * activity default, so callers see a cancel.
     */
    private void done(boolean ok, String message) {
        runOnUiThread(() -> {
            tvStatus.setText(message);
            btnCancel.setEnabled(true);
            btnCancel.setText(L.t(ok ? "Done" : "Close"));
            if (ok) { bar.setProgress(1000); setResult(RESULT_OK); }
        });
    }

    /**
     * Decimal units with Locale.ROOT so the separator is always a dot; 1,500,000,000 bytes gives
     * "1.50 GB".
     */
    static String gb(long bytes) {
        return String.format(Locale.ROOT, "%.2f GB", bytes / 1e9);
    }

    static String mb(long bytes) {
        return String.format(Locale.ROOT, "%.0f MB", bytes / 1e6);
    }

    /**
     * Processes the catalog in order, skipping movies already installed so an interrupted run
     * resumes where it stopped.
     */
    private void install() {
        try {
            List<CutscenePack.Movie> catalog = CutscenePack.catalog(this);
            File isoFile = LauncherActivity.findIsoFile(this);
            // Refuses to start without a disc image whose header check passes.
            if (isoFile == null || !DiscCheck.checkHeader(isoFile).ok) {
                done(false, L.t("The HD cutscenes are made from your own North American disc image (GMSE01). Set it first: Settings → GAME → Disc image."));
                return;
            }

            File dir = CutscenePack.dir(this);
            File downloads = CutscenePack.downloadDir(this);
            dir.mkdirs();
            downloads.mkdirs();

            // totalWork covers every movie, installed or not, so the bar starts partly filled on a
            // resumed run. freeNeeded adds each missing movie's target size plus the patch bytes
            // not yet on disk. Example: a 300 MB patch with 150 MB in its .part and a 1 GB target
            // needs 1.15 GB, and headroom adds the largest patch (300 MB) and 200 MiB on top.
            long totalWork = 0, freeNeeded = 0, maxPatch = 0;
            for (CutscenePack.Movie m : catalog) {
                totalWork += m.patchBytes + m.targetBytes;
                if (CutscenePack.installed(this, m)) continue;
                File part = new File(downloads, m.patchFile + ".part");
                long stillPatch = m.patchBytes - part.length()
                    - new File(downloads, m.patchFile).length();
                freeNeeded += m.targetBytes + Math.max(0, stillPatch);
                maxPatch = Math.max(maxPatch, m.patchBytes);
            }
            long headroom = freeNeeded + maxPatch + 200 * 1024 * 1024L;
            if (dir.getUsableSpace() < headroom) {
                done(false, L.t(
                    "Not enough free space in %s: about %s is needed, %s is free.",
                    dir.getAbsolutePath(), gb(headroom), gb(dir.getUsableSpace())));
                return;
            }

            long doneBytes = 0;
            try (LanguagePackBuilder.Disc disc = new LanguagePackBuilder.Disc(isoFile)) {
                int n = 0;
                for (CutscenePack.Movie m : catalog) {
                    n++;
                    // Cancellation is checked before each movie, so a movie already built is never
                    // left half-written by this check.
                    if (mCancel) { done(false, L.t("Cancelled. The installation continues next time from where it stopped.")); return; }
                    long movieBytes = m.patchBytes + m.targetBytes;
                    if (CutscenePack.installed(this, m)) { doneBytes += movieBytes; continue; }

                    String prefix = L.t("Movie %d of %d: %s", n, catalog.size(), m.stem());
                    File patch = new File(downloads, m.patchFile);
                    // Each movie's share of the bar is its patch bytes for the download followed
                    // by its target bytes for the build, both offset by base.
                    final long base = doneBytes;
                    final double total = totalWork;

                    if (!patch.isFile()) download(m, new File(downloads, m.patchFile + ".part"),
                        patch, prefix, base, total);
                    if (mCancel) { done(false, L.t("Cancelled. The installation continues next time from where it stopped.")); return; }

                    status(prefix + "\n" + L.t("Checking the download…"));
                    // The checksum pass gets a progress object that only forwards cancellation; on
                    // a mismatch the patch is deleted so the next run downloads it again.
                    if (!CutscenePack.sha256(patch, cancel()).equals(m.patchSha)) {
                        patch.delete();
                        done(false, L.t(
                            "The download of %s is damaged. It was deleted; please try again.",
                            m.patchFile));
                        return;
                    }

                    status(prefix + "\n" + L.t("Building the HD movie from your disc…"));
                    // The callback is throttled to one bar update per 250 ms and counts build
                    // bytes after this movie's patch share.
                    CutscenePack.apply(disc, m, patch,
                        new File(CutscenePack.thpDir(this), m.name()),
                        new CutscenePack.Progress() {
                            long last;
                            public boolean cancelled() { return mCancel; }
                            public void at(long copied) {
                                long now = System.currentTimeMillis();
                                if (now - last < 250) return;
                                last = now;
                                progress((base + m.patchBytes + copied) / total);
                            }
                        });
                    // The patch is removed only after the movie is built and marked, so a failure
                    // during apply keeps the download for the next attempt.
                    CutscenePack.markChecked(this, m);
                    patch.delete();
                    doneBytes += movieBytes;
                    progress(doneBytes / total);
                    Log.i("Sunshine", "HD cutscene installed: " + m.name());
                }
            }
            // Runs only after every catalog movie is present: writes the marker, removes the
            // download folder and points the setting at the pack directory.
            CutscenePack.writeMarker(this);
            TexturePackActivity.remove(downloads);

            Settings.put(this, "hd_cutscenes", dir.getAbsolutePath());
            done(true, L.t(
                "HD cutscenes installed (%s). They are used the next time the game starts.",
                gb(CutscenePack.size(CutscenePack.thpDir(this)))));
        } catch (Exception e) {
            // Exceptions thrown because of a cancel request are reported as a cancellation, not as
            // a failure.
            done(false, mCancel ? L.t("Cancelled. The installation continues next time from where it stopped.")
                                : L.t("Failed: %s", e.getMessage()));
        }
    }

    /**
     * Progress is weighted by frame counts from the catalog, not by bytes, and movies with an
     * existing MP4 are skipped.
     */
    private void convert() {
        try {
            List<CutscenePack.Movie> catalog = CutscenePack.catalog(this);
            long totalFrames = 0;
            for (CutscenePack.Movie m : catalog) if (streamed(m)) totalFrames += m.frames;

            File dir = mp4Dir(this);
            dir.mkdirs();
            // A fixed 2 GiB is required no matter how many movies remain; gb() prints it in
            // decimal units as "2.15 GB".
            if (dir.getUsableSpace() < 2 * 1024 * 1024 * 1024L) {
                done(false, L.t(
                    "Not enough free space in %s: about %s is needed, %s is free.",
                    dir.getAbsolutePath(), gb(2L * 1024 * 1024 * 1024), gb(dir.getUsableSpace())));
                return;
            }

            // n counts only streamed movies, so "Movie n of total" leaves out the one that is
            // never converted.
            int total = streamedCount(this), n = 0;
            long framesDone = 0, framesBefore = 0, startedMs = System.currentTimeMillis();
            for (CutscenePack.Movie m : catalog) {
                if (!streamed(m)) continue;
                n++;
                if (mCancel) { done(false, L.t("Cancelled. The conversion continues next time from where it stopped.")); return; }
                File mp4 = new File(dir, m.stem() + ".mp4");
                // Already converted frames go into both framesDone and framesBefore, so the time
                // estimate below ignores them.
                if (mp4.isFile()) { framesDone += m.frames; framesBefore += m.frames; continue; }
                File thp = new File(CutscenePack.thpDir(this), m.name());
                // A missing THP aborts the whole job rather than skipping that movie.
                if (!CutscenePack.installed(this, m)) {
                    done(false, L.t("%s of the HD pack is missing. Install the HD cutscenes first.", m.name()));
                    return;
                }

                String prefix = L.t("Movie %d of %d: %s", n, total, m.stem());
                final long base = framesDone;
                final long all = totalFrames;
                final long before = framesBefore;
                CutsceneConvert.convert(thp, mp4, new CutsceneConvert.Progress() {
                    long last;
                    public boolean cancelled() { return mCancel; }
                    // Throttled to one update per 300 ms.
                    public void frame(int done, int frames) {
                        long now = System.currentTimeMillis();
                        if (now - last < 300) return;
                        last = now;
                        double ratio = (base + done) / (double) all;
                        // Remaining work extrapolated from the wall time this run
                        // spent on the frames it encoded, not on earlier runs' movies.
                        double run = (base - before + done) / (double) (all - before);
                        // No estimate is shown until this run has done 1% of its frames, which
                        // avoids wild figures from the first few frames.
                        long left = run > 0.01
                            ? (long) ((now - startedMs) / run * (1 - run) / 60000) : -1;
                        status(prefix + "\n" + L.t("Frame %d of %d", done, frames)
                            + (left >= 0 ? "  ·  " + L.t("about %d min left", left + 1) : ""));
                        progress(ratio);
                    }
                });
                // Advances by the catalog frame count, not by the last frame number reported by
                // the callback.
                framesDone += m.frames;
                Log.i("Sunshine", "HD cutscene converted: " + mp4.getName());
            }

            // Switch playback from the THP pack to the MP4 files.
            Settings.put(this, MP4_SETTING, dir.getAbsolutePath());
            Settings.put(this, "hd_cutscenes", "0");
            done(true, L.t(
                "The HD cutscenes are converted to MP4 (%s) and play from them now.",
                gb(CutscenePack.size(dir))));
        } catch (Exception e) {
            done(false, mCancel ? L.t("Cancelled. The conversion continues next time from where it stopped.")
                                : L.t("Failed: %s", e.getMessage()));
        }
    }

    /**
     * Forwards only the cancel flag and ignores byte counts, for work that has no bar updates of
     * its own.
     */
    private CutscenePack.Progress cancel() {
        return new CutscenePack.Progress() {
            public boolean cancelled() { return mCancel; }
            public void at(long done) {}
        };
    }

    // Streams one patch to disk through a .part file, resuming over
    // a leftover partial from an interrupted run.
    private void download(CutscenePack.Movie m, File part, File patch, String prefix,
            long base, double total) throws IOException {
        String location = m.url;
        // Redirects are followed by hand for up to 8 hops; if every hop redirects, the loop ends
        // and the size check below throws.
        for (int hops = 0; hops < 8; hops++) {
            long resume = part.length();
            HttpURLConnection conn = (HttpURLConnection) new URL(location).openConnection();
            // Manual redirects keep the Range header on each hop, and the Location is resolved
            // against the current URL so relative targets work.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("User-Agent", "sms-android cutscene installer");
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(30000);
            // Asks only for bytes after those already in the .part file; with 1000 bytes on disk
            // the header is "bytes=1000-".
            if (resume > 0) conn.setRequestProperty("Range", "bytes=" + resume + "-");
            int code = conn.getResponseCode();
            if (code / 100 == 3) {
                location = new URL(new URL(location), conn.getHeaderField("Location")).toString();
                conn.disconnect();
                continue;
            }
            // The server has nothing more to send: the .part file is
            // already complete.
            if (code == 416 && resume == m.patchBytes) break;
            // 206 means the server honoured the range and bytes are appended; 200 sends the whole
            // file, so the .part is overwritten and the counter restarts at 0.
            boolean appending = code == 206;
            if (code != 200 && !appending)
                throw new IOException("HTTP " + code);
            if (!appending) resume = 0;

            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(part, appending)) {
                byte[] buffer = new byte[65536];
                long lastUi = 0;
                for (int read; (read = in.read(buffer)) > 0; ) {
                    // Returns without renaming, keeping the partial file for the next run; the
                    // caller checks the flag itself afterwards.
                    if (mCancel) return;
                    out.write(buffer, 0, read);
                    resume += read;
                    long now = System.currentTimeMillis();
                    if (now - lastUi > 250) {
                        lastUi = now;
                        status(prefix + "\n" + L.t(
                            "Downloading… %s of %s", mb(resume), mb(m.patchBytes))
                            + pct(resume, m.patchBytes));
                        progress((base + resume) / total);
                    }
                }
            } finally { conn.disconnect(); }
            // A single successful response ends the loop; a short body is not retried here but
            // caught by the size check.
            break;
        }
        // The rename happens only when the .part has exactly the catalog size; the caller then
        // verifies the hash.
        if (part.length() != m.patchBytes)
            throw new IOException("download incomplete (" + mb(part.length())
                + " of " + mb(m.patchBytes) + ")");
        if (!part.renameTo(patch)) throw new IOException("cannot rename the download");
    }
}
