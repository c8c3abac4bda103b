package io.github.zaltavel.mareshine;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Update checks for installed mods: the catalog's releases, the Eclipse
 * translations and HD textures, and a mod's own update source.
 */
final class ModUpdates {
    /** The mod catalog, saved locally before every check. */
    static final String CATALOG = "https://mareshine-ratings.example/catalog";

    /** The HD texture releases — read only while its files are installed. */
    static final String TEXTURES_API =
            "https://api.github.com/repos/example-user/SuperMarioEclipse-TexturePacks/releases/latest";

    /** One pending update: installed and new version, and what happens
     *  when the user accepts. */
    static final class Update {
        final String mod;                 // mod id
        final String title;
        final String from, to;
        final Consumer<ModsActivity> install;
        Update(String mod, String title, String from, String to,
               Consumer<ModsActivity> install) {
            this.mod = mod; this.title = title; this.from = from; this.to = to;
            this.install = install;
        }
    }

    private ModUpdates() {}

    /** Refreshes the catalog, then returns the updates for every mod, or only
     *  for the mod with id {@code only}. Blocking — call from a background thread. */
    static List<Update> check(Context ctx, String only) throws Exception {
        fetchCatalog(ctx);
        List<Update> out = new ArrayList<>();
        for (Mods.Mod m : Mods.list(ctx)) {
            if (only != null && !only.equals(m.id)) continue;
            if (m.id.equals("eclipse")) {
                eclipse(ctx, out);
            } else if (Mods.release(m.id) != null) {
                release(ctx, m, Mods.release(m.id), out);
            } else if (!m.update.isEmpty()) {
                own(ctx, m, out);
            }
        }
        return out;
    }

    /** Downloads the catalog and saves it if it parses; failures are ignored. */
    private static void fetchCatalog(Context ctx) {
        if (CATALOG.isEmpty()) return;
        try {
            String json = get(CATALOG);
            new JSONObject(json);                 // only a real catalog gets saved
            File f = Mods.catalogFile(ctx);
            File tmp = new File(f.getPath() + ".tmp");
            try (OutputStream o = new FileOutputStream(tmp)) {
                o.write(json.getBytes("UTF-8"));
            }
            if (!tmp.renameTo(f)) tmp.delete();
            f.setLastModified(System.currentTimeMillis());
            Mods.loadCatalog(ctx);                // now update checks compare to it
        } catch (Exception ignored) {}
    }

    /** Installed Eclipse translations with a newer release, and the HD
     *  textures when they are installed. */
    private static void eclipse(Context ctx, List<Update> out) {
        for (Mods.Release l : EclipseMod.languages()) {
            String ver = EclipseMod.installedVersion(ctx, l.id);
            if (ver.isEmpty() || !newer(l.version, ver)) continue;
            String title = l.base.isEmpty() ? l.name
                    : L.t("%s (%s)", Mods.ECLIPSE.name, EclipseMod.languageName(l));
            out.add(new Update("eclipse", title, ver, l.version, a -> {
                if (l.urls.length > 0) ModInstallActivity.start(a, l);
                else ModFlows.translation(a, l);
            }));
        }
        // HD textures.
        File tex = ModFlows.texturesDir(ctx);
        if (tex.isDirectory()) {
            String ver = EclipseMod.installedVersion(ctx, "hd");
            try {
                String tag = new JSONObject(get(TEXTURES_API)).optString("tag_name", "");
                if (!tag.isEmpty() && (ver.isEmpty() || newer(tag, ver)))
                    out.add(new Update("eclipse", L.t("%s HD textures", Mods.ECLIPSE.name),
                            ver.isEmpty() ? "?" : ver, tag, ModFlows::textures));
            } catch (Exception ignored) {}
        }
    }

    /** A mod the catalog has a release for. */
    private static void release(Context ctx, Mods.Mod m, Mods.Release rel, List<Update> out) {
        if (m.version.isEmpty() || !newer(rel.version, m.version)) return;
        out.add(new Update(m.id, m.name, m.version, rel.version, a -> {
            if (rel.urls.length > 0) ModInstallActivity.start(a, rel);
            else ModFlows.manual(a, rel);
        }));
    }

    /** The mod's own update source: JSON with optional "version", "url" and
     *  "page". url wins; page opens in a browser. */
    private static void own(Context ctx, Mods.Mod m, List<Update> out) {
        try {
            JSONObject o = new JSONObject(get(m.update));
            String ver = o.optString("version", "");
            String url = o.optString("url", "");
            String page = o.optString("page", "");
            if (ver.isEmpty() || !newer(ver, m.version)) return;
            out.add(new Update(m.id, m.name, m.version, ver, a -> {
                if (url.startsWith("https://")) a.downloadAndImport(url, m.name);
                else if (page.startsWith("https://")) ModFlows.openPage(a, page);
            }));
        } catch (Exception ignored) { // unreachable or malformed — no update listed
        }
    }

    /** Downloads an update zip to the cache and hands back its uri. Blocking. */
    static Uri download(Context ctx, String url) throws Exception {
        File dst = new File(ctx.getCacheDir(), "mod-update.zip");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("User-Agent", "Mareshine");
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        try (InputStream in = c.getInputStream();
             OutputStream out = new FileOutputStream(dst)) {
            byte[] b = new byte[65536];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        } finally { c.disconnect(); }
        return Uri.fromFile(dst);
    }

    /** "v1.5" out of "Super Mario Eclipse v1.5" — the last dotted number wins;
     *  empty if there is none. */
    static String versionIn(String s) {
        Matcher m = Pattern.compile("v?\\d+(\\.\\d+)+").matcher(s == null ? "" : s);
        String last = "";
        while (m.find()) last = m.group();
        return last;
    }

    /** Is a bigger than b? Dotted numeric compare ("0.10" > "0.9"). */
    static boolean newer(String a, String b) {
        String[] pa = a.replaceAll("[^0-9.]", "").split("\\."),
                 pb = b.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0, n = Math.max(pa.length, pb.length); i < n; i++) {
            int va = i < pa.length && !pa[i].isEmpty() ? Integer.parseInt(pa[i]) : 0,
                vb = i < pb.length && !pb[i].isEmpty() ? Integer.parseInt(pb[i]) : 0;
            if (va != vb) return va > vb;
        }
        return false;
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("User-Agent", "Mareshine");
        c.setRequestProperty("Accept", "application/json");
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[16384];
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n);
                if (out.size() > (1 << 20)) throw new IOException("too large");
            }
            return out.toString("UTF-8");
        } finally { c.disconnect(); }
    }
}
