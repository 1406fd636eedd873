/*
 * Drives ApkInstallerModule through an expo ModuleHolder under Robolectric, with the package
 * manager and install sessions shadowed and the update archive served by a local stub server.
 * Events the module sends are gathered in events. update fills in default arguments and waits for
 * the call, code turns a failure into its error code, and ShadowInstallSession.report delivers a
 * session result as the system would. The tests check input rules and download checks, and how
 * session results map to statuses and to the saved after-update notice. They also check that
 * UpdatedReceiver shows that notice once the new version is installed, and the handoff calls
 * between the two package names.
 */
package io.taltenix.apkinstaller

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.IntentFilter
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHolder
import expo.modules.kotlin.exception.CodedException
import host.ShadowArchivePackageManager
import host.ShadowInstallSession
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArchivePackageManager::class, ShadowInstallSession::class])
class ApkInstallerTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  private val pm = app.packageManager
  private val apk = File("target/apk/app-2.apk")
  private val server = StubServer(File("target/apk/none"), apk.parentFile, 443, "/api", File(System.getProperty("stub.tls.dir")))
  private val url = "https://www.acme.example/apk/app-2.apk"
  /**
   * Lowercase hex from sha256, the form the module accepts; badInputIsRefusedBeforeAnyDownload
   * shows an uppercase hash is refused.
   */
  private val sha = sha256(apk)
  /**
   * Sizes and version codes cross the module boundary as Double, so the archive's byte count is
   * converted here.
   */
  private val size = apk.length().toDouble()
  /**
   * Each entry is an event name with its body, in the order sent.
   */
  private val events = ArrayList<Pair<String, Map<String, Any?>?>>()

  /**
   * Ties the app's signing to the update archive so that archive passes the signature check; tying
   * it to another archive makes the check fail, as handoffFromTheLegacyApp shows.
   */
  init {
    ShadowArchivePackageManager.signLike(pm, app.packageName, apk)
  }

  /**
   * Each test builds a new server with the class, so each is stopped after its test.
   */
  @After
  fun stop() = server.stop()

  /**
   * Events are appended under a lock on the list because the module may send them from a thread
   * other than the test's.
   */
  private fun module(context: android.content.Context = app) =
    ModuleHolder(ApkInstallerModule(), AppContext(context) { name, body -> synchronized(events) { events += name to body } })

  /**
   * Given arguments replace the leading defaults, and drop(args.size) removes the ones they
   * replace; update(url, sha.reversed()) sends url, the reversed hash, size, 2.0 and the three
   * texts. After a wait of up to 60 seconds the main looper is idled, so work the module posted to
   * it runs.
   */
  private fun ModuleHolder.update(vararg args: Any?) = callAsync(
    "downloadAndInstall",
    args.toList() + listOf(url, sha, size, 2.0, "Updated", "Version 2 is here", "Updates").drop(args.size),
  ).future.get(60, TimeUnit.SECONDS).also { shadowOf(Looper.getMainLooper()).idle() }

  /**
   * Returns "none" on success. A failed async call arrives wrapped in ExecutionException, so its
   * cause holds the CodedException, while a sync call throws it directly.
   */
  private fun code(call: () -> Any?): String = try {
    call()
    "none"
  } catch (error: Exception) {
    ((if (error is ExecutionException) error.cause else error) as CodedException).code
  }

  private fun statuses() = events.filter { it.first == "onStatus" }.map { it.second!!["status"] }

  private fun sha256(file: File) =
    MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

  /**
   * The session with the highest id, taken as the one the latest update opened.
   */
  private fun session() = pm.packageInstaller.mySessions.maxBy { it.sessionId }

  /**
   * Reads the same preferences file as UpdatedReceiver.NoticeStore; any entry means a notice is
   * waiting.
   */
  private fun noticeSaved() = app.getSharedPreferences("apk_update_notice", 0).all.isNotEmpty()

  @Test
  fun updateInstallsAndShowsTheNoticeAfterwards() {
    val installer = module()
    assertNull(installer.update())
    val progress = events.filter { it.first == "onProgress" }.map { it.second!! }
    // The last progress event reports the whole archive received.
    assertEquals(mapOf("received" to size, "total" to size), progress.last())
    assertEquals(listOf("installing"), statuses())
    assertEquals("com.acme.mobile", session().appPackageName)
    // A second update is refused while the session is open.
    assertEquals("ERR_BUSY", code { installer.update() })

    ShadowInstallSession.report(app, session().sessionId, PackageInstaller.STATUS_SUCCESS)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf("installing", "installed"), statuses())

    // Version 2 matches the version passed to update, so UpdatedReceiver shows the notice. The
    // permission is granted because the receiver checks it on Android 13 and later.
    shadowOf(pm).getInternalMutablePackageInfo(app.packageName).longVersionCode = 2
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
    shadowOf(Looper.getMainLooper()).idle()
    val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
    assertEquals("Updated", notice.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Version 2 is here", notice.extras.getString(Notification.EXTRA_TEXT))
    // The receiver clears the notice once it has handled it.
    assertTrue(!noticeSaved())
  }

  @Test
  fun badInputIsRefusedBeforeAnyDownload() {
    val installer = module()
    // Nine inputs are refused: a foreign host, a non-default port, a path outside /apk, plain
    // http, an uppercase hash, a 62-character hash, and a size of zero, a fraction or one byte
    // over 300 MiB.
    val refused = listOf(
      arrayOf("https://evil.example/apk/app-2.apk"),
      arrayOf("https://www.acme.example:8443/apk/app-2.apk"),
      arrayOf("https://www.acme.example/files/app-2.apk"),
      arrayOf("http://www.acme.example/apk/app-2.apk"),
      arrayOf(url, sha.uppercase()),
      arrayOf(url, sha.take(62)),
      arrayOf(url, sha, 0.0),
      arrayOf(url, sha, 1.5),
      arrayOf(url, sha, 300.0 * 1024 * 1024 + 1),
    ).map { code { installer.update(*it) } }
    assertEquals(List(9) { "ERR_INPUT" }, refused)
    // Version 1.0 equals the installed version code, so it is refused as no update.
    assertEquals("ERR_VERSION", code { installer.update(url, sha, size, 1.0) })
    // No event at all was sent, so no download started.
    assertTrue(events.isEmpty())
  }

  @Test
  fun checksumMismatchLeavesNoNotice() {
    // A wrong hash leaves no session open and no notice saved.
    assertEquals("ERR_CHECKSUM", code { module().update(url, sha.reversed()) })
    assertTrue(pm.packageInstaller.mySessions.isEmpty() && !noticeSaved())
  }

  @Test
  fun failedArchiveOrSessionLeavesNoNotice() {
    val installer = module()
    val other = File("target/apk/other-2.apk")
    val otherUrl = "https://www.acme.example/apk/other-2.apk"
    // The other archive comes with its own matching hash and size but is not tied to the app's
    // signing.
    assertEquals("ERR_SIGNATURE", code { installer.update(otherUrl, sha256(other), other.length().toDouble()) })
    // The declared size is one byte more than the archive's, so the download fails.
    assertEquals("ERR_DOWNLOAD", code { installer.update(url, sha, size + 1) })
    assertTrue(!noticeSaved())

    // A successful start saves the notice. An aborted session then clears it and reports
    // cancelled.
    installer.update()
    assertTrue(noticeSaved())
    ShadowInstallSession.report(app, session().sessionId, PackageInstaller.STATUS_FAILURE_ABORTED)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("cancelled", statuses().last())
    assertTrue(!noticeSaved())

    installer.update()
    // A failure carries the system's message into the failed status event and also clears the
    // notice.
    ShadowInstallSession.report(app, session().sessionId, PackageInstaller.STATUS_FAILURE,
      Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "No space left"))
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(mapOf("status" to "failed", "message" to "No space left"), events.last().second)
    assertTrue(!noticeSaved())
  }

  @Test
  fun resumeAndCancel() {
    val installer = module()
    // With no session, resume reports false and cancel returns without error.
    assertEquals(false, installer.callSync("resumeInstall", emptyList()))
    assertNull(installer.callSync("cancelInstall", emptyList()))

    // The system installer asks the user to confirm: the screen opens, and resume opens it again.
    installer.update()
    val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL").setClassName("com.android.packageinstaller", "Confirm")
    // The confirm intent only starts if a system installer app with that activity is present, so
    // one is registered.
    shadowOf(pm).installPackage(PackageInfo().apply {
      packageName = "com.android.packageinstaller"
      applicationInfo = ApplicationInfo().apply { packageName = "com.android.packageinstaller"; flags = ApplicationInfo.FLAG_SYSTEM }
    })
    shadowOf(pm).addActivityIfNotPresent(ComponentName("com.android.packageinstaller", "Confirm"))
    ShadowInstallSession.report(app, session().sessionId, PackageInstaller.STATUS_PENDING_USER_ACTION,
      Intent().putExtra(Intent.EXTRA_INTENT, confirm))
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("confirming", statuses().last())
    // The confirm screen opens as soon as the pending status arrives, and resume opens it again.
    assertEquals(confirm.component, shadowOf(app).nextStartedActivity.component)
    assertEquals(true, installer.callSync("resumeInstall", emptyList()))
    assertEquals(confirm.component, shadowOf(app).nextStartedActivity.component)

    // Cancel ends the session and clears the notice. Afterwards resume has nothing to open and a
    // new update may start.
    installer.callSync("cancelInstall", emptyList())
    assertTrue(pm.packageInstaller.mySessions.isEmpty() && !noticeSaved())
    assertEquals(false, installer.callSync("resumeInstall", emptyList()))
    assertNull(installer.update())
  }

  @Test
  fun installPermissionAndInfo() {
    val installer = module()
    // Mirrors the package manager's install permission for this app.
    assertEquals(false, installer.callSync("canRequestInstalls", emptyList()))
    shadowOf(pm).setCanRequestPackageInstalls(true)
    assertEquals(true, installer.callSync("canRequestInstalls", emptyList()))
    installer.callSync("openInstallSettings", emptyList())
    val settings = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
    // The settings screen opens for this app's own package.
    assertEquals("package:com.acme.mobile", settings.dataString)
    assertEquals(1.0, installer.callSync("installedVersionCode", emptyList()))
    // Null until the package manager knows an install source; then the installing package's name
    // is returned.
    assertNull(installer.callSync("installerPackage", emptyList()))
    shadowOf(pm).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
    assertEquals("com.android.vending", installer.callSync("installerPackage", emptyList()))
  }

  /**
   * Installs the legacy package and ties its signing to the same archive, which the handoff calls
   * check.
   */
  private fun installLegacy() {
    shadowOf(pm).installPackage(PackageInfo().apply {
      packageName = "io.acme.mobile"
      applicationInfo = ApplicationInfo().apply { packageName = "io.acme.mobile" }
    })
    ShadowArchivePackageManager.signLike(pm, "io.acme.mobile", apk)
  }

  @Test
  fun handoffFromTheLegacyApp() {
    installLegacy()
    // Reports the legacy package's name, and itself as application context, so the module acts as
    // if it runs inside the legacy app.
    val legacy = object : ContextWrapper(app) {
      override fun getPackageName() = "io.acme.mobile"

      override fun getApplicationContext() = this
    }
    val installer = module(legacy)
    // From the legacy app, this returns the current app's version code.
    assertEquals(1.0, installer.callSync("handoffInstalledVersionCode", emptyList()))

    // Accepted locale and theme values go into the handoff link as query parameters, and the link
    // targets the current app's package. Values not accepted, here an uppercase locale and an
    // unknown theme, are left out.
    assertEquals(true, installer.callSync("openHandoff", listOf("fa", "dark")))
    var opened = shadowOf(app).nextStartedActivity
    assertEquals("acme://handoff?locale=fa&theme=dark", opened.dataString)
    assertEquals("com.acme.mobile", opened.`package`)
    installer.callSync("openHandoff", listOf("FA", "x"))
    assertEquals("acme://handoff", shadowOf(app).nextStartedActivity.dataString)
    // Where the link can't start, the app's launcher screen opens.
    val launcher = ComponentName("com.acme.mobile", "Main")
    shadowOf(pm).addActivityIfNotPresent(launcher)
    shadowOf(pm).addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    // checkActivities(true) makes a start fail when nothing resolves the intent, so the link fails
    // and the launcher activity registered above opens instead.
    shadowOf(app).checkActivities(true)
    assertEquals(true, installer.callSync("openHandoff", listOf("fa", "dark")))
    assertEquals(launcher, shadowOf(app).nextStartedActivity.component)
    shadowOf(app).checkActivities(false)

    // Installing from the legacy app opens a session for the current package but saves no notice.
    assertNull(installer.callAsync("installHandoff", listOf(url, sha, size, 2.0)).future.get(60, TimeUnit.SECONDS))
    assertEquals("com.acme.mobile", session().appPackageName)
    assertTrue(!noticeSaved())

    // removeSelf opens the system details screen of the legacy package.
    assertEquals(true, installer.callSync("removeSelf", emptyList()))
    opened = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.action)
    assertEquals("package:io.acme.mobile", opened.dataString)

    // Once the current app's signing differs from the legacy one's, the handoff version check
    // fails.
    ShadowArchivePackageManager.signLike(pm, "com.acme.mobile", File("target/apk/other-2.apk"))
    assertEquals("ERR_SIGNATURE", code { installer.callSync("handoffInstalledVersionCode", emptyList()) })
  }

  @Test
  fun legacyCleanupFromTheCurrentApp() {
    val installer = module()
    // Called from the current app, the handoff version check is refused.
    assertEquals("ERR_HANDOFF", code { installer.callSync("handoffInstalledVersionCode", emptyList()) })
    assertEquals(false, installer.callSync("legacyInstalled", emptyList()))
    installLegacy()
    assertEquals(true, installer.callSync("legacyInstalled", emptyList()))
    // The delete-packages permission is granted so removeLegacy can start the system uninstall
    // screen.
    shadowOf(app).grantPermissions("android.permission.REQUEST_DELETE_PACKAGES")
    assertEquals(true, installer.callSync("removeLegacy", emptyList()))
    val uninstall = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_DELETE, uninstall.action)
    assertEquals("package:io.acme.mobile", uninstall.dataString)
  }
}
