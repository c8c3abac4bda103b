/*
 * Loads mod cover pictures and draws them in two custom views: a row of rating suns and a disc.
 * load decodes a picture off the main thread from an asset, a cached https download or a file, and
 * posts the bitmap or null back through Got on the main thread via sMain. A caller then typically
 * hands that bitmap to Disc.set, which repaints with it or with the title's first letter. Suns
 * needs only setRating and sizes its width from the height it is given.
 */
package io.github.zaltavel.mareshine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Mod pictures: loading covers, and the disc and sun-rating views.
 */
final class ModViews {
    private ModViews() {}

    /** Filled and empty sun colours. */
    static final int GOLD = 0xFFFFC531;
    static final int SUN_OFF = 0x55FFFFFF;

    /** A row of five suns scaled to its own height, filled gold up to the
     *  rating, the rest in {@link #SUN_OFF}. */
    static final class Suns extends View {
        private final Paint mOn = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mOff = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mSun = new Path();
        private float mRating = -1f;

        Suns(Context ctx) {
            super(ctx);
            mOn.setColor(GOLD);
            mOff.setColor(SUN_OFF);
        }

        /**
         * Any float is accepted; each sun clamps its own share to 0..1 in onDraw, so -1 (the
         * initial value) or 0 shows five empty suns and values above 5 show five full ones.
         */
        void setRating(float rating) {
            mRating = rating;
            invalidate();
        }

        @Override
        protected void onMeasure(int wSpec, int hSpec) { // width follows the height
            // Five suns h wide with four gaps of 0.1h give 5.4h, so a height of 40 measures 216
            // wide; the width spec is ignored.
            int h = MeasureSpec.getSize(hSpec);
            setMeasuredDimension(Math.round(h * (5 * 1.1f - 0.1f)), h);
        }

        @Override
        protected void onDraw(Canvas c) {
            float h = getHeight();
            float step = h * 1.1f, r = h / 2f;
            for (int i = 0; i < 5; i++) {
                float cx = step * i + r;
                // A rating of 3.5 gives sun 3 a fill of 0.5 (half its width clipped gold) and sun
                // 4 a fill of 0, so only the grey outline is drawn there.
                float fill = Math.max(0, Math.min(1, mRating - i));
                sun(mSun, cx, r, r);
                c.drawPath(mSun, mOff);
                if (fill > 0) { // partial suns: clip to the filled part
                    c.save();
                    c.clipRect(step * i, 0, step * i + fill * h, h);
                    c.drawPath(mSun, mOn);
                    c.restore();
                }
            }
        }

        /**
         * Builds a sun of radius r: a core circle of 0.58r plus eight triangular rays every 45
         * degrees, each with its tip at r and a base at 0.62r spanning 20 degrees either side of
         * the ray.
         */
        private static void sun(Path p, float cx, float cy, float r) {
            p.reset();
            p.addCircle(cx, cy, r * 0.58f, Path.Direction.CW);
            for (int i = 0; i < 8; i++) {
                double a = Math.PI * i / 4.0;
                p.moveTo(cx + (float) Math.cos(a) * r, cy + (float) Math.sin(a) * r);
                double b = a - Math.PI / 9;
                p.lineTo(cx + (float) Math.cos(b) * r * 0.62f, cy + (float) Math.sin(b) * r * 0.62f);
                b = a + Math.PI / 9;
                p.lineTo(cx + (float) Math.cos(b) * r * 0.62f, cy + (float) Math.sin(b) * r * 0.62f);
                p.close();
            }
        }
    }

    /** A disc showing the mod's cover, else a painted disc with the title's
     *  first letter. */
    static final class Disc extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private Bitmap mLabel;
        private String mLetter = "";

        Disc(Context ctx) {
            super(ctx);
        }

        void set(Bitmap label, String title) {
            mLabel = label;
            // Only the first character is kept, upper-cased in the root locale; a null or empty
            // title leaves the letter blank.
            mLetter = title == null || title.isEmpty() ? "" : title.substring(0, 1).toUpperCase(Locale.ROOT);
            invalidate();
        }

        /** Art that already is a disc: nearly square, with transparent corners.
         *  Such art is drawn as is, with no disc around it. */
        private static boolean isDiscArt(Bitmap b) {
            // For example 200x215 art passes the squareness test (15 is within 200/10), but only
            // if its near-corner pixels at (1,1) and (w-2,h-2) are fully transparent.
            return b.hasAlpha() && b.getWidth() > 32
                    && Math.abs(b.getWidth() - b.getHeight()) <= b.getWidth() / 10
                    && Color.alpha(b.getPixel(1, 1)) == 0
                    && Color.alpha(b.getPixel(b.getWidth() - 2, b.getHeight() - 2)) == 0;
        }

        @Override
        protected void onDraw(Canvas c) {
            float s = Math.min(getWidth(), getHeight()), cx = getWidth() / 2f, cy = getHeight() / 2f, r = s / 2f;
            if (mLabel != null && isDiscArt(mLabel)) {
                mPaint.setShader(null);
                // A previous draw leaves the outline's translucent colour in mPaint, and its alpha
                // would fade the bitmap without this reset.
                mPaint.setAlpha(255);
                c.drawBitmap(mLabel, null, new RectF(cx - r, cy - r, cx + r, cy + r), mPaint);
                return;
            }
            // The outline below leaves a translucent colour behind for the next draw.
            mPaint.setAlpha(255);
            mPaint.setShader(new RadialGradient(cx - r * 0.3f, cy - r * 0.3f, r * 1.4f,
                    new int[]{0xFFF4F8FF, 0xFFB8C6D6, 0xFF7D8DA0}, null, Shader.TileMode.CLAMP));
            c.drawCircle(cx, cy, r, mPaint);
            mPaint.setShader(null);
            float lr = r * 0.9f;
            if (mLabel != null) {
                // Art more than 1.4 times wider than tall counts as a banner, e.g. 300x100.
                boolean block = mLabel.getWidth() > mLabel.getHeight() * 1.4f;
                BitmapShader sh = new BitmapShader(mLabel, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                Matrix m = new Matrix();
                // A banner is scaled to 1.5 times the label radius across; other art is scaled to
                // cover the label circle, e.g. lr 45 and 200x100 art gives max(0.45, 0.9) = 0.9,
                // so 180x90 fills the 90 px circle.
                float sc = block ? (lr * 1.5f) / mLabel.getWidth()
                        : Math.max((lr * 2f) / mLabel.getWidth(), (lr * 2f) / mLabel.getHeight());
                float lcy = block ? cy - r * 0.52f : cy; // wide art sits above the centre
                m.setScale(sc, sc);
                m.postTranslate(cx - mLabel.getWidth() * sc / 2f, lcy - mLabel.getHeight() * sc / 2f);
                sh.setLocalMatrix(m);
                mPaint.setShader(sh);
                if (block) {
                    float hw = mLabel.getWidth() * sc / 2f, hh = mLabel.getHeight() * sc / 2f;
                    mPaint.setShader(null);
                    mPaint.setColor(0xFF0A1B30);
                    float b = r * 0.04f;
                    // The dark rounded rectangle, slightly larger by b on each side, frames the
                    // banner before the shader paints it.
                    c.drawRoundRect(cx - hw - b, lcy - hh - b, cx + hw + b, lcy + hh + b, r * 0.06f, r * 0.06f, mPaint);
                    mPaint.setShader(sh);
                    c.drawRect(cx - hw, lcy - hh, cx + hw, lcy + hh, mPaint);
                } else {
                    c.drawCircle(cx, cy, lr, mPaint);
                }
                mPaint.setShader(null);
            } else { // no cover: dark label, gold letter
                mPaint.setColor(0xFF123A5C);
                c.drawCircle(cx, cy, lr, mPaint);
                mPaint.setColor(0xFFFFC531);
                mPaint.setTextSize(r * 0.55f);
                mPaint.setTextAlign(Paint.Align.CENTER);
                mPaint.setFakeBoldText(true);
                // drawText's y is the baseline, so the letter sits in the upper half of the label,
                // clear of the spindle.
                c.drawText(mLetter, cx, cy - r * 0.34f, mPaint);
            }
            mPaint.setColor(0xFFDCE4EE); // spindle
            c.drawCircle(cx, cy, r * 0.24f, mPaint);
            mPaint.setColor(0xFF0A1B30);
            c.drawCircle(cx, cy, r * 0.12f, mPaint);
            // Style is set back to FILL after the outline so the next onDraw starts filling shapes
            // again.
            mPaint.setStyle(Paint.Style.STROKE); // outline
            mPaint.setStrokeWidth(Math.max(1f, r * 0.03f));
            mPaint.setColor(0x66000000);
            c.drawCircle(cx, cy, r - mPaint.getStrokeWidth() / 2f, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
        }
    }

    /** Receives a loaded picture on the main thread. */
    interface Got {
        void picture(Bitmap cover); // null when there is none
    }

    /** Loads a picture from an asset ("asset:" prefix), an https url (through
     *  the download cache) or a file path on a background thread, scaled down
     *  towards boxPx, and hands it to got on the main thread. */
    static void load(Context ctx, String src, int boxPx, Got got) {
        // Without a source the callback runs at once on the calling thread rather than being
        // posted.
        if (src == null || src.isEmpty()) {
            got.picture(null);
            return;
        }
        // The thread keeps only the application context, so a view's activity is not held while a
        // download runs.
        Context app = ctx.getApplicationContext();
        new Thread(() -> {
            Bitmap b = null;
            try {
                if (src.startsWith("asset:")) { // bundled art
                    try (InputStream in = app.getAssets().open(src.substring(6))) {
                        b = BitmapFactory.decodeStream(in);
                    }
                } else {
                    File f = src.startsWith("https://") ? cached(app, src) : new File(src);
                    // Asset pictures are decoded at full size; only files and downloads are scaled
                    // by decode.
                    if (f != null && f.isFile()) b = decode(f, boxPx);
                }
            } catch (Exception ignored) { // no picture
            }
            final Bitmap result = b;
            // Any failure above leaves b null, so got always receives exactly one call, with null
            // when nothing could be loaded.
            sMain.post(() -> got.picture(result));
        }, "mod-picture").start();
    }

    /**
     * Reads the bounds first, then picks a power-of-two sample size that keeps the longer side at
     * least boxPx: 2000 px with a box of 300 stops at 4 (2000/8 = 250 would fall below 300),
     * giving 500 px.
     */
    private static Bitmap decode(File f, int boxPx) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), o);
        int in = 1;
        while (Math.max(o.outWidth, o.outHeight) / (in * 2) >= boxPx) in *= 2;
        o.inJustDecodeBounds = false;
        o.inSampleSize = in;
        return BitmapFactory.decodeFile(f.getAbsolutePath(), o);
    }

    /** Downloads into an md5-keyed cache, up to 16 MB; null if the download
     *  can't be moved into place. */
    private static File cached(Context ctx, String url) throws Exception {
        File dir = new File(ctx.getCacheDir(), "mod-pictures");
        dir.mkdirs();
        StringBuilder name = new StringBuilder();
        // The file name is the 32 hex characters of the url's MD5, so one url always maps to one
        // cache file.
        for (byte x : MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8")))
            name.append(String.format(Locale.ROOT, "%02x", x));
        File f = new File(dir, name.toString());
        // A non-empty file is taken as a finished download and returned with no network access.
        if (f.isFile() && f.length() > 0) return f;
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("User-Agent", "Mareshine");
        c.setConnectTimeout(15000);
        c.setReadTimeout(20000);
        // Writing into a .part file and renaming only on success means a broken download is never
        // found by the cache check above.
        File tmp = new File(dir, name + ".part");
        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
            byte[] b = new byte[32768];
            long total = 0;
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n);
                // 16 << 20 is 16 MiB; passing it throws, which load catches and reports as no
                // picture.
                if ((total += n) > (16 << 20)) throw new IOException("too large");
            }
        } finally { c.disconnect(); }
        return tmp.renameTo(f) ? f : null;
    }

    /**
     * Created when the class loads; load uses it to post results onto the main thread.
     */
    private static final Handler sMain = new Handler(Looper.getMainLooper());
}
