/*
 * Produces square coin icon bitmaps for widgets, memoised in a process-wide LRU cache. getIcon
 * checks the cache by base, icon name and pixel size. On a miss it tries to render a bundled SVG
 * raw resource derived from the icon name, and falls back to drawing a colored circle with the
 * ticker's letters. Whichever bitmap results is cached, so later calls with the same key return
 * the same Bitmap object.
 */
package io.taltenix.home;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.LruCache;

import java.util.Locale;

import kotlin.text.StringsKt;

public final class MarketIconProvider {

    public static final MarketIconProvider INSTANCE = new MarketIconProvider();

    // Holds up to 4 MiB of bitmap data, weighed by byte count.
    private static final LruCache bitmapCache = new LruCache(4194304) {
        // Entries are weighed in bytes so the 4 MiB limit is a byte budget; a 66 px ARGB_8888 icon
        // weighs 66 × 66 × 4 = 17,424 bytes.
        protected int weigh(String key, Bitmap value) {
            Intrinsics.checkNotNullParameter(key, "key");
            Intrinsics.checkNotNullParameter(value, "value");
            return value.getByteCount();
        }

        // LruCache calls sizeOf; this casts and delegates to weigh.
        @Override
        public int sizeOf(Object key, Object value) {
            return weigh((String) key, (Bitmap) value);
        }
    };

    private MarketIconProvider() {
    }

    public final Bitmap getIcon(Context context, WidgetConfig.CatalogMarket market, int sizePx) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(market, "market");

        // Size is part of the key, so the same coin at 24 dp and 28 dp gets separate entries; a
        // null icon name appears as "null" in the key.
        String key = market.getBase() + ":" + market.getIcon() + ":" + sizePx;
        Bitmap bitmap = (Bitmap) bitmapCache.get(key);
        if (bitmap != null) {
            return bitmap;
        }

        String icon = market.getIcon();
        // A null icon name skips the resource lookup and goes straight to the letter icon.
        Bitmap result = icon != null ? loadRawIcon(context, icon, sizePx) : null;
        if (result == null) {
            result = createLetterIcon(context, market, sizePx);
        }
        // Letter fallbacks are cached too, so a failed resource lookup is not retried for the same
        // key.
        bitmapCache.put(key, result);
        return result;
    }

    private final Bitmap createLetterIcon(Context context, WidgetConfig.CatalogMarket market, int sizePx) {
        Bitmap createBitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(createBitmap, "createBitmap(...)");
        Canvas canvas = new Canvas(createBitmap);
        float size = sizePx;
        float radius = size / 2.0f;

        Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Integer color = market.getColor();
        // The market's own color is used when present, else a fixed default.
        circlePaint.setColor(color != null ? color.intValue() : -14722074);
        canvas.drawCircle(radius, radius, radius, circlePaint);

        String base = market.getBase();
        String upperCase = base.toUpperCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
        // One letter for long tickers, up to three for short ones.
        String letters = StringsKt.take(upperCase, market.getBase().length() > 3 ? 1 : 3);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(NumberFormatter.INSTANCE.loadTypeface(context, true));
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Text is half the icon size for one letter and 0.32 of it for two or three, e.g. 33 px or
        // about 21 px on a 66 px icon.
        textPaint.setTextSize((letters.length() == 1 ? 0.5f : 0.32f) * size);

        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // enough to center the glyphs vertically.
        canvas.drawText(letters, radius, radius - ((textPaint.descent() + textPaint.ascent()) / 2), textPaint);
        return createBitmap;
    }

    private final Bitmap loadRawIcon(Context context, String iconName, int sizePx) {
        try {
            String lowerCase = iconName.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            // The resource name is the lowercased icon name with everything outside a-z, 0-9 and
            // underscore removed, e.g. "Foo-Bar" becomes "assets_coinicons_foobar"; getIdentifier
            // returns 0 when no such raw resource exists.
            int identifier = context.getResources().getIdentifier("assets_coinicons_" + new kotlin.text.Regex("[^a-z0-9_]").replace(lowerCase, ""), "raw", context.getPackageName());
            if (identifier == 0) {
                return null;
            }
            com.caverock.androidsvg.SVG svg = com.caverock.androidsvg.SVG.getFromResource(context.getResources(), identifier);
            // An SVG with a size but no viewBox gets one matching that size, so rendering into the
            // viewport scales it to sizePx.
            if (svg.getDocumentViewBox() == null && svg.getDocumentWidth() > 0.0f && svg.getDocumentHeight() > 0.0f) {
                svg.setDocumentViewBox(0.0f, 0.0f, svg.getDocumentWidth(), svg.getDocumentHeight());
            }
            Bitmap createBitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
            Intrinsics.checkNotNullExpressionValue(createBitmap, "createBitmap(...)");
            svg.renderToCanvas(new Canvas(createBitmap), com.caverock.androidsvg.RenderOptions.create().viewPort(0.0f, 0.0f, sizePx, sizePx));
            return createBitmap;
        } catch (Exception unused) {
            return null;
        }
    }
}
