/*
 * Paints list widgets that show up to four markets each, building one RemoteViews per widget id.
 * updateWidgets walks the ids, and updateWidget loads the shared config and picks the RTL or LTR
 * layout. It stops early with a message when there is no config or no selected market. Otherwise
 * it reads the cached market snapshot, fills the header, then fills or hides each of the four
 * fixed row slots through the parallel view-id arrays. The public bindChange and colorForChange
 * apply the same sign-based colour and badge rules elsewhere, and NumberFormatter turns prices and
 * percentages into text.
 */
package io.taltenix.home;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import java.util.List;
import java.util.Locale;

import kotlin.text.StringsKt;

import widgets.R;
import widgets.SparklineRenderer;
import widgets.WidgetSizes;

// Renders every installed price-list AppWidget: a title row, then up to 4
// market rows, each with the market icon, name, an optional mini sparkline,
// the price and the percent change.
public final class CoinWidgetRenderer {

    /**
     * Stateless singleton; all per-render state lives in the RemoteViews built inside each call.
     */
    public static final CoinWidgetRenderer INSTANCE = new CoinWidgetRenderer();

    /**
     * Passed to the market loader and the title description, while the row loop walks
     * rowViews.length, so this value and the length of the view-id arrays are kept equal at four.
     */
    private static final int MAX_ROWS = 4;

    // Each row element, 0..3 top to bottom.
    private static final int[] rowViews = new int[]{R.id.cw_row0, R.id.cw_row1, R.id.cw_row2, R.id.cw_row3};
    /**
     * Same index order as rowViews: slot i of every array belongs to row i, so all six arrays must
     * keep the same length and order.
     */
    private static final int[] iconViews =
            new int[]{R.id.cw_icon0, R.id.cw_icon1, R.id.cw_icon2, R.id.cw_icon3};
    private static final int[] nameViews =
            new int[]{R.id.cw_name0, R.id.cw_name1, R.id.cw_name2, R.id.cw_name3};
    private static final int[] chartViews =
            new int[]{R.id.cw_chart0, R.id.cw_chart1, R.id.cw_chart2, R.id.cw_chart3};
    private static final int[] priceViews =
            new int[]{R.id.cw_price0, R.id.cw_price1, R.id.cw_price2, R.id.cw_price3};
    private static final int[] changeViews =
            new int[]{R.id.cw_change0, R.id.cw_change1, R.id.cw_change2, R.id.cw_change3};

    private CoinWidgetRenderer() {
    }

    // Symbol followed by a smaller, muted name in one text pass; the name is
    // left out when it only repeats the symbol.
    private List<WidgetTextRenderer.TextRun> buildLabelLines(WidgetConfig.CatalogMarket market) {
        // Locale.ROOT keeps the upper-casing independent of the device language.
        String symbol = market.getBase().toUpperCase(Locale.ROOT);
        WidgetTextRenderer.TextRun symbolRun =
                new WidgetTextRenderer.TextRun(symbol, R.color.text_primary, 1f);
        // The comparison ignores case, so base "btc" with name "BTC" yields only the single symbol
        // run.
        if (StringsKt.equals(market.getName(), symbolRun.getText(), true)) return CollectionsKt.listOf(symbolRun);
        // The leading space separates the name from the symbol, and 0.78 is this run's size
        // relative to the 14f base size passed to applyRuns.
        return CollectionsKt.listOf(symbolRun, new WidgetTextRenderer.TextRun(" " + market.getName(), R.color.text_secondary, 0.78f));
    }

    public void updateWidgets(Context context, AppWidgetManager manager, int[] ids) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(manager, "manager");
        Intrinsics.checkNotNullParameter(ids, "ids");
        // Each id is rendered on its own, and updateWidget reloads the config for every id.
        for (int id : ids) updateWidget(context, manager, id);
    }

    private void updateWidget(Context context, AppWidgetManager manager, int widgetId) {
        // A null config is handled below by the not-configured message, after the shell click that
        // both branches share has been set.
        WidgetConfig config = WidgetConfig.WidgetConfigStore.loadConfig(context);
        int layout = (config != null && config.isRtl())
                ? R.layout.coin_widget_rtl
                : R.layout.coin_widget;
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);

        // Tapping the shell opens the app.
        views.setOnClickPendingIntent(R.id.cw_shell, WidgetUpdater.INSTANCE.openAppIntent(context, null, -100));

        // Without a config there are no localized strings or markets, so only the default title
        // and message appear, and the gear and updated label are hidden before the views are
        // pushed.
        if (config == null) {
            WidgetTextRenderer.INSTANCE.setText(context, views, R.id.cw_title,
                                               context.getString(R.string.widget_default_title), 13f,
                                               R.color.text_primary, true, WidgetTextRenderer.TextDirection.FIRST_STRONG);
            showMessage(views, context.getString(R.string.widget_not_configured));
            views.setViewVisibility(R.id.cw_gear, View.GONE);
            views.setViewVisibility(R.id.cw_updated, View.GONE);
            manager.updateAppWidget(widgetId, views);
            return;
        }

        WidgetTextRenderer.INSTANCE.setText(context, views, R.id.cw_title,
                                           config.getStrings().getTitle(), 13f, R.color.text_primary, true,
                                           WidgetTextRenderer.TextDirection.FIRST_STRONG);
        // The title doubles as the coin-picker button, and its tap target carries this widget id
        // so the picker edits the right widget.
        views.setContentDescription(R.id.cw_title, config.formatPickCoinsTitle(MAX_ROWS));
        views.setOnClickPendingIntent(R.id.cw_title, CoinPickerActivity.factory.createPendingIntent(context, widgetId));

        views.setContentDescription(R.id.cw_gear, config.getStrings().getRefresh());
        views.setViewVisibility(R.id.cw_gear, View.VISIBLE);
        views.setOnClickPendingIntent(R.id.cw_gear, WidgetUpdater.INSTANCE.refreshIntent(context));

        // At most MAX_ROWS markets; an empty list shows the config's empty-state text and returns
        // before the snapshot is read.
        List<WidgetConfig.CatalogMarket> selected = config.loadSelectedMarkets(context, widgetId, MAX_ROWS);
        if (selected.isEmpty()) {
            showMessage(views, config.getStrings().getEmpty());
            views.setViewVisibility(R.id.cw_updated, View.GONE);
            manager.updateAppWidget(widgetId, views);
            return;
        }

        // The snapshot is only read here; fetching it is done by WidgetUpdater.
        MarketDataRepository.MarketSnapshot data = MarketDataRepository.INSTANCE.load(context);

        // Message and row container are shown one at a time; showMessage sets the opposite pair.
        views.setViewVisibility(R.id.cw_message, View.GONE);
        views.setViewVisibility(R.id.cw_rows, View.VISIBLE);

        // A fetch time of 0 or less counts as never fetched, so the label is hidden; otherwise
        // {{time}} in the updated string becomes the HH:mm text from formatTime.
        if (data.getCoinsFetchedAt() > 0L) {
            WidgetTextRenderer.INSTANCE.setText(context, views, R.id.cw_updated,
                                               StringsKt.replace(config.getStrings().getUpdated(), "{{time}}",
                                                     NumberFormatter.INSTANCE.formatTime(data.getCoinsFetchedAt(),
                                                                                         config.isPersian()),
                                                     false), 10f, R.color.text_secondary, false,
                                               WidgetTextRenderer.TextDirection.FIRST_STRONG);
            views.setViewVisibility(R.id.cw_updated, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.cw_updated, View.GONE);
        }

        // Density turns dp sizes into pixels: at density 2.0 the 22 dp icon is 44 px and the chart
        // is 88 by 36 px.
        float density = context.getResources().getDisplayMetrics().density;
        int cellWidth = ((Number) WidgetSizes.INSTANCE.getSize(manager, widgetId, 300, 160).getFirst()).intValue();
        // Sparklines are drawn only when the first value from WidgetSizes.getSize is at least 260;
        // below that, every row's chart is hidden.
        boolean showCharts = cellWidth >= 260;

        for (int i = 0; i < rowViews.length; i++) {
            // getOrNull returns null past the end of the list, so with two markets rows 2 and 3
            // are hidden.
            WidgetConfig.CatalogMarket market = CollectionsKt.getOrNull(selected, i);
            if (market == null) {
                views.setViewVisibility(rowViews[i], View.GONE);
                continue;
            }
            views.setViewVisibility(rowViews[i], View.VISIBLE);

            views.setImageViewBitmap(iconViews[i],
                                     MarketIconProvider.INSTANCE.getIcon(context, market, kotlin.math.MathKt.roundToInt(22 * density)));
            WidgetTextRenderer.INSTANCE.applyRuns(context, views, nameViews[i], buildLabelLines(market), 14f, true,
                                                  WidgetTextRenderer.TextDirection.LTR);

            double[] closes = data.getCharts().get(market.getSymbol());
            // One point gives neither a line nor a change, so series shorter than 2 are dropped,
            // which hides both the chart and the change badge.
            if (closes != null && closes.length < 2) closes = null;
            // Prices are keyed by base, while charts above are keyed by symbol.
            Double price = data.getCoinPrices().get(market.getBase());
            Double change = null;
            // Change runs from the first close of the series to the current price: a first close
            // of 50 and a price of 55 give 10.0.
            if (price != null && closes != null) {
                change = NumberFormatter.INSTANCE.percentChange(ArraysKt.first(closes), price);
            }

            // A missing price shows a dash where the number would be.
            if (price == null) {
                WidgetTextRenderer.INSTANCE.setText(context, views, priceViews[i], "—",
                                                   14f, R.color.text_primary, false, WidgetTextRenderer.TextDirection.FIRST_STRONG);
            } else {
                WidgetTextRenderer.INSTANCE.setText(context, views, priceViews[i],
                                                   NumberFormatter.INSTANCE.formatFixed(price, market.getDecimals(),
                                                                                        config.isPersian()), 14f,
                                                   R.color.text_primary, false, WidgetTextRenderer.TextDirection.LTR);
            }
            // INVISIBLE, unlike GONE, keeps the badge's space, so the row layout stays in place
            // when the change is unknown.
            if (change == null) views.setViewVisibility(changeViews[i], View.INVISIBLE);
            else
                bindChange(context, views, changeViews[i], change, config.isPersian(),
                           11f);

            if (showCharts && closes != null) {
                int chartSpan = kotlin.math.MathKt.roundToInt(44 * density);
                int chartHeight = kotlin.math.MathKt.roundToInt(18 * density);
                // Without a computed change the colour follows the series itself, last close minus
                // first.
                int chartColor = context.getColor(
                        colorForChange(change != null ? change : ArraysKt.last(closes) - ArraysKt.first(closes)));
                views.setImageViewBitmap(chartViews[i],
                                         SparklineRenderer.INSTANCE.render(closes, chartSpan, chartHeight, chartColor,
                                                                           1.4f * density, false, 0f));
                views.setViewVisibility(chartViews[i], View.VISIBLE);
            } else {
                views.setViewVisibility(chartViews[i], View.GONE);
            }

            // Each row opens its own coin path; -101 - i gives rows 0 to 3 the codes -101 to -104.
            views.setOnClickPendingIntent(rowViews[i],
                                          WidgetUpdater.INSTANCE.openAppIntent(context, "coin/" + market.getBase(),
                                                                               -101 - i));
        }

        // All changes for this widget go out in this single push.
        manager.updateAppWidget(widgetId, views);
    }

    /**
     * Swaps the row container for a single text message.
     */
    private void showMessage(RemoteViews views, String message) {
        views.setTextViewText(R.id.cw_message, message);
        views.setViewVisibility(R.id.cw_message, View.VISIBLE);
        views.setViewVisibility(R.id.cw_rows, View.GONE);
    }

    /**
     * Text colour and badge background both follow the sign: +2.5 gets trend_up and the up badge,
     * 0 gets text_secondary and the flat badge.
     */
    public final void bindChange(Context context, RemoteViews views, int viewId, double change, boolean persian,
                                 float textSize) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(views, "views");
        WidgetTextRenderer.INSTANCE.setText(context, views, viewId,
                                            NumberFormatter.INSTANCE.formatSignedPercent(change, persian),
                                            textSize, colorForChange(change),
                                            true, WidgetTextRenderer.TextDirection.LTR);
        // Badge background follows the direction of the change.
        views.setInt(viewId, "setBackgroundResource",
                     change > 0 ? R.drawable.bg_badge_up
                             : (change < 0 ? R.drawable.bg_badge_down : R.drawable.bg_badge_flat));
        // Brings the view back after updateWidget may have set it INVISIBLE on an earlier render.
        views.setViewVisibility(viewId, View.VISIBLE);
    }

    /**
     * Returns a colour resource id, not a colour value; NaN fails both comparisons and gets
     * text_secondary, like zero.
     */
    public final int colorForChange(double change) {
        if (change > 0) return R.color.trend_up;
        else if (change < 0) return R.color.trend_down;
        return R.color.text_secondary;
    }
}
