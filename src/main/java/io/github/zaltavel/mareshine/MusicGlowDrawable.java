/*
 * Draws an animated glow whose strength follows band levels read each frame through
 * WinterLogoView.musicBands. Border mode strokes a rounded rectangle whose alpha tracks smoothed
 * loudness; around mode places soft dots along a rounded outline in the margin band and sizes each
 * one from travelling sine waves weighted by the smoothed band levels. draw eases mShown and
 * mShownBands toward their targets using the real frame time. It then invalidates itself every
 * frame while anything is active, and polls every 500 ms once idle. The outline points and the dot
 * bitmap are built lazily; the outline is rebuilt only when the bounds change.
 */
package io.github.zaltavel.mareshine;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

final class MusicGlowDrawable extends Drawable {
    // Five wave frequencies, from slow swells to fast shimmer.
    private static final int BANDS = 5;
    /**
     * Every wave count is a whole number of cycles around the outline, so each wave joins up where
     * mS wraps from 1 back to 0.
     */
    private static final int[] WAVES = {2, 3, 5, 8, 13};
    private static final float[] SPEED = {0.6f, -0.9f, 1.3f, -1.8f, 2.4f};
    /**
     * The weights sum to 3.2, so full bands at an average sine value of 0.5 give 1.6, which is the
     * divisor used in drawWaves.
     */
    private static final float[] WEIGHT = {1.0f, 0.8f, 0.6f, 0.45f, 0.35f};
    /**
     * Only the RGB channels are set here; alpha is ORed in wherever the colour is used.
     */
    private static final int BRIGHT = 0x00bff6ff;
    private static final int GLOW = 0x002fb8c9;
    // Distance between dots along the outline, in multiples of base dot size.
    private static final float DOT_SPACING = 0.18f;

    private final Resources mRes;
    private final float mDp;
    private final float mRadius;
    private final float mMarginH;
    private final float mMarginV;
    private final boolean mAround;

    /**
     * Smoothed brightness from 0 to 1; both modes fade with it.
     */
    private float mShown;
    /**
     * Zero means there was no previous frame, so the next frame uses dt = 0 and does not jump.
     */
    private long mLast;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDotPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF mBox = new RectF();
    private final RectF mDst = new RectF();
    private final RectF mPanel = new RectF();
    private final Path mClip = new Path();
    private final float[] mBands = new float[BANDS];
    private final float[] mShownBands = new float[BANDS];
    /**
     * One entry per outline point; mS holds each point's position as a fraction of the perimeter,
     * in [0, 1).
     */
    private float[] mPx, mPy, mNx, mNy, mS;
    private int mPoints;
    /**
     * Starts empty, so the first drawWaves call always builds the outline.
     */
    private final Rect mOutlineFor = new Rect();
    private Bitmap mDot;

    private MusicGlowDrawable(Resources res, float radiusDp, boolean around,
            float marginHDp, float marginVDp) {
        mRes = res;
        mDp = res.getDisplayMetrics().density;
        mRadius = radiusDp * mDp;
        mAround = around;
        mMarginH = marginHDp * mDp;
        mMarginV = marginVDp * mDp;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    static MusicGlowDrawable border(Resources res, float radiusDp) {
        return new MusicGlowDrawable(res, radiusDp, false, 0, 0);
    }

    static MusicGlowDrawable around(Resources res, float radiusDp,
            float marginHDp, float marginVDp) {
        return new MusicGlowDrawable(res, radiusDp, true, marginHDp, marginVDp);
    }

    /**
     * Wakes the drawable while idle so it can notice when analysis starts.
     */
    private final Runnable mCheck = () -> invalidateSelf();

    @Override
    public void draw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // dt is capped at 0.1 s, so a long gap between frames moves the smoothing by at most one
        // capped step.
        float dt = mLast == 0 ? 0 : Math.min(0.1f, (now - mLast) / 1000f);
        mLast = now;

        boolean hasAnalysis = WinterLogoView.musicBands(mRes, mBands);
        // Overall loudness sets the brightness: never below 0.45 while music
        // is analysed, full once the average band level reaches 0.65.
        float ambient = 0, sum = 0;
        for (int i = 0; i < BANDS; i++) sum += hasAnalysis ? mBands[i] / BANDS : 0;
        if (hasAnalysis) {
            // For example, an average band level of 0.475 gives lit = 0.5 and ambient = 0.725.
            float lit = Math.max(0, Math.min(1, (sum - 0.30f) / 0.35f));
            ambient = 0.45f + 0.55f * lit;
        }

        // Uses a 0.5 s time constant; at 16 ms per frame each step covers about 3% of the
        // remaining gap.
        mShown += (ambient - mShown) * (1 - (float) Math.exp(-dt / 0.50f));
        float span = 1 - (float) Math.exp(-dt / 0.25f);
        for (int i = 0; i < BANDS; i++) {
            float target = hasAnalysis ? mBands[i] : 0;
            mShownBands[i] += (target - mShownBands[i]) * span;
        }

        if (mShown > 0.005f) {
            if (mAround) drawWaves(canvas, now / 1000.0);
            else drawBorder(canvas);
        }
        // Redraw every frame while there's anything to animate; once we've
        // settled at rest (not playing and fully faded out), only wake
        // occasionally to check whether music analysis has started.
        if (hasAnalysis || mShown > 0.005f) {
            invalidateSelf();
        } else {
            // mLast is cleared so the frame that wakes up from the poll starts with dt = 0.
            mLast = 0;
            // Removing the pending check first keeps at most one wake-up queued.
            unscheduleSelf(mCheck);
            scheduleSelf(mCheck, SystemClock.uptimeMillis() + 500);
        }
    }

    private void drawBorder(Canvas canvas) {
        mBox.set(getBounds());
        // The inset is half the stroke width, so the stroke stays inside the bounds.
        mBox.inset(1.25f * mDp, 1.25f * mDp);
        mPaint.setStrokeWidth(2.5f * mDp);
        mPaint.setColor(BRIGHT | 0xff000000);
        // This replaces the opaque alpha that setColor just applied with the faded one.
        mPaint.setAlpha(Math.round(mShown * 255));
        canvas.drawRoundRect(mBox, mRadius, mRadius, mPaint);
    }

    private void drawWaves(Canvas canvas, double t) {
        Rect b = getBounds();
        if (!b.equals(mOutlineFor)) outline(b);
        if (mDot == null) mDot = dot();
        // Largest dot radius that still fits inside the margin.
        float maxR = Math.max(0, Math.min(mMarginH, mMarginV) - 2 * mDp);

        // Clip out the panel so only the margin band around it is drawn.
        int save = canvas.save();
        mPanel.set(b.left + mMarginH, b.top + mMarginV,
                   b.right - mMarginH, b.bottom - mMarginV);
        mClip.reset();
        mClip.addRoundRect(mPanel, mRadius, mRadius, Path.Direction.CW);
        canvas.clipOutPath(mClip);

        for (int i = 0; i < mPoints; i++) {
            float v = 0;
            for (int k = 0; k < BANDS; k++) {
                double phase = (2 * Math.PI) * WAVES[k] * mS[i] - SPEED[k] * t;
                v += WEIGHT[k] * mShownBands[k] * (0.5f + 0.5f * (float) Math.sin(phase));
            }
            // For example, if every band is at 1 and every sine term is at its mean, v = 1.6 / 1.6
            // = 1; louder or peaking input is clamped to 1.
            v = Math.min(1.0f, v / 1.6f);
            // Louder waves make the dot larger and more opaque.
            float scale = 0.5f + 0.5f * v;
            float size = maxR * scale;
            // Alpha runs from 42 when v is 0 to 120 when v is 1, scaled by mShown.
            mDotPaint.setAlpha(Math.round(mShown * 120 * (0.35f + 0.65f * v)));
            mDst.set(mPx[i] - size, mPy[i] - size, mPx[i] + size, mPy[i] + size);
            // A null source rectangle scales the whole 64 px bitmap into mDst.
            canvas.drawBitmap(mDot, null, mDst, mDotPaint);
        }
        canvas.restoreToCount(save);
    }

    /**
     * Builds a 64 px disc whose alpha fades from 0xd0 at the centre, to 0x60 at 45% of the radius,
     * to zero at the edge.
     */
    private static Bitmap dot() {
        final int s = 64;
        Bitmap bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        float c = s / 2f;
        p.setShader(new RadialGradient(c, c, c,
                new int[]{GLOW & 0x00ffffff | 0xd0000000, GLOW & 0x00ffffff | 0x60000000, GLOW & 0x00ffffff},
                new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
        new Canvas(bmp).drawCircle(c, c, c, p);
        return bmp;
    }

    // Points spaced evenly along the inset, rounded-corner rectangle, with the
    // outward normal at each one. Computed again only when the bounds change.
    private void outline(Rect b) {
        mOutlineFor.set(b);
        float l = b.left + mMarginH, t = b.top + mMarginV;
        float r = b.right - mMarginH, btm = b.bottom - mMarginV;
        // The radius is clamped to half the shorter side, so the straight lengths never go
        // negative.
        float rr = Math.min(mRadius, Math.min(r - l, btm - t) / 2f);
        float straightH = r - l - 2 * rr, straightV = btm - t - 2 * rr;
        float arc = (float) (Math.PI / 2) * rr;
        float perim = 2 * straightH + 2 * straightV + 4 * arc;
        // Clamped to at least 1 px so the division below cannot be by zero.
        float dotPx = Math.max(1f, Math.min(mMarginH, mMarginV) - 2 * mDp);
        // For example, with 12 dp margins at density 2, dotPx is 20 and the spacing is 3.6 px, so
        // a 2000 px perimeter gets 556 points; the count always stays between 120 and 1500.
        mPoints = Math.max(120, Math.min(1500, (int) Math.ceil(perim / (dotPx * DOT_SPACING))));
        mPx = new float[mPoints]; mPy = new float[mPoints];
        mNx = new float[mPoints]; mNy = new float[mPoints]; mS = new float[mPoints];
        for (int i = 0; i < mPoints; i++) {
            float d = (float) i / mPoints * perim;
            mS[i] = (float) i / mPoints;
            // Walk: top edge, top-right corner, right, ... , left, top-left corner.
            float[] seg = {straightH, arc, straightV, arc, straightH, arc, straightV, arc};
            int k = 0;
            // The loop stops at the last segment, so float rounding left over at the end lands on
            // the top-left arc.
            for (; k < seg.length - 1 && d > seg[k]; k++) d -= seg[k];
            float x, y, nx, ny, cx, cy; double ang;
            switch (k) {
                case 0: x = l + rr + d; y = t; nx = 0; ny = -1; break;
                case 2: x = r; y = t + rr + d; nx = 1; ny = 0; break;
                case 4: x = r - rr - d; y = btm; nx = 0; ny = 1; break;
                case 6: x = l; y = btm - rr - d; nx = -1; ny = 0; break;
                default:
                    cx = (k == 1 || k == 3) ? r - rr : l + rr;
                    cy = (k == 1 || k == 7) ? t + rr : btm - rr;
                    // Each corner's arc starts at the angle where the previous straight edge ends:
                    // up, right, down or left.
                    ang = (k == 1) ? -Math.PI / 2 : (k == 3) ? 0 : (k == 5) ? Math.PI / 2 : Math.PI;
                    // With a zero radius the corner collapses to a single point.
                    double theta = ang + (rr > 0 ? d / rr : 0);
                    nx = (float) Math.cos(theta); ny = (float) Math.sin(theta);
                    x = cx + nx * rr; y = cy + ny * rr;
            }
            mPx[i] = x; mPy[i] = y; mNx[i] = nx; mNy[i] = ny;
        }
    }

    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter f) { mPaint.setColorFilter(f); }
    /**
     * Translucent because both modes draw with partial alpha.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
