/*
 * Renders a share poster as a bitmap in two layers: a language-specific background from assets,
 * scaled to the target width, with the laid-out text drawn over it. loadBasePoster keeps one
 * decoded background in static fields guarded by cacheLock, so preloadPoster can warm the cache on
 * a background thread and a later renderPoster at the same width and language reuses it. Text
 * placement comes from PosterData.buildLayout, measured with PaintMeasurer so layout and drawing
 * use the same bold typeface.
 */
package app.ask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import app.core2.I18n;
import app.core2.PosterData;

import java.io.InputStream;

/**
 * 本地模板海报渲染器。
 *
 * <p>两层拼装：
 * <ol>
 *   <li><b>底图</b>：WebP（中/英各一张），从 APK assets 读入，
 *       按目标版心宽等比缩放，作为整张海报的背景。</li>
 *   <li><b>文字层</b>：用 {@code android.graphics.Canvas} 把 {@link PosterData} 排好的文字画在背景上。</li>
 * </ol>
 */
public abstract class PosterRenderer {

    /**
     * Every read and write of cachedPoster, cachedLang and cachedWidth happens inside
     * loadBasePoster while holding this lock.
     */
    public static final Object cacheLock = new Object();
    /** 当前命中的底图缓存（按宽度与语言区分）。 */
    public static Bitmap cachedPoster;
    public static String cachedLang;
    public static int cachedWidth;

    /** 系统加粗无衬线。 */
    public static final Typeface typeface = Typeface.create("sans-serif", Typeface.BOLD);

    public static Typeface getTypeface() {
        return typeface;
    }

    /** 当前语言的底图 asset 路径。 */
    public static String basePosterPath(String lang) {
        // Any value other than "en" selects the Chinese image.
        String name = "en".equals(lang) ? "base-en.webp" : "base-zh.webp";
        return "poster/v2/" + name;
    }

    /** 在后台线程预取当前语言的底图（解码 + 等比缩放）到缓存。
     *  已缓存同宽同语言则立即返回。失败静默。 */
    public static void preloadPoster(Context context) {
        if (context == null) return;
        // The worker thread keeps only the application context, and the width is computed on the
        // calling thread before the thread starts.
        final Context app = context.getApplicationContext();
        final int width = posterWidth(context);
        new Thread(new Runnable() {
            @Override public void run() {
                try { loadBasePoster(app, width, currentLang()); }
                catch (Throwable ignore) { }   // 非关键
            }
        }, "poster-preload").start();
    }

    /**
     * 渲染当前快照为一张海报 Bitmap。语言由 {@link I18n} 决定（中/英自动切换）。
     *
     * @param width 目标输出宽度；内部 clamp 到 [320, 1122]。
     * @return 渲染好的 Bitmap；快照为 null 或两次创建 Bitmap 都失败时返回 null。
     */
    public static Bitmap renderPoster(Context context, PosterData.PosterSnapshot snapshot, int width) {
        if (snapshot == null) return null;
        // The width is clamped: for example 2000 becomes 1122 and 100 becomes 320.
        int w = Math.max(320, Math.min(width, 1122));
        String lang = currentLang();
        Bitmap base = loadBasePoster(context, w, lang);

        PosterData.Layout layout = PosterData.buildLayout(snapshot, w, new PaintMeasurer(), lang);
        Bitmap out;
        try {
            out = Bitmap.createBitmap(layout.width, layout.height, Bitmap.Config.ARGB_8888);
        } catch (Throwable e) {
            // 内存不足：退一档再试；仍失败只回 null。
            try {
                // The retry halves the width but keeps at least 320, so 1080 retries at 540 and
                // 500 retries at 320.
                layout = PosterData.buildLayout(snapshot, Math.max(320, w / 2), new PaintMeasurer(), lang);
                out = Bitmap.createBitmap(layout.width, layout.height, Bitmap.Config.ARGB_8888);
            } catch (Throwable e2) { return null; }
        }
        Canvas canvas = new Canvas(out);
        // 底色：无底图时的填充
        canvas.drawColor(0xFFF4EFDF);

        if (base != null) {
            Paint photo = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            // The destination rect stretches the background to the layout size, so it still fills
            // the poster after the reduced-width retry.
            synchronized (cacheLock) {
                if (base.isRecycled()) base = loadBasePoster(context, w, lang);
                if (base != null) {
                    canvas.drawBitmap(base, null, new Rect(0, 0, layout.width, layout.height), photo);
                }
            }
        }
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        text.setTypeface(typeface);
        text.setTextAlign(Paint.Align.CENTER);   // drawText x 即文本中心
        // PlacedText.y = 块中心
        for (PosterData.PlacedText it : layout.items) {
            text.setColor(it.color);
            text.setTextSize(it.fontSize);
            Paint.FontMetrics fm = text.getFontMetrics();
            // Ascent is negative, so this centers the glyph box on y. For example, y 100, ascent
            // -30 and descent 8 give a baseline of 111.
            float baseline = it.y - (fm.ascent + fm.descent) / 2f;   // baseline = 块中心 − (ascent+descent)/2
            canvas.drawText(it.text, it.x, baseline, text);
        }
        // 关掉 Bitmap 的 alpha 标记。
        try { out.setHasAlpha(false); } catch (Throwable ignore) {}
        return out;
    }

    /* ===================== 底图 ===================== */

    /** 按屏宽决定海报渲染宽度，clamp 到 [320, 1122]。 */
    public static int posterWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // If the display metrics are missing, the maximum width of 1122 is used.
        return Math.max(320, Math.min(dm == null ? 1122 : dm.widthPixels, 1122));
    }

    /** 读 asset + 按目标版心宽等比缩放 + 缓存。命中缓存（同宽同语言）直接返回。
     *  解码时选最大 {@code inSampleSize}（2 的幂）使原图已接近目标宽，再做精确缩放。
     *  asset 缺失或解码失败返回 null，调用方退回无底图的底色。 */
    public static Bitmap loadBasePoster(Context context, int targetW, String lang) {
        // The width is clamped again here because preloadPoster calls this directly.
        int w = Math.max(320, Math.min(targetW, 1122));
        String langKey = "en".equals(lang) ? "en" : "zh";
        synchronized (cacheLock) {
            // The returned bitmap is the shared cached instance. A later load at another width or
            // language recycles it, so callers should draw it without keeping or recycling it.
            if (cachedPoster != null && cachedWidth == w && langKey.equals(cachedLang)
                    && !cachedPoster.isRecycled()) {
                return cachedPoster;
            }
            Bitmap old = cachedPoster;
            // The cache is emptied before decoding, so a failed decode leaves no entry and returns
            // null.
            cachedPoster = null;
            cachedWidth = 0;

            Bitmap decoded = null;
            try (InputStream in = context.getAssets().open(basePosterPath(langKey))) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // 取最大 2 的幂 sample 使 原图宽/sample 仍 ≥ w。
                int sample = 1;
                while (1122 / (sample * 2) >= w) sample *= 2;
                bounds.inSampleSize = sample;
                decoded = BitmapFactory.decodeStream(in, null, bounds);
            } catch (Throwable ignore) { /* asset 缺失：返回 null */ }
            if (decoded == null) return null;

            // 按版心宽等比缩放到目标（基准 1122×1402）。
            int heightBase = 1402;
            // The aspect ratio is kept from the 1122×1402 base; for example w 561 gives h 701.
            int h = Math.round(w * heightBase / 1122.0F);
            Bitmap scaled = decoded;
            if (decoded.getWidth() != w || decoded.getHeight() != h) {
                try {
                    scaled = Bitmap.createScaledBitmap(decoded, w, h, true);   // filter=true 双线性
                } catch (Throwable e) {
                    scaled = decoded;
                }
            }
            // The unscaled decode is freed only when a separate scaled copy exists, and the
            // previous cached bitmap is freed only after the new one is in place.
            if (scaled != decoded) decoded.recycle();
            cachedPoster = scaled;
            cachedWidth = w;
            cachedLang = langKey;
            if (old != null && old != scaled && !old.isRecycled()) old.recycle();
            return cachedPoster;
        }
    }

    public static String currentLang() {
        // Any language other than "zh" renders in English.
        return "zh".equals(I18n.getLang()) ? "zh" : "en";
    }

    /* ===================== 测量 ===================== */

    /** Paint 文字测量（{@link app.core2.PosterData.TextMeasurer} 的安卓实现）。 */
    public static final class PaintMeasurer implements PosterData.TextMeasurer {
        /**
         * One Paint is shared by both methods, and each call sets the text size first, so results
         * do not depend on call order.
         */
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public PaintMeasurer() { paint.setTypeface(getTypeface()); }

        @Override
        public float heightForWidth(float fontSize) {
            paint.setTextSize(fontSize);
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Despite the method name, the result depends only on font size: it is the full
            // ascent-to-descent height. For example, ascent -30 and descent 8 give 38.
            return (-fm.ascent) + fm.descent;
        }

        @Override
        public float measureWidth(String text, float fontSize) {
            paint.setTextSize(fontSize);
            return paint.measureText(text);
        }
    }
}
