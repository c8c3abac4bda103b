/*
 * Installs one downloadable texture pack, chosen by an intent extra, and shows its progress on a
 * screen built in code. A background thread runs run(), which checks free space, downloads the
 * archive with resume support, verifies its MD5 when one is known, unpacks it into a staging
 * directory, and swaps that into the textures directory in one rename. The worker reports to the
 * UI through status(), progress() and done(), and the UI stops it through the volatile mCancel
 * flag. installedPack() and extrasInstalled() read back the marker files that run() writes after a
 * successful install.
 */
package io.github.zaltavel.mareshine;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

/** Downloads, verifies and unpacks the HD texture packs into textures/
 *  and turns HD textures on. Downloads resume where they stopped. */
public class TexturePackActivity extends AppActivity {

    /**
     * Written into the install dir after a successful install; its first line holds the pack id
     * that installedPack() reads back, and the leading dot makes hasFiles() skip it.
     */
    static final String PACK_MARKER = ".sms-pack";

    /** A texture pack: what to download and where it lands. */
    static final class Pack {
        final String label;
        final String url;
        final String file;     // name under textures/.downloads
        final long size;       // compressed, bytes
        final long unpacked;   // uncompressed, bytes (space needed)
        /**
         * With null, run() skips the checksum step entirely.
         */
        final String md5;      // may be null (nothing to check against)
        final String installDir; // under textures/
        Pack(String label, String url, String file, long size, long unpacked,
                String md5, String installDir) {
            this.label = label; this.url = url; this.file = file;
            this.size = size; this.unpacked = unpacked; this.md5 = md5;
            this.installDir = installDir;
        }
    }

    /**
     * Has no MD5, so a download of the right length is accepted unchecked; it shares installDir
     * with P4K, so installing either replaces the other.
     */
    static final Pack P1080 = new Pack("HD texture pack (1080p)",
            "https://github.com/qashto/Super_Mario_Sunshine_UHD_Texture_Pack/releases/download/2.1.1/GMS_1080.zip",
            "GMS_1080.zip", 155892294L, 684047357L, null, "GMS");
    /**
     * The only pack unpacked with unpack7z(), which keeps just the GMS/Textures/GMS/ subtree.
     */
    static final Pack P4K = new Pack("Ultra HD texture pack (4K)",
            "https://github.com/qashto/Super_Mario_Sunshine_UHD_Texture_Pack/releases/download/2.1.1/GMS.7z",
            "GMS.7z", 986431331L, 3218563135L,
            "274985dba9214b857b3e5605d2ee49b2", "GMS");
    /**
     * Uses its own installDir, so it can sit next to whichever main pack is installed.
     */
    static final Pack EXTRAS = new Pack("HD texture extras v1.1.1",
            "https://github.com/chasem-dev/sms-hd-texture-extras/releases/download/v1.1.1/"
                    + "sms-hd-texture-extras-1.1.1.zip",
            "sms-hd-texture-extras-1.1.1.zip", 64196311L, 64158183L,
            "a658c43cce0751e585e991f8563e5f41", "sms-hd-texture-extras");
    /**
     * The extras marker holds the release MD5 rather than a job id; extrasInstalled() only checks
     * that it exists.
     */
    static final String EXTRAS_MARKER = ".release";

    /** Intent extra naming the pack to install: JOB_1080, JOB_4K or
     *  JOB_EXTRAS. */
    public static final String EXTRA_JOB = "job";
    public static final String JOB_4K = "4k";
    public static final String JOB_EXTRAS = "extras";

    /**
     * Also the id written into PACK_MARKER for the 1080p pack, which is how installedPack() can
     * return it.
     */
    public static final String JOB_1080 = "1080";

    /** The installed pack id as written in its marker, or "custom" when
     *  there are other textures; null without textures. */
    static String installedPack(Context context) {
        // Both main packs install into the same directory, so looking under P1080.installDir
        // covers the 4K pack as well.
        File installed = new File(DataDir.texturesDir(context), P1080.installDir);
        File marker = new File(installed, PACK_MARKER);
        if (marker.isFile()) {
            try (BufferedReader in = new BufferedReader(new FileReader(marker))) {
                String id = in.readLine();
                if (id != null) return id.trim();
            } catch (IOException ignored) { // unreadable: fall through to custom
            }
        }
        // Reached when there is no readable marker or it is empty; textures found anywhere else,
        // including an unmarked GMS dir, count as "custom", while the extras dir is left out of
        // the search.
        return hasFiles(DataDir.texturesDir(context),
                EXTRAS.installDir) ? "custom" : null;
    }

    static boolean extrasInstalled(Context context) {
        return new File(new File(DataDir.texturesDir(context), EXTRAS.installDir),
                EXTRAS_MARKER).isFile();
    }

    /** Whether there are .png or .dds textures anywhere under dir,
     *  skipping hidden entries and the entry named skip. */
    private static boolean hasFiles(File dir, String skip) {
        File[] children = dir.listFiles();
        // listFiles() gives null when dir is missing or not a directory, which counts as having no
        // textures.
        if (children == null) return false;
        for (File child : children) {
            String name = child.getName();
            if (name.startsWith(".") || name.equals(skip)) continue;
            if (child.isFile() && (name.endsWith(".png") || name.endsWith(".dds"))) return true;
            // Recursive calls pass null for skip, so the skip name only applies at the top level.
            if (child.isDirectory() && hasFiles(child, null)) return true;
        }
        return false;
    }

    /**
     * Deletes depth-first, because File.delete() only removes a directory once it is empty; failed
     * deletions are not reported.
     */
    static void remove(File target) {
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children != null) for (File child : children) remove(child);
        }
        target.delete();
    }

    private int dpToPx(int dp) {
        // For example, 32 dp at a density of 2.0 gives 64 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private ProgressBar bar;
    private TextView tvTitle, tvStatus;
    private Button btnCancel;
    /**
     * Written by the UI thread when Cancel is pressed and polled by the worker between buffers or
     * entries, hence volatile.
     */
    private volatile boolean mCancel;
    private Thread mWorker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.init(this);
        // A long download or unpack must not be interrupted by the
        // screen switching off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A missing or unknown job falls back to the 1080p pack.
        String job = getIntent().getStringExtra(EXTRA_JOB);
        // For example, a job of "4k" selects P4K, "extras" selects EXTRAS, and null or anything
        // else selects P1080.
        final Pack pack = JOB_4K.equals(job) ? P4K
                : JOB_EXTRAS.equals(job) ? EXTRAS : P1080;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0A1B30);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundResource(R.drawable.dl_panel);
        box.setPadding(dpToPx(32), dpToPx(24), dpToPx(32), dpToPx(24));
        FrameLayout.LayoutParams boxParams = new FrameLayout.LayoutParams(
                dpToPx(640), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        root.addView(box, boxParams);

        tvTitle = new TextView(this);
        tvTitle.setText(L.t(pack.label).toUpperCase(Locale.getDefault()));
        tvTitle.setTextColor(0xFFFFC531);
        tvTitle.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        tvTitle.setTextSize(22);
        box.addView(tvTitle);

        tvStatus = new TextView(this);
        tvStatus.setTextColor(0xFFF4F8FF);
        tvStatus.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        tvStatus.setTextSize(17);
        tvStatus.setPadding(0, dpToPx(12), 0, dpToPx(12));
        box.addView(tvStatus);

        bar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        bar.setProgressTintList(ColorStateList.valueOf(0xFFFFC531));
        box.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(18)));

        btnCancel = new Button(this);
        btnCancel.setText(L.t("Cancel"));
        btnCancel.setTextColor(0xFFF4F8FF);
        btnCancel.setBackgroundResource(R.drawable.dl_row);
        btnCancel.setStateListAnimator(null); // no elevation shadow
        LinearLayout.LayoutParams buttons = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buttons.gravity = Gravity.END;
        buttons.topMargin = dpToPx(16);
        box.addView(btnCancel, buttons);
        // While the worker is alive this only raises the flag and lets the worker stop at its next
        // check; once it has ended, the same button closes the screen.
        btnCancel.setOnClickListener(v -> {
            if (mWorker != null && mWorker.isAlive()) {
                mCancel = true;
                btnCancel.setEnabled(false);
                status(L.t("Cancelling… (the download continues next time from where it stopped)"));
            } else {
                finish();
            }
        });

        setContentView(root);
        btnCancel.requestFocus();

        // Started last, after every view exists, because the worker posts to tvStatus and bar
        // straight away.
        mWorker = new Thread(() -> run(pack), "texture-pack");
        mWorker.start();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same cancel-or-close logic as the button, so it never leaves a
        // worker running unflagged.
        btnCancel.performClick();
    }

    private void status(String text) {
        runOnUiThread(() -> tvStatus.setText(text));
    }

    private void progress(double fraction) {
        // The bar's max is 1000, so a fraction of 0.5 shows as 500 and finer steps than whole
        // percent are visible.
        runOnUiThread(() -> bar.setProgress((int) Math.round(fraction * 1000)));
    }

    private void done(boolean ok, String text) {
        runOnUiThread(() -> {
            tvStatus.setText(text);
            btnCancel.setEnabled(true);
            btnCancel.setText(L.t(ok ? "Done" : "Close"));
            if (ok) {
                bar.setProgress(1000);
                // A changed pack is only picked up when the game starts.
                setResult(RESULT_OK);
                // Closes automatically after 1.5 s, unless the user has already closed the screen.
                tvStatus.postDelayed(() -> {
                    if (!isFinishing()) finish();
                }, 1500);
            }
        });
    }

    private static String formatGb(long bytes) {
        // For example, 1049654851 bytes prints as "1.05 GB" in decimal gigabytes, independent of
        // the device locale.
        return String.format(Locale.ROOT, "%.2f GB", bytes / 1e9);
    }

    private static String formatMb(long bytes) {
        // For example, 155892294 bytes prints as "156 MB".
        return String.format(Locale.ROOT, "%.0f MB", bytes / 1e6);
    }

    private void run(Pack pack) {
        File texturesDir = DataDir.texturesDir(this);
        File downloadsDir = new File(texturesDir, ".downloads");
        //noinspection ResultOfMethodCallIgnored
        downloadsDir.mkdirs();
        File downloadedFile = new File(downloadsDir, pack.file);
        File partFile = new File(downloadsDir, pack.file + ".part");
        try {
            // Disk space: the unpacked size, what's left of the
            // compressed download and 200 MB of slack.
            long inProgress = downloadedFile.length() + partFile.length();
            // For a fresh 1080p install: 684047357 unpacked + 155892294 still to download +
            // 209715200 slack (200 << 20) = 1049654851 bytes, shown as "1.05 GB". A completed
            // download adds nothing for the compressed part.
            long needed = pack.unpacked
                    + (downloadedFile.length() == pack.size ? 0 : pack.size - inProgress)
                    + (200L << 20);
            if (texturesDir.getUsableSpace() < needed) {
                done(false, L.t(
                        "Not enough free space in %s: about %s is needed, %s is free.",
                        texturesDir.getAbsolutePath(),
                        formatGb(needed), formatGb(texturesDir.getUsableSpace())));
                return;
            }
            // A file already at the exact pack size is treated as downloaded and goes straight to
            // verification.
            if (downloadedFile.length() != pack.size) download(pack, partFile, downloadedFile);
            // download() returns quietly when cancelled, so this check turns that into a message;
            // the .part file is kept for the next resume.
            if (mCancel) {
                done(false, L.t("Cancelled. The download continues next time from where it stopped."));
                return;
            }
            // Verify the compressed file.
            if (pack.md5 != null) {
                status(L.t("Checking the download…"));
                String actual = md5(downloadedFile);
                if (!pack.md5.equalsIgnoreCase(actual)) {
                    // A damaged file is deleted so that the next attempt downloads it from scratch
                    // instead of resuming onto bad data.
                    downloadedFile.delete();
                    done(false, L.t("The download is damaged (MD5 %s). It was deleted; please try again.", actual));
                    return;
                }
            }
            // Staging dir: the pack is only moved into place complete,
            // so a cancel never leaves the textures dir half unpacked.
            // From the 7z only GMS/Textures/GMS/ is taken.
            File stagingDir = new File(downloadsDir, "stage-" + pack.installDir);
            // Clears leftovers from an earlier cancelled or failed unpack before reusing the name.
            remove(stagingDir);
            //noinspection ResultOfMethodCallIgnored
            stagingDir.mkdirs();
            if (pack == P4K) {
                unpack7z(downloadedFile, stagingDir,
                        "GMS/Textures/GMS/");
            } else {
                unzip(downloadedFile, stagingDir, pack.unpacked);
            }
            // Both unpackers also return quietly on cancel, leaving a partial staging dir that is
            // removed here.
            if (mCancel) {
                remove(stagingDir);
                done(false, L.t("Cancelled."));
                return;
            }
            File installDir = new File(texturesDir, pack.installDir);
            status(L.t("Installing…"));
            // The old pack is deleted before the rename; if the rename then fails, the textures
            // dir has no pack until a retry.
            remove(installDir);
            if (!stagingDir.renameTo(installDir))
                throw new IOException("cannot move the pack to " + installDir);
            try (FileWriter marker = new FileWriter(new File(installDir,
                    pack == EXTRAS ? EXTRAS_MARKER : PACK_MARKER))) {
                // The extras marker records the release's MD5; packs
                // record their id ("1080", "4k").
                marker.write(pack == EXTRAS ? pack.md5
                        : pack == P4K ? JOB_4K : JOB_1080);
            }
            // The compressed download is no longer needed.
            downloadedFile.delete();
            // Turn HD textures on.
            Settings.put(this, "SMS_HD_TEXTURES", "1");
            done(true, L.t(
                    "%s installed (%s).\n\nIt is used the next time the game starts.",
                    L.t(pack.label), formatGb(pack.unpacked)));
        } catch (Exception e) {
            // Any error, including one thrown while the user was cancelling, ends here; the
            // message depends on whether the cancel flag was set.
            done(false, L.t(mCancel ? "Cancelled: %s" : "Failed: %s", e.getMessage()));
        }
    }

    /** Downloads into partFile, resuming with a Range request from what
     *  is already there, and renames it to targetFile once complete.
     *  Redirects are followed by hand, at most 8. */
    private void download(Pack pack, File partFile, File targetFile) throws IOException {
        String url = pack.url;
        // Each pass makes one request; redirects use up passes, so after 8 redirects in a row the
        // loop ends and the length check below fails.
        for (int redirects = 0; redirects < 8; redirects++) {
            // Read on each pass, so a resumed request always starts where the file on disk ends.
            long offset = partFile.length();
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "sms-android texture installer");
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(30000);
            if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
            int code = connection.getResponseCode();
            if (code / 100 == 3) {
                // Location is resolved against the current URL, so a relative redirect target also
                // works.
                url = new URL(new URL(url), connection.getHeaderField("Location")).toString();
                connection.disconnect();
                continue;
            }
            // 416 means the range starts at or past the end; when the part file already holds the
            // full size, the download is simply complete.
            if (code == 416 && offset == pack.size) break; // already complete
            boolean resuming = code == 206;
            if (code != 200 && code != 206)
                throw new IOException("HTTP " + code);
            // A 200 reply to a ranged request means the server sent the whole file, so the count
            // starts at zero and the file is overwritten instead of appended to.
            long done = resuming ? offset : 0;
            try (InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(partFile, resuming)) {
                byte[] buffer = new byte[1 << 16];
                long nextTickMs = 0;
                for (int read; (read = in.read(buffer)) > 0; ) {
                    if (mCancel) return;
                    out.write(buffer, 0, read);
                    done += read;
                    long now = System.currentTimeMillis();
                    // Limits UI updates to about four a second, whatever the buffer rate.
                    if (now - nextTickMs > 250) {
                        nextTickMs = now;
                        status(L.t("Downloading… %s of %s", formatMb(done), formatMb(pack.size))
                                + pct(done, pack.size));
                        progress((double) done / pack.size);
                    }
                }
            } finally {
                connection.disconnect();
            }
            // Any non-redirect reply either completes the file or fails; a short transfer is not
            // retried in the same call.
            if (partFile.length() == pack.size) break;
            throw new IOException("download incomplete (" + formatMb(partFile.length())
                    + " of " + formatMb(pack.size) + ")");
        }
        if (partFile.length() != pack.size)
            throw new IOException("download incomplete (" + formatMb(partFile.length())
                    + " of " + formatMb(pack.size) + ")");
        // Only a full-size file gets the final name, which is how run() tells a finished download
        // from a partial one.
        if (!partFile.renameTo(targetFile)) throw new IOException("cannot rename the download");
    }

    private static String md5(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[1 << 20];
            for (int n; (n = in.read(buf)) > 0; ) digest.update(buf, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lowercase hex digits, e.g. a byte of -1 gives "ff"; run() compares
        // case-insensitively.
        for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
        return hex.toString();
    }

    private void unzip(File zipFile, File textureDir, long totalSize) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            byte[] buffer = new byte[1 << 16];
            long done = 0, nextTickMs = 0;
            // Cancel is checked only between entries, so a large entry is finished before the
            // unzip stops.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (mCancel) return;
                // Entry names go through safeChild(), so none can be written outside textureDir.
                File output = safeChild(textureDir, entry.getName());
                if (entry.isDirectory()) {
                    //noinspection ResultOfMethodCallIgnored
                    output.mkdirs();
                    continue;
                }
                //noinspection ResultOfMethodCallIgnored
                output.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(output)) {
                    for (int read; (read = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, read);
                        done += read;
                    }
                }
                // Progress is updated once per finished entry, so a single large entry shows no
                // movement until it ends.
                long now = System.currentTimeMillis();
                if (now - nextTickMs > 250) {
                    nextTickMs = now;
                    status(L.t("Unpacking… %s of %s", formatMb(done), formatMb(totalSize))
                            + pct(done, totalSize));
                    progress((double) done / totalSize);
                }
            }
        }
    }

    /** Unpacks only the entries under root from the 7z archive, with
     *  root stripped from their paths. */
    private void unpack7z(File z7File, File textureDir, String root) throws IOException {
        // Progress counts unpacked bytes against the 4K pack's unpacked size.
        long totalSize = P4K.unpacked;
        try (SevenZFile in = SevenZFile.builder().setFile(z7File).get()) {
            byte[] buffer = new byte[1 << 16];
            long done = 0, nextTickMs = 0;
            for (SevenZArchiveEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (mCancel) return;
                // Backslash separators are normalized so the prefix test works on names stored
                // either way.
                String name = entry.getName().replace('\\', '/');
                // Skips entries outside root and the root entry itself. For example,
                // "GMS/Textures/GMS/a.png" becomes "a.png" below.
                if (!name.startsWith(root) || name.length() == root.length()) continue;
                File output = safeChild(textureDir, name.substring(root.length()));
                if (entry.isDirectory()) {
                    //noinspection ResultOfMethodCallIgnored
                    output.mkdirs();
                    continue;
                }
                //noinspection ResultOfMethodCallIgnored
                output.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(output)) {
                    for (int read; (read = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, read);
                        done += read;
                        // Unlike unzip(), progress updates inside an entry, so long entries still
                        // move the bar.
                        long now = System.currentTimeMillis();
                        if (now - nextTickMs > 250) {
                            nextTickMs = now;
                            status(L.t("Unpacking… %s of %s (this takes a while)", formatMb(done), formatMb(totalSize))
                                    + pct(done, totalSize));
                            progress((double) done / totalSize);
                        }
                    }
                }
            }
        }
    }

    private static File safeChild(File root, String name) throws IOException {
        File child = new File(root, name);
        // Compares canonical paths, so ".." and links are resolved first. For example, "a/../../x"
        // under /t/stage resolves to /t/x and is rejected, while the root itself is allowed.
        if (!child.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)
                && !child.getCanonicalPath().equals(root.getCanonicalPath()))
            throw new IOException("bad path in archive: " + name);
        return child;
    }
}
