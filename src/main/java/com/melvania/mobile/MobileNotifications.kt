/*
 * Posts notifications on one channel that reopen MainActivity with a target string, and reports
 * whether they can appear. show returns early unless both Api.notificationsEnabled and enabled
 * pass, then creates the channel, builds the tap intent and posts under the given key.
 * settingsIntent opens the channel's settings once show has created the channel, and the app's
 * notification settings before that.
 */
package com.melvania.mobile

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

internal const val EXTRA_NOTIFICATION_TARGET = "com.melvania.mobile.NOTIFICATION_TARGET"

/// Posts update notifications on one channel; Api.notificationsEnabled acts as
/// the app-wide switch on top of the system settings.
object MobileNotifications {
  private const val CHANNEL = "melvania_updates"

  fun enabled(context: Context): Boolean {
    val manager = NotificationManagerCompat.from(context)
    if (!manager.areNotificationsEnabled()) return false
    val channel = manager.getNotificationChannel(CHANNEL)
    // Before the first show the channel is null and does not count as blocked.
    if (channel != null && channel.importance == NotificationManager.IMPORTANCE_NONE) return false
    // Below API 33 there is no POST_NOTIFICATIONS runtime permission to check.
    return Build.VERSION.SDK_INT < 33 ||
      ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
      PackageManager.PERMISSION_GRANTED
  }

  fun settingsIntent(context: Context): Intent {
    val hasChannel = NotificationManagerCompat.from(context).getNotificationChannel(CHANNEL) != null
    return Intent(
      if (hasChannel) Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
      else Settings.ACTION_APP_NOTIFICATION_SETTINGS
    ).putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName).also {
      if (hasChannel) it.putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL)
    }
  }

  fun show(context: Context, key: String, title: String, body: String, target: String) {
    if (!Api.notificationsEnabled || !enabled(context)) return
    context.getSystemService(NotificationManager::class.java)
      ?.createNotificationChannel(NotificationChannel(CHANNEL, "助手与批注", NotificationManager.IMPORTANCE_DEFAULT))
    val open = Intent(context, MainActivity::class.java)
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
      .putExtra("com.melvania.mobile.extra.INTRO_PLAYED", true)
      .putExtra(EXTRA_NOTIFICATION_TARGET, target)
    // The request code comes from key.hashCode(), so different keys normally get separate
    // PendingIntents, and for the same key FLAG_UPDATE_CURRENT replaces the extras.
    val pending = PendingIntent.getActivity(
      context, key.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val notification = NotificationCompat.Builder(context, CHANNEL)
      .setSmallIcon(android.R.drawable.stat_notify_chat)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setContentIntent(pending)
      .setAutoCancel(true)
      .build()
    // Posted with key as the tag and 0 as the id, so a later show with the same key replaces the
    // earlier notification.
    NotificationManagerCompat.from(context).notify(key, 0, notification)
  }
}
