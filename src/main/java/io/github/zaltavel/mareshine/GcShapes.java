package io.github.zaltavel.mareshine;

import java.util.Locale;

/**
 * The GameCube style's shapes for TouchDraw, by name. RINGS holds each shape in unit coordinates
 * around 0,0 as TouchDraw.gcPath reads it (rings split by ';', points by spaces, "x,y"); POLES holds
 * where its label sits and how wide the label may be: { x, y, widthFactor }. Each is one plain
 * solid shape: an octagon for a gate, a circle for a knob or a round button, a rounded box for the
 * others.
 */
final class GcShapes {
    private GcShapes() {}

    static final String[] NAMES = {
            "GATE", "CGATE", "KNOB", "CKNOB", "A", "B", "X", "Y", "Z",
            "TRIGGER_L", "TRIGGER_R", "TRIGGER_RPLUS"
    };

    static final String[] RINGS = {
            polygon(8, 1f, 22.5f), polygon(8, 1f, 22.5f), polygon(32, 1f, 0), polygon(32, 1f, 0),
            polygon(32, 1f, 0), polygon(32, 0.8f, 0), box(0.7f, 0.95f, 0.3f), box(0.95f, 0.7f, 0.3f),
            box(1f, 0.5f, 0.2f), box(1f, 0.55f, 0.25f), box(1f, 0.55f, 0.25f), box(1f, 0.55f, 0.25f)
    };

    static final float[][] POLES = {
            {0, 0, 1.6f}, {0, 0, 1.6f}, {0, 0, 1.6f}, {0, 0, 1.6f},
            {0, 0, 1.6f}, {0, 0, 1.3f}, {0, 0, 1.1f}, {0, 0, 1.1f},
            {0, 0, 0.6f}, {0, 0, 1.6f}, {0, 0, 1.6f}, {0, 0, 1.6f}
    };

    /** A regular polygon of n corners at radius r, the first at the given angle in degrees. */
    private static String polygon(int n, float r, float startDeg) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            double a = Math.toRadians(startDeg + 360.0 * i / n);
            point(sb, (float) (r * Math.cos(a)), (float) (r * Math.sin(a)));
        }
        return sb.toString();
    }

    /** A box of half width w and half height h with corners rounded at radius r. */
    private static String box(float w, float h, float r) {
        StringBuilder sb = new StringBuilder();
        float[][] centres = {{w - r, h - r}, {-w + r, h - r}, {-w + r, -h + r}, {w - r, -h + r}};
        for (int c = 0; c < 4; c++)
            for (int k = 0; k <= 4; k++) {
                double a = Math.toRadians(90 * c + 22.5 * k);
                point(sb, centres[c][0] + (float) (r * Math.cos(a)), centres[c][1] + (float) (r * Math.sin(a)));
            }
        return sb.toString();
    }

    private static void point(StringBuilder sb, float x, float y) {
        if (sb.length() > 0) sb.append(' ');
        sb.append(String.format(Locale.ROOT, "%.3f,%.3f", x, y));
    }
}
