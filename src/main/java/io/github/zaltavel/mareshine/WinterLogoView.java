package io.github.zaltavel.mareshine;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The Mareshine logo. In its winter form, the bulbs drawn into the artwork light up: each bulb
 * belongs to one of five bands, which follow the band levels of the playing music track. Without
 * music the bulbs stand fully lit, or breathe one after another when chasing is on.
 */
public class WinterLogoView extends ImageView {

    // x, y, radius, band (index 0..4)
    private static final float[] BULBS = {
            164.7f, 356.6f, 8.3f, 3f,
            237.6f, 311.2f, 9.5f, 1f,
            281.8f, 266.4f, 9.7f, 2f,
            335.3f, 212.5f, 9.2f, 4f,
            352.7f, 401.4f, 8.3f, 3f,
            407.1f, 414.6f, 9.2f, 1f,
            470.5f, 424.8f, 9.5f, 2f,
            531.5f, 426.2f, 9.3f, 0f,
            585.9f, 412.1f, 8.6f, 3f,
            635.7f, 348.0f, 9.7f, 2f,
            683.1f, 342.9f, 9.6f, 0f,
            734.7f, 290.7f, 8.8f, 4f,
            758.6f, 226.7f, 9.9f, 2f,
            847.5f, 140.0f, 10.5f, 1f,
            849.3f, 191.6f, 10.1f, 2f,
            854.0f, 227.9f, 9.4f, 1f,
            859.3f, 273.5f, 8.9f, 4f,
            882.7f, 104.4f, 11.2f, 2f,
            893.8f, 246.0f, 9.3f, 4f,
            923.1f, 296.0f, 9.3f, 0f,
            936.9f, 86.4f, 6.8f, 3f,
            939.9f, 263.7f, 9.5f, 0f,
            979.5f, 249.9f, 9.5f, 2f,
            986.8f, 102.4f, 10.0f, 4f,
            991.2f, 315.3f, 9.6f, 2f,
            1015.8f, 137.1f, 10.2f, 0f,
            1017.0f, 232.0f, 9.4f, 1f,
            1027.8f, 186.2f, 9.9f, 2f,
    };
    /**
     * One color per band, indexed by band 0..4; the constructor builds one tint from each, so this
     * needs at least BANDS entries.
     */
    private static final int[] GLOW_COLORS = {0xFFFF3B30, 0xFFFF4FD0, 0xFFFFC83A,
            0xFF5CFF4A, 0xFF3AD8FF};
    /**
     * With music, a band level of 0..1 is mapped onto 0.12..1, so no bulb goes fully dark; level
     * 0.5 gives 0.12 + 0.5 * 0.88 = 0.56.
     */
    private static final float FLOOR = 0.12f;
    /**
     * Half the side of the lit square around a bulb, in bulb radii; a bulb of radius 9.5 takes
     * 24.7 on each side.
     */
    private static final float LIT_REACH = 2.6f;
    private static final int BANDS = 5;
    private static final int FPS = 50; // frames per second of the light tracks
    /**
     * One slot per music track, filled lazily and shared by every view; slot i is read from
     * LIGHT_TRACKS[i], so LIGHT_TRACKS needs at least as many entries as Winter.TRACKS.
     */
    private static final byte[][] sTracks = new byte[Winter.TRACKS.length][];
    // Band levels per music track: one byte per band, BANDS bytes per frame.
    private static final int[] LIGHT_TRACKS = {R.raw.winter_lights_1, R.raw.winter_lights_2,
            R.raw.winter_lights_3};

    private final float[] mShown = new float[BANDS];
    private final Paint mLitPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mGlowPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect mSrc = new Rect();
    private final RectF mDst = new RectF();
    private final Rect mGlowSrc = new Rect();
    private final PorterDuffColorFilter[] mTints = new PorterDuffColorFilter[BANDS];
    /**
     * Decoded once and shared by every view.
     */
    private static Bitmap sLit;
    private static Bitmap sGlow;
    private boolean mLights;
    private long mLast;
    private byte[] mTrack;
    private boolean mChase;

    public WinterLogoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGlowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        Arrays.fill(mShown, 1f);
        for (int i = 0; i < BANDS; i++) {
            mTints[i] = new PorterDuffColorFilter(GLOW_COLORS[i], PorterDuff.Mode.SRC_IN);
        }
    }

    /** Lets the bands breathe one after another while no music plays. */
    void setChase(boolean on) {
        mChase = on;
        invalidate();
    }

    void setWinter(boolean winter, boolean lights) {
        setImageResource(winter ? R.drawable.mareshine_logo_winter : R.drawable.mareshine_logo);
        // The bulb coordinates belong to the winter artwork only.
        mLights = winter && lights && load();
        // A zero mLast makes the next frame count as one second: without music, k = 1 - e^-4 ≈
        // 0.98, so the levels jump almost to their target instead of fading from old values.
        mLast = 0;
        invalidate();
    }

    private boolean load() {
        try {
            if (sLit == null)
                sLit = BitmapFactory.decodeResource(getResources(), R.drawable.winter_logo_lights);
            if (sGlow == null)
                sGlow = BitmapFactory.decodeResource(getResources(), R.drawable.winter_glow);
            loadTracks(getResources());
            mGlowSrc.set(0, 0, sGlow.getWidth(), sGlow.getHeight());
            // Any exception, a failed track read included, leaves the lights off; beyond that,
            // only the lit bitmap decides.
            return sLit != null;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mLights || getDrawable() == null)
            return;
        long now = SystemClock.uptimeMillis();
        // Later frames count at most 0.1 s, so a stalled frame does not make the fade jump.
        float dt = mLast == 0 ? 1f : Math.min(0.1f, (now - mLast) / 1000f);
        mLast = now;
        int t = Winter.musicPosition();
        mTrack = sTracks[Winter.musicTrack() % sTracks.length];
        boolean live = t >= 0 && mTrack != null;
        boolean moving = false;
        for (int band = 0; band < BANDS; band++) {
            float target;
            if (live) {
                target = FLOOR + level(t, band) * (1f - FLOOR);
            } else if (mChase) {
                // without music, a wave runs through the bands
                float phase = (float) Math.sin(now / 260.0 - band * 2 * Math.PI / BANDS);
                // The wave period is 2π * 260 ≈ 1634 ms, and each band trails the one before by a
                // fifth of it.
                target = FLOOR + (0.5f + 0.5f * phase * 1f) * (1f - FLOOR);
            } else {
                target = 1f;
            }
            // with music, the lights must follow without delay; without music, they
            // may fade in quietly
            float k = live ? 1f : 1f - (float) Math.exp(-dt * 4f);
            mShown[band] += (target - mShown[band]) * k;
            // 0.004 is about one alpha step (1/255); smaller gaps cannot be seen, so they do not
            // keep the animation running.
            if (Math.abs(target - mShown[band]) > 0.004f)
                moving = true;
        }
        // draw in the drawable's own coordinates, placed the same way as the image
        int save = canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        canvas.concat(getImageMatrix());
        // BULBS lies in the drawable's intrinsic pixels, and the lit bitmap may be decoded at a
        // different size; sx and sy scale into its pixels.
        float sx = (float) sLit.getWidth() / getDrawable().getIntrinsicWidth();
        float sy = (float) sLit.getHeight() / getDrawable().getIntrinsicHeight();
        for (int i = 0; i < BULBS.length; i += 4) {
            float cx = BULBS[i], cy = BULBS[i + 1], r = BULBS[i + 2];
            int band = (int) BULBS[i + 3];
            float level = mShown[band];
            // only the piece of the lit bitmap around the bulb is drawn
            float reach = r * LIT_REACH;
            mDst.set(cx - reach, cy - reach, cx + reach, cy + reach);
            // Rounding the start down and the end up keeps the whole reach inside the source
            // rectangle.
            mSrc.set((int) (mDst.left * sx), (int) (mDst.top * sy),
                    (int) Math.ceil(mDst.right * sx), (int) Math.ceil(mDst.bottom * sy));
            // the destination follows the whole-pixel source rectangle exactly
            mDst.set(mSrc.left / sx, mSrc.top / sy, mSrc.right / sx, mSrc.bottom / sy);
            mLitPaint.setAlpha(Math.round(255 * level));
            canvas.drawBitmap(sLit, mSrc, mDst, mLitPaint);
            // a colored glow only for bright bulbs while music plays
            if (live && level > 0.6f) {
                // bloom runs from 0 to 1 as the level goes from 0.6 to 1. The alpha grows with its
                // square: level 0.8 gives bloom 0.5 and alpha round(150 * 0.25) = 38.
                float bloom = (level - 0.6f) / 0.4f;
                float gr = r * 4.2f;
                mDst.set(cx - gr, cy - gr, cx + gr, cy + gr);
                mGlowPaint.setColorFilter(mTints[band]);
                mGlowPaint.setAlpha(Math.round(150 * bloom * bloom));
                canvas.drawBitmap(sGlow, mGlowSrc, mDst, mGlowPaint);
            }
        }
        canvas.restoreToCount(save);
        // keep animating while music plays, the levels still move, or chasing is on
        if (live || moving || mChase)
            postInvalidateOnAnimation();
        else
            mLast = 0;
    }

    /**
     * Only empty slots are read. An IOException leaves the failing slot and the ones after it
     * empty until the next call.
     */
    private static void loadTracks(Resources res) throws IOException {
        for (int i = 0; i < sTracks.length; i++) {
            if (sTracks[i] != null)
                continue;
            try (InputStream in = res.openRawResource(LIGHT_TRACKS[i])) {
                // The capacity is only a starting size; the stream grows as needed.
                ByteArrayOutputStream out = new ByteArrayOutputStream(90_000);
                byte[] buf = new byte[16384];
                for (int r; (r = in.read(buf)) > 0; )
                    out.write(buf, 0, r);
                sTracks[i] = out.toByteArray();
            }
        }
    }

    /** The mean level of the five bands at the moment — `-1`, when no music plays. */
    static float musicEnergy(Resources res) {
        int t = Winter.musicPosition();
        if (t < 0)
            return -1;
        try {
            loadTracks(res);
        } catch (IOException e) {
            return -1;
        }
        // The track is picked the same way as in onDraw, so the view and these callers agree.
        byte[] track = sTracks[Winter.musicTrack() % sTracks.length];
        if (track == null)
            return -1;
        float sum = 0;
        for (int band = 0; band < BANDS; band++)
            sum += level(track, t, band);
        return sum / BANDS;
    }

    /** The five band levels at the moment; `false`, when no music plays. */
    static boolean musicBands(Resources res, float[] out) {
        int t = Winter.musicPosition();
        if (t < 0)
            return false;
        try {
            loadTracks(res);
        } catch (IOException e) {
            return false;
        }
        byte[] track = sTracks[Winter.musicTrack() % sTracks.length];
        if (track == null)
            return false;
        // Writes at most min(BANDS, out.length) values; the other entries of out stay as they
        // were.
        for (int band = 0; band < BANDS && band < out.length; band++)
            out[band] = level(track, t, band);
        return true;
    }

    private float level(int t, int band) {
        // Uses the track onDraw picked for the current frame.
        return level(mTrack, t, band);
    }

    private static float level(byte[] track, int t, int band) {
        // Bytes after the last whole frame are ignored; a track without a whole frame reads as
        // fully lit.
        int frames = track.length / BANDS;
        if (frames == 0)
            return 1f;
        // The position in ms is turned into a fractional frame and looped: t = 1234 gives 61.7,
        // between frames 61 and 62, at 0.7.
        float at = (t * FPS / 1000f) % frames;
        int i = (int) at;
        // The last frame blends into frame 0, so the loop has no seam.
        int next = (i + 1) % frames;
        // Read unsigned, 0..255.
        float a = track[i * BANDS + band] & 0xFF;
        float b = track[next * BANDS + band] & 0xFF;
        return (a + (b - a) * (at - i)) / 255f;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Start the timing anew after reattaching, as in setWinter.
        mLast = 0;
        invalidate();
    }
}
