/*
 * Starts a background price refresh when it receives the refresh broadcast.
 */
package io.taltenix.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class WidgetRefreshReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // Intents with any other action return early.
    if (intent.action != "io.taltenix.home.action.REFRESH_PRICES") return

    val pending = goAsync()
    // Passes false here, where the widget providers pass true.
    WidgetUpdater.INSTANCE.refreshInBackground(context, false) { pending.finish() }
  }
}
