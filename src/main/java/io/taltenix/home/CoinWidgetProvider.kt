/*
 * Keeps one-coin widgets drawn and their prices current: an update redraws each id from stored
 * state, sets the refresh alarm and runs a refresh, and deleted widgets lose their stored config.
 */
package io.taltenix.home

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

/** The one-coin widget, drawn by SingleWidgetUpdater. */
class CoinWidgetProvider : AppWidgetProvider() {
  override fun onUpdate(
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetIds: IntArray,
  ) {
    appWidgetIds.forEach { widgetId ->
      SingleWidgetUpdater.INSTANCE.updateWidget(context, appWidgetManager, widgetId)
    }
    WidgetUpdater.INSTANCE.scheduleRefresh(context)
    // goAsync keeps the broadcast alive until the refresh callback calls finish.
    val pending = goAsync()
    WidgetUpdater.INSTANCE.refreshInBackground(context, true) { pending.finish() }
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
    // A resize only redraws; no refresh is started.
    SingleWidgetUpdater.INSTANCE.updateWidget(context, appWidgetManager, appWidgetId)
  }
}
