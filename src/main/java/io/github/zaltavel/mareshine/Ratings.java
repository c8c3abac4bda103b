package io.github.zaltavel.mareshine;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

// Shared mod ratings: one vote per install. A vote sends the mod id, a random
// install id and the number of suns. Votes that could not be sent stay pending
// and go out with the next refresh; a mod may be rated at most once an hour.
final class Ratings {
    // The server for these ratings; empty = keep votes locally only.
    static final String URL = "https://ratings.example";
    // At most one vote per mod per hour.
    static final long WAIT_MS = 60L * 60 * 1000;

    private Ratings() {}

    private static final android.os.Handler sMain =
            new android.os.Handler(android.os.Looper.getMainLooper());
    // Server snapshot: sum and vote count per mod id.
    private static final Map<String, float[]> sVotes = new HashMap<>();
    private static long sFetched;

    // The bar on the card or in the sheet. With no votes the mod's own rating
    // stays; otherwise the average of the votes decides.
    static float shown(Mods.Mod mod) {
        return shown(mod.id, mod.rating);
    }

    static float shown(String modId, float fallback) {
        synchronized (sVotes) {
            float[] v = sVotes.get(modId);
            // Missing "sum" or "count" fields arrive as NaN from optDouble, and NaN > 0 is false,
            // so such a mod keeps its fallback. The count check also avoids dividing by zero.
            // Example: sum 14 over count 4 shows 3.5.
            return v != null && v[1] > 0 ? v[0] / v[1] : fallback;
        }
    }

    // How many people the bar represents - 0 when there was no vote yet.
    static int votes(String modId) {
        synchronized (sVotes) {
            float[] v = sVotes.get(modId);
            // A NaN count casts to 0, so a malformed entry reads as no votes.
            return v != null ? (int) v[1] : 0;
        }
    }

    // Fetch the vote sums in the background, send pending votes and then call
    // back on the UI thread. Fetches at most once every 5 minutes.
    static void refresh(Context ctx, Runnable done) {
        // The stamp is set before the thread starts, so calls made while a fetch is running are
        // also turned away. It goes back to 0 only on failure, which allows an immediate retry.
        if (URL.isEmpty() || System.currentTimeMillis() - sFetched < 5 * 60 * 1000) return;
        sFetched = System.currentTimeMillis();
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            try {
                JSONObject all = new JSONObject(request("GET", URL + "/ratings", null));
                synchronized (sVotes) {
                    // The whole snapshot is replaced, so mods missing from the reply drop back to
                    // their own rating.
                    sVotes.clear();
                    java.util.Iterator<String> it = all.keys();
                    while (it.hasNext()) {
                        String id = it.next();
                        JSONObject one = all.getJSONObject(id);
                        sVotes.put(id, new float[] {
                                (float) one.optDouble("sum"), (float) one.optDouble("count") });
                    }
                }
                // Pending votes go out after the snapshot is replaced, so the fresher totals each
                // send returns are not overwritten by it. The callback runs only if the fetch
                // succeeded.
                sendPending(app);
                if (done != null) sMain.post(done);
            } catch (Exception e) {
                sFetched = 0; // allow the next refresh to try again
            }
        }, "mod-ratings").start();
    }

    // Time left until this mod may be rated again (0 = it may).
    static long waitLeft(Context ctx, String modId) {
        File stamp = new File(ctx.getFilesDir(), "ratings_time_" + modId);
        if (!stamp.isFile()) return 0;
        return Math.max(0, stamp.lastModified() + WAIT_MS - System.currentTimeMillis());
    }

    // Rate, send and start the waiting period. A mod already rated cannot be
    // rated again while the period runs.
    static void rate(Context ctx, String modId, int suns, Runnable changed) {
        // A mod never rated here (stored rating 0 or less) is always accepted, whatever the stamp
        // says.
        if (Mods.myRating(ctx, modId) > 0 && waitLeft(ctx, modId) > 0) return;
        // The period is stamped before sending, so it runs even offline. A successful send stamps
        // again and restarts the hour from when the server accepted the vote.
        stamp(ctx, modId);
        Mods.setMyRating(ctx, modId, suns);
        // Marks the vote pending; sendPending clears this only after the server accepts it.
        setSent(ctx, modId, false);
        if (URL.isEmpty()) return;
        final Context app = ctx.getApplicationContext();
        new Thread(() -> { if (send(app, modId, suns) && changed != null) sMain.post(changed); },
                "mod-rate").start();
    }

    // Send the vote; returns whether the server accepted it.
    private static boolean send(Context ctx, String modId, int suns) {
        try {
            JSONObject body = new JSONObject()
                    .put("mod", modId).put("install", install(ctx)).put("suns", suns);
            JSONObject resp = new JSONObject(request("POST", URL + "/rate", body.toString()));
            synchronized (sVotes) {
                sVotes.put(modId, new float[] {
                        (float) resp.optDouble("sum"), (float) resp.optDouble("count") });
            }
            // Sent is marked only after the reply parsed. Any exception leaves the vote pending
            // for the next refresh.
            setSent(ctx, modId, true);
            stamp(ctx, modId);
            return true;
        } catch (Exception e) {
            return false; // stays pending
        }
    }

    private static void stamp(Context ctx, String modId) {
        // The file's modification time is the stamp. If it cannot be created, waitLeft finds no
        // file and reports no wait.
        try {
            File f = new File(ctx.getFilesDir(), "ratings_time_" + modId);
            f.createNewFile();
            f.setLastModified(System.currentTimeMillis());
        } catch (Exception e) {}
    }

    // Sends the ratings from the settings that were not sent yet.
    private static void sendPending(Context ctx) {
        for (String part : Settings.read(ctx)
                .getOrDefault("SMS_MOD_RATINGS", "").split(";")) {
            // Entries look like "id=value". Empty entries and ones without an id (eq <= 0) are
            // skipped. The value sent comes from Mods.myRating, not from this text.
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            String modId = part.substring(0, eq);
            if (!isSent(ctx, modId)) send(ctx, modId, Mods.myRating(ctx, modId));
        }
    }

    // Random install id, kept in the app's files; not tied to the device.
    private static String install(Context ctx) throws Exception {
        File id = new File(ctx.getFilesDir(), "ratings_install");
        if (id.isFile()) {
            String saved = new String(java.nio.file.Files.readAllBytes(id.toPath()),
                    java.nio.charset.StandardCharsets.UTF_8).trim();
            // A saved id is reused only if it has the exact form written below; anything else is
            // replaced by a new one.
            if (saved.matches("[0-9a-f]{32}")) return saved;
        }
        byte[] raw = new byte[16];
        new SecureRandom().nextBytes(raw);
        StringBuilder sb = new StringBuilder();
        // Each byte of the 16 becomes two lowercase hex digits (a negative byte prints as ff, not
        // as a sign), giving the 32 characters checked above.
        for (byte b : raw) sb.append(String.format(Locale.ROOT, "%02x", b));
        java.nio.file.Files.write(id.toPath(),
                sb.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return sb.toString();
    }

    private static File sentFile(Context ctx, String modId) {
        return new File(ctx.getFilesDir(), "ratings_sent_" + modId);
    }

    private static boolean isSent(Context ctx, String modId) {
        return sentFile(ctx, modId).isFile();
    }

    private static void setSent(Context ctx, String modId, boolean sent) {
        File f = sentFile(ctx, modId);
        try {
            if (sent) f.createNewFile(); else f.delete();
        } catch (Exception e) {}
    }

    private static String request(String method, String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        c.setRequestProperty("User-Agent", "Mareshine");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (java.io.OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        try {
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                // Status 400 and above becomes an IOException carrying the code, and callers treat
                // it as a failure.
                if (c.getResponseCode() >= 400) throw new IOException("HTTP " + c.getResponseCode());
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
