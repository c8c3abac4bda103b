/*
 * Handles the one-time consent question and the anonymous reports sent after it, keeping all its
 * state in the private "device_info" preferences plus two per-process flags. The launcher calls
 * onLauncher, which either shows the question (ask, show, answer) or, once consent is recorded,
 * starts send and flushAchievements. send posts the JSON from build to "/device" on a background
 * thread and records the version on HTTP 200. Achievement ids go through queueAchievements into a
 * pending string set, and flushAchievements posts that set in one request to "/achievement",
 * removing only what was sent once the server answers 200. Both payloads carry the random id from
 * install.
 */
package io.github.zaltavel.mareshine;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks once for consent to send anonymous device info, then sends it once per
 * app version, together with the achievements the user unlocks.
 */
final class DeviceInfo {

    /**
     * Base address for both POST endpoints; "/device" and "/achievement" are appended to it.
     */
    private static final String WORKER = "https://ratings.example";

    private static final String PREFS = "device_info";
    private static final String ASKED = "asked";
    private static final String SENT = "sent_version";
    /**
     * Consent version the stored answer covers; a missing value reads as 1, below CONSENT_NOW.
     */
    private static final String CONSENT = "consent_version";
    private static final int CONSENT_NOW = 2;

    /**
     * Settings key holding the answer itself: "1" means yes, and on() checks only for that value.
     */
    static final String KEY = "SMS_DEVICE_INFO";

    // Achievement unlocks queued in private prefs until the server confirms them.
    // Each entry is the achievement id, with "|cheats" appended when it was
    // unlocked with cheats.
    private static final String PENDING = "achievements_pending";
    /**
     * Set when a device send starts and never cleared, so each process tries at most once even if
     * that try fails; a later launch tries again because SENT is unchanged.
     */
    private static boolean tried;
    /**
     * Blocks overlapping flushes. It is cleared after a 200 reply or when new ids are queued, so
     * after a failure nothing is retried until then.
     */
    private static boolean achTried;
    /**
     * Captures the text after "renderer " up to a newline or "(": "renderer Foo GPU (x)" gives
     * "Foo GPU ", trimmed later to "Foo GPU".
     */
    private static final Pattern RENDERER =
            Pattern.compile("renderer ([^\\n(]+)");

    private DeviceInfo() {}

    /** Called from the launcher; true if the consent question is being shown. */
    static boolean onLauncher(Activity a) {
        // An empty endpoint disables everything: no question and no sends.
        if (WORKER.isEmpty()) return false;
        SharedPreferences p = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // An answer under an older consent version carries over only when the setting is off.
        // Example: ASKED true, CONSENT 1, KEY "0" is bumped to 2 and the next check returns false
        // without asking. A user who said yes under version 1 falls through and is asked again.
        if (p.getBoolean(ASKED, false) && p.getInt(CONSENT, 1) < CONSENT_NOW && !on(a))
            p.edit().putInt(CONSENT, CONSENT_NOW).apply();
        if (p.getBoolean(ASKED, false) && p.getInt(CONSENT, 1) >= CONSENT_NOW) {
            // The application context is passed because the worker threads can outlive this
            // activity.
            send(a.getApplicationContext());
            flushAchievements(a.getApplicationContext());
            return false;
        }
        // Without an ISO the question is not shown yet, and a later launch asks instead.
        if (LauncherActivity.findIsoFile(a) == null) return false;
        ask(a);
        return true;
    }

    private static boolean on(Context c) {
        return "1".equals(Settings.read(c).get(KEY));
    }

    private static void ask(Activity a) {
        new DlDialog(a)
                .setTitle(L.t("Send anonymous device info?"))
                .setMessage(L.t(
                        "To see which devices and graphics chips have problems, Mareshine can send anonymous info about your device once after each install and update: " +
                                "device model, graphics chip, Android and app version, a few settings and the active mod. " +
                                "It also sends which achievement you unlock, so achievements that do not work stand out. " +
                                "No names and no files, and your IP address is not kept. " +
                                "You can change this at any time in Settings, under OTHER."))
                .setCancelable(false)
                .setNegativeButton(L.t("No"), (d, w) -> answer(a, false))
                .setNeutralButton(L.t("What is sent?"), (d, w) -> show(a))
                .setPositiveButton(L.t("Yes"), (d, w) -> answer(a, true))
                .show();
    }

    /** Shows exactly what would be sent; returns to the same choice afterwards. */
    private static void show(Activity a) {
        String json;
        try {
            // Indented by two so the dialog is readable. If building fails, the dialog shows an
            // empty message but OK still returns to the question.
            json = build(a).toString(2);
        } catch (Exception e) {
            json = "";
        }
        new DlDialog(a)
                .setTitle(L.t("What is sent?"))
                .setMessage(json)
                .setCancelable(false)
                .setPositiveButton(L.t("OK"), (d, w) -> ask(a))
                .show();
    }

    /** Stores the user's answer; on yes the device info is sent right away. */
    private static void answer(Activity a, boolean yes) {
        // Marks the question answered under the current version whichever button was pressed; the
        // yes/no itself goes to Settings, where on() reads it.
        a.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(ASKED, true).putInt(CONSENT, CONSENT_NOW).apply();
        Settings.put(a, KEY, yes ? "1" : "0");
        if (yes) send(a.getApplicationContext());
    }

    /** Sends the user's device info once per app version. One successful send per version is enough. */
    private static void send(Context c) {
        if (tried || !on(c)) return;
        String version = CrashLog.BuildConfigInfo.version(c);
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The current version was already confirmed by the server, so nothing is sent.
        if (version.equals(p.getString(SENT, null))) return;
        // Set before the thread starts so repeated launcher calls cannot start parallel posts.
        tried = true;
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection)
                        new URL(WORKER + "/device").openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(10_000);
                conn.setReadTimeout(30_000);
                conn.setRequestProperty("User-Agent", "Mareshine");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                byte[] body = build(c).toString().getBytes(StandardCharsets.UTF_8);
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body);
                }
                // Only a 200 reply records the version; any other code or an exception leaves SENT
                // alone, so the next process tries again.
                if (conn.getResponseCode() == 200)
                    p.edit().putString(SENT, version).apply();
                conn.disconnect();
            } catch (Exception ignored) {
            }
        }, "device-info").start();
    }

    /**
     * Queues the given achievement ids, each tagged with its cheats flag from
     * the save, and tries to send the queue right away. It holds the flush's lock, so a flush
     * that ends meanwhile neither drops these nor brings back what it sent.
     */
    static synchronized void queueAchievements(Context c, List<String> ids) {
        // Same gates as the launcher: the feature is enabled, the setting is on and consent is at
        // the current version.
        if (WORKER.isEmpty() || !on(c)) return;
        if (c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(CONSENT, 1) < CONSENT_NOW) return;
        JSONObject save = Achievements.state(c);
        JSONObject unlocked = save == null ? null : save.optJSONObject("unlocked");
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Copied because the set returned by getStringSet must not be modified in place.
        Set<String> pending = new HashSet<>(
                p.getStringSet(PENDING, new HashSet<>()));
        for (String id : ids) {
            JSONObject u = unlocked == null ? null : unlocked.optJSONObject(id);
            // The cheats flag comes from the save's "unlocked" entry for that id, and false when
            // the save or the entry is missing.
            boolean cheats = u != null && u.optBoolean("cheats", false);
            // Bounded so the queue cannot grow without limit.
            if (pending.size() < 500) pending.add(id + (cheats ? "|cheats" : ""));
        }
        p.edit().putStringSet(PENDING, pending).apply();
        // Clearing the flag lets this flush run even after a failed one; entries already carried
        // by a flush still in flight may be sent twice.
        achTried = false;
        flushAchievements(c.getApplicationContext());
    }

    /** Sends all pending achievement unlocks in one request; keeps anything the server did not confirm. */
    private static synchronized void flushAchievements(Context c) {
        if (achTried || !on(c)) return;
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> pending = new HashSet<>(
                p.getStringSet(PENDING, new HashSet<>()));
        // An empty queue starts no thread and leaves achTried unchanged.
        if (pending.isEmpty()) return;
        achTried = true;
        new Thread(() -> {
            try {
                JSONArray entries = new JSONArray();
                for (String e : pending) {
                    // Splits on a literal "|", so a second part exists only for entries that carry
                    // the "|cheats" suffix.
                    String[] parts = e.split("\\|");
                    entries.put(new JSONObject()
                            .put("id", parts[0])
                            .put("cheats", parts.length > 1));
                }
                JSONObject status = new JSONObject()
                        .put("install", install(c))
                        .put("version", CrashLog.BuildConfigInfo.version(c))
                        .put("unlocked", entries);
                HttpURLConnection conn = (HttpURLConnection)
                        new URL(WORKER + "/achievement").openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(10_000);
                conn.setReadTimeout(30_000);
                conn.setRequestProperty("User-Agent", "Mareshine");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                byte[] body = status.toString().getBytes(StandardCharsets.UTF_8);
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body);
                }
                if (conn.getResponseCode() == 200) {
                    // Takes the same lock as the synchronized methods, then rereads the queue so
                    // ids added after the snapshot survive and only the ids that were sent are
                    // removed.
                    synchronized (DeviceInfo.class) {
                        Set<String> cur = new HashSet<>(p.getStringSet(PENDING, new HashSet<>()));
                        cur.removeAll(pending);
                        p.edit().putStringSet(PENDING, cur).apply();
                    }
                    achTried = false;
                }
                conn.disconnect();
            } catch (Exception ignored) {
            }
        }, "achievements-info").start();
    }

    private static JSONObject build(Context c) throws Exception {
        // Settings that are missing become "", so all four keys are always present.
        Map<String, String> s = Settings.read(c);
        Mods.Mod mod = Mods.activeGame(c);
        JSONObject cfg = new JSONObject();
        for (String k : new String[]{"render_scale", "frame_rate", "widescreen", "msaa"})
            cfg.put(k, s.containsKey(k) ? s.get(k) : "");
        return new JSONObject()
                .put("install", install(c))
                .put("version", CrashLog.BuildConfigInfo.version(c))
                .put("device", Build.MANUFACTURER + " " + Build.MODEL)
                .put("android", Build.VERSION.SDK_INT)
                .put("chip", Build.VERSION.SDK_INT >= 31 ? Build.SOC_MODEL : Build.HARDWARE)
                .put("gpu", gpu(c))
                .put("mod", mod != null ? mod.id : "")
                .put("settings", cfg);
    }

    /**
     * The name of the graphics chip as the game reports it in its log,
     * or "" if it cannot be found.
     */
    private static String gpu(Context c) {
        // The game log lives in CrashLog's directory; if it is missing, the exception path returns
        // "".
        File log = new File(CrashLog.dir(c), "game.log");
        try (RandomAccessFile in = new RandomAccessFile(log, "r")) {
            // Only the first 64 KiB of the log are searched.
            byte[] head = new byte[(int) Math.min(in.length(), 64 * 1024)];
            in.readFully(head);
            Matcher m = RENDERER.matcher(new String(head, StandardCharsets.UTF_8));
            return m.find() ? m.group(1).trim() : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Gives a stable random install id: an existing file is reused only if it holds exactly 32
     * lowercase hex digits; otherwise a new id replaces it.
     */
    private static String install(Context c) throws Exception {
        File id = new File(c.getFilesDir(), "device_install");
        if (id.isFile()) {
            String old = new String(Files.readAllBytes(id.toPath()),
                    StandardCharsets.UTF_8).trim();
            if (old.matches("[0-9a-f]{32}")) return old;
        }
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two hex digits, with negatives as unsigned: 10 gives "0a" and -1 gives
        // "ff", so 16 bytes make 32 characters.
        for (byte x : b) sb.append(String.format(Locale.ROOT, "%02x", x));
        Files.write(id.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        return sb.toString();
    }
}
