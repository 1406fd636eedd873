package widgets

import android.appwidget.AppWidgetManager

object WidgetSizes {
  /**
   * Width and height in dp that the launcher reports in the widget's options; a size it leaves
   * out (0) takes the default.
   */
  fun getSize(manager: AppWidgetManager, widgetId: Int, defaultWidthDp: Int, defaultHeightDp: Int): Pair<Int, Int> {
    val options = manager.getAppWidgetOptions(widgetId)
    val width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
    val height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
    return Pair(if (width > 0) width else defaultWidthDp, if (height > 0) height else defaultHeightDp)
  }
}
