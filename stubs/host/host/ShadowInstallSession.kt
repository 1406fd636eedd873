// Stand-in for the device's system installer: Robolectric's install session reports success at
// once and without a status; this one keeps the committed session's status receiver, and the
// system installer's answer (success, failure, user action needed) is sent to it by report.
package host

import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.util.ReflectionHelpers

@Implements(PackageInstaller.Session::class)
class ShadowInstallSession : ShadowPackageInstaller.ShadowSession() {
  @Implementation
  override fun commit(statusReceiver: IntentSender) {
    receivers[ReflectionHelpers.getField(this, "sessionId")] = statusReceiver
  }

  companion object {
    private val receivers = HashMap<Int, IntentSender>()

    /** Sends the session's status, with any extras the installer adds, to its status receiver. */
    fun report(context: Context, sessionId: Int, status: Int, extras: Intent = Intent()) {
      val result = extras.putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId).putExtra(PackageInstaller.EXTRA_STATUS, status)
      receivers.getValue(sessionId).sendIntent(context, 0, result, null, null)
    }
  }
}
