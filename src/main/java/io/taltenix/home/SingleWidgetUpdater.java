/*
 * Builds the layout for a widget that shows one market: icon, ticker, name, last price, percent
 * change, a subtitle with quote label and fetch time, and a sparkline. updateWidget loads the
 * shared config and resolves the market with selectMarket, which uses the widget's stored coin and
 * falls back to the config default. If either is missing it shows a no-data message. Otherwise it
 * reads the market snapshot, binds the texts, renders the chart sized from the widget dimensions,
 * and wires taps to open the market, pick a coin or refresh. Each path ends in one updateAppWidget
 * call.
 */
package io.taltenix.home;

import kotlin.collections.ArraysKt;

import kotlin.jvm.internal.Intrinsics;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import java.util.Locale;

import kotlin.Pair;

import widgets.ColorRes;
import widgets.Layouts;
import widgets.SparklineRenderer;
import widgets.StringRes;
import widgets.ViewIds;
import widgets.WidgetSizes;

/**
 * Stateless singleton; selectMarket is public so the market choice can be resolved outside a
 * layout update.
 */
public final class SingleWidgetUpdater {

    public static final SingleWidgetUpdater INSTANCE = new SingleWidgetUpdater();

    private SingleWidgetUpdater() {
    }

    public final void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appWidgetManager, "manager");
        WidgetConfig config = WidgetConfig.WidgetConfigStore.loadConfig(context);
        // Without a config the layout falls back to LTR.
        int layoutId = config != null && config.isRtl() ? Layouts.singleWidgetRtl : Layouts.singleWidget;
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);
        WidgetConfig.CatalogMarket selectMarket = null;
        if (config != null) {
            selectMarket = selectMarket(context, config, widgetId);
        }
        // Covers both a missing config and a market that cannot be resolved; the root tap then
        // opens the app with no target, passing the widget id.
        if (config == null || selectMarket == null) {
            remoteViews.setTextViewText(ViewIds.singleMessage, context.getString(StringRes.noData));
            remoteViews.setViewVisibility(ViewIds.singleMessage, 0);
            remoteViews.setViewVisibility(ViewIds.singleContent, 8);
            remoteViews.setOnClickPendingIntent(ViewIds.singleRoot, WidgetUpdater.INSTANCE.openAppIntent(context, null, widgetId));
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
            return;
        }
        remoteViews.setViewVisibility(ViewIds.singleMessage, 8);
        remoteViews.setViewVisibility(ViewIds.singleContent, 0);
        float density = context.getResources().getDisplayMetrics().density;
        // Icon size is 28 dp in pixels, so it uses cache entries separate from the list widget's
        // 24 dp icons.
        remoteViews.setImageViewBitmap(ViewIds.singleIcon, MarketIconProvider.INSTANCE.getIcon(context, selectMarket, kotlin.math.MathKt.roundToInt(28 * density)));
        WidgetTextRenderer widgetTextRenderer = WidgetTextRenderer.INSTANCE;
        int tickerId = ViewIds.singleTicker;
        String upperCase = selectMarket.getBase().toUpperCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
        widgetTextRenderer.setText(context, remoteViews, tickerId, upperCase, 15.0f, ColorRes.textPrimary, true, WidgetTextRenderer.TextDirection.FIRST_STRONG);
        widgetTextRenderer.setText(context, remoteViews, ViewIds.singleName, selectMarket.getName(), 11.0f, ColorRes.textSecondary, false, WidgetTextRenderer.TextDirection.FIRST_STRONG);
        remoteViews.setContentDescription(ViewIds.singlePickButton, config.getStrings().getPickTitle());
        remoteViews.setContentDescription(ViewIds.singleRefreshButton, config.getStrings().getRefresh());
        MarketDataRepository.MarketSnapshot snapshot = MarketDataRepository.INSTANCE.load(context);
        // Prices here come from getPrices keyed by symbol, not the base-keyed coin prices the list
        // widget reads.
        MarketDataRepository.Price price = snapshot.getPrices().get(selectMarket.getSymbol());
        if (price == null) {
            widgetTextRenderer.setText(context, remoteViews, ViewIds.singlePrice, "—", 26.0f, ColorRes.textPrimary, true, WidgetTextRenderer.TextDirection.FIRST_STRONG);
            remoteViews.setViewVisibility(ViewIds.singleChange, 4);
        } else {
            // The number is forced LTR, while the dash placeholder uses first-strong direction.
            widgetTextRenderer.setText(context, remoteViews, ViewIds.singlePrice, NumberFormatter.INSTANCE.formatFixed(price.getLast(), selectMarket.getDecimals(), config.isPersian()), 26.0f, ColorRes.textPrimary, true, WidgetTextRenderer.TextDirection.LTR);
            CoinWidgetRenderer.INSTANCE.bindChange(context, remoteViews, ViewIds.singleChange, price.getChangePercent(), config.isPersian(), 12.0f);
        }
        // A fetch time above 0 adds " · " and the formatted time after the quote label; otherwise
        // only the label is shown.
        widgetTextRenderer.setText(context, remoteViews, ViewIds.singleSubtitle, snapshot.getFetchedAt() > 0 ? selectMarket.getQuoteLabel() + " · " + NumberFormatter.INSTANCE.formatTime(snapshot.getFetchedAt(), config.isPersian()) : selectMarket.getQuoteLabel(), 11.0f, ColorRes.textSecondary, false, WidgetTextRenderer.TextDirection.FIRST_STRONG);
        double[] chart = snapshot.getCharts().get(selectMarket.getSymbol());
        // Fewer than two points means no chart.
        if (!(chart != null && chart.length >= 2)) {
            chart = null;
        }
        boolean hasChart = chart != null;
        if (chart != null) {
            // Without a live price the color follows the chart's first-to-last move.
            double change = price != null ? price.getChangePercent() : ArraysKt.last(chart) - ArraysKt.first(chart);
            // colorForChange returns a color resource id, which getColor turns into the packed
            // color the sparkline needs.
            int color = context.getColor(CoinWidgetRenderer.INSTANCE.colorForChange(change));
            // The size lookup passes 160 for both dimensions.
            Pair size = WidgetSizes.INSTANCE.getSize(appWidgetManager, widgetId, 160, 160);
            int widthDp = ((Number) size.getFirst()).intValue();
            int heightDp = ((Number) size.getSecond()).intValue();
            // Example at density 2 with a 160 × 160 size: width (160 - 2) × 2 = 316 px, height
            // coerceIn(160 - 116, 24, 240) = 44 dp, so 88 px. The 1.8 and 15 values are dp scaled
            // to pixels the same way.
            remoteViews.setImageViewBitmap(ViewIds.singleChart, SparklineRenderer.INSTANCE.render(chart, kotlin.math.MathKt.roundToInt((widthDp - 2) * density), kotlin.math.MathKt.roundToInt(kotlin.ranges.RangesKt.coerceIn(heightDp - 116, 24, 240) * density), color, 1.8f * density, true, density * 15.0f));
        }
        // The chart and the spacer plus empty placeholder are shown as opposites, so exactly one
        // of the two states takes the space.
        remoteViews.setViewVisibility(ViewIds.singleChart, hasChart ? 0 : 8);
        remoteViews.setViewVisibility(ViewIds.singleChartSpacer, hasChart ? 8 : 0);
        remoteViews.setViewVisibility(ViewIds.singleChartEmpty, hasChart ? 8 : 0);
        WidgetUpdater widgetUpdater = WidgetUpdater.INSTANCE;
        // The root tap opens "market/" plus the symbol and passes the widget id, as the no-data
        // path does.
        remoteViews.setOnClickPendingIntent(ViewIds.singleRoot, widgetUpdater.openAppIntent(context, "market/" + selectMarket.getSymbol(), widgetId));
        remoteViews.setOnClickPendingIntent(ViewIds.singlePickButton, CoinPickerActivity.factory.createPendingIntent(context, widgetId));
        remoteViews.setOnClickPendingIntent(ViewIds.singleRefreshButton, widgetUpdater.refreshIntent(context));
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }

    /**
     * Looks up the coin symbol stored for this widget id. An absent or unknown symbol falls back
     * to the config's default market, and if that is also null, updateWidget takes the no-data
     * path.
     */
    public final WidgetConfig.CatalogMarket selectMarket(Context context, WidgetConfig widgetConfig, int widgetId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(widgetConfig, "config");
        WidgetConfig.CatalogMarket findMarketBySymbol = widgetConfig.findMarketBySymbol(WidgetConfig.WidgetConfigStore.getCoin(context, widgetId));
        return findMarketBySymbol == null ? widgetConfig.getDefaultMarket() : findMarketBySymbol;
    }
}
