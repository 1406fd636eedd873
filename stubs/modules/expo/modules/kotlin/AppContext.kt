// Stand-in for the module library's app context (the script runtime that hosts native modules
// can't run here). It hands a module its Android context and activity, and takes its events.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(
  val reactContext: Context?,
  val currentActivity: Activity? = null,
  val onEvent: (name: String, body: Map<String, Any?>?) -> Unit = { _, _ -> },
)
