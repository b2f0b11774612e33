/*
 * Notification helpers for the warn-mode service: channels need API 26, and the status notification
 * goes on the status channel.
 */
package app.notify

import android.app.Notification
import android.content.Context
import android.os.Build

object NotificationSupport {
  @JvmStatic
  fun checkChannelSupport() =
    check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { "Notification channels need API 26" }

  @JvmStatic
  fun ongoingBuilder(context: Context): Notification.Builder = Notification.Builder(context, WarnNotifications.STATUS)
}
