/*
 * Notification channels and builders for warn mode, and the repeating vibration of an urgent warning.
 */
package io.flutter.plugin.editing

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.VibrationEffect

object i_2 {
  const val STATUS = "warnmodus"
  const val QUIET = "warnungen"
  const val LOUD = "warnungen_dringend"

  @JvmStatic fun d() = NotificationChannel(STATUS, "Warnmodus", NotificationManager.IMPORTANCE_LOW)

  @JvmStatic fun z() = NotificationChannel(QUIET, "Warnungen", NotificationManager.IMPORTANCE_DEFAULT)

  @JvmStatic
  fun C() = NotificationChannel(LOUD, "Dringende Warnungen", NotificationManager.IMPORTANCE_HIGH)

  // The MediaPlayer rings and the Vibrator shakes, so the loud channel makes no sound of its own,
  // and it passes Do Not Disturb.
  @JvmStatic fun n(channel: NotificationChannel) = channel.setSound(null, null)

  @JvmStatic fun A(channel: NotificationChannel) = channel.enableVibration(false)

  @JvmStatic fun D(channel: NotificationChannel) = channel.setBypassDnd(true)

  @JvmStatic fun b(context: Context) = Notification.Builder(context, QUIET)

  @JvmStatic fun c(context: Context) = Notification.Builder(context, LOUD)

  /** Repeats [pattern] from its start until cancelled. */
  @JvmStatic fun f(pattern: LongArray): VibrationEffect = VibrationEffect.createWaveform(pattern, 0)
}
