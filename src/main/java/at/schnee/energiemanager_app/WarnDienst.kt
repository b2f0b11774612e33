/*
 * Runs as an Android foreground service that keeps a separate script engine running the
 * "warnWaechter" entrypoint, with a method channel whose handler receives this service. Each start
 * creates the notification channels, goes into the foreground, destroys any previous engine, and
 * then builds a new one only if warn mode is still active. A status notification reflects the
 * connected and disconnected name sets, and per-warning notifications are keyed by each entry's
 * tag and JSON "id". stopAlarm undoes sound, vibration, queued messages and the open warning, and
 * the companion holds volatile state reachable from other threads.
 */
package at.schnee.energiemanager_app

import app.bridge.ChannelBinding

import app.compat.ForegroundCompat

import app.core.EngineInjector

import app.engine.Entrypoint

import app.events.StatusSink

import app.loader.BundleLoader

import app.notify.Callback
import app.notify.NotificationSupport
import app.notify.WarnNotifications

import app.runtime.ScriptEngine

import app.util.WarnModeState

import app.warning.WarningEntry

import app.webview.ChannelDispatcher

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Vibrator

import io.flutter.plugin.platform.PlatformHandle

import java.time.Instant

import org.json.JSONObject

/**
 * Vordergrund-Dienst fuer den Warnmodus: haelt eine eigene Engine mit dem Einstiegspunkt
 * "warnWaechter" am Laufen.
 */
class WarnDienst : Service() {
  /**
   * Holds the engine from the latest start; it is replaced on every start and destroyed in
   * onDestroy.
   */
  var waechter: ScriptEngine? = null
  var player: MediaPlayer? = null

  /**
   * Holds the warning whose notification a full stopAlarm cancels, using its tag and JSON "id".
   */
  var warning: WarningEntry? = null

  val mainHandler = Handler(Looper.getMainLooper())

  val pending = ArrayList<Int>()

  /**
   * Sorted sets, so the status text lists names alphabetically; when both are empty the
   * notification shows the quiet state.
   */
  val connected = sortedSetOf<String>()
  val disconnected = sortedSetOf<String>()


  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // This action only stops the alarm, fully because onlySound is false, and returns before
    // channels, the foreground state or the engine are touched.
    if (intent?.action == "at.example.energiemanager_app.STILL") {
      stopAlarm(false)
      return START_STICKY
    }

    val nm = getSystemService(NotificationManager::class.java)
    NotificationSupport.checkChannelSupport()
    nm.createNotificationChannel(WarnNotifications.statusChannel())
    NotificationSupport.checkChannelSupport()
    nm.createNotificationChannel(WarnNotifications.quietChannel())
    NotificationSupport.checkChannelSupport()
    val eintrag =
      WarnNotifications.loudChannel().apply {
        WarnNotifications.muteSound(this)
        WarnNotifications.disableVibration(this)
        WarnNotifications.bypassDnd(this)
      }
    nm.createNotificationChannel(eintrag)
    val notification = buildNotification()
    // Ab SDK 34 mit Angabe des Vordergrund-Typs starten.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
      ForegroundCompat.startWithType(this, notification)
    else startForeground(1, notification)

    // The old engine is torn down before the mode check, so a restart never leaves two engines and
    // an inactive mode leaves none; the service has already entered the foreground before it may
    // stop itself.
    waechter?.destroy()
    waechter = null
    if (!WarnModeState.isActive(this)) {
      stopSelf()
      return START_STICKY
    }

    // startInit must run before finishInit, and both must finish before loader.info supplies the
    // bundle path.
    val loader = EngineInjector.instance().loader as BundleLoader
    loader.startInit(applicationContext)
    loader.finishInit(applicationContext, null)

    val waechterUI = ScriptEngine(this, null, PlatformHandle(), true, false)
    val wuApp = waechterUI.executor
    ChannelBinding(wuApp.messenger, "at.example.energiemanager/waechter", 6)
      .setHandler(ChannelDispatcher(18, this))
    wuApp.runEntrypoint(
      Entrypoint(
        loader.info.bundlePath,
        "warnWaechter",
      ),
      null,
    )
    // The engine is stored only after its channel handler is set and the entrypoint has been
    // started.
    waechter = waechterUI
    return START_STICKY
  }

  fun buildNotification(): Notification {
    // With connected holding "A" and disconnected holding "B", the icon is the error one, the
    // title is "ohne Verbindung" because connected wins, and the text is "A, B"; with both empty
    // there is no text.
    val ruhig = connected.isEmpty() && disconnected.isEmpty()

    return NotificationSupport.ongoingBuilder(this)
      .setSmallIcon(
        if (ruhig) android.R.drawable.stat_notify_sync_noanim
        else android.R.drawable.stat_notify_error,
      )
      .setContentTitle(
        when {
          ruhig -> "Warnmodus ist an"
          connected.isNotEmpty() -> "Warnmodus ohne Verbindung"
          else -> "Warnmodus: Handy nicht mehr angelegt"
        }
      )
      .setContentText(if (ruhig) null else (connected + disconnected).joinToString(", "))
      .setOngoing(true)
      .setContentIntent(
        PendingIntent.getActivity(
          this,
          0,
          Intent(this, MainActivity::class.java),
          PendingIntent.FLAG_IMMUTABLE,
        )
      )
      .build()
  }

  // Stoppt Ton und Vibration; ohne onlySound auch die offene Warnung samt Benachrichtigung.
  fun stopAlarm(onlySound: Boolean) {
    // Failures from stopping or releasing the player are swallowed, so the player is always
    // cleared and vibration always cancelled.
    runCatching { player?.stop(); player?.release() }
    player = null
    (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).cancel()
    if (!onlySound) {
      // Only messages posted with the lock token are removed; other work on the main looper stays
      // queued.
      mainHandler.removeCallbacksAndMessages(lock)
      pending.clear()
      currentMessage = null
      warning?.let {
        getSystemService(NotificationManager::class.java).cancel(it.tag, it.json.optInt("id"))
      }
      warning = null
    }
  }

  /**
   * Same tag and id replace the earlier notification; setOnlyAlertOnce keeps the update from
   * alerting again, and auto-cancel removes it when tapped.
   */
  fun notifyUser(entry: WarningEntry, title: String) {
    baseNotification(entry)
      .setContentTitle(title)
      .setOnlyAlertOnce(true)
      .setAutoCancel(true)
      .build()
      .also { getSystemService(NotificationManager::class.java).notify(entry.tag, entry.json.optInt("id"), it) }
  }

  /**
   * Empty parts are dropped, so origin "X" with an empty or missing "text" shows just "X".
   */
  fun baseNotification(entry: WarningEntry): Notification.Builder =
    WarnNotifications.loudBuilder(this)
      .setSmallIcon(android.R.drawable.stat_sys_warning)
      .setContentTitle(entry.json.optString("titel"))
      .setContentText(
        listOf(entry.origin, entry.json.optString("text"))
          .filter(String::isNotEmpty)
          .joinToString(" · ")
      )
      .setWhen(parseCreatedMillis(entry.json))
      .setShowWhen(true)
      .setContentIntent(entry.contentIntent)

  override fun onDestroy() {
    waechter?.destroy()
    waechter = null
    stopAlarm(false)
    super.onDestroy()
  }

  companion object {
    @Volatile var currentMessage: String? = null

    @Volatile var warnChannel: Callback? = null
    @Volatile var statusChannel: Callback? = null

    @Volatile var statusSink: StatusSink? = null

    // Token fuer die im mainHandler eingereihten Nachrichten.
    val lock = Any()

    /**
     * A missing "angelegt" value or any parse failure falls back to the current time.
     */
    @JvmStatic
    fun parseCreatedMillis(json: JSONObject): Long =
      runCatching { Instant.parse(json.optString("angelegt")).toEpochMilli() }.getOrDefault(
        System.currentTimeMillis(),
      )
  }
}
