/*
 * Drives the single-coin price widget with the same lifecycle as the grid widget. Differences:
 * rendering goes through CoinWidgetRenderer, which takes every id in one call. Deleting a widget
 * clears its stored config.
 */
package io.taltenix.home

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

class PriceWidgetProvider : AppWidgetProvider() {
  override fun onUpdate(
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetIds: IntArray,
  ) {
    CoinWidgetRenderer.INSTANCE.updateWidgets(context, appWidgetManager, appWidgetIds)
    WidgetUpdater.INSTANCE.scheduleRefresh(context)
    // Without goAsync the receiver could end before the background refresh finishes.
    val pending = goAsync()
    WidgetUpdater.INSTANCE.refreshInBackground(context, true, { pending.finish() })
  }

  override fun onDeleted(context: Context, appWidgetIds: IntArray) {
    appWidgetIds.forEach { WidgetConfig.deleteConfig(context, it) }
  }

  override fun onDisabled(context: Context) {
    WidgetUpdater.INSTANCE.scheduleRefresh(context)
  }

  override fun onAppWidgetOptionsChanged(
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetId: Int,
    newOptions: Bundle,
  ) {
    // Wraps the single id in an array to reuse the batch renderer.
    CoinWidgetRenderer.INSTANCE.updateWidgets(context, appWidgetManager, intArrayOf(appWidgetId))
  }
}
