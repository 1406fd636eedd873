/*
 * Builds and pushes the layout for a list widget that shows up to six coins, at most three rows of
 * two. updateWidget loads the shared config, picks an LTR or RTL layout, and stops early with a
 * message when there is no config or no selected markets. Otherwise it reads the market snapshot,
 * works out how many rows fit the widget height, and fills each slot with icon, name, ticker,
 * price and change. The static arrays are parallel: index i in every per-item array names the
 * views of the same slot, and rows are filled two slots at a time. formatChange and
 * buildPriceLines turn raw numbers into the text those slots show.
 */
package io.taltenix.home;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import java.util.List;
import java.util.Locale;

import kotlin.text.StringsKt;

import widgets.ColorRes;
import widgets.Layouts;
import widgets.StringRes;
import widgets.ViewIds;
import widgets.WidgetSizes;

/**
 * Stateless singleton used through INSTANCE; all per-call data lives in locals and the RemoteViews
 * being built.
 */
public final class CoinListWidgetUpdater {

    public static final CoinListWidgetUpdater INSTANCE = new CoinListWidgetUpdater();

    /**
     * The length of this array (3) is the upper bound for visible rows in the coerceIn below.
     */
    private static final int[] rowIds = {ViewIds.listRow1, ViewIds.listRow2, ViewIds.listRow3};
    /**
     * Six slots; the per-item arrays that follow must keep this length and order, because the item
     * loop indexes all of them with the same index.
     */
    private static final int[] itemIds = {ViewIds.listItem1, ViewIds.listItem2, ViewIds.listItem3, ViewIds.listItem4, ViewIds.listItem5, ViewIds.listItem6};
    private static final int[] iconIds = {ViewIds.listIcon1, ViewIds.listIcon2, ViewIds.listIcon3, ViewIds.listIcon4, ViewIds.listIcon5, ViewIds.listIcon6};
    private static final int[] nameIds = {ViewIds.listName1, ViewIds.listName2, ViewIds.listName3, ViewIds.listName4, ViewIds.listName5, ViewIds.listName6};
    private static final int[] tickerIds = {ViewIds.listTicker1, ViewIds.listTicker2, ViewIds.listTicker3, ViewIds.listTicker4, ViewIds.listTicker5, ViewIds.listTicker6};
    private static final int[] changeIds = {ViewIds.listChange1, ViewIds.listChange2, ViewIds.listChange3, ViewIds.listChange4, ViewIds.listChange5, ViewIds.listChange6};
    private static final int[] priceIds = {ViewIds.listPrice1, ViewIds.listPrice2, ViewIds.listPrice3, ViewIds.listPrice4, ViewIds.listPrice5, ViewIds.listPrice6};

    private CoinListWidgetUpdater() {
    }

    /**
     * Every path ends in exactly one updateAppWidget call with a freshly built RemoteViews, so no
     * state carries over from an earlier update.
     */
    public final void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appWidgetManager, "manager");
        WidgetConfig config = WidgetConfig.WidgetConfigStore.loadConfig(context);
        // With no config the layout falls back to LTR.
        int layoutId = config != null && config.isRtl() ? Layouts.listWidgetRtl : Layouts.listWidget;
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);
        // The whole-widget tap is set before the config check, so it also works in the no-data
        // state.
        remoteViews.setOnClickPendingIntent(ViewIds.listRoot, WidgetUpdater.INSTANCE.openAppIntent(context, null, -200));
        WidgetTextRenderer widgetTextRenderer = WidgetTextRenderer.INSTANCE;
        // Without a config, the title comes from app resources, a no-data message replaces the
        // content, and both refresh and the updated label are removed (visibility 8, gone).
        if (config == null) {
            widgetTextRenderer.setText(context, remoteViews, ViewIds.listTitle, context.getString(StringRes.listWidgetTitle), 13.0f, ColorRes.textPrimary, true, WidgetTextRenderer.TextDirection.FIRST_STRONG);
            showMessage(remoteViews, context.getString(StringRes.noData));
            remoteViews.setViewVisibility(ViewIds.listRefreshButton, 8);
            remoteViews.setViewVisibility(ViewIds.listUpdated, 8);
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
            return;
        }
        widgetTextRenderer.setText(context, remoteViews, ViewIds.listTitle, config.getStrings().getTitle(), 13.0f, ColorRes.textPrimary, true, WidgetTextRenderer.TextDirection.FIRST_STRONG);
        // The spoken title and the limit passed to loadSelectedMarkets both use 6, matching the
        // six item slots; tapping the title opens the coin picker for this widget id.
        remoteViews.setContentDescription(ViewIds.listTitle, config.formatPickCoinsTitle(6));
        remoteViews.setOnClickPendingIntent(ViewIds.listTitle, CoinPickerActivity.factory.createPendingIntent(context, widgetId));
        remoteViews.setContentDescription(ViewIds.listRefreshButton, config.getStrings().getRefresh());
        remoteViews.setViewVisibility(ViewIds.listRefreshButton, 0);
        remoteViews.setOnClickPendingIntent(ViewIds.listRefreshButton, WidgetUpdater.INSTANCE.refreshIntent(context));
        List markets = config.loadSelectedMarkets(context, widgetId, 6);
        // Unlike the no-config case, the refresh button stays visible here because it was already
        // shown above.
        if (markets.isEmpty()) {
            showMessage(remoteViews, config.getStrings().getEmpty());
            remoteViews.setViewVisibility(ViewIds.listUpdated, 8);
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
            return;
        }
        MarketDataRepository.MarketSnapshot snapshot = MarketDataRepository.INSTANCE.load(context);
        // Message and content visibility are set explicitly, the mirror image of showMessage.
        remoteViews.setViewVisibility(ViewIds.listMessage, 8);
        remoteViews.setViewVisibility(ViewIds.listContent, 0);
        // A fetch time of 0 or less counts as never fetched and hides the label; otherwise the
        // "{{time}}" placeholder is replaced case-sensitively (ignoreCase false).
        if (snapshot.getCoinsFetchedAt() > 0) {
            widgetTextRenderer.setText(context, remoteViews, ViewIds.listUpdated, StringsKt.replace(config.getStrings().getUpdated(), "{{time}}", NumberFormatter.INSTANCE.formatTime(snapshot.getCoinsFetchedAt(), config.isPersian()), false), 10.0f, ColorRes.textSecondary, false, WidgetTextRenderer.TextDirection.FIRST_STRONG);
            remoteViews.setViewVisibility(ViewIds.listUpdated, 0);
        } else {
            remoteViews.setViewVisibility(ViewIds.listUpdated, 8);
        }
        // Rows that fit the widget height, limited to the rows the coins fill (two per row).
        int fittingRows = (((Number) WidgetSizes.INSTANCE.getSize(appWidgetManager, widgetId, 250, 250).getSecond()).intValue() - 46) / 74;
        // Example: a height of 250 gives (250 - 46) / 74 = 2 rows, and with 5 markets (5 + 1) / 2
        // = 3, so 2 rows and 4 items show and the fifth market is hidden. A height of 100 gives 0,
        // which coerceIn raises to 1.
        int visibleRows = Math.min(kotlin.ranges.RangesKt.coerceIn(fittingRows, 1, rowIds.length), (markets.size() + 1) / 2);
        float density = context.getResources().getDisplayMetrics().density;
        for (int index = 0; index < rowIds.length; index++) {
            // Rows past the visible count are gone (8), so they take no height.
            remoteViews.setViewVisibility(rowIds[index], index < visibleRows ? 0 : 8);
        }
        for (int index = 0; index < itemIds.length; index++) {
            int itemId = itemIds[index];
            // getOrNull yields null once the index passes the end of a shorter market list.
            WidgetConfig.CatalogMarket catalogMarket = (WidgetConfig.CatalogMarket) CollectionsKt.getOrNull(markets, index);
            // Empty slots are made invisible (4) rather than gone, so an odd last item still keeps
            // its half of the row.
            if (catalogMarket == null || index >= visibleRows * 2) {
                remoteViews.setViewVisibility(itemId, 4);
            } else {
                remoteViews.setViewVisibility(itemId, 0);
                // Icon size is 24 dp in pixels, e.g. 66 px at density 2.75; the icon cache keys on
                // that size.
                remoteViews.setImageViewBitmap(iconIds[index], MarketIconProvider.INSTANCE.getIcon(context, catalogMarket, kotlin.math.MathKt.roundToInt(24 * density)));
                widgetTextRenderer.setText(context, remoteViews, nameIds[index], catalogMarket.getName(), 11.0f, ColorRes.textPrimary, true, WidgetTextRenderer.TextDirection.FIRST_STRONG);
                // Locale.ROOT keeps the ticker's casing independent of the device language.
                String upperCase = catalogMarket.getBase().toUpperCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
                widgetTextRenderer.setText(context, remoteViews, tickerIds[index], upperCase, 9.0f, ColorRes.textSecondary, false, WidgetTextRenderer.TextDirection.FIRST_STRONG);
                remoteViews.setContentDescription(itemId, catalogMarket.getName());
                // The price is looked up by base, but the chart by symbol.
                Double price = snapshot.getCoinPrices().get(catalogMarket.getBase());
                double[] chart = snapshot.getCharts().get(catalogMarket.getSymbol());
                // A chart with fewer than two points is treated as absent, so no change is shown.
                if (chart != null && chart.length < 2) {
                    chart = null;
                }
                // The chart's first point is the baseline that the change is measured from.
                Double firstPoint = chart != null ? ArraysKt.first(chart) : null;
                // Without a price, a single dash run is shown in place of the number.
                List priceRuns = price == null ? CollectionsKt.listOf(new WidgetTextRenderer.TextRun("—", ColorRes.textPrimary, 1f)) : buildPriceLines(price.doubleValue(), catalogMarket.getDecimals(), config.isPersian());
                widgetTextRenderer.applyRuns(context, remoteViews, priceIds[index], priceRuns, 24.0f, true, WidgetTextRenderer.TextDirection.FIRST_STRONG);
                // The abs check rejects an infinite or NaN first point.
                Double change = (price != null && firstPoint != null && Math.abs(firstPoint.doubleValue()) <= Double.MAX_VALUE) ? Double.valueOf(price.doubleValue() - firstPoint.doubleValue()) : null;
                // Example: price 105 and first point 100 give change 5, shown as "↑" plus 5 at the
                // market's decimals; no price or no chart leaves the change invisible.
                if (change == null) {
                    remoteViews.setViewVisibility(changeIds[index], 4);
                } else {
                    widgetTextRenderer.setText(context, remoteViews, changeIds[index], formatChange(change.doubleValue(), catalogMarket.getDecimals(), config.isPersian()), 11.0f, CoinWidgetRenderer.INSTANCE.colorForChange(change.doubleValue()), true, WidgetTextRenderer.TextDirection.FIRST_STRONG);
                    remoteViews.setViewVisibility(changeIds[index], 0);
                }
                // The tap target is "coin/" plus the base, and each slot passes its own number,
                // from -201 for the first to -206 for the sixth.
                remoteViews.setOnClickPendingIntent(itemId, WidgetUpdater.INSTANCE.openAppIntent(context, "coin/" + catalogMarket.getBase(), -201 - index));
            }
        }
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }

    /**
     * Swaps the content area for a single message line; callers still decide the refresh and
     * updated views.
     */
    private final void showMessage(RemoteViews remoteViews, String message) {
        remoteViews.setTextViewText(ViewIds.listMessage, message);
        remoteViews.setViewVisibility(ViewIds.listMessage, 0);
        remoteViews.setViewVisibility(ViewIds.listContent, 8);
    }

    /**
     * Magnitudes below 1000 use fixed decimals; larger ones use compact number and unit, with a
     * space before the unit only in Persian. The sign becomes an arrow, so -2500 yields "↓" plus
     * the compact form of 2500. Zero gets no arrow.
     */
    private final String formatChange(double value, int decimals, boolean persian) {
        String arrow;
        double abs = Math.abs(value);
        String formatted;
        if (abs < 1000.0d) {
            formatted = NumberFormatter.INSTANCE.formatFixed(abs, decimals, persian);
        } else {
            NumberFormatter.FormattedNumber formatCompact = NumberFormatter.INSTANCE.formatCompact(abs, persian, 1);
            if (persian) {
                formatted = formatCompact.getNumber() + " " + formatCompact.getUnit();
            } else {
                formatted = formatCompact.getNumber() + formatCompact.getUnit();
            }
        }
        if (value > 0.0d) {
            arrow = "↑";
        } else if (value < 0.0d) {
            arrow = "↓";
        } else {
            arrow = "";
        }
        return arrow + formatted;
    }

    /**
     * Prices below 10,000,000 in magnitude come back as one run at the market's decimals. Larger
     * ones are split into a number run and a unit run whose third TextRun value is 0.6 instead of
     * 1. The compact call passes 2 where formatChange passes 1.
     */
    private final List buildPriceLines(double value, int decimals, boolean persian) {
        int color;
        WidgetTextRenderer.TextRun unitRun;
        color = ColorRes.textPrimary;
        if (Math.abs(value) < 1.0E7d) {
            return CollectionsKt.listOf(new WidgetTextRenderer.TextRun(NumberFormatter.INSTANCE.formatFixed(value, decimals, persian), color, 1f));
        }
        NumberFormatter.FormattedNumber formatCompact = NumberFormatter.INSTANCE.formatCompact(value, persian, 2);
        WidgetTextRenderer.TextRun numberRun = new WidgetTextRenderer.TextRun(formatCompact.getNumber(), color, 1f);
        if (persian) {
            unitRun = new WidgetTextRenderer.TextRun(" " + formatCompact.getUnit(), color, 0.6f);
        } else {
            unitRun = new WidgetTextRenderer.TextRun(formatCompact.getUnit(), color, 0.6f);
        }
        return CollectionsKt.listOf(new WidgetTextRenderer.TextRun[]{numberRun, unitRun});
    }
}
