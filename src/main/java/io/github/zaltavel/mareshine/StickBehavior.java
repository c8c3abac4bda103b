package io.github.zaltavel.mareshine;

import java.util.Map;

/**
 * Stick settings rules: per-axis inversion flags and the STICK/CSTICK axis
 * swap stored in the SMS_PAD_MAP binding list.
 */
final class StickBehavior {

    /** "0" = pass through, anything else = invert; the camera x axis reads the other way round. */
    static boolean inverted(Map<String, String> settings, String key) {
        // A missing key reads as "0".
        boolean set = !"0".equals(settings.getOrDefault(key, "0"));
        // For the camera x axis a stored "0" reports inverted, and any other value does not.
        return key.equals("SMS_CAMERA_INVERT_X") ? !set : set;
    }

    static void toggleInversion(Map<String, String> settings, String key) {
        // Any value other than "0" becomes "0", so inverted() flips on every call.
        settings.put(key, "0".equals(settings.getOrDefault(key, "0")) ? "1" : "0");
    }

    /** True when the first STICK binding in the pad map is a2. */
    static boolean swapped(Map<String, String> settings) {
        // Tokens are separated by whitespace or semicolons; an empty map yields one empty token
        // and no match.
        for (String token : settings.getOrDefault("SMS_PAD_MAP", "").trim().split("[\\s;]+")) {
            // The prefix match ignores case, but the value comparison below is exact.
            if (token.regionMatches(true, 0, "STICK=", 0, 6)) {
                return token.substring(6).equals("a2");
            }
        }
        return false;
    }

    /** Set one logical stick's axis, replacing any earlier binding for it. */
    private static void bind(Map<String, String> settings, String name, String code) {
        StringBuilder out = new StringBuilder();
        for (String token : settings.getOrDefault("SMS_PAD_MAP", "").trim().split("[\\s;]+")) {
            // Drops every earlier binding for this name in any case; anchoring at 0 keeps STICK
            // from matching CSTICK.
            if (token.isEmpty() || token.regionMatches(true, 0, name + "=", 0, name.length() + 1)) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(token);
        }
        if (out.length() > 0) {
            out.append(' ');
        }
        // The new binding always goes last, and separators are rewritten as single spaces.
        out.append(name).append('=').append(code);
        settings.put("SMS_PAD_MAP", out.toString());
    }

    /** Swap the sticks by rebinding STICK and CSTICK between axes a2 and a0. */
    static void toggleSwap(Map<String, String> settings) {
        // Read before rebinding, since the first bind already changes what swapped() would report.
        boolean swap = !swapped(settings);
        bind(settings, "STICK", swap ? "a2" : "a0");
        bind(settings, "CSTICK", swap ? "a0" : "a2");
    }
}
