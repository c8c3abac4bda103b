/*
 * Draws a horizontal music track whose fill and dot follow the playback fraction from Winter, or
 * the finger while a drag is under way. onDraw is also the animation loop: it measures the time
 * since the last frame, spawns and ages stars held in fixed-size parallel arrays, and redraws
 * itself every 33 ms while shown and music plays or stars remain. When it stops, it resets mLast
 * so the next start gets zero elapsed time. Touch only moves the dot until release, when it seeks;
 * the D-pad seeks at once, relative to the current time.
 */
package io.github.zaltavel.mareshine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.Random;

/**
 * The music timeline: a thin line with a position dot, which leaves small white stars behind
 * while music plays. Dragging the dot seeks to where it is released; the left and right D-pad
 * keys seek in ten-second steps.
 */
public class WinterTimeline extends View {

    /**
     * Stars live in a pool of this many slots; when every slot is busy, spawn silently drops the
     * new star.
     */
    private static final int MAX_STARS = 10;
    private static final int STEP_MS = 10_000;

    private final Paint mLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHead = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGlow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mStarPath = new Path();
    private final Random mRandom = new Random();
    private final int mGold;
    private final float[] mSx = new float[MAX_STARS];
    private final float[] mSy = new float[MAX_STARS];
    private final float[] mVx = new float[MAX_STARS];
    private final float[] mVy = new float[MAX_STARS];
    /**
     * An age of -1 marks a free slot; otherwise it counts seconds since spawn, and the star is
     * freed once it reaches its life.
     */
    private final float[] mAge = new float[MAX_STARS];
    private final float[] mLife = new float[MAX_STARS];
    private final float[] mSize = new float[MAX_STARS];
    private final float mDp = getResources().getDisplayMetrics().density;
    private long mLast;
    /**
     * Seconds left until the next star, counted down by each frame's elapsed time.
     */
    private float mNextStar;
    private float mDragFraction;
    private boolean mDragging;
    /**
     * Radius the glow shader was built for, so the gradient is only rebuilt when it changes; the
     * initial 0 forces the first build.
     */
    private float mGlowRadius;

    public WinterTimeline(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGold = context.getColor(R.color.dl_gold);
        mLine.setStrokeCap(Paint.Cap.ROUND);
        mLine.setStrokeWidth(2.5f * mDp);
        mStar.setColor(0xFFFFFFFF);
        Arrays.fill(mAge, -1f);
        setFocusable(true);
        setClickable(true);
    }

    private float fraction() {
        if (mDragging)
            return mDragFraction;
        int len = Winter.musicLength();
        // Clamped to 1 so a time past the length keeps the dot at the right end; with no known
        // length the dot sits at the left. For example, 30000 of 120000 ms gives 0.25.
        return len > 0 ? Math.min(1f, Winter.musicTime() / (float) len) : 0f;
    }

    /**
     * The 6 dp inset on both ends leaves room for the round line cap and the dot inside the
     * padding.
     */
    private float left() {
        return getPaddingLeft() + 6f * mDp;
    }

    private float right() {
        return getWidth() - getPaddingRight() - 6f * mDp;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // The first frame after a reset gets no elapsed time, and a long gap is capped at 0.1 s so
        // stars do not jump far after a pause.
        float dt = mLast == 0 ? 0f : Math.min(0.1f, (now - mLast) / 1000f);
        mLast = now;
        boolean playing = Winter.musicPosition() >= 0;
        float x0 = left();
        float x1 = right();
        float y = getHeight() / 2f;
        float hx = x0 + (x1 - x0) * fraction();
        boolean active = isFocused() || mDragging;
        // faint full line, filled up to the dot (gold while focused or dragged)
        mLine.setColor(0x40FFFFFF);
        canvas.drawLine(x0, y, x1, y, mLine);
        mLine.setColor(active ? mGold : 0xE6FFFFFF);
        if (hx > x0)
            canvas.drawLine(x0, y, hx, y, mLine);
        // while music plays, a star leaves the dot at random intervals
        if (playing && !mDragging) {
            mNextStar -= dt;
            if (mNextStar <= 0f) {
                spawn(hx, y);
                // The next star follows 0.25 to 0.7 s later.
                mNextStar = 0.25f + mRandom.nextFloat() * 0.45f;
            }
        }
        boolean any = false;
        for (int i = 0; i < MAX_STARS; i++) {
            if (mAge[i] < 0f)
                continue;
            mAge[i] += dt;
            if (mAge[i] >= mLife[i]) {
                mAge[i] = -1f;
                continue;
            }
            any = true;
            mSx[i] += mVx[i] * dt;
            mSy[i] += mVy[i] * dt;
            float f = mAge[i] / mLife[i];
            // fade in quickly, then fade out while shrinking
            float a = f < 0.2f ? f / 0.2f : 1f - (f - 0.2f) / 0.8f;
            mStar.setAlpha(Math.round(a * 220f));
            drawStar(canvas, mSx[i], mSy[i], mSize[i] * (1f - f * 0.4f));
        }
        // position dot with a soft glow
        float glowR = 9f * mDp;
        if (mGlowRadius != glowR) {
            mGlowRadius = glowR;
            mGlow.setShader(new RadialGradient(0, 0, glowR, 0x99FFFFFF, 0x00FFFFFF,
                    Shader.TileMode.CLAMP));
        }
        canvas.save();
        // The gradient is centred at the origin, so the canvas is moved to the dot rather than
        // rebuilding the shader each frame.
        canvas.translate(hx, y);
        canvas.drawCircle(0, 0, glowR, mGlow);
        canvas.restore();
        mHead.setColor(active ? mGold : 0xFFFFFFFF);
        canvas.drawCircle(hx, y, (active ? 5f : 4f) * mDp, mHead);
        // keep redrawing while shown and music plays or stars are still flying
        if (!isShown() || (!playing && !any))
            mLast = 0;
        else
            postInvalidateDelayed(33);
    }

    /**
     * Takes the first free slot. Stars drift left at 4 to 12 dp/s so they trail behind the
     * advancing dot, move up or down by at most 7 dp/s, and live 0.8 to 1.6 s.
     */
    private void spawn(float x, float y) {
        for (int i = 0; i < MAX_STARS; i++) {
            if (mAge[i] >= 0f)
                continue;
            mSx[i] = x + (mRandom.nextFloat() - 0.5f) * 4f * mDp;
            mSy[i] = y + (mRandom.nextFloat() - 0.5f) * 4f * mDp;
            mVx[i] = -(4f + mRandom.nextFloat() * 8f) * mDp;
            mVy[i] = (mRandom.nextFloat() - 0.5f) * 14f * mDp;
            mSize[i] = (1.6f + mRandom.nextFloat() * 1.6f) * mDp;
            mLife[i] = 0.8f + mRandom.nextFloat() * 0.8f;
            mAge[i] = 0f;
            return;
        }
    }

    /**
     * A four-pointed star from four quadratic curves whose control points, at 0.28 of the radius,
     * pull the sides inward.
     */
    private void drawStar(Canvas canvas, float cx, float cy, float r) {
        float i = r * 0.28f;
        mStarPath.reset();
        mStarPath.moveTo(cx, cy - r);
        mStarPath.quadTo(cx + i, cy - i, cx + r, cy);
        mStarPath.quadTo(cx + i, cy + i, cx, cy + r);
        mStarPath.quadTo(cx - i, cy + i, cx - r, cy);
        mStarPath.quadTo(cx - i, cy - i, cx, cy - r);
        canvas.drawPath(mStarPath, mStar);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!isEnabled())
            return false;
        float x0 = left();
        float x1 = right();
        // Max(1, width) avoids dividing by zero when the view is narrower than its insets.
        float fraction = Math.max(0f, Math.min(1f, (e.getX() - x0) / Math.max(1f, x1 - x0)));
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragging = true;
                mDragFraction = fraction;
                // Keeps a scrolling parent from taking over the gesture during the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                mDragFraction = fraction;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                mDragging = false;
                // Seeks to the release position itself, so the last finger location counts even if
                // no move event reported it.
                Winter.seekTo(getContext(), Math.round(fraction * Winter.musicLength()));
                invalidate();
                return true;
            // A cancelled drag seeks nowhere, and the dot returns to the playback position.
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                invalidate();
                return true;
        }
        return super.onTouchEvent(e);
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        // left and right seek in ten-second steps
        if (isEnabled() && (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            int step = key == KeyEvent.KEYCODE_DPAD_LEFT ? -STEP_MS : STEP_MS;
            // The target is not clamped here; 5 s minus one step passes -5000 to seekTo.
            Winter.seekTo(getContext(), Winter.musicTime() + step);
            invalidate();
            return true;
        }
        return super.onKeyDown(key, event);
    }

    @Override
    protected void onFocusChanged(boolean gained, int direction, Rect previous) {
        super.onFocusChanged(gained, direction, previous);
        invalidate(); // redraw in the focus color
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the redraw loop, which stops while the view is not shown, with zero elapsed
        // time for its first frame.
        mLast = 0;
        invalidate();
    }
}
