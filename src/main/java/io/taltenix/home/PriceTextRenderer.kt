/*
 * Draws styled text into bitmaps and places them in RemoteViews image views, so widget text can
 * use the app typeface and per-run colors and sizes. updateText wraps a single string into one run
 * and delegates to updateRuns. updateRuns sets the content description, then calls renderBitmap
 * once, or twice with forced light and dark configurations on API 31 and later. renderBitmap
 * measures the text and draws it as a single line into a bitmap sized to fit.
 */
package io.taltenix.home

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Icon
import android.os.Build
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.widget.RemoteViews
import androidx.annotation.ColorRes
import kotlin.math.ceil

object PriceTextRenderer {

    /**
     * LTR forces left-to-right layout; FIRST_STRONG takes the direction from the first strong
     * character and falls back to left-to-right.
     */
    enum class Direction {
        LTR,
        FIRST_STRONG,
    }

    /**
     * A colored stretch of text whose scale multiplies the text size for this run only, for
     * example 0.8f draws it at 80%.
     */
    class TextRun(
        val text: String,
        @ColorRes val color: Int,
        val scale: Float = 1f,
    )

    private fun renderBitmap(
        context: Context,
        runs: List<TextRun>,
        textSizeSp: Float,
        bold: Boolean,
        direction: Direction,
    ): Bitmap {
        val text = SpannableStringBuilder()
        /**
         * Spans cover exactly each run's characters, so colors and sizes do not bleed into
         * neighbouring runs.
         */
        for (run in runs) {
            val start = text.length
            text.append(run.text)
            text.setSpan(
                ForegroundColorSpan(context.getColor(run.color)),
                start,
                text.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            if (run.scale != 1f) {
                text.setSpan(RelativeSizeSpan(run.scale), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = NumberFormatter.INSTANCE.loadTypeface(context, bold)
            // Converts sp to pixels with the context's display metrics, so the user's font scale
            // applies.
            textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                textSizeSp,
                context.resources.displayMetrics
            )
        }
        /**
         * Width is the unwrapped text width rounded up and clamped to 1..2000 pixels; wider text
         * is still laid out within 2000 pixels on a single line.
         */
        val width = ceil(Layout.getDesiredWidth(text, textPaint).toDouble()).toFloat().toInt().coerceIn(
            1,
            2000
        )
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, textPaint, width)
            .setTextDirection(
                if (direction == Direction.LTR) TextDirectionHeuristics.LTR else TextDirectionHeuristics.FIRSTSTRONG_LTR
            )
            .setIncludePad(false)
            .setMaxLines(1)
            .build()
        /**
         * Height comes from the layout without font padding and is at least 1, so createBitmap
         * never receives zero.
         */
        val bitmap = Bitmap.createBitmap(width, layout.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        layout.draw(Canvas(bitmap))
        return bitmap
    }

    fun updateText(
        context: Context,
        views: RemoteViews,
        viewId: Int,
        text: String,
        textSizeSp: Float,
        @ColorRes color: Int,
        bold: Boolean = false,
        direction: Direction = Direction.FIRST_STRONG,
    ) {
        updateRuns(
            context,
            views,
            viewId,
            listOf(TextRun(text, color)),
            textSizeSp,
            bold,
            direction
        )
    }

    fun updateRuns(
        context: Context,
        views: RemoteViews,
        viewId: Int,
        runs: List<TextRun>,
        textSizeSp: Float,
        bold: Boolean = false,
        direction: Direction = Direction.FIRST_STRONG,
    ) {
        // The image carries no readable text, so the joined run texts serve as the accessibility
        // label.
        views.setContentDescription(viewId, runs.joinToString(separator = "") { it.text })
        if (Build.VERSION.SDK_INT >= 31) {
            // Colors resolve from resources under each forced night mode, giving light and dark
            // bitmaps the launcher can switch between.
            val light = renderBitmap(context.withNightMode(false), runs, textSizeSp, bold, direction)
            val dark = renderBitmap(context.withNightMode(true), runs, textSizeSp, bold, direction)
            views.setIcon(viewId, "setImageIcon", Icon.createWithBitmap(light), Icon.createWithBitmap(dark))
        } else {
            views.setImageViewBitmap(
                viewId,
                renderBitmap(context, runs, textSizeSp, bold, direction)
            )
        }
    }

    /**
     * Copies the current configuration, replaces only the night-mode bits of uiMode, and returns a
     * context whose resources resolve for that mode.
     */
    private fun Context.withNightMode(night: Boolean): Context {
        val configuration = Configuration(resources.configuration)
        configuration.uiMode =
            (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
                    (if (night) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO)
        return createConfigurationContext(configuration)
    }
}
