// Stand-in for the home-screen launcher, which can't run here: it binds widget ids to a provider,
// sends the provider the broadcasts a launcher sends, and shows a widget's RemoteViews as a view
// (through Robolectric's AppWidgetManager shadow).
package host

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.View
import io.taltenix.home.WidgetUpdater
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

object Launcher {
  private var nextWidgetId = 100

  /** Binds a new widget of the provider at the given size and sends it its first update. */
  fun addWidget(context: Context, provider: Class<out AppWidgetProvider>, widthDp: Int = 0, heightDp: Int = 0): Int {
    val id = nextWidgetId++
    val component = ComponentName(context, provider)
    val options = Bundle().apply {
      putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp)
      putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp)
    }
    val manager = AppWidgetManager.getInstance(context)
    if (manager.getInstalledProviders().none { it.provider == component }) {
      shadowOf(manager).addInstalledProvider(AppWidgetProviderInfo().also { it.provider = component })
    }
    manager.bindAppWidgetId(id, component, options)
    send(context, component, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
      .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
    return id
  }

  /** Removes a widget from the home screen; the provider is disabled with its last widget. */
  fun removeWidget(context: Context, id: Int) {
    val manager = AppWidgetManager.getInstance(context)
    val component = manager.getAppWidgetInfo(id).provider
    ReflectionHelpers.getField<MutableMap<Int, Any>>(shadowOf(manager), "widgetInfos").remove(id)
    send(context, component, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
      .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
    if (manager.getAppWidgetIds(component).isEmpty()) {
      send(context, component, Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
    }
  }

  private fun send(context: Context, component: ComponentName, intent: Intent) {
    context.sendBroadcast(intent.setComponent(component))
    shadowOf(Looper.getMainLooper()).idle()
    awaitRefreshes()
  }

  /** Waits until the widgets' refresh worker has finished what was queued before; queues no refresh. */
  fun awaitRefreshes() {
    ReflectionHelpers.getStaticField<ExecutorService>(WidgetUpdater::class.java, "executor").submit {}.get(60, TimeUnit.SECONDS)
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** The widget as the launcher shows it. */
  fun view(context: Context, id: Int): View = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id)

  /** Draws the widget at its size into a PNG file. */
  fun writePng(context: Context, id: Int, widthDp: Int, heightDp: Int, file: File) {
    val density = context.resources.displayMetrics.density
    val width = (widthDp * density).toInt()
    val height = (heightDp * density).toInt()
    val view = view(context, id)
    view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    view.layout(0, 0, width, height)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
  }
}
