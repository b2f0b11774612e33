/*
 * Notification channels and builders for warn mode, and the repeating vibration of an urgent warning.
 */
package app.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.VibrationEffect

object WarnNotifications {
  const val STATUS = "warnmodus"
  const val QUIET = "warnungen"
  const val LOUD = "warnungen_dringend"

  @JvmStatic fun statusChannel() = NotificationChannel(STATUS, "Warnmodus", NotificationManager.IMPORTANCE_LOW)

  @JvmStatic fun quietChannel() = NotificationChannel(QUIET, "Warnungen", NotificationManager.IMPORTANCE_DEFAULT)

  @JvmStatic
  fun loudChannel() = NotificationChannel(LOUD, "Dringende Warnungen", NotificationManager.IMPORTANCE_HIGH)

  // The MediaPlayer rings and the Vibrator shakes, so the loud channel makes no sound of its own,
  // and it passes Do Not Disturb.
  @JvmStatic fun muteSound(channel: NotificationChannel) = channel.setSound(null, null)

  @JvmStatic fun disableVibration(channel: NotificationChannel) = channel.enableVibration(false)

  @JvmStatic fun bypassDnd(channel: NotificationChannel) = channel.setBypassDnd(true)

  @JvmStatic fun quietBuilder(context: Context) = Notification.Builder(context, QUIET)

  @JvmStatic fun loudBuilder(context: Context) = Notification.Builder(context, LOUD)

  /** Repeats [pattern] from its start until cancelled. */
  @JvmStatic fun repeatingVibration(pattern: LongArray): VibrationEffect = VibrationEffect.createWaveform(pattern, 0)
}
