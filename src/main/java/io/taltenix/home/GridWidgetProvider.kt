/*
 * Drives the coin-list grid widget. Updates redraw each widget through CoinListWidgetUpdater, keep
 * periodic refresh scheduled, and start a background fetch. Deleting a widget drops its stored
 * config. A size change redraws only that widget.
 */
package io.taltenix.home

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

class GridWidgetProvider : AppWidgetProvider() {
  override fun onUpdate(
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetIds: IntArray,
  ) {
    appWidgetIds.forEach { widgetId ->
      CoinListWidgetUpdater.INSTANCE.updateWidget(context, appWidgetManager, widgetId)
    }
    WidgetUpdater.INSTANCE.scheduleRefresh(context)

    // goAsync keeps the broadcast alive until the refresh callback calls finish().
    val pending = goAsync()
    WidgetUpdater.INSTANCE.refreshInBackground(
      context,
      true,
      { pending.finish() },
    )
  }

  override fun onDeleted(context: Context, appWidgetIds: IntArray) {
    appWidgetIds.forEach { WidgetConfig.deleteConfig(context, it) }
  }

  override fun onDisabled(context: Context) {
    // Runs after the last instance is removed. What scheduleRefresh does then is up to
    // WidgetUpdater.
    WidgetUpdater.INSTANCE.scheduleRefresh(context)
  }

  override fun onAppWidgetOptionsChanged(
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetId: Int,
    newOptions: Bundle,
  ) {
    CoinListWidgetUpdater.INSTANCE.updateWidget(context, appWidgetManager, appWidgetId)
  }
}
