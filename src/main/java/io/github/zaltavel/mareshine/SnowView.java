package io.github.zaltavel.mareshine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.Random;

/**
 * Falling snow overlay.
 *  · Layered flakes: each flake 1.2–4.4 dp with its own alpha and speed.
 *  · Accumulation: flakes crossing the landing view settle onto its bitmap's alpha
 *    silhouette (per-column top edge, scaled to the view) and pile up. At most 80
 *    settled flakes, each drawn with a shadow; lifetimes 10–20 s with a 2.5 s melt.
 *  · Finger gust: a touch movement pushes nearby airborne flakes with the finger's
 *    velocity (linear radius falloff); a fast gust blows settled flakes back into
 *    the air.
 */
final class SnowView extends View {

    /** Airborne flakes per 960 dp of view width (at least 20). */
    private static final int FLAKES_PER_960DP = 60;
    /** Capacity of the settled-flake pool. */
    private static final int MAX_SETTLED = 80;
    /** Chance that a flake sticks once it passes every landing check. */
    private static final float LANDING_SHARE = 0.85f;
    /** Finger-gust radius in dp; falloff is linear to zero at the edge. */
    private static final float GUST_RADIUS_DP = 80f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mShadow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random mRandom = new Random();
    private final float mDp;

    private float[] mX, mY, mR, mSpeed;
    /** Gust-imparted velocity (px/s), decays every frame. */
    private float[] mVx, mVy;
    /** Per-flake sideways sway phase and rate. */
    private float[] mPhase, mSwaySpeed;
    private int[] mAlpha;                 // resting opacity per flake
    private long mLast;
    private final int[] mLoc = new int[2];

    // --- the landing surface -----------------------------------------------------
    private View mLand;
    private int[] mTop;                   // first opaque row per column, -1 if none
    private int mPicW;                    // source bitmap width

    // --- settled flakes (pooled parallel arrays → no per-frame allocation) --------
    private int mSettled;
    /** x relative to the landing view's origin. */
    private final float[] mSx = new float[MAX_SETTLED];
    /** y relative to the landing view's origin. */
    private final float[] mSy = new float[MAX_SETTLED];
    private final float[] mSr = new float[MAX_SETTLED];
    /** Artwork top edge at the landing column, relative to the landing view. */
    private final float[] mSground = new float[MAX_SETTLED];
    /** Downward speed while settling (accelerates under gravity). */
    private final float[] mSvy = new float[MAX_SETTLED];
    private final float[] mSage = new float[MAX_SETTLED];
    private final float[] mSlife = new float[MAX_SETTLED];
    private final int[] mSalpha = new int[MAX_SETTLED];

    // --- finger gust (last touch velocity, consumed on the next draw) -------------
    private boolean mGust;
    private float mTouchX, mTouchY;
    private long mTouchT;
    private float mGustX, mGustY, mGustVx, mGustVy;

    SnowView(Context context) {
        super(context);
        mDp = context.getResources().getDisplayMetrics().density;
        mPaint.setColor(0xFFFFFFFF);
        mShadow.setColor(0xFF1E4F8C);     // shadow tint under settled flakes
        setClickable(false);              // snow never steals taps
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Sets the view flakes land on, with the bitmap whose alpha silhouette forms the
     * surface. Switching to another view clears the pile.
     */
    void setLanding(View land, Bitmap source) {
        // Handing over the same view again keeps the current pile and silhouette, even with a
        // different bitmap.
        if (land == mLand) {
            return;
        }
        mLand = land;
        mSettled = 0;                     // new surface, fresh pile
        // A null bitmap leaves no silhouette, so onDraw stays not ready and nothing lands.
        mTop = source == null ? null : topEdges(source);
        mPicW = source == null ? 0 : source.getWidth();
    }

    /** Per-image OPAQUE top row per column, -1 where the column is fully transparent. */
    private static int[] topEdges(Bitmap b) {
        int w = b.getWidth();
        int h = b.getHeight();
        // Reads the whole bitmap once per new landing view, one int per pixel.
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        int[] top = new int[w];
        for (int x = 0; x < w; x++) {
            top[x] = -1;
            for (int y = 0; y < h; y++) {
                // The unsigned shift leaves alpha as 0–255; only pixels above 160 count as
                // surface, so faint fringes are skipped.
                if (px[y * w + x] >>> 24 > 160) {
                    top[x] = y;
                    break;
                }
            }
        }
        return top;
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // One count for the whole width, e.g. 1080 px at density 3 is 360 dp, so 60 × 1080 / 2880
        // = 22.5 rounds to 23 flakes; narrow views still get 20.
        int flakes = Math.max(20, Math.round(FLAKES_PER_960DP * w / (960f * mDp)));
        mX = new float[flakes];
        mY = new float[flakes];
        mR = new float[flakes];
        mSpeed = new float[flakes];
        mPhase = new float[flakes];
        mSwaySpeed = new float[flakes];
        mAlpha = new int[flakes];
        mVx = new float[flakes];
        mVy = new float[flakes];
        for (int i = 0; i < flakes; i++) {
            place(i, w, h, true);
        }
    }

    /** (Re)seed flake i. */
    private void place(int i, int w, int h, boolean anywhere) {
        float u = mRandom.nextFloat();      // layer depth: big+fast+bright vs small+slow+dim
        mR[i] = mDp * (1.2f + u * 2.6f);
        mSpeed[i] = mDp * (18f + u * 42f);
        mAlpha[i] = Math.round(110f + u * 120f);
        mPhase[i] = mRandom.nextFloat() * 6.2832f;
        mSwaySpeed[i] = 0.4f + mRandom.nextFloat() * 0.8f;
        mX[i] = mRandom.nextFloat() * w;
        mVx[i] = 0f;
        mVy[i] = 0f;
        // First seed scatters through the field; recycles enter above it.
        mY[i] = anywhere ? mRandom.nextFloat() * h : -2f * mR[i];
    }

    /** Forwarded touches: movement = finger gust (read in draw). */
    void touch(MotionEvent event) {
        // Event coordinates are taken as window-space; normalise to the view's own origin.
        getLocationInWindow(mOwnLoc);
        float x = event.getX() - mOwnLoc[0];
        float y = event.getY() - mOwnLoc[1];
        long t = event.getEventTime();
        switch (event.getActionMasked()) {
            // Down only records the start point; a gust needs at least one move after it.
            case MotionEvent.ACTION_DOWN:
                mTouchX = x;
                mTouchY = y;
                mTouchT = t;
                break;
            case MotionEvent.ACTION_MOVE: {
                // An 8 ms floor bounds the velocity from events that arrive close together: a 10
                // px move 1 ms apart counts as 1250 px/s.
                float dt = Math.max(0.008f, (t - mTouchT) / 1000f);
                mGustVx = (x - mTouchX) / dt;
                mGustVy = (y - mTouchY) / dt;
                mGustX = x;
                mGustY = y;
                mGust = true;
                mTouchX = x;
                mTouchY = y;
                mTouchT = t;
                break;
            }
            default:
                break;
        }
    }

    /** Gust strength 0..1 at a point (linear falloff from the finger). */
    private float gustAt(float x, float y) {
        float dx = x - mGustX;
        float dy = y - mGustY;
        float range = GUST_RADIUS_DP * mDp;
        float d2 = dx * dx + dy * dy;
        if (d2 >= range * range) {
            return 0f;
        }
        // E.g. with an 80 dp radius, a flake 40 dp from the finger gets strength 0.5.
        return 1f - (float) Math.sqrt(d2) / range;
    }

    @Override
    protected void onDraw(Canvas c) {
        int w = getWidth();
        int h = getHeight();
        // Flake arrays exist only after the first onSizeChanged.
        if (mX == null || w == 0) {
            return;
        }
        long now = System.nanoTime();
        // The first frame after a reset moves nothing; long stalls are capped at 0.1 s, so flakes
        // never jump further than that.
        float dt = mLast == 0 ? 0f : Math.min(0.1f, (now - mLast) / 1_000_000_000f);
        mLast = now;

        float ox = 0f;                    // landing view origin in this view
        float oy = 0f;
        float scale = 1f;
        boolean ready = mTop != null && mLand != null && mLand.isShown()
                && mLand.getWidth() > 0;
        if (ready) {
            // Both positions are window-space, so their difference is the landing view's origin
            // inside this view.
            mLand.getLocationInWindow(mLoc);
            getLocationInWindow(mOwnLoc);
            ox = mLoc[0] - mOwnLoc[0];
            oy = mLoc[1] - mOwnLoc[1];
            // View px per source bitmap px.
            scale = mLand.getWidth() / (float) mPicW;
        }

        // Consume the gust once, up front.
        boolean gust = mGust;
        // Cleared before use so a gust applies to exactly one frame.
        mGust = false;

        float maxSpeed = 600f * mDp;
        // Frame-rate independent decay: about 0.97 per frame at 60 fps, and about 16.5 % of a gust
        // remains after 1 s.
        float damp = (float) Math.exp(-1.8f * dt);

        for (int i = 0; i < mX.length; i++) {
            if (gust) {
                // A 1000 px/s finger passing right over a flake adds 500 px/s, then clamped to
                // ±600 dp/s.
                float g = gustAt(mX[i], mY[i]) * 0.5f;   // drag strength per gust
                mVx[i] = Math.max(-maxSpeed, Math.min(maxSpeed, mVx[i] + mGustVx * g));
                mVy[i] = Math.max(-maxSpeed, Math.min(maxSpeed, mVy[i] + mGustVy * g));
            }
            mVx[i] *= damp;
            mVy[i] *= damp;
            mPhase[i] += dt * mSwaySpeed[i];
            // The pre-move height lets settles() test whether the flake crossed the surface during
            // this frame.
            float oldY = mY[i];
            mX[i] += mVx[i] * dt;
            if (mX[i] < -10f * mDp) {
                // Shifting by the width plus both 10 dp margins puts a flake leaving at −10 dp
                // back in at w + 10 dp.
                mX[i] += w + 20f * mDp;   // wrap across the view either way
            } else if (mX[i] > w + 10f * mDp) {
                mX[i] -= w + 20f * mDp;
            }
            // Gust velocity adds to the fall, so gusts blow snow up AND across.
            mY[i] += (mSpeed[i] + mVy[i]) * dt;

            float sx = mX[i] + (float) Math.sin(mPhase[i]) * 6f * mDp;  // sway on top
            // Landing is decided on the drawn position (sx).
            if (ready && settles(i, sx, oldY, ox, oy, scale)) {
                place(i, w, h, false);
                continue;
            }
            // Recycled when fully below the bottom or blown more than half a height above the top.
            if (mY[i] - mR[i] > h || mY[i] < -h * 0.5f) {
                place(i, w, h, false);
                continue;
            }
            mPaint.setAlpha(mAlpha[i]);
            c.drawCircle(sx, mY[i], mR[i], mPaint);
        }

        // The pile only moves, ages and draws while the landing view is shown.
        if (ready) {
            if (gust) {
                blowOff(ox, oy, w);
            }
            settle(dt);
            drawSettled(c, dt, ox, oy);
        }
        // Each draw schedules the next frame.
        postInvalidateOnAnimation();
    }

    /**
     * Does the flake land on the artwork this frame? It must:
     *  · fall on a column (3 in from either edge) with an opaque top edge;
     *  · cross that edge, or the top of settled snow under it, this frame — a
     *    neighbouring settled flake sitting clearly above its own ground blocks it;
     *  · without settled snow under it, find a surface flat enough: the edge may
     *    differ by at most 4 dp between the columns 3 to either side;
     *  · pass the {@link #LANDING_SHARE} roll and find room in the pool.
     */
    private boolean settles(int i, float sx, float oldY, float ox, float oy, float scale) {
        // Column in bitmap pixels, e.g. scale 2 and 101 px across gives column 51.
        int col = Math.round((sx - ox) / scale);
        // The 3-column margin keeps the col ± 3 lookups below in bounds.
        if (col < 3 || col >= mTop.length - 3 || mTop[col] < 0) {
            return false;
        }
        float g = mTop[col] * scale + oy;              // top edge in view space
        boolean catchable = false;                     // snow already under the flake?
        for (int k = 0; k < mSettled; k++) {
            // Only settled flakes horizontally within 0.7 of the summed radii count as being under
            // this one.
            if (Math.abs(ox + mSx[k] - sx) >= (mR[i] + mSr[k]) * 0.7f) {
                continue;
            }
            float top = oy + mSy[k] - mSr[k] * 0.6f;
            if (top < g) {
                // A neighbour more than its own radius above its ground is stacked or still
                // falling, which blocks the landing.
                if (mSy[k] < mSground[k] - mSr[k]) {
                    return false;
                }
                g = top;
                catchable = true;
            }
        }
        // Lands only when crossing the surface this frame: above it before the move, at or below
        // it after.
        if (oldY >= g || mY[i] < g) {
            return false;
        }
        int l = mTop[col - 3];
        int r = mTop[col + 3];
        // E.g. at scale 2 and density 3, edges 3 bitmap px apart differ by 6 px, within the 12 px
        // limit.
        if (!catchable && (l < 0 || r < 0 || Math.abs(r - l) * scale > 4f * mDp)) {
            return false;
        }
        // A rejected or pool-full flake keeps falling and may land further down.
        if (mRandom.nextFloat() >= LANDING_SHARE || mSettled == MAX_SETTLED) {
            return false;
        }
        // New flakes append; order carries no meaning because removal swaps the last one in.
        int n = mSettled++;
        mSx[n] = sx - ox;
        mSground[n] = mTop[col] * scale;
        mSy[n] = g - oy - mR[i] * 0.4f;                // sinks slightly into the surface
        mSvy[n] = 0f;
        mSr[n] = mR[i];
        mSalpha[n] = 255;
        mSage[n] = 0f;
        mSlife[n] = 10f + mRandom.nextFloat() * 10f;   // 10–20 s before it melts away
        return true;
    }

    /** Draw-time radius of a settled flake; shrinks to 60 % over the last 2.5 s. */
    private float radius(int i) {
        // E.g. life 12 s at age 11 s gives melt 0.4 and a radius of 0.76 × full size; past the end
        // it stays at 60 %.
        float melt = Math.min(1f, (mSlife[i] - mSage[i]) / 2.5f);
        return mSr[i] * (0.6f + 0.4f * Math.max(0f, melt));
    }

    /**
     * Pile physics: every settled flake falls under gravity toward the highest rest
     * among its own ground and the overlapping flakes below it.
     */
    private void settle(float dt) {
        float gravity = 900f * mDp;
        for (int i = 0; i < mSettled; i++) {
            float ri = radius(i);
            // Rest height on bare ground matches the 0.4 r sink used when landing.
            float floor = mSground[i] - ri * 0.4f;
            for (int j = 0; j < mSettled; j++) {
                // Only flakes lower on screen, with greater y, can hold this one up.
                if (j == i || mSy[j] <= mSy[i]) {
                    continue;
                }
                float rj = radius(j);
                if (Math.abs(mSx[j] - mSx[i]) >= (ri + rj) * 0.7f) {
                    continue;
                }
                // The rest sits 0.6 × (ri + rj) above the supporting flake's centre.
                floor = Math.min(floor, mSy[j] - (ri + rj) * 0.6f);
            }
            // Updated in place, so later flakes see earlier ones' new heights within the same
            // pass; within 0.1 px the flake snaps to rest.
            if (mSy[i] < floor - 0.1f) {
                mSvy[i] += gravity * dt;
                // Clamped so a fast fall never passes through its floor.
                mSy[i] = Math.min(floor, mSy[i] + mSvy[i] * dt);
            } else {
                mSy[i] = floor;
                mSvy[i] = 0f;
            }
        }
    }

    /**
     * A fast finger (at least 250 dp/s) pops settled flakes within its reach back
     * into the air, reusing the highest airborne flake for each one.
     */
    private void blowOff(float ox, float oy, int w) {
        // Squares are compared to avoid a root; at density 3 the threshold is 750 px/s.
        if (mGustVx * mGustVx + mGustVy * mGustVy < 250f * 250f * mDp * mDp) {
            return;
        }
        for (int j = 0; j < mSettled;) {
            float viewX = mSx[j] + ox;
            float viewY = mSy[j] + oy;
            float g = gustAt(viewX, viewY);
            if (g <= 0f) {
                j++;
                continue;
            }
            // Only position, radius and velocity are replaced; the reused flake keeps its own
            // speed, alpha and sway.
            int target = highestFalling();
            mX[target] = viewX;
            mY[target] = viewY;
            mR[target] = mSr[j];
            mVx[target] = mGustVx * g * 0.6f;
            // Negative y is upward, so the flake first lifts at 40 dp/s.
            mVy[target] = mGustVy * g * 0.6f - 40f * mDp;   // tiny lift before gravity
            // j stays put because the last settled flake now occupies slot j.
            removeSettled(j);             // re-examine the swapped-in last flake at j
        }
    }

    private int highestFalling() {
        int best = 0;
        for (int i = 1; i < mY.length; i++) {
            if (mY[i] < mY[best]) {
                best = i;
            }
        }
        return best;
    }

    private void removeSettled(int j) {
        // Swap-remove in constant time; requires at least one settled flake.
        int last = --mSettled;
        mSx[j] = mSx[last]; mSy[j] = mSy[last]; mSr[j] = mSr[last];
        mSground[j] = mSground[last]; mSvy[j] = mSvy[last];
        mSalpha[j] = mSalpha[last]; mSage[j] = mSage[last]; mSlife[j] = mSlife[last];
    }

    private final int[] mOwnLoc = new int[2];

    private void drawSettled(Canvas c, float dt, float ox, float oy) {
        for (int i = 0; i < mSettled;) {
            // Aging happens here, so settled flakes age only on frames where the pile is drawn.
            mSage[i] += dt;
            float left = mSlife[i] - mSage[i];
            if (left <= 0f) {
                removeSettled(i);         // melted away
                continue;
            }
            // Opacity falls linearly to zero over the last 2.5 s.
            float fade = Math.min(1f, left / 2.5f);
            float r = radius(i);
            // Shadow blob slightly below the flake.
            mShadow.setAlpha(Math.round(90f * fade));
            c.drawCircle(ox + mSx[i], oy + mSy[i] + 0.7f * mDp, r * 1.15f, mShadow);
            mPaint.setAlpha(Math.round(mSalpha[i] * fade));
            c.drawCircle(ox + mSx[i], oy + mSy[i], r, mPaint);
            i++;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Zero makes the next frame's dt 0, so reattaching causes no jump.
        mLast = 0;
    }

    @Override
    protected void onVisibilityChanged(View v, int vis) {
        super.onVisibilityChanged(v, vis);
        mLast = 0;
        if (vis == VISIBLE) {
            // Each frame posts the next one, so becoming visible restarts the chain.
            postInvalidateOnAnimation();
        }
    }
}
