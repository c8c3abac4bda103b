package io.github.zaltavel.mareshine;

import android.content.Context;
import android.os.Build;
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
import java.util.Locale;

import org.json.JSONObject;

/** Native plugins of mods: finding, staging, and fetching them with a SHA-256
 *  check. */
final class ModPlugin {
    private ModPlugin() {}

    /** The mod's lib*.so for the first supported ABI of this device that has one.
     *  Null when the mod has no native code. */
    static File find(Mods.Mod mod) {
        if (mod == null || mod.dir == null) return null;
        // SUPPORTED_ABIS is in the device's order of preference, so the most preferred ABI with a
        // library wins.
        for (String abi : Build.SUPPORTED_ABIS) {
            File[] libs = new File(mod.dir, "plugin/" + abi)
                    .listFiles((dir, name) -> name.startsWith("lib") && name.endsWith(".so"));
            // listFiles is null when the directory is missing. It gives no order, so with several
            // libraries the one returned is arbitrary.
            if (libs != null && libs.length > 0) return libs[0];
        }
        return null;
    }

    /** Copy the plugin into the app's files directory (an unchanged copy is
     *  reused) and return the copy's path, or null on failure. */
    static String prepare(Context context, Mods.Mod mod) {
        File source = find(mod);
        if (source == null) return null;

        File dir = new File(context.getFilesDir(), "plugins/" + mod.id);
        File dest = new File(dir, source.getName());

        // Length plus modification time stand for "unchanged". This works because the copy's time
        // is set to the source's below.
        if (dest.isFile() && dest.length() == source.length()
                && dest.lastModified() == source.lastModified())
            return dest.getAbsolutePath();

        if (!dir.isDirectory() && !dir.mkdirs()) return null;

        // The copy goes to a .tmp file and is renamed, so dest never holds a partial copy.
        File tmp = new File(dir, dest.getName() + ".tmp");
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(tmp)) {
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
        } catch (IOException e) {
            tmp.delete();
            return null;
        }

        if (!tmp.renameTo(dest)) {
            tmp.delete();
            return null;
        }
        // If this fails, the times differ and the next call copies again.
        dest.setLastModified(source.lastModified());
        return dest.getAbsolutePath();
    }

    /** One entry of plugins.json: a plugin file for one ABI, with its URL,
     *  expected SHA-256 and size. */
    static final class Known {
        final String id, abi, url, sha256;
        final long size;

        Known(String id, String abi, String url, String sha256, long size) {
            this.id = id;
            this.abi = abi;
            this.url = url;
            this.sha256 = sha256;
            this.size = size;
        }

        File file(File dir) { return new File(dir, "plugin/" + abi + "/lib" + id + ".so"); }
    }

    /** The entry of assets/plugins.json for this plugin and the first supported
     *  ABI that has a URL and a SHA-256; null when there is none.
     *  SMS_PLUGIN_BASE overrides the host and is honoured only on dev builds. */
    static Known known(Context context, String id) {
        try (InputStream in = context.getAssets().open("plugins.json")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];

            for (int read; (read = in.read(chunk)) > 0; ) buffer.write(chunk, 0, read);

            JSONObject entry = new JSONObject(buffer.toString("UTF-8")).optJSONObject(id);
            JSONObject files = entry == null ? null : entry.optJSONObject("files");
            if (files == null) return null;

            for (String abi : Build.SUPPORTED_ABIS) {
                JSONObject file = files.optJSONObject(abi);
                if (file == null) continue;

                String url = file.optString("url");
                // The hash is lowercased to compare against sha256(), which emits lowercase hex.
                // 64 chars is 32 bytes.
                String sha256 = file.optString("sha256").toLowerCase(Locale.ROOT);
                if (url.isEmpty() || sha256.length() != 64) continue;

                return new Known(id, abi, base(context, url),
                        sha256, file.optLong("size"));
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String base(Context context, String url) {
        if (!CrashLog.BuildConfigInfo.version(context).contains("dev"))
            return url;

        String base = Settings.read(context).getOrDefault("SMS_PLUGIN_BASE", "").trim();
        if (base.isEmpty()) return url;
        if (!base.endsWith("/")) base += "/";
        // Only the file name of the original URL is kept. For example ".../dir/libfoo.so" with
        // base "X" becomes "X/libfoo.so".
        return base + url.substring(url.lastIndexOf('/') + 1);
    }

    /** True when a known plugin for this device is missing or its hash differs. */
    static boolean needsFetch(Context context, Mods.Mod mod) {
        if (mod == null || mod.dir == null || !mod.code) return false;

        Known known = known(context, mod.id);
        if (known == null) return false;

        // sha256() returns null for a missing file, which never equals the expected hash, so a
        // missing file needs a fetch.
        return !known.sha256.equals(sha256(known.file(mod.dir)));
    }

    /** Download a plugin into the mod's directory and verify it. A failed download
     *  or a file that does not match its hash changes nothing. */
    static boolean fetch(Context context, String id, File modDir) {
        Known known = known(context, id);
        if (known == null || modDir == null) return false;

        File dest = known.file(modDir);

        /* Already there and right - nothing to do. */
        if (known.sha256.equals(sha256(dest))) return true;

        File dir = dest.getParentFile();
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) return false;

        File tmp = new File(dir, dest.getName() + ".part");
        try {
            // The download goes to a .part file. dest is replaced only after the hash matches.
            download(known.url, tmp, known.size);

            if (!known.sha256.equals(sha256(tmp))) {
                throw new IOException("SHA-256 differs");
            }
            dest.delete();
            if (!tmp.renameTo(dest)) throw new IOException("cannot move to " + dest);

            Log.i("Mareshine", "plugin " + id + ": " + dest.getName() + " fetched");
            return true;
        } catch (IOException e) {
            Log.i("Mareshine", "plugin " + id + ": not fetched (" + e.getMessage() + ")");
            tmp.delete();
            return false;
        }
    }

    private static void download(String address, File dest, long hint) throws IOException {
        // The expected size caps the download. The exact size is not enforced here; the hash check
        // in fetch() catches a mismatch.
        long limit = hint > 0 ? hint : 64L << 20; // 64 MiB

        /* Redirects are followed by hand, at most eight of them. */
        for (int hop = 0; hop < 8; hop++) {
            URLConnection connection = new URL(address).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);

            HttpURLConnection http = connection instanceof HttpURLConnection
                    ? (HttpURLConnection) connection : null;
            try {
                if (http != null) {
                    http.setInstanceFollowRedirects(false);
                    http.setRequestProperty("User-Agent", "Mareshine");

                    int code = http.getResponseCode();
                    if (code / 100 == 3) {
                        // Location may be relative, so it is resolved against the current address.
                        address = new URL(new URL(address),
                                http.getHeaderField("Location")).toString();
                        continue;
                    }
                    if (code != 200) throw new IOException("HTTP " + code);
                }

                // Non-HTTP connections skip the status checks and are read directly.
                long done = 0;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(dest)) {
                    byte[] buffer = new byte[64 * 1024];
                    for (int read; (read = in.read(buffer)) > 0; ) {
                        if ((done += read) > limit) throw new IOException("larger than expected");
                        out.write(buffer, 0, read);
                    }
                }
                return;
            } finally {
                // Each hop's connection is released, whether it redirected, failed or succeeded.
                if (http != null) http.disconnect();
            }
        }
        throw new IOException("too many redirects");
    }

    /** The file's SHA-256 as hex, or null when it could not be read. */
    static String sha256(File file) {
        if (file == null || !file.isFile()) return null;

        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = in.read(buffer)) > 0; ) digest.update(buffer, 0, read);

            StringBuilder hex = new StringBuilder();
            // Two lowercase hex digits per byte give 64 chars, the form known() requires.
            for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
