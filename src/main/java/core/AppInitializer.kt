package core

import android.content.Context
import io.taltenix.home.WidgetUpdater

/** Start-up work of the home module. */
object AppInitializer {
  /** An app update or restart drops the widgets' refresh alarm; this sets it again. */
  fun initialize(context: Context) {
    WidgetUpdater.INSTANCE.scheduleRefresh(context)
  }
}
