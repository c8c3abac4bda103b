/*
 * Builds the default on-screen touch controls, applies a user's saved layout string to them, and
 * draws each one either as a classic coloured bubble or as a GameCube-style polygon shape.
 * defaults() creates a fresh Elem list holding classic and GameCube positions; reset() picks one
 * set, then applyLayout() overrides entries by name, and isDefault() runs that same sequence on
 * two lists to compare them. Drawing takes the resolved centre and pixel radius from the caller
 * and mutates the shared Paint. GameCube outlines are parsed once per shape from GcShapes ring
 * strings and cached in a static map.
 */
package io.github.zaltavel.mareshine;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Touchscreen layout helpers and drawing for the two touch styles:
 * "classic" (coloured bubbles) and GameCube (shapes from
 * {@link GcShapes}).
 */
final class TouchDraw {

    private TouchDraw() {}

    /**
     * One touch control; dx/dy/dr hold the classic default, gx/gy/gr the GameCube default, and
     * x/y/r/shown the live values that layouts and drawing read.
     */
    static final class Elem {
        final String name;
        final String label;
        final int color;
        /** Stick control rather than a button. */
        final boolean stick;
        final float dx, dy, dr;
        /** Position and radius used in GameCube style. */
        float gx, gy, gr;
        float x, y, r;
        boolean shown = true;

        /**
         * The GameCube position starts as a copy of the classic one, so an element never given
         * gc() sits in the same place in both styles; reset(false) then makes the classic position
         * live.
         */
        Elem(String name, String label, int color, boolean stick, float x, float y, float r) {
            this.name = name;
            this.label = label;
            this.color = color;
            this.stick = stick;
            dx = x;
            dy = y;
            dr = r;
            gx = x;
            gy = y;
            gr = r;
            reset(false);
        }

        /**
         * Returns this so it can be chained onto the constructor in defaults(). It only changes
         * the stored defaults, so a later reset(true) is needed before x/y/r use them.
         */
        Elem gc(float gx, float gy, float gr) {
            this.gx = gx;
            this.gy = gy;
            this.gr = gr;
            return this;
        }

        /**
         * Also makes the element visible again, so a reset discards any hidden flag loaded from a
         * layout.
         */
        void reset(boolean gc) {
            x = gc ? gx : dx;
            y = gc ? gy : dy;
            r = gc ? gr : dr;
            shown = true;
        }
    }

    /** Default elements for both styles (normalized coordinates). */
    static List<Elem> defaults() {
        final float R_GC_X = 0.877f, R_GC_Y = 0.366f, R_GC_R = 0.075f,
                RP_X = 0.899f, RP_Y = 0.275f, RP_R = 0.075f; // slider loc
        // Each call builds new objects, and the order is fixed: isDefault() pairs two such lists
        // by index.
        List<Elem> v = new ArrayList<>();
        v.add(new Elem("STICK", "STICK", 0xFFBFC9D4, true, 0.160f, 0.720f, 0.140f)
                .gc(0.160f, 0.760f, 0.140f));
        v.add(new Elem("CSTICK", "C", 0xFFF1C40F, true, 0.610f, 0.760f, 0.110f));
        v.add(new Elem("A", "A", 0xFF2ECC71, false, 0.900f, 0.740f, 0.082f)
                .gc(0.860f, 0.660f, 0.090f));
        v.add(new Elem("B", "B", 0xFFE74C3C, false, 0.800f, 0.820f, 0.072f)
                .gc(0.775f, 0.760f, 0.060f));
        v.add(new Elem("X", "X", 0xFFF1C40F, false, 0.820f, 0.620f, 0.062f)
                .gc(0.937f, 0.588f, 0.068f));
        v.add(new Elem("Y", "Y", 0xFF3498DB, false, 0.730f, 0.700f, 0.062f)
                .gc(0.850f, 0.480f, 0.068f));
        v.add(new Elem("L", "L", 0xFF95A5A6, false, 0.080f, 0.160f, 0.072f)
                .gc(0.120f, 0.366f, 0.075f));
        v.add(new Elem("R", "R", 0xFF2980B9, false, 0.910f, 0.520f, 0.072f)
                .gc(R_GC_X, R_GC_Y, R_GC_R));
        v.add(new Elem("RPLUS", "R+", 0xFF1F4E79, false, 0.820f, 0.440f, 0.062f)
                .gc(RP_X, RP_Y, RP_R));
        v.add(new Elem("Z", "Z", 0xFF9B59B6, false, 0.900f, 0.300f, 0.062f)
                .gc(0.950f, 0.450f, 0.055f));
        v.add(new Elem("START", "START", 0xFFE67E22, false, 0.500f, 0.080f, 0.050f));
        v.add(new Elem("HUD", "HIDE", 0xFF7F8C8D, false, 0.400f, 0.080f, 0.045f));
        v.add(new Elem("MENU", "MENU", 0xFF455A64, false, 0.600f, 0.080f, 0.050f));
        v.add(new Elem("SAVE", "SAVE", 0xFF16A085, false, 0.740f, 0.080f, 0.042f));
        v.add(new Elem("LOAD", "LOAD", 0xFFD35400, false, 0.830f, 0.080f, 0.042f));
        return v;
    }

    /** Resets positions to the style's defaults; in GameCube style with the
     *  R slider off, R and R+ swap places. */
    static void reset(List<Elem> elems, boolean gc, boolean rSliderOn) {
        for (Elem e : elems) e.reset(gc);
        // Only x and y are exchanged. With the slider off, R moves to (0.899, 0.275) and R+ to
        // (0.877, 0.366); both radii are 0.075.
        if (gc && !rSliderOn) swapR(elems);
    }

    /** Swaps the positions of R and R+. */
    static void swapR(List<Elem> elems) {
        Elem r = null, rp = null;
        for (Elem e : elems) {
            if (e.name.equals("R")) r = e;
            if (e.name.equals("RPLUS")) rp = e;
        }
        float t = r.x;
        r.x = rp.x;
        rp.x = t;
        t = r.y;
        r.y = rp.y;
        rp.y = t;
    }

    /**
     * True while the saved layout for the current style matches that
     * style's defaults (within a small tolerance), or nothing is saved.
     */
    static boolean isDefault(Map<String, String> prefs) {
        // Any value other than "classic", including a missing key, selects GameCube style.
        boolean classic =
                "classic".equals(prefs.get("SMS_TOUCH_STYLE"));
        boolean gc = !classic;
        // The slider counts as on unless the preference is exactly "0".
        boolean r_slider = !"0".equals(
                prefs.getOrDefault("SMS_TOUCH_R_SLIDER", "1"));
        String saved = prefs.get(
                gc ? "SMS_TOUCH_LAYOUT_GAMECUBE" : "SMS_TOUCH_LAYOUT");
        if (saved == null) return true;
        List<Elem> d = defaults();
        List<Elem> s = defaults();
        // Both lists go through the same reset, so any difference can only come from the saved
        // string applied to s.
        reset(d, gc, r_slider);
        reset(s, gc, r_slider);
        applyLayout(s, saved);
        for (int i = 0; i < d.size(); i++) {
            Elem de = d.get(i), se = s.get(i);
            // With the slider on, the R+ entry is left out of the comparison.
            if (r_slider && de.name.equals("RPLUS")) continue;
            // Example: a saved x of 0.8615 against a default of 0.860 differs by 0.0015, still
            // within 0.002, so the layout counts as default.
            if (Math.abs(de.x - se.x) > 0.002f
                    || Math.abs(de.y - se.y) > 0.002f
                    || Math.abs(de.r - se.r) > 0.002f
                    || de.shown != se.shown)
                return false;
        }
        return true;
    }

    /** Applies a saved "NAME=x,y,r,v;…" override string. */
    static void applyLayout(List<Elem> elems, String saved) {
        if (saved == null) return;
        // Entries are handled in order, so when a name appears twice the later entry wins; names
        // matching no element are ignored.
        for (String part : saved.split(";")) {
            int eq = part.indexOf('=');
            // Skips entries with no '=' or with an empty name before it.
            if (eq <= 0) continue;
            String name = part.substring(0, eq).trim();
            String[] f = part.substring(eq + 1).split(",");
            if (f.length < 3) continue;
            for (Elem e : elems) {
                if (!e.name.equals(name)) continue;
                try {
                    // All three are read before any is set, so a broken entry changes nothing.
                    float x = Float.parseFloat(f[0]), y = Float.parseFloat(f[1]), r = Float.parseFloat(f[2]);
                    // Coordinates are kept inside 0..1 and the radius inside 0.02..0.40; a saved r
                    // of 0.5 becomes 0.40 and an x of -0.1 becomes 0.
                    e.x = clamp(x, 0, 1);
                    e.y = clamp(y, 0, 1);
                    e.r = clamp(r, 0.02f, 0.40f);
                    // v (visibility flag) is optional -> existing layouts
                    // keep their elements shown.
                    e.shown = f.length < 4 || !f[3].trim().equals("0");
                } catch (NumberFormatException ignored) { /* keep previous values */ }
            }
        }
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Classic-style bubble: filled body, ring, bold label.
     * Hidden bubbles keep their geometry as a dashed outline.
     */
    static void drawClassic(Canvas canvas, Paint paint, Elem e, float cx,
                            float cy, float rpx, int alpha, float dash,
                            float s) {
        // Sticks are drawn slightly larger than buttons.
        rpx *= e.stick ? 0.94f : 0.92f;
        // Hidden elements use a dash pattern of dash on and five sixths of dash off; with dash 12
        // that is 12 px drawn and 10 px skipped.
        paint.setPathEffect(e.shown ? null
                : new DashPathEffect(new float[]{dash, 5 * dash / 6}, 0));
        if (e.stick) {
            paint.setStyle(Paint.Style.FILL);
            // The element's own alpha byte is masked off and replaced by a quarter of alpha, so at
            // alpha 255 the stick body is filled at 63.
            paint.setColor((alpha / 4 << 24) | (e.color & 0xFFFFFF));
            canvas.drawCircle(cx, cy, rpx, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3 * s);
            paint.setColor((alpha << 24) | (e.color & 0xFFFFFF));
            canvas.drawCircle(cx, cy, rpx, paint);
            // Knob at the centre.
            paint.setStyle(Paint.Style.FILL);
            // The knob reuses the opaque ring colour still set on the paint.
            canvas.drawCircle(cx, cy, rpx * 0.42f, paint);
        } else {
            paint.setStyle(Paint.Style.FILL);
            // Buttons get a solid fill at the full alpha passed in, then a white ring.
            paint.setColor((e.color & 0xFFFFFF) | (alpha << 24));
            canvas.drawCircle(cx, cy, rpx, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * s);
            paint.setColor(0xFFFFFF | (alpha << 24));
            canvas.drawCircle(cx, cy, rpx, paint);
        }
        // The dash effect is cleared here so the label text is never dashed.
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(e.shown ? 0xFFFFFFFF : 0x88FFFFFF);
        // Labels longer than two characters shrink to 0.55 of the radius, with 11*s as a floor; at
        // rpx 100, "START" gets 55 and "A" gets 80.
        paint.setTextSize(Math.max(11 * s,
                rpx * (e.label.length() > 2 ? 0.55f : 0.80f)));
        paint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);
        // ascent() is negative and descent() positive, so this offset puts the text's vertical
        // middle on cy.
        float ty = cy - (paint.descent() + paint.ascent()) / 2;
        // The main stick shows no label.
        canvas.drawText(e.stick && e.name.equals("STICK") ? "" : e.label,
                cx, ty, paint);
    }

    /**
     * Fills the backdrop and draws a 10 by 6 grid: nine vertical lines at tenths of the width and
     * five horizontal lines at sixths of the height.
     */
    static void background(Canvas canvas, Paint paint, float w, float h) {
        canvas.drawColor(0xFF0A1B30);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(0x222FB8C9);
        for (int i = 1; i < 10; i++)
            canvas.drawLine(w * i / 10, 0, w * i / 10, h, paint);
        for (int j = 1; j < 6; j++)
            canvas.drawLine(0, h * j / 6, w, h * j / 6, paint);
    }

    /* -------- GameCube shapes -------- */

    static int gcIndex(String name) {
        // Linear search over the shape names; returns -1 when the name is absent.
        for (int i = 0; i < GcShapes.NAMES.length; i++)
            if (GcShapes.NAMES[i].equals(name)) return i;
        return -1;
    }

    /** Shape drawn for an element in GC mode (-1 = none). */
    static int gcShape(String name) {
        switch (name) {
            case "STICK":  return gcIndex("GATE");
            case "CSTICK": return gcIndex("CGATE");
            case "A": case "B": case "X": case "Y": case "Z":
                return gcIndex(name);
            case "L":      return gcIndex("TRIGGER_L");
            case "R":      return gcIndex("TRIGGER_R");
            // R and R+ share the right trigger shape and also the same tilt and letter scale
            // below.
            case "RPLUS":  return gcIndex("TRIGGER_R");
            default:       return -1; // START/HUD/MENU keep their own look
        }
    }

    /**
     * Returns RGB only; callers OR in their own alpha byte.
     */
    static int gcColor(String name) {
        switch (name) {
            case "B": return 0xE74C3C;
            case "A": return 0x2ECC71;
            case "Z": return 0x9B59B6;
            case "STICK": return 0xFFFFFF;
            case "CSTICK": return 0xFFD21F;
            default: return 0xD0D4DA;
        }
    }

    /** Tilt in degrees for the trigger shapes. */
    static float gcTilt(String name) {
        switch (name) {
            // Passed on to Matrix.postRotate and to the label's pole rotation, so the letter
            // follows the tilted trigger.
            case "R": case "RPLUS": return 6.700001f;
            case "L": return -6.5f;
            default: return 0f;
        }
    }

    /** Letter size factor per element. */
    static float gcLetterScale(String name) {
        if (name.equals("A") || name.equals("B")) return 0.65f;
        return (name.equals("L") || name.equals("R") || name.equals("RPLUS"))
                ? 0.75f : 1.0f;
    }

    /**
     * Shape index to template path in the shape's own units, built lazily by gcPath and shared by
     * all later calls.
     */
    private static final Map<Integer, Path> sGcPaths =
            new HashMap<>();

    /** Absolute-coordinate path for a GC shape (cached polygon template). */
    static Path gcPath(int shape, float cx, float cy, float rpx,
                       float tiltDeg) {
        Path tmpl = sGcPaths.get(shape);
        if (tmpl == null) {
            tmpl = new Path();
            // Even-odd filling makes a ring that lies inside another one cut a hole in it.
            tmpl.setFillType(Path.FillType.EVEN_ODD);
            // Rings are separated by ';', points by single spaces, and x and y by a comma; each
            // ring starts with moveTo and is closed.
            for (String ring : GcShapes.RINGS[shape].split(";")) {
                String[] pts = ring.trim().split(" ");
                for (int i = 0; i < pts.length; i++) {
                    String[] xy = pts[i].split(",");
                    float x = Float.parseFloat(xy[0]);
                    float y = Float.parseFloat(xy[1]);
                    if (i == 0) tmpl.moveTo(x, y);
                    else tmpl.lineTo(x, y);
                }
                tmpl.close();
            }
            sGcPaths.put(shape, tmpl);
        }
        Path p = new Path();
        Matrix m = new Matrix();
        // Scale, then rotate about the origin, then translate: template (0,0) lands on (cx, cy),
        // and with rpx 50 and no tilt, template (1,0) lands 50 px right of it.
        m.setScale(rpx, rpx);
        m.postRotate(tiltDeg);
        m.postTranslate(cx, cy);
        // The result goes into a new Path, so the cached template is left unchanged for the next
        // caller.
        tmpl.transform(m, p);
        return p;
    }

    /**
     * Element in GC mode: coloured shape at ~92% opacity with a dark letter.
     * The sticks draw the gate outline and knob shapes instead. Returns
     * false when the element has no GC shape.
     */
    static boolean drawGc(Canvas canvas, Paint paint, Elem e, float cx,
                          float cy, float rpx, int alpha, float dash) {
        int shape = gcShape(e.name);
        if (shape < 0) return false;
        float size = 0.94f * rpx;
        boolean stick = e.name.equals("STICK") || e.name.equals("CSTICK");
        int col = gcColor(e.name);
        paint.setPathEffect(e.shown ? null
                : new DashPathEffect(new float[]{dash, 5 * dash / 6}, 0));
        if (stick) {
            paint.setStyle(Paint.Style.FILL);
            // The gate is filled with a fixed dark colour at 35% of alpha; alpha 255 gives 89 by
            // integer arithmetic.
            paint.setColor((alpha * 35 / 100 << 24) | 0x0A1420);
            canvas.drawPath(gcPath(shape, cx, cy, size, 0), paint);
            paint.setStyle(Paint.Style.STROKE);
            // The outline is at least a tenth of the radius; with rpx 100 and dash 12 that is
            // max(4, 10) = 10 px.
            paint.setStrokeWidth(Math.max(dash / 3, 2 * rpx * 0.05f));
            paint.setColor((alpha << 24) | col);
            canvas.drawPath(gcPath(shape, cx, cy, size, 0), paint);
            // Knob at the centre.
            int kShape = gcIndex(e.name.equals("STICK") ? "KNOB" : "CKNOB");
            float kr = size * (e.name.equals("STICK") ? 0.44f : 0.46f);
            // The knob drops the dash effect, so it stays solid even when the stick is hidden, and
            // it keeps the outline colour.
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(gcPath(kShape, cx, cy, kr, 0), paint);
            if (e.name.equals("CSTICK"))
                gcLabel(canvas, paint, kShape, "C", cx, cy, kr, 0.65f,
                        alpha, 0);
        } else {
            drawGcShape(canvas, paint, shape, e.label, cx, cy, size,
                    gcTilt(e.name), col, alpha, gcLetterScale(e.name));
        }
        return true;
    }

    static void drawGcShape(Canvas canvas, Paint paint, int shape,
                            String letter, float cx, float cy,
                            float rpx, float tiltDeg, int col,
                            int alpha, float letterScale) {
        paint.setStyle(Paint.Style.FILL);
        // Integer arithmetic gives 92% opacity; alpha 255 becomes 234.
        paint.setColor(col | (alpha * 92 / 100 << 24));
        canvas.drawPath(gcPath(shape, cx, cy, rpx, tiltDeg), paint);
        gcLabel(canvas, paint, shape, letter, cx, cy, rpx, letterScale,
                alpha, tiltDeg);
    }

    /** Dark letter at the shape's pole point. */
    static void gcLabel(Canvas canvas, Paint paint, int shape,
                        String letter, float cx, float cy,
                        float rpx, float letterScale, int alpha,
                        float tiltDeg) {
        // The code reads each POLES entry as an anchor point (indexes 0 and 1) and a width factor
        // (index 2), all in template units.
        float[] pole = GcShapes.POLES[shape];
        float w = pole[2] * rpx * (letter.length() > 1 ? 0.50f : 0.62f);
        // Dividing by 0.94 undoes the shrink applied in drawGc, so h is 0.6 of the element's full
        // radius there.
        float h = rpx / 0.94f * 0.6f;
        float textSize = Math.min(w, h) * letterScale;
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor((alpha << 24) | 0x14202C);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        // Example: rpx 94, width factor 1, one letter, scale 1 gives w 58.28 and h 60, so textSize
        // 58.28 and a paint size of about 161.9.
        paint.setTextSize(textSize * 2 / 0.72f);
        // Draw at the pole point, rotated with the shape.
        double a = Math.toRadians(tiltDeg);
        // Standard 2D rotation of the pole by the tilt. The glyphs themselves stay upright, and
        // only their anchor point moves with the shape.
        float tx = (float) (pole[0] * Math.cos(a) - pole[1] * Math.sin(a));
        float ty = (float) (pole[0] * Math.sin(a) + pole[1] * Math.cos(a));
        canvas.drawText(letter, cx + tx * rpx,
                cy + ty * rpx - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
