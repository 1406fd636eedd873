/*
 * Coordinates data refresh and repainting for three widget kinds: price lists, single-coin widgets
 * and grids. fetchData gathers the markets that all current widgets need into sets and hands them
 * to MarketDataRepository in one refresh call. updateAllWidgets then repaints each kind through
 * its own renderer. runRefresh chains the two steps on a single background thread, reached through
 * refreshInBackground. scheduleRefresh keeps a repeating alarm that fires the broadcast built by
 * refreshIntent, and cancels it once no widget is left.
 */
package io.taltenix.home;

import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;

// Engine shared by all widget types: collecting ids, one fetch feeding every
// widget, periodic refresh scheduling, and the pending intents the widgets use.
public final class WidgetUpdater {

    /**
     * 300,000 ms, five minutes, serves as both the first delay and the repeat interval.
     */
    private static final long KEEP_ALIVE_INTERVAL_MS = 300000L;

    /**
     * A non-wakeup alarm measured from boot: it does not wake a sleeping device, and clock changes
     * do not move it.
     */
    private static final int ALARM_TYPE = AlarmManager.ELAPSED_REALTIME;

    private static final String WIDGET_ACTION = "io.taltenix.home.action.REFRESH_PRICES";
    public static final WidgetUpdater INSTANCE = new WidgetUpdater();
    /**
     * One thread runs refreshes one at a time in submission order, so two fetches never overlap.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private WidgetUpdater() {
    }

    // Collect the symbols every live widget needs (one fetch updates them all)
    // and the chart bases, then fetch into the shared snapshot.
    private final void fetchData(Context context, boolean force) {
        // With no config there are no selected markets to look up, so nothing is fetched.
        WidgetConfig config = WidgetConfig.WidgetConfigStore.loadConfig(context);
        if (config == null) return;
        // The sets merge duplicates, so a market shown in several widgets is requested once.
        HashSet singleSymbols = new HashSet();
        HashSet bases = new HashSet();
        HashSet allSymbols = new HashSet();

        int[] priceWidgetIds = getPriceWidgetIds(context);

        Collection collection = new ArrayList(priceWidgetIds.length);
        for (int id : priceWidgetIds) {
            // Price widgets ask for up to 4 markets, matching CoinWidgetRenderer's four rows; grid
            // widgets below ask for up to 6.
            collection.add(TuplesKt.to(id, 4));
        }

        int[] gridWidgetIds = getGridWidgetIds(context);
        Collection gridRequests = new ArrayList(gridWidgetIds.length);
        for (int id : gridWidgetIds) {
            gridRequests.add(TuplesKt.to(id, 6));
        }
        Iterator requests = CollectionsKt.plus(collection, gridRequests).iterator();
        while (requests.hasNext()) {
            Pair request = (Pair) requests.next();
            Iterator markets = config.loadSelectedMarkets(context, ((Number) request.getFirst()).intValue(),
                                                      ((Number) request.getSecond()).intValue()).iterator();
            while (markets.hasNext()) {
                WidgetConfig.CatalogMarket catalogMarket = (WidgetConfig.CatalogMarket) markets.next();
                bases.add(catalogMarket.getBase());
                allSymbols.add(catalogMarket.getSymbol());
            }
        }
        int[] coinWidgetIds = getCoinWidgetIds(context);
        for (int id : coinWidgetIds) {
            // Each single-coin widget adds at most one symbol, to singleSymbols and allSymbols but
            // not to bases; a null selection adds nothing.
            WidgetConfig.CatalogMarket selectMarket = SingleWidgetUpdater.INSTANCE.selectMarket(context, config, id);

            if (selectMarket != null) {
                singleSymbols.add(selectMarket.getSymbol());
                allSymbols.add(selectMarket.getSymbol());
            }
        }
        MarketDataRepository.INSTANCE.refresh(context, config, singleSymbols, bases, allSymbols, force);
    }

    // Fetches fresh data and repaints every widget; failures are swallowed and
    // the callback runs exactly once either way.
    private static final void runRefresh(Context applicationContext, boolean force, kotlin.jvm.functions.Function0 onDone) {
        try {
            WidgetUpdater receiver = WidgetUpdater.INSTANCE;
            Intrinsics.checkNotNull(applicationContext);
            // Fetch before repaint so widgets draw the new snapshot; if the fetch throws, the
            // repaint is skipped too.
            receiver.fetchData(applicationContext, force);
            receiver.updateAllWidgets(applicationContext);
        } catch (Exception e) {
            // ignored, the callback still runs below
        } finally {
            if (onDone != null) onDone.invoke();
        }
    }

    public final boolean hasWidgets(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // True when at least one of the three providers has an instance placed.
        return !(getPriceWidgetIds(context).length == 0) || !(getCoinWidgetIds(context).length == 0) || !(getGridWidgetIds(context).length == 0);
    }

    public final int[] getCoinWidgetIds(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, CoinWidgetProvider.class));
        Intrinsics.checkNotNullExpressionValue(ids, "getAppWidgetIds(...)");
        return ids;
    }

    public final int[] getGridWidgetIds(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, GridWidgetProvider.class));
        Intrinsics.checkNotNullExpressionValue(ids, "getAppWidgetIds(...)");
        return ids;
    }

    public final int[] getPriceWidgetIds(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, PriceWidgetProvider.class));
        Intrinsics.checkNotNullExpressionValue(ids, "getAppWidgetIds(...)");
        return ids;
    }

    // Opens the app, or the given in-app path through the exir:// scheme.
    public final PendingIntent openAppIntent(Context context, String path, int requestCode) {
        Intent intent;
        if (path == null) {
            // getLaunchIntentForPackage can return null, in which case an empty Intent is used.
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent == null) {
                intent = new Intent();
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("exir://" + path))
                    .setPackage(context.getPackageName());
        }
        // NEW_TASK is required to start an activity from a non-activity context; FLAG_IMMUTABLE
        // prevents the sender from filling in the intent, and FLAG_UPDATE_CURRENT updates an
        // existing matching PendingIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, requestCode, intent,
                                         PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public final void refreshInBackground(Context context, boolean force, kotlin.jvm.functions.Function0 onDone) {
        // The application context is kept rather than the caller's, because the queued task can
        // run after the caller is gone.
        Context applicationContext = context.getApplicationContext();
        executor.execute(() -> runRefresh(applicationContext, force, onDone));
    }

    public final PendingIntent refreshIntent(Context context) {
        // A fixed action and request code 0 produce a matching PendingIntent on each call, which
        // is what lets scheduleRefresh cancel the alarm it set earlier.
        Intent intent = new Intent(context, WidgetRefreshReceiver.class).setAction(WIDGET_ACTION);
        return PendingIntent.getBroadcast(context, 0, intent,
                                          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public final void updateAllWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Price widgets are drawn in one batch through CoinWidgetRenderer; coin and grid widgets
        // are drawn one id at a time.
        int[] priceWidgetIds = getPriceWidgetIds(context);
        if (priceWidgetIds.length != 0) {
            CoinWidgetRenderer.INSTANCE.updateWidgets(context, manager, priceWidgetIds);
        }
        for (int id : getCoinWidgetIds(context)) {
            SingleWidgetUpdater.INSTANCE.updateWidget(context, manager, id);
        }
        int[] gridWidgetIds = getGridWidgetIds(context);
        for (int id : gridWidgetIds) {
            CoinListWidgetUpdater.INSTANCE.updateWidget(context, manager, id);
        }
    }

    // Keeps a periodic refresh alarm while any widget exists, cancels it otherwise.
    public final void scheduleRefresh(Context context) {
        // Without an AlarmManager nothing is scheduled or cancelled.
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        if (alarmManager == null) {
            return;
        }
        PendingIntent intent = refreshIntent(context);
        if (hasWidgets(context)) {
            // Setting an alarm with a matching PendingIntent replaces the earlier one, so repeated
            // calls keep a single repeating alarm.
            alarmManager.setInexactRepeating(ALARM_TYPE, SystemClock.elapsedRealtime() + KEEP_ALIVE_INTERVAL_MS,
                                             KEEP_ALIVE_INTERVAL_MS, intent);
            return;
        }
        alarmManager.cancel(intent);
    }
}
