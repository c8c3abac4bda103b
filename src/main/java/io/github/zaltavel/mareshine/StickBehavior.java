package io.github.zaltavel.mareshine;

import java.util.Map;

/**
 * Stick settings rules: per-axis inversion flags and the STICK/CSTICK axis
 * swap stored in the SMS_PAD_MAP binding list.
 */
final class StickBehavior {

    /** "0" = pass through, anything else = invert; the camera x axis reads the other way round. */
    static boolean inverted(Map<String, String> boo, String key) {
        // A missing key reads as "0".
        boolean set = !"0".equals(boo.getOrDefault(key, "0"));
        // For the camera x axis a stored "0" reports inverted, and any other value does not.
        return key.equals("SMS_CAMERA_INVERT_X") ? !set : set;
    }

    static void toggleInversion(Map<String, String> boo, String key) {
        // Any value other than "0" becomes "0", so inverted() flips on every call.
        boo.put(key, "0".equals(boo.getOrDefault(key, "0")) ? "1" : "0");
    }

    /** True when the first STICK binding in the pad map is a2. */
    static boolean swapped(Map<String, String> boo) {
        // Tokens are separated by whitespace or semicolons; an empty map yields one empty token
        // and no match.
        for (String token : boo.getOrDefault("SMS_PAD_MAP", "").trim().split("[\\s;]+")) {
            // The prefix match ignores case, but the value comparison below is exact.
            if (token.regionMatches(true, 0, "STICK=", 0, 6)) {
                return token.substring(6).equals("a2");
            }
        }
        return false;
    }

    /** Set one logical stick's axis, replacing any earlier binding for it. */
    private static void bind(Map<String, String> boo, String name, String code) {
        StringBuilder out = new StringBuilder();
        for (String token : boo.getOrDefault("SMS_PAD_MAP", "").trim().split("[\\s;]+")) {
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
        boo.put("SMS_PAD_MAP", out.toString());
    }

    /** Swap the sticks by rebinding STICK and CSTICK between axes a2 and a0. */
    static void toggleSwap(Map<String, String> boo) {
        // Read before rebinding, since the first bind already changes what swapped() would report.
        boolean swap = !swapped(boo);
        bind(boo, "STICK", swap ? "a2" : "a0");
        bind(boo, "CSTICK", swap ? "a0" : "a2");
    }
}
