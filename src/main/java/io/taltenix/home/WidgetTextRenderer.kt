/*
 * Draws widget text into bitmaps and places them in RemoteViews image views, so one line can use
 * the NumberFormatter typeface with several colors and sizes. setText wraps a single string in a
 * TextRun and delegates to applyRuns. applyRuns sets the plain text as the content description and
 * calls renderBitmap. On Android 12 and later it renders twice, through light and dark
 * configuration contexts, so color resources resolve for each night mode, and it passes the pair
 * to setImageIcon. Older versions get one bitmap drawn with the caller's context.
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
import kotlin.math.ceil

object WidgetTextRenderer {

    enum class TextDirection { LTR, FIRST_STRONG }

    /**
     * color is a color resource id, resolved through the rendering context. scale multiplies the
     * base text size for this run only.
     */
    class TextRun(val text: String, val color: Int, val scale: Float = 1f)

    private fun renderBitmap(
        context: Context,
        runs: List<TextRun>,
        textSize: Float,
        bold: Boolean,
        direction: TextDirection,
    ): Bitmap {
        /**
         * Each run gets a color span over exactly its own characters, plus a size span only when
         * its scale differs from 1.
         */
        val text = SpannableStringBuilder()
        for (run in runs) {
            val start = text.length
            text.append(run.text)
            text.setSpan(
                ForegroundColorSpan(context.getColor(run.color)),
                start,
                text.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            if (run.scale != 1f) text.setSpan(
                RelativeSizeSpan(run.scale),
                start,
                text.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = NumberFormatter.INSTANCE.loadTypeface(context, bold)
            // textSize is given in sp, so it is converted to pixels with the display's font scale
            // applied.
            this.textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                textSize,
                context.resources.displayMetrics,
            )
        }
        /**
         * The bitmap is exactly as wide as the single-line text, clamped to 1 to 2000 px. Empty
         * text still gives a valid bitmap and long text is bounded; for example, a measured 87.3
         * px becomes 88.
         */
        val width = ceil(Layout.getDesiredWidth(text, paint)).toInt().coerceIn(1, 2000)
        val layout = StaticLayout.Builder
            .obtain(text, 0, text.length, paint, width)
            .setTextDirection(
                if (direction == TextDirection.LTR) TextDirectionHeuristics.LTR
                else TextDirectionHeuristics.FIRSTSTRONG_LTR,
            )
            .setIncludePad(false)
            .setMaxLines(1)
            .build()
        /**
         * Height comes from the one-line layout without extra padding, kept at least 1 px because
         * createBitmap rejects zero sizes.
         */
        val bitmap = Bitmap.createBitmap(width, layout.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        layout.draw(canvas)
        return bitmap
    }

    private fun runText(run: TextRun): CharSequence = run.text

    /**
     * Copies the configuration and replaces only the night-mode bits. Resources resolved through
     * the returned context then pick the day or night variant while all other settings stay the
     * same.
     */
    private fun themedContext(context: Context, dark: Boolean): Context {
        val configuration = Configuration(context.resources.configuration)
        configuration.uiMode = (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
            if (dark) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
        return context.createConfigurationContext(configuration)
    }

    /** Renders [text] as a bitmap. */
    fun setText(
        context: Context,
        views: RemoteViews,
        viewId: Int,
        text: String,
        textSizeSp: Float,
        colorRes: Int,
        bold: Boolean = false,
        direction: TextDirection = TextDirection.FIRST_STRONG,
    ) {
        applyRuns(
            context,
            views,
            viewId,
            listOf(TextRun(text, colorRes)),
            textSizeSp,
            bold,
            direction,
        )
    }

    /** Renders color-separated runs as one bitmap. */
    fun applyRuns(
        context: Context,
        views: RemoteViews,
        viewId: Int,
        runs: List<TextRun>,
        textSizeSp: Float,
        bold: Boolean = false,
        direction: TextDirection = TextDirection.FIRST_STRONG,
    ) {
        // The description joins the text of every run, because the image itself carries no
        // readable text.
        views.setContentDescription(viewId, runs.joinToString("") { run -> runText(run) })
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setIcon(
                viewId,
                "setImageIcon",
                Icon.createWithBitmap(
                    renderBitmap(
                        themedContext(context, dark = false),
                        runs,
                        textSizeSp,
                        bold,
                        direction,
                    ),
                ),
                Icon.createWithBitmap(
                    renderBitmap(
                        themedContext(context, dark = true),
                        runs,
                        textSizeSp,
                        bold,
                        direction,
                    ),
                ),
            )
        } else {
            views.setImageViewBitmap(
                viewId,
                renderBitmap(context, runs, textSizeSp, bold, direction),
            )
        }
    }
}
