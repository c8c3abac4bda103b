/*
 * Stand-in for the servers the app talks to, for the start and the tests: the app's own server
 * (ratings, reports, device info, achievements), the mod catalog, GitHub's releases API and every
 * host the app downloads from. One HTTP server on 127.0.0.1 that serves and keeps what is put into
 * its folder, <folder>/<host>/<path>; this JVM's https URLs are routed to it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {
    /** The app's own server: Ratings.URL and DeviceInfo.WORKER. */
    public static final String APP_HOST = "ratings.example";
    private static final Pattern RELEASES = Pattern.compile("/repos/([^/]+/[^/]+)/releases(/latest)?");
    /** Where https requests go: the port of the server started last in this JVM. */
    private static final String PORT = "standin.port";

    public final File root;
    private final HttpServer http;

    private StandInServer(File root) throws IOException {
        this.root = root;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on the given folder, filled first with the files in stubs/files. */
    public static StandInServer start(File root) throws IOException {
        copy(new File("stubs/files"), root);
        StandInServer server = new StandInServer(root);
        System.setProperty(PORT, Integer.toString(server.http.getAddress().getPort()));
        synchronized (StandInServer.class) {
            if (System.getProperty(PORT + ".routed") == null) {
                URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Route() : null);
                System.setProperty(PORT + ".routed", "1");
            }
        }
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /** The file the server holds for an https URL. */
    public File file(String url) throws IOException {
        URL u = new URL(url);
        return new File(root, u.getHost() + u.getPath());
    }

    /** https://host/path goes to http://127.0.0.1:port/host/path. */
    private static final class Route extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            // Unlike a real https connection, this opens plain HTTP with no TLS, so the result is
            // not an HttpsURLConnection; every request goes to the port of the server started
            // last.
            return new URL("http", "127.0.0.1", Integer.getInteger(PORT), "/" + u.getHost() + u.getFile())
                    .openConnection();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            int slash = path.indexOf('/', 1);
            String host = slash < 0 ? path.substring(1) : path.substring(1, slash);
            String rest = slash < 0 ? "/" : path.substring(slash);
            File dir = new File(root, host);
            if (host.equals(APP_HOST) && ex.getRequestMethod().equals("POST")) {
                post(ex, dir, rest, new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if (host.equals(APP_HOST) && rest.equals("/ratings")) {
                send(ex, 200, ratings(dir).toString());
            } else if (host.equals("api.github.com") && RELEASES.matcher(rest).matches()) {
                Matcher m = RELEASES.matcher(rest);
                m.matches();
                releases(ex, new File(dir, "repos/" + m.group(1) + "/releases"), m.group(2) != null);
            } else {
                download(ex, new File(dir, rest));
            }
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e.getMessage()));
        }
    }

    /** The app server's POST calls; each is kept as a file under its folder. */
    private void post(HttpExchange ex, File dir, String call, JSONObject body) throws Exception {
        switch (call) {
            case "/rate": {
                String mod = clean(body.getString("mod"));
                int suns = body.getInt("suns");
                if (suns < 1 || suns > 5) { send(ex, 400, "{\"error\":\"suns\"}"); return; }
                write(new File(dir, "votes/" + mod + "/" + clean(body.getString("install"))), Integer.toString(suns));
                send(ex, 200, ratings(dir).optJSONObject(mod).toString());
                return;
            }
            case "/report": {
                File reports = new File(dir, "reports");
                String[] old = reports.list();
                String id = "R" + (old == null ? 1 : old.length + 1);
                write(new File(reports, id + ".json"), body.toString());
                send(ex, 200, new JSONObject().put("id", id).toString());
                return;
            }
            case "/device":
            case "/achievement":
                write(new File(dir, call.substring(1) + "/" + clean(body.getString("install")) + ".json"), body.toString());
                send(ex, 200, "{\"ok\":true}");
                return;
            default:
                send(ex, 404, "{}");
        }
    }

    /** The sum and count of the votes held, per mod. */
    private static JSONObject ratings(File dir) throws Exception {
        JSONObject all = new JSONObject();
        File[] mods = new File(dir, "votes").listFiles();
        if (mods != null) for (File mod : mods) {
            int sum = 0, count = 0;
            File[] votes = mod.listFiles();
            if (votes != null) for (File vote : votes) {
                sum += Integer.parseInt(new String(Files.readAllBytes(vote.toPath()), StandardCharsets.UTF_8).trim());
                count++;
            }
            all.put(mod.getName(), new JSONObject().put("sum", sum).put("count", count));
        }
        return all;
    }

    /** The releases held, one JSON file each, newest first; latest is the newest full release. */
    private static void releases(HttpExchange ex, File dir, boolean latest) throws Exception {
        // Unlike GitHub's API, which pages this list (30 per page by default) and reads page query
        // parameters, this returns every held release at once and ignores the query string.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
        List<JSONObject> list = new ArrayList<>();
        if (files != null) for (File f : files)
            list.add(new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
        list.sort((a, b) -> b.optString("published_at").compareTo(a.optString("published_at")));
        if (!latest) { send(ex, 200, new JSONArray(list).toString()); return; }
        for (JSONObject r : list)
            if (!r.optBoolean("prerelease") && !r.optBoolean("draft")) { send(ex, 200, r.toString()); return; }
        send(ex, 404, "{\"message\":\"Not Found\"}");
    }

    /** A held file, from a Range's start where one is asked for; name.redirect holds a redirect. */
    private static void download(HttpExchange ex, File file) throws IOException {
        File redirect = new File(file.getPath() + ".redirect");
        if (redirect.isFile()) {
            ex.getResponseHeaders().set("Location", new String(Files.readAllBytes(redirect.toPath()), StandardCharsets.UTF_8).trim());
            ex.sendResponseHeaders(302, -1);
            return;
        }
        if (!file.isFile()) { send(ex, 404, "not found"); return; }
        long length = file.length(), from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
        if (m != null && m.matches()) from = Long.parseLong(m.group(1));
        if (from >= length && from > 0) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
            ex.sendResponseHeaders(416, -1);
            return;
        }
        if (from > 0) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(from > 0 ? 206 : 200, head ? -1 : length - from == 0 ? -1 : length - from);
        if (head) return;
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("{") || body.startsWith("[")
                ? "application/json" : "text/plain");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A name that stays one folder level. */
    private static String clean(String name) {
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static void copy(File from, File to) throws IOException {
        File[] files = from.listFiles();
        if (files == null) return;
        to.mkdirs();
        for (File f : files) {
            if (f.isDirectory()) copy(f, new File(to, f.getName()));
            else Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
