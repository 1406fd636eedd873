package io.taltenix.apkinstaller

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

/**
 * After this app is replaced, shows the notice saved before the update's session was committed,
 * when the installed version is the one the notice was saved for, and then clears it.
 */
class UpdatedReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
    val prefs = noticeStore.preferences(context)
    if (!prefs.contains(KEY_VERSION)) return
    val installed = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
    if (installed == prefs.getLong(KEY_VERSION, -1L)) {
      val label = prefs.getString(KEY_LABEL, null).orEmpty()
      val manager = context.getSystemService(NotificationManager::class.java) ?: return
      manager.createNotificationChannel(NotificationChannel(CHANNEL, label, NotificationManager.IMPORTANCE_DEFAULT))
      val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent()
      val notification = Notification.Builder(context, CHANNEL)
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setContentTitle(prefs.getString(KEY_TITLE, null))
        .setContentText(prefs.getString(KEY_BODY, null))
        .setAutoCancel(true)
        .setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE))
        .build()
      // Without the notification permission on Android 13 and later, the notice is not shown.
      if (Build.VERSION.SDK_INT < 33 ||
        context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
      ) {
        manager.notify(NOTIFICATION_ID, notification)
      }
    }
    noticeStore.clearNotice(context)
  }

  /** The notice to show after an update, kept until the update ends one way or the other. */
  class NoticeStore {
    fun saveNotice(context: Context, versionCode: Long, title: String, body: String, label: String) {
      preferences(context).edit()
        .putLong(KEY_VERSION, versionCode)
        .putString(KEY_TITLE, title)
        .putString(KEY_BODY, body)
        .putString(KEY_LABEL, label)
        .apply()
    }

    fun clearNotice(context: Context) {
      preferences(context).edit().clear().apply()
    }

    internal fun preferences(context: Context) =
      context.getSharedPreferences("apk_update_notice", Context.MODE_PRIVATE)
  }

  companion object {
    val noticeStore = NoticeStore()
    private const val KEY_VERSION = "version_code"
    private const val KEY_TITLE = "title"
    private const val KEY_BODY = "body"
    private const val KEY_LABEL = "label"
    private const val CHANNEL = "app_updated"
    private const val NOTIFICATION_ID = 1
  }
}
