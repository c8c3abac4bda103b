package io.github.zaltavel.mareshine;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Mareshine's own settings file: one name = value per line. */
public final class Settings {
    /** Defaults written on first launch, in file order. */
    public static final String[][] DEFAULTS = {
        {"render_scale", "1.5"},
        {"widescreen", "16:9"},
        {"widescreen_hud", "edges"},
        {"aspect", "keep"},
        {"frame_rate", "30"},
        {"draw_distance", "1.0"},
        {"msaa", "0"},
        {"anisotropic", "4"},
        {"fxaa", "0"},
        {"disable_shadows", "0"},
        {"disable_reflections", "0"},
        {"disable_water_anim", "0"},
        {"disable_shimmer", "0"},
        {"fast_peek", "1"},
        {"copy_writeback", "1"},
        {"shader_cache", "1"},
        {"SMS_GX_PERSISTENT_BUFFER", "auto"},
        {"SMS_GX_DETAILED_TIMERS", "0"},
        {"vsync", "0"},
    };

    /** Key holding the revision the file was last upgraded to. */
    private static final String REV = "SMS_LAUNCHER_SETTINGS_REV";

    /** Current settings revision; see {@link #upgrade}. */
    private static final int CURRENT_REV = 3;

    /** Marks that the camera X default has been applied. */
    private static final String CAMERA_X_DONE = "SMS_LAUNCHER_DEV_CAMERA_X";

    private Settings() {}

    /** The shipped default for a key, or the fallback when it has none. */
    public static String def(String key, String fallback) {
        // Linear scan of DEFAULTS. The first matching key wins.
        for (String[] kv : DEFAULTS) if (kv[0].equals(key)) return kv[1];
        return fallback;
    }

    /** @return ordered map, or empty when missing. Comments and malformed lines skipped.
     *      Duplicate keys keep the last value. */
    public static Map<String, String> read(Context context) {
        return parse(DataDir.settingsFile(context));
    }

    static Map<String, String> parse(File file) {
        Map<String, String> out = new LinkedHashMap<>();
        // A missing file, or a path that is not a regular file, gives an empty map. A read error
        // does the same.
        if (!file.isFile()) return out;
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            return out;
        }
        for (String raw : lines) {
            String line = raw.trim();
            int eq = line.indexOf('=');
            // Lines are trimmed first. Lines starting with '#', lines without '=' and lines
            // starting with '=' are skipped.
            if (line.startsWith("#") || eq <= 0) continue;
            // Only the first '=' splits the line, e.g. "a = b=c" maps a to "b=c".
            out.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return out;
    }

    /**
     * Writes a temporary file in the same directory then renames it over the target.
     *
     * @return whether the settings were written.
     */
    public static boolean write(Context context, Map<String, String> settings) {
        File target = DataDir.settingsFile(context);
        File tmp = new File(target.getPath() + ".tmp");
        // The temp file sits beside the target, so the rename stays within one file system.
        if (writeTo(tmp, settings) && tmp.renameTo(target)) return true;
        // Removes a leftover temp file whichever step failed.
        tmp.delete();
        // Fall back to writing directly: losing the atomicity is better than losing the write.
        return writeTo(target, settings);
    }

    private static boolean writeTo(File file, Map<String, String> settings) {
        // The header starts with '#', so parse skips it when the file is read back.
        StringBuilder out = new StringBuilder(HEADER).append('\n');
        for (Map.Entry<String, String> e : settings.entrySet()) {
            // Both sides are trimmed by parse, so "key = value" reads back as key and value.
            out.append(e.getKey()).append(" = ").append(e.getValue()).append('\n');
        }
        try {
            Files.write(file.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    static final String HEADER = "# Mareshine settings (the app writes this file; name = value per line)";

    /** Set one key, then rewrite the file. */
    public static void put(Context context, String key, String value) {
        Map<String, String> all = read(context);
        // Existing keys keep their position in the LinkedHashMap. A new key is added at the end of
        // the file.
        all.put(key, value);
        write(context, all);
    }

    /**
     * Writes the defaults on first run. An existing file is upgraded and gets the camera X
     * default once instead.
     */
    public static void ensureDefaults(Context context) {
        // An existing file is never reset to the defaults. It is only upgraded.
        if (DataDir.settingsFile(context).exists()) {
            upgrade(context);
            modernCameraXOnce(context);
            return;
        }
        Map<String, String> defaults = defaults(context);
        Intro.newInstall(defaults);
        write(context, defaults);
    }

    public static Map<String, String> defaults(Context context) {
        Map<String, String> defaults = new LinkedHashMap<>();
        for (String[] kv : DEFAULTS) defaults.put(kv[0], kv[1]);
        // A new file starts at CURRENT_REV, so upgrade does nothing on the next launch.
        defaults.put(REV, Integer.toString(CURRENT_REV));

        if (Warp.available(context)) modernCameraX(defaults);
        return defaults;
    }

    private static void modernCameraX(Map<String, String> values) {
        values.put("SMS_CAMERA_INVERT_X", "1");
        values.put(CAMERA_X_DONE, "1");
    }

    /** Applies {@link #modernCameraX} to an existing file once, when Warp is available. */
    private static void modernCameraXOnce(Context context) {
        if (!Warp.available(context)) return;
        Map<String, String> values = read(context);
        // The marker makes this run once. A later user change to SMS_CAMERA_INVERT_X is then left
        // alone.
        if (values.containsKey(CAMERA_X_DONE)) return;
        modernCameraX(values);
        write(context, values);
    }

    /**
     * Brings an older file up to {@link #CURRENT_REV}. Revision 2 turns copy write-back on;
     * revision 3 fills in the classic touch layout unless GameCube is chosen, and asks about the
     * GameCube layout.
     */
    private static void upgrade(Context context) {
        Map<String, String> current = read(context);
        // A missing or unparseable revision counts as 0, so every step runs.
        int rev = 0;
        try {
            rev = Integer.parseInt(current.getOrDefault(REV, "0"));
        } catch (NumberFormatException ignored) {
        }
        if (rev >= CURRENT_REV) return;

        if (rev < 2) {
            String writeback = current.get("copy_writeback");
            // Only an explicit "0" is changed. A missing key stays missing.
            if ("0".equals(writeback)) current.put("copy_writeback", "1");
        }

        if (rev < 3) {
            if (!"gamecube".equals(current.get("SMS_TOUCH_STYLE"))) {
                // putIfAbsent: a value the user has already written stays theirs.
                current.putIfAbsent("SMS_TOUCH_STYLE", "classic");
                current.putIfAbsent("SMS_TOUCH_R_SLIDER", "0");
                Intro.ask(current, "gamecube_touch");
            }
        }

        // Stamped even when no step changed anything, so the upgrade is not repeated.
        current.put(REV, Integer.toString(CURRENT_REV));
        write(context, current);
    }
}
