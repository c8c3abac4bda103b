/*
 * Builds a scrubbed log report and posts it as JSON to the /report endpoint of the server in
 * Ratings.URL. The flow runs from offerAfterProblem, which notices a new crash or freeze file,
 * through ask to either preview or send. Both take the text from build, which cleans it, and
 * prefix a disc line from disc. send does the slow work, building, hashing and posting, on a
 * worker thread and shows the answer on the main thread. The "report_send" preferences hold the
 * time of the newest offered log and cached MD5 sums of disc images.
 */
package io.github.zaltavel.mareshine;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

// Sends the crash / freeze log to the developer, only when the user presses the
// button. Folder and file names are replaced by tags before anything is shown
// or sent; names that identify the game disc stay.
final class ReportSend {
    private ReportSend() {}

    /**
     * Upper bound, in chars, on the report text kept by build; 500 * 1024 = 512000.
     */
    private static final int MAX_CHARS = 500 * 1024;

    /**
     * origin becomes the "reason" field of the report; offerAfterProblem passes "crash" or
     * "freeze". The note is read from the field when a button is pressed, so the preview and the
     * send both use what was typed.
     */
    static void ask(final Activity page, final String origin) {
        final EditText note = new EditText(page);
        note.setHint(L.t("What happened? (optional, e.g. \"opened the Sound tab\")"));
        note.setMinLines(2);
        new DlDialog(page)
                .setTitle(L.t("Send to developer"))
                .setMessage(L.t("Sends the game's log and the latest crash and freeze reports to the developer, with the names of your files and folders taken out. Nothing is sent without this button."))
                .setView(note)
                .setNegativeButton(L.t("Cancel"), null)
                .setNeutralButton(L.t("What is sent?"), (d, w) -> preview(page, origin, note.getText().toString()))
                .setPositiveButton(L.t("Send"), (d, w) -> send(page, origin, note.getText().toString()))
                .show();
    }

    /**
     * disc is called with hash=false so the preview never reads the whole image on the UI thread.
     * Only the display is cut at 20,000 chars; the Send button here rebuilds and sends the full
     * report.
     */
    private static void preview(final Activity page, final String origin, final String note) {
        final String report = build(page);
        if (report == null) { noLog(page); return; }
        String full = disc(page, false) + report;
        ScrollView sv = new ScrollView(page);
        TextView tv = new TextView(page);
        tv.setText(full.length() > 20_000 ? full.substring(0, 20_000) + "\n…" : full);
        tv.setTextSize(11);
        tv.setTypeface(android.graphics.Typeface.MONOSPACE);
        tv.setTextIsSelectable(true);
        sv.addView(tv);
        new DlDialog(page)
                .setTitle(L.t("What is sent?"))
                .setView(sv)
                .setNegativeButton(L.t("Cancel"), null)
                .setPositiveButton(L.t("Send"), (d, w) -> send(page, origin, note))
                .show();
    }

    // Offers to send a crash or freeze report that has not been offered yet:
    // at most one offer per report; on the first check, reports older than
    // three days are skipped.
    private static final String PREFS = "report_send";
    /**
     * A log counts as new only if its modification time is later than this stored value, so each
     * log file leads to at most one offer.
     */
    private static final String OFFERED = "offered_until"; // modification time of the newest offered log

    static void offerAfterProblem(final Activity page) {
        if (Ratings.URL.isEmpty() || !CrashLog.isEnabled(page)) return;
        // Matches crash*.log, anr-*.txt and hang-*.txt; listFiles gives null if the folder is
        // missing, which the next check handles.
        File[] all = CrashLog.dir(page).listFiles((d, n) ->
                (n.startsWith("crash") && n.endsWith(".log"))
                        || ((n.startsWith("anr-") || n.startsWith("hang-")) && n.endsWith(".txt")));
        if (all == null || all.length == 0) return;
        SharedPreferences prefs = page.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        long offered = prefs.getLong(OFFERED, 0);
        File newest = null;
        long newestTime = 0;
        for (File f : all) {
            if (f.lastModified() > newestTime) { newestTime = f.lastModified(); newest = f; }
        }
        // The newest file decides. An older log that appears after a newer one was offered is
        // never offered.
        if (newest == null || newestTime <= offered) return;
        // Stored before the age check, so a log skipped for being old is still marked as offered
        // and will not come up on a later start.
        prefs.edit().putLong(OFFERED, newestTime).apply();
        // Nothing offered yet: skip logs older than three days.
        if (offered == 0 && System.currentTimeMillis() - newestTime > 3 * 24 * 3600_000L) return;
        // Every name not starting with "crash" (anr- and hang- files) counts as a freeze.
        final String kind = newest.getName().startsWith("crash") ? "crash" : "freeze";
        final CharSequence title = newest.getName().startsWith("crash")
                ? L.t("⚠️ The game crashed last time")
                : L.t("⚠️ Mareshine froze last time");
        new DlDialog(page)
                .setTitle(title)
                .setMessage(modWarning(page)
                        + L.t("A report about it was saved. Send it to the developer? It helps to fix this."))
                .setNegativeButton(L.t("Not now"), null)
                .setPositiveButton(L.t("Send…"), (d, w) -> ask(page, kind))
                .show();
    }

    // Warning line for the crash dialogs naming the unapproved mods that are on.
    // Empty when every mod is approved.
    private static String modWarning(final Activity page) {
        // Two trailing newlines keep the warning as its own paragraph above the dialog message.
        java.util.List<String> bad = Mods.unapprovedOn(page);
        return bad.isEmpty() ? "" : L.t(
                "Unsupported mod detected: %s. Switch off mods that are not approved and try again.",
                String.join(", ", bad)) + "\n\n";
    }

    private static void noLog(Activity page) {
        Toast.makeText(page,
                L.t("There is no log yet. Turn on logs, play until the problem happens, then try again."),
                Toast.LENGTH_LONG).show();
    }

    // Logs over MAX_CHARS keep the head and the tail; the middle is left out.
    private static String build(Context ctx) {
        // Any read or clean failure returns null, which callers treat the same as having no log at
        // all.
        try {
            File file = LogShare.collect(ctx);
            if (file == null) return null;
            String text = clean(ctx, new String(java.nio.file.Files.readAllBytes(file.toPath()),
                    java.nio.charset.StandardCharsets.UTF_8));
            // max is the tail length. For example, a 614400-char text gives cut = 102400, marked
            // as "100 KB left out", then 49152 head chars and 462848 tail chars, 512000 kept in
            // all plus the marker line.
            int max = MAX_CHARS - HEAD_CHARS;
            if (text.length() > MAX_CHARS) {
                int cut = text.length() - MAX_CHARS;
                text = text.substring(0, HEAD_CHARS) + "\n\n[report] (" + cut / 1024
                        + " KB left out here)\n\n" + text.substring(text.length() - max);
            }
            return text;
        } catch (Exception e) {
            return null;
        }
    }

    private static final int HEAD_CHARS = 48 * 1024;
    /**
     * Stops at whitespace, quotes, comma, semicolon, closing parenthesis or bracket, so a path
     * inside a quoted or listed value loses only itself.
     */
    private static final java.util.regex.Pattern PATH = java.util.regex.Pattern.compile(
            "(?:/storage|/sdcard|/mnt|/data/user|/data/data|/data/media)/[^\\s\"'`,;)\\]]*");
    private static final java.util.regex.Pattern URI = java.util.regex.Pattern.compile(
            "content://[^\\s\"'`,;)\\]]*");
    /**
     * The first alternative takes a name right after a slash and may include spaces. The second
     * takes a bare name with no separators.
     */
    private static final java.util.regex.Pattern DISC = java.util.regex.Pattern.compile(
            "(?<=/)[^/\\n\"'`]+?\\.(?i:nkit\\.iso|iso|gcm|ciso|rvz|gcz|wbfs|zip|7z|rar)\\b"
                    + "|[^\\s/\"'`,;()\\[\\]]+\\.(?i:nkit\\.iso|iso|gcm|ciso|rvz|gcz|wbfs|zip|7z|rar)\\b");
    /**
     * Names that match this in full are left in the text. All other disc-like names become a tag.
     */
    private static final java.util.regex.Pattern GAME_ID = java.util.regex.Pattern.compile(
            "[A-Z0-9]{6}\\.(?i:iso|gcm|ciso|rvz)|Super Mario Sunshine(?: \\((?:USA|Europe|Japan|Korea|En,Fr,De,Es,It|Rev \\d)\\))*\\.(?i:iso|nkit\\.iso|gcm|ciso|rvz)");
    private static final java.util.regex.Pattern MAIL = java.util.regex.Pattern.compile(
            "[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");

    /**
     * The order matters. The app's own roots become <data> or <app> first, so those paths keep
     * their inner file names instead of collapsing into one <path>. URIs go before PATH so a
     * path-like piece inside a URI does not split it. The note is cleaned with the same method.
     */
    static String clean(Context ctx, String text) {
        String[] roots = { DataDir.get(ctx).getAbsolutePath(), ctx.getFilesDir().getAbsolutePath(),
                ctx.getCacheDir().getAbsolutePath(),
                ctx.getExternalFilesDir(null) != null ? ctx.getExternalFilesDir(null).getAbsolutePath() : null };
        for (int i = 0; i < roots.length; i++) {
            String root = roots[i];
            // Index 0 is DataDir and becomes <data>; the others become <app>. The length check
            // keeps a very short root from replacing common short strings all over the text.
            if (root != null && root.length() >= 4) text = text.replace(roots[i], i == 0 ? "<data>" : "<app>");
        }
        text = URI.matcher(text).replaceAll("<uri>");
        text = PATH.matcher(text).replaceAll("<path>");
        java.util.regex.Matcher m = DISC.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group();
            // quoteReplacement keeps a $ or \ in a kept name from being read as a group reference.
            // Other names keep only their last extension, lowercased: "backup.ISO" becomes
            // "<disc>.iso".
            m.appendReplacement(sb, GAME_ID.matcher(name).matches()
                    ? java.util.regex.Matcher.quoteReplacement(name)
                    : "<disc>." + name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        }
        m.appendTail(sb);
        return MAIL.matcher(sb.toString()).replaceAll("<mail>");
    }

    // What disc the log belongs to. Without an active mod the cached SHA-1 of
    // the image is compared with Redump; with one the image's MD5 goes along,
    // computed only when sending.
    private static String disc(Context ctx, boolean hash) {
        Mods.Mod game = Mods.activeGame(ctx);
        // With no active mod, the image comes from LauncherActivity's search instead.
        File iso = game != null ? game.image() : LauncherActivity.findIsoFile(ctx);
        if (iso == null || !iso.isFile()) return "";
        if (game == null) {
            // Only the cached SHA-1 is used here; nothing is hashed.
            String sha = DiscCheck.cachedSha1(ctx, iso);
            return "[report] disc sha1 " + (sha == null ? "(not checked)"
                    : sha + (DiscCheck.REDUMP_SHA1.equals(sha)
                    ? " (matches Redump)" : " (DIFFERS from Redump)"))
                    + ", " + iso.length() + " bytes\n\n";
        }
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        // Path, size and modification time together form the key, so a replaced or changed image
        // is hashed anew rather than matched to an old sum.
        String key = "disc_md5_" + iso.getAbsolutePath() + "_" + iso.length() + "_" + iso.lastModified();
        String sum = prefs.getString(key, null);
        if (sum == null && hash) {
            try (InputStream in = new java.io.FileInputStream(iso)) {
                java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
                // The image is read in 1 MiB blocks, and each byte is formatted as two hex digits,
                // 32 in all for MD5.
                byte[] buf = new byte[1 << 20];
                for (int n; (n = in.read(buf)) > 0;) md.update(buf, 0, n);
                StringBuilder hex = new StringBuilder();
                for (byte b : md.digest()) hex.append(String.format("%02x", b));
                sum = hex.toString();
                prefs.edit().putString(key, sum).apply();
            } catch (Exception e) {
                // A read failure is reported but not cached, so the next send tries again.
                sum = "unreadable";
            }
        }
        // In the preview an image not hashed yet shows the placeholder instead of a sum.
        return "[report] disc md5 " + (sum != null ? sum : "(read when sending)")
                + ", " + iso.length() + " bytes\n\n";
    }

    private static void send(final Activity page, final String origin, final String note) {
        // The application context is used on the worker thread, since build, disc and clean only
        // need files and preferences.
        final Context app = page.getApplicationContext();
        android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());
        Toast.makeText(page, L.t("Sending…"), Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            String report = build(app);
            String result;
            boolean ok;
            if (report == null) {
                result = L.t("There is no log yet. Turn on logs, play until the problem happens, then try again.");
                ok = false;
            } else {
                report = disc(app, true) + report; // hashing the image takes a while, so it happens after the button
                try {
                    JSONObject body = new JSONObject()
                            .put("version", CrashLog.BuildConfigInfo.version(app))
                            .put("device", Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + ")")
                            .put("android", Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")")
                            .put("reason", origin)
                            .put("note", clean(app, note.trim()))
                            .put("log", report);
                    // A reply without "id" gives an empty code in the message, since optString
                    // defaults to "".
                    String id = new JSONObject(post(Ratings.URL + "/report", body.toString()))
                            .optString("id");
                    result = L.t("Thank you! The report was sent.") + "\n\n"
                            + L.t("Report code:") + " " + id + "\n\n"
                            + L.t("If you opened an issue on GitHub, you can add this code to it.");
                    ok = true;
                } catch (IOException e) {
                    // post throws "HTTP <code>" for every status of 400 or above, so the text
                    // check picks out the server's rate limit.
                    result = e.getMessage() != null && e.getMessage().contains("429")
                            ? L.t("Too many reports in a short time. Please try again in an hour.")
                            : L.t("The report could not be sent. Check the internet connection and try again.");
                    ok = false;
                } catch (Exception e) {
                    result = L.t("The report could not be sent. Check the internet connection and try again.");
                    ok = false;
                }
            }
            final String shown = result;
            final boolean success = ok;
            // The result is built on the worker thread and only shown here on the main looper.
            ui.post(() -> {
                // The activity may be gone by the time the answer arrives; then
                // a toast is shown instead of a dialog.
                if (page.isFinishing() || page.isDestroyed()) {
                    Toast.makeText(app, shown, Toast.LENGTH_LONG).show();
                    return;
                }
                new DlDialog(page)
                        .setTitle(success ? L.t("Report sent") : L.t("Send to developer"))
                        .setMessage(shown)
                        .setPositiveButton(L.t("OK"), null)
                        .show();
            });
        }, "report-send").start();
    }

    private static String post(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setConnectTimeout(10000);
        c.setReadTimeout(30000);
        c.setRequestProperty("User-Agent", "Mareshine");
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        byte[] bytes = body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // Fixed-length mode sends the body with a known length instead of buffering or chunking
        // it.
        c.setFixedLengthStreamingMode(bytes.length);
        try (java.io.OutputStream out = c.getOutputStream()) {
            out.write(bytes);
        }
        int code = c.getResponseCode();
        try {
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                // Error replies are never read. The status code alone becomes the exception
                // message that send inspects.
                if (code >= 400) throw new IOException("HTTP " + code);
                java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                for (int n; (n = in.read(buf)) > 0;) b.write(buf, 0, n);
                return b.toString("UTF-8");
            }
        } finally {
            c.disconnect();
        }
    }
}
