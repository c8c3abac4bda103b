package io.github.zaltavel.mareshine;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.LongConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The winter decorations of the frame.
 *
 * The links, sizes and SHA-256 values are listed in the asset
 * "winter-frame.json"; the files are fetched into dir() and checked against
 * them.
 */
final class WinterFrame {
    static final class Item {
        String name;
        String url;
        String sha256;
        long size;
    }

    private WinterFrame() { }

    /** The folder the decoration files are kept in. */
    static File dir(Context ctx) {
        return new File(CutscenePack.dir(ctx), "winter");
    }

    static List<Item> list(Context ctx) {
        List<Item> out = new ArrayList<>();
        try (InputStream in = ctx.getAssets().open("winter-frame.json")) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[16384];
            // Reads until read() returns -1. With a non-empty buffer, a return of 0 cannot happen.
            for (int n; (n = in.read(b)) > 0;) buf.write(b, 0, n);
            JSONArray files = new JSONObject(buf.toString("UTF-8")).getJSONArray("files");
            for (int i = 0; i < files.length(); i++) {
                JSONObject o = files.getJSONObject(i);
                Item it = new Item();
                it.name = o.getString("name");
                it.url = base(ctx, o.getString("url"));
                // Lower-cased here because fetch() compares with sha256() by exact string
                // equality.
                it.sha256 = o.getString("sha256").toLowerCase(Locale.ROOT);
                // A missing size gives 0, which skips the length check and uses the 16 MiB cap.
                it.size = o.optLong("size");
                // the name is checked so nothing gets out of the folder
                if (it.name.matches("overlay[A-Za-z0-9_]*\\.png") && it.sha256.length() == 64) out.add(it);
            }
        } catch (Exception e) { /* it stays empty */ }
        return out;
    }

    /**
     * Dev builds only: a non-empty SMS_PLUGIN_BASE setting replaces everything
     * before the file name of the url.
     */
    static String base(Context ctx, String url) {
        // Outside versions containing "dev", the listed link is always used unchanged.
        if (!CrashLog.BuildConfigInfo.version(ctx).contains("dev")) return url;
        String base = Settings.read(ctx).getOrDefault("SMS_PLUGIN_BASE", "").trim();
        if (base.isEmpty()) return url;
        if (!base.endsWith("/")) base = base + '/';
        // A base "a/b" and a url ending in "/overlay.png" give "a/b/overlay.png".
        return base + url.substring(url.lastIndexOf('/') + 1);
    }

    /** Whether every listed file is present, with the listed size where one is given. */
    static boolean complete(Context ctx) {
        List<Item> files = list(ctx);
        if (files.isEmpty()) return false; // no list means nothing to show
        for (Item f : files) {
            File file = new File(dir(ctx), f.name);
            // This checks only presence and size, not the hash. A size of 0 skips the length
            // check.
            if (!file.isFile() || f.size > 0 && file.length() != f.size) return false;
        }
        return true;
    }

    // never two at once
    private static volatile boolean sRunning;

    /**
     * Fetches the decorations in the background if winter is on or the winter
     * frame style is chosen, and they are not complete yet.
     */
    static void fetchIfNeeded(Context ctx) {
        final Context app = ctx.getApplicationContext();
        boolean wanted = Winter.on(Settings.read(app)) || CutscenePack.frameStyle(app).equals("winter");
        if (sRunning || !wanted || complete(app)) return;
        sRunning = true;
        new Thread(() -> {
            // The flag is cleared even when fetch() throws, so a later call can retry.
            try { fetch(app); } finally { sRunning = false; }
        }, "winter-frame").start();
    }

    /** Returns true if every file is in its place at the end. */
    static boolean fetch(Context ctx) {
        File d = dir(ctx);
        if (!d.isDirectory() && !d.mkdirs()) return false;
        boolean ok = true;
        for (Item f : list(ctx)) {
            // files which already match their hash are kept
            File file = new File(d, f.name);
            // sha256() gives null for a missing file, which never equals a listed hash.
            if (f.sha256.equals(sha256(file))) continue;
            // The download goes to ".part", so the final name only ever holds a verified file.
            File part = new File(d, f.name + ".part");
            try {
                download(f.url, part, f.size);
                if (!f.sha256.equals(sha256(part))) throw new IOException("SHA-256 differs");
                // The old file is removed so the verified part can take its name.
                file.delete();
                if (!part.renameTo(file)) throw new IOException("cannot move to " + file);
                Log.i("Mareshine", "winter frame: " + f.name + " fetched");
            } catch (IOException e) {
                Log.i("Mareshine", "winter frame: " + f.name + " not fetched ("
                        + e.getMessage() + ")");
                // Any failure removes the partial file. The other items are still tried.
                part.delete();
                ok = false;
            }
        }
        return ok;
    }

    static void download(String url, File to, long expected) throws IOException {
        download(url, to, expected, null);
    }

    /** The same, handing the byte count of each chunk written to progress. */
    static void download(String url, File to, long expected, LongConsumer progress) throws IOException {
        // 16L << 20 is 16777216 bytes.
        long cap = expected > 0 ? expected : 16L << 20; // never more room than promised
        // Up to 8 hops, so a redirect loop ends in an IOException.
        for (int hops = 0; hops < 8; hops++) {
            URLConnection conn = new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            HttpURLConnection http = conn instanceof HttpURLConnection ? (HttpURLConnection) conn : null;
            try {
                if (http != null) {
                    http.setInstanceFollowRedirects(false); // redirects are followed by hand, see below
                    http.setRequestProperty("User-Agent", "Mareshine");
                    int code = http.getResponseCode();
                    if (code / 100 == 3) {
                        // The Location header may be relative and is resolved against the current
                        // url.
                        url = new URL(new URL(url), http.getHeaderField("Location")).toString();
                        continue;
                    }
                    // A connection that is not HTTP has no status and is read directly.
                    if (code != 200) throw new IOException("HTTP " + code);
                }
                long got = 0;
                try (InputStream in = conn.getInputStream();
                     OutputStream out = new FileOutputStream(to)) {
                    byte[] b = new byte[65536];
                    for (int n; (n = in.read(b)) > 0;) {
                        // Counted before writing, so an oversized response stops at the first
                        // chunk that exceeds the cap.
                        if ((got += n) > cap) throw new IOException("larger than expected");
                        out.write(b, 0, n);
                        // progress receives the chunk size, not the running total.
                        if (progress != null) progress.accept(n);
                    }
                }
                return;
            } finally {
                // This also runs on a redirect hop, because the continue passes through the
                // finally.
                if (http != null) http.disconnect();
            }
        }
        throw new IOException("too many redirects");
    }

    static String sha256(File f) {
        if (f == null || !f.isFile()) return null;
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] b = new byte[65536];
            for (int n; (n = in.read(b)) > 0;) md.update(b, 0, n);
            return CutscenePack.hex(md.digest());
        } catch (Exception e) {
            return null;
        }
    }
}
