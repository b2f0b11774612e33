/*
 * Implements several callback interfaces in one class and picks its behaviour from kind, casting
 * payload to whatever type each method needs. dispatchMessage turns replies to pigeon_newInstance
 * calls into error reports for a webview class chosen by kind. handleMessage registers an object
 * under an identifier sent over the channel and answers with a wrapped result or error.
 * onMethodCall drives warning notifications, ringing, vibration and connection state on a
 * WarnDienst; onImageAvailable keeps a three-frame buffer of settled camera frames; clampTimestamp
 * maps microseconds to a sample index; asFuture links a completer to a job or a data fetch. An
 * instance serves only the methods its payload type fits, since any other pairing fails its cast
 * with ClassCastException.
 */
package app.webview

import analysis.AnalyzerHolder
import analysis.FetchDataAction
import app.error.MessageSink
import app.notify.WarnNotifications
import camera.CameraFrame
import camerapipe.ExposureState
import camerapipe.FocusState
import camerapipe.FrameReader
import camerapipe.ImageHandler
import camerapipe.WhiteBalanceState
import channels.ApiCallback
import channels.ApiHandler
import channels.ApiReply
import diagnostics.DebugFlags
import futures.FutureCompleter
import futures.FutureResolver
import imageinfo.CaptureMetadata
import jobs.FutureRunner
import jobs.Launcher
import messaging.Reply
import numbers.RangeUtil
import pigeon.PigeonUtils
import presence.PresenceFetcher
import results.MethodResult
import timing.FrameTiming
import timing.TimestampSource
import viewmatch.ViewFilter
import app.warning.WarningEntry
import at.schnee.energiemanager_app.MainActivity
import at.schnee.energiemanager_app.WarnDienst

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.SystemClock
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.webkit.WebStorage

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * kind and payload are fixed at construction. dispatchMessage branches on 0–6, 8, 9 and 11,
 * handleMessage on 7 versus all others, and asFuture on 13 versus all others, while
 * matchesAnyClass, onImageAvailable, clampTimestamp and onMethodCall ignore kind and depend only
 * on payload's type.
 */
class ChannelDispatcher(val kind: Int, val payload: Any?) :
    ApiReply, ApiHandler, FutureResolver, ImageHandler, ViewFilter, TimestampSource, ApiCallback {

    /**
     * Handles the reply to a `pigeon_newInstance` call and reports errors to the pending callback.
     */
    override fun dispatchMessage(message: Any?) {
        // kind selects the pigeon class name used both in the channel name and in the error
        // report: 0 SslErrorHandler, 1 View, 2 WebResourceError, 3 WebResourceRequest, 4
        // WebResourceResponse, 5 WebSettings, 6 WebStorage, 8 WebView, 9 WebViewClient, 11
        // WebViewPoint, and every other value, including 7, 10, 12 and 13, X509Certificate.
        when (kind) {
            0 -> {
                // payload must be a CallbackHolder, and its callback is the one handed to
                // PigeonUtils for any failure below.
                val holder = payload as CallbackHolder
                val callback = holder.callback
                // A List reply means the channel answered. More than one element is read as an
                // error triple of code, message and details, while a list with one element or none
                // leads to no call here.
                if (message is List<*>) {
                    if (message.size > 1) {
                        PigeonUtils.reportFailure(
                            FlutterError(message[0] as String, message[1] as String, message[2] as String?),
                            "SslErrorHandler",
                            callback
                        )
                    }
                } else {
                    // Any non-list reply, null included, is reported as a channel-error naming the
                    // full pigeon_newInstance channel for this class.
                    PigeonUtils.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.SslErrorHandler.pigeon_newInstance'.", "",
                        "SslErrorHandler",
                        callback
                    )
                }
            }
            1 -> {
                val holder = payload as CallbackHolder
                val callback = holder.callback
                if (message is List<*>) {
                    if (message.size > 1) {
                        PigeonUtils.reportFailure(
                            FlutterError(message[0] as String, message[1] as String, message[2] as String?),
                            "View",
                            callback
                        )
                    }
                } else {
                    PigeonUtils.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.View.pigeon_newInstance'.", "",
                        "View",
                        callback
                    )
                }
            }
            2 -> {
                val holder = payload as CallbackHolder
                val callback = holder.callback
                if (message is List<*>) {
                    if (message.size > 1) {
                        PigeonUtils.reportFailure(
                            FlutterError(message[0] as String, message[1] as String, message[2] as String?),
                            "WebResourceError",
                            callback
                        )
                    }
                } else {
                    PigeonUtils.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebResourceError.pigeon_newInstance'.", "",
                        "WebResourceError",
                        callback
                    )
                }
            }
            3 -> {
                val holder = payload as CallbackHolder
                val callback = holder.callback
                if (message is List<*>) {
                    if (message.size > 1) {
                        PigeonUtils.reportFailure(
                            FlutterError(message[0] as String, message[1] as String, message[2] as String?),
                            "WebResourceRequest",
                            callback
                        )
                    }
                } else {
                    PigeonUtils.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebResourceRequest.pigeon_newInstance'.", "",
                        "WebResourceRequest",
                        callback
                    )
                }
            }
            4 -> {
                val holder = payload as CallbackHolder
                val callback = holder.callback
                if (message is List<*>) {
                    if (message.size > 1) {
                        PigeonUtils.reportFailure(
                            FlutterError(message[0] as String, message[1] as String, message[2] as String?),
                            "WebResourceResponse",
                            callback
                        )
                    }
                } else {
                    PigeonUtils.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebResourceResponse.pigeon_newInstance'.", "",
                        "WebResourceResponse",
                        callback
                    )
                }
            }
            5 -> {
                val holder = payload as CallbackHolder
                val callback = holder.callback
                if (message is List<*>) {
                    if (message.size > 1) {
                        PigeonUtils.reportFailure(
                            FlutterError(message[0] as String, message[1] as String, message[2] as String?),
                            "WebSettings",
                            callback
                        )
                    }
                } else {
                    PigeonUtils.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebSettings.pigeon_newInstance'.", "",
                        "WebSettings",
                        callback
                    )
                }
            }
            6 -> {
                val holder = payload as CallbackHolder
                val callback = holder.callback
                if (message is List<*>) {
                    if (message.size > 1) {
                        PigeonUtils.reportFailure(
                            FlutterError(message[0] as String, message[1] as String, message[2] as String?),
                            "WebStorage",
                            callback
                        )
                    }
                } else {
                    PigeonUtils.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebStorage.pigeon_newInstance'.", "",
                        "WebStorage",
                        callback
                    )
                }
            }
            // kind 7 has no case here because handleMessage uses it for WebStorage, so an instance
            // built with 7 would report here under X509Certificate.
            8 -> {
                val holder = payload as CallbackHolder
                val callback = holder.callback
                if (message is List<*>) {
                    if (message.size > 1) {
                        PigeonUtils.reportFailure(
                            FlutterError(message[0] as String, message[1] as String, message[2] as String?),
                            "WebView",
                            callback
                        )
                    }
                } else {
                    PigeonUtils.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebView.pigeon_newInstance'.", "",
                        "WebView",
                        callback
                    )
                }
            }
            9 -> {
                val holder = payload as CallbackHolder
                val callback = holder.callback
                if (message is List<*>) {
                    if (message.size > 1) {
                        PigeonUtils.reportFailure(
                            FlutterError(message[0] as String, message[1] as String, message[2] as String?),
                            "WebViewClient",
                            callback
                        )
                    }
                } else {
                    PigeonUtils.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.pigeon_newInstance'.", "",
                        "WebViewClient",
                        callback
                    )
                }
            }
            11 -> {
                val holder = payload as CallbackHolder
                val callback = holder.callback
                if (message is List<*>) {
                    if (message.size > 1) {
                        PigeonUtils.reportFailure(
                            FlutterError(message[0] as String, message[1] as String, message[2] as String?),
                            "WebViewPoint",
                            callback
                        )
                    }
                } else {
                    PigeonUtils.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewPoint.pigeon_newInstance'.", "",
                        "WebViewPoint",
                        callback
                    )
                }
            }
            else -> {
                val holder = payload as CallbackHolder
                val callback = holder.callback
                if (message is List<*>) {
                    if (message.size > 1) {
                        PigeonUtils.reportFailure(
                            FlutterError(message[0] as String, message[1] as String, message[2] as String?),
                            "X509Certificate",
                            callback
                        )
                    }
                } else {
                    PigeonUtils.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.X509Certificate.pigeon_newInstance'.", "",
                        "X509Certificate",
                        callback
                    )
                }
            }
        }
    }

    /**
     * Returns whether [view] is an instance of any of the classes held in [payload].
     */
    override fun matchesAnyClass(view: View): Boolean {
        // Returns on the first class whose isInstance accepts view. An empty array yields false,
        // and a payload of any other type throws ClassCastException.
        for (clazz in payload as Array<Class<*>>) if (clazz.isInstance(view)) return true
        return false
    }

    /**
     * Called when a new image is available from [reader].
     */
    override fun onImageAvailable(reader: FrameReader) {
        // payload must be an AnalyzerHolder whose buffer holds the frame deque, its lock and its
        // listener.
        val holder = payload as AnalyzerHolder
        try {
            // A null image means no frame is ready, so the method returns without touching the
            // buffer. The acquire sits inside the try, so an IllegalStateException it throws is
            // logged instead of propagating.
            val image: CameraFrame = reader.acquireLatestImage() ?: return
            val messages = holder.buffer
            // Get the capture info from the image metadata
            val result = (image.imageInfo() as? CaptureMetadata)?.captureResult
            // A frame is kept only when autofocus is locked or passively focused and both auto
            // exposure and auto white balance have converged. Failing any one check closes the
            // frame at once.
            if (result == null
                || !(result.afState() == FocusState.LOCKED_FOCUSED // Focus is locked
                            || result.afState() == FocusState.PASSIVE_FOCUSED) // Passive focus
                || result.aeState() != ExposureState.CONVERGED // exposure is converged
                || result.awbState() != WhiteBalanceState.CONVERGED // white balance converged
            ) {
                messages.listener as FrameCallback // A listener must be set
                // The rejected frame is never stored, so no other shown path would release it.
                image.close() // Discard the frame
                return
            }
            // Add the image to the ring buffer
            val previous: CameraFrame?
            synchronized(messages.lock) {
                // If the buffer is full, take the oldest item out first
                previous = if (messages.frames.size >= 3) {
                    // Ring buffer full, remove and return oldest one
                    messages.removeOldest()
                } else null
                // Add the new item
                messages.frames.addFirst(image)
            }
            // The size check, eviction and addFirst all run under messages.lock, so for code
            // holding that lock the deque never exceeds three frames. With frames A, B and C
            // present, a new D removes the oldest through removeOldest and D becomes the head. The
            // evicted frame is closed outside the lock, and only when a listener is set.
            if (messages.listener != null && previous != null) {
                // Release the frame that fell out of the buffer
                previous.close()
            }
        } catch (e: IllegalStateException) {
            // Only IllegalStateException is caught. It is logged under the tag CXCP when
            // DebugFlags.isLoggable allows.
            if (DebugFlags.isLoggable()) Log.e("CXCP", "Failed to acquire latest image")
        }
    }

    /**
     * Converts [position] in microseconds to an index, clamped to the valid range.
     */
    override fun clampTimestamp(position: Long): Long {
        // payload must be a FrameTiming supplying sampleRate and sampleCount.
        val timing = payload as FrameTiming
        // Multiplying before dividing keeps sub-second precision through integer division. With
        // sampleRate 48000 and position 250000 the index is 250000 × 48000 / 1000000 = 12000.
        // RangeUtil.clamp then bounds it to 0..sampleCount − 1, so with sampleCount 10000 the
        // result is 9999, and a negative position gives 0.
        return RangeUtil.clamp((position * timing.sampleRate) / 1000000, 0, timing.sampleCount - 1)
    }

    override fun handleMessage(message: Any?, reply: Reply) {
        // kind 7 registers the shared WebStorage.getInstance() object, and every other kind
        // registers a new ImageCallback bound to the same channel.
        when (kind) {
            7 -> {
                val channel = payload as WebStorageChannel
                // message must be a list whose first element is the Long identifier. Any other
                // shape throws before the try, so such a message gets no reply from this method.
                val pigeonIdentifierArg = (message as List<Any?>)[0] as Long
                var wrapped: List<Any?>
                try {
                    channel.registrar.instanceManager.addInstance(pigeonIdentifierArg, WebStorage.getInstance())
                    // A one-element list holding null is the success reply.
                    wrapped = listOf(null)
                } catch (exception: Throwable) {
                    // Every Throwable becomes a three-element error list. A FlutterError keeps its
                    // own code, message and details; anything else sends its simple class name,
                    // toString(), and its cause with the stack trace. Either way reply.reply runs
                    // exactly once.
                    wrapped =
                        if (exception is FlutterError) {
                            listOf(
                                exception.code,
                                exception.message,
                                exception.details
                            )
                        } else {
                            listOf(
                                exception.javaClass.simpleName,
                                exception.toString(),
                                "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(
                                    exception
                                )
                            )
                        }
                }
                reply.reply(wrapped)
            }
            else -> {
                val channel = payload as WebStorageChannel
                val pigeonIdentifierArg = (message as List<Any?>)[0] as Long
                var wrapped: List<Any?>
                // Same wrapping as the kind 7 branch; only the registered object differs.
                try {
                    channel.registrar.instanceManager.addInstance(pigeonIdentifierArg, ImageCallback(channel))
                    wrapped = listOf(null)
                } catch (exception: Throwable) {
                    wrapped =
                        if (exception is FlutterError) {
                            listOf(
                                exception.code,
                                exception.message,
                                exception.details
                            )
                        } else {
                            listOf(
                                exception.javaClass.simpleName,
                                exception.toString(),
                                "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(
                                    exception
                                )
                            )
                        }
                }
                reply.reply(wrapped)
            }
        }
    }

    @Throws(JSONException::class)
    override fun onMethodCall(call: Reply, result: MethodResult) {
        // payload must be the WarnDienst whose notifications, alarm state and connection sets
        // these calls change.
        val dienst = payload as WarnDienst
        // Arguments arrive as a JSON string. A missing required key makes getString,
        // getJSONObject, getInt or getBoolean throw JSONException out of this method, and an
        // unknown method name gets notImplemented.
        when {
            call.method == "laeuten" -> {
                val daten = JSONObject(call.arguments as String)
                val adresse = daten.getString("adresse")
                val name = daten.optString("name")
                val warnung = daten.getJSONObject("warnung")
                // dringend defaults to true, so only an explicit false takes the quiet path, and a
                // missing flag rings.
                if (!warnung.optBoolean("dringend", true)) {
                    // Nur still informieren
                    val pending = PendingIntent.getActivity(
                        dienst,
                        (adresse + '#' + warnung.optInt("id")).hashCode(),
                        Intent(dienst, MainActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    // The request code (adresse + '#' + id).hashCode() gives each address and
                    // warning id its own PendingIntent, and FLAG_UPDATE_CURRENT replaces an
                    // earlier one for the same pair. The content text joins only non-empty parts,
                    // so an empty name with text X shows just X, and with both present it shows
                    // name · text.
                    val notification = WarnNotifications.quietBuilder(dienst)
                        .setSmallIcon(android.R.drawable.stat_sys_warning)
                        .setContentTitle(warnung.optString("titel"))
                        .setContentText(
                            arrayOf(name, warnung.optString("text")).filter { it.isNotEmpty() }
                                .joinToString(" · ")
                        )
                        .setWhen(WarnDienst.parseCreatedMillis(warnung))
                        .setShowWhen(true)
                        .setContentIntent(pending)
                        .setAutoCancel(true)
                        .build()
                    // Tag adresse plus the warning id identify the notification, so a repeat for
                    // the same pair replaces it, and erledigt can cancel it with that same pair.
                    dienst.getSystemService(NotificationManager::class.java)!!
                        .notify(adresse, warnung.optInt("id"), notification)
                } else {
                    // Laut anzeigen
                    val existing = dienst.warning
                    // The previous active warning is passed to notifyUser with its own title
                    // before it is replaced below.
                    if (existing != null) {
                        dienst.notifyUser(existing, existing.json.optString("titel"))
                        // For the same address the previous warning id is kept in pending
                        // and sent along in auch. For a different address the list is cleared, so
                        // auch only ever collects ids from one address in a row.
                        if (existing.tag == adresse) // ev. neue Warnung an ein und dasselbe Gerät,
                            // alt in der Historie setzen
                            dienst.pending.add(existing.json.optInt("id"))
                        else
                            // Andere Warnung war offen, unbekannt ob oben genannter Fall, also nur diese Warnung führen
                            dienst.pending.clear()
                    }
                    // nachricht is the one payload used for the cached currentMessage, for the
                    // statusSink when one is set, and for the warnung extra of the activity
                    // intent, so all three carry identical text, e.g. adresse A, the warnung
                    // object and auch [4, 5].
                    val nachricht = JSONObject()
                        .put("adresse", adresse)
                        .put("warnung", warnung)
                        .put("auch", JSONArray(dienst.pending))
                        .toString()
                    WarnDienst.currentMessage = nachricht
                    WarnDienst.statusSink?.send(nachricht)
                    // The request code matches the quiet path's, so both paths share one
                    // PendingIntent per pair, and FLAG_UPDATE_CURRENT installs this intent's
                    // warnung extra.
                    val pending = PendingIntent.getActivity(
                        dienst,
                        (adresse + '#' + warnung.optInt("id")).hashCode(),
                        Intent(dienst, MainActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("warnung", nachricht),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    val new = WarningEntry(adresse, name, warnung, pending, 22)
                    // dienst.warning is set before the notification and timer are built, and
                    // erledigt later compares its address and id against this entry.
                    dienst.warning = new
                    // The notification is ongoing, in the call category, and carries a
                    // high-priority full-screen intent, so it cannot be swiped away like the quiet
                    // one.
                    val notification = dienst.baseNotification(new)
                        .setCategory(Notification.CATEGORY_CALL)
                        .setOngoing(true)
                        .setFullScreenIntent(pending, true)
                        .build()
                    dienst.getSystemService(NotificationManager::class.java)!!
                        .notify(adresse, warnung.optInt("id"), notification)
                    // stopAlarm(true) runs before the new MediaPlayer is created and stored in
                    // dienst.player.
                    dienst.stopAlarm(true)
                    // Klingelton in Schleife abspielen
                    val p = MediaPlayer()
                    runCatching {
                        // Any failure from setup to start is caught, logged and releases the
                        // player, so a missing or unplayable sound still lets vibration and the
                        // timer proceed. dienst.player is only assigned once start has succeeded.
                        p.setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build()
                        )
                        // Ohne eingestellten Klingelton den Standard-Alarmton nehmen
                        val ton = RingtoneManager.getActualDefaultRingtoneUri(dienst, RingtoneManager.TYPE_RINGTONE)
                            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                        p.setDataSource(dienst, ton)
                        // Looping makes playback repeat instead of ending after one pass.
                        p.isLooping = true
                        p.prepare()
                        p.start()
                        dienst.player = p
                    }.onFailure { p.release(); Log.e("WarnDienst", "Klingelton nicht abspielbar", it) }
                    // Vibrieren
                    (dienst.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(
                        WarnNotifications.repeatingVibration(
                            longArrayOf(
                                0,
                                700,
                                500
                            )
                        )
                    )
                    // Removing everything posted with the WarnDienst.lock token first leaves at
                    // most one pending WarnRunnable, so a second warning restarts the timer
                    // instead of adding another.
                    dienst.mainHandler.removeCallbacksAndMessages(WarnDienst.lock)
                    // The runnable fires 120000 ms of uptime after now. uptimeMillis does not
                    // advance during deep sleep, so the wall-clock delay can stretch while the
                    // device sleeps.
                    dienst.mainHandler.postAtTime(
                        WarnRunnable(3, dienst, new),
                        WarnDienst.lock,
                        SystemClock.uptimeMillis() + 120_000
                    )
                }
                // Both paths acknowledge with a null result once the notification is posted.
                result.success(null)
            }
            call.method == "erledigt" -> {
                val daten = JSONObject(call.arguments as String)
                val adresse = daten.getString("adresse")
                // getInt requires id, so a missing id throws before any state changes.
                val id = daten.getInt("id")
                val warning = dienst.warning
                // The alarm is stopped and both channels triggered only when address and id both
                // match the active warning. Any other pair just cancels its notification by tag
                // and id and leaves the current alarm running.
                if (warning != null && warning.tag == adresse
                    && warning.json.optInt("id") == id
                ) {
                    // Aktive Warnung quittiert
                    dienst.stopAlarm(false)
                    WarnDienst.warnChannel?.trigger()
                    WarnDienst.statusChannel?.trigger()
                } else dienst.getSystemService(NotificationManager::class.java)!!
                    .cancel(adresse, id)
                result.success(null)
            }
            call.method == "verbindung" -> {
                val verbindung = JSONObject(call.arguments as String)
                val name = verbindung.optString("name")
                val steht = verbindung.getBoolean("steht")
                val abgemeldet = verbindung.optBoolean("abgemeldet")
                // The add and remove return values of these collections decide whether anything
                // changed.
                val disconnected = dienst.disconnected
                val connected = dienst.connected
                // abgemeldet moves the name to disconnected and counts as a change only if
                // disconnected.add reports one. steht drops the name from both collections, using
                // the non-short-circuit or so both removals always run. Otherwise the name is
                // added to connected.
                val changed = if (abgemeldet) {
                    connected.remove(name)
                    disconnected.add(name)
                } else if (steht) {
                    val removed = connected.remove(name)
                    disconnected.remove(name) or removed
                } else {
                    connected.add(name)
                }
                // The status notification with id 1 is rebuilt only on a change, so a second
                // identical verbindung message leaves it untouched.
                if (changed) dienst.getSystemService(NotificationManager::class.java)!!
                    .notify(1, dienst.buildNotification())
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    override fun asFuture(completer: FutureCompleter): Any? {
        // kind 13 routes a FutureRunner's completion to completer through a MessageSink, and any
        // other kind starts a FetchDataAction on the fetcher's scope.
        when (kind) {
            13 -> {
                val sink = MessageSink(6, completer)
                (payload as FutureRunner).addCompletionHandler(sink)
                // The method returns a fixed label string at once, and completion reaches
                // completer later through the sink added above.
                return "Job.asListenableFuture"
            }
            else -> {
                val fetcher = payload as PresenceFetcher
                // FetchDataAction is built with fetcher and completer, and the label is returned
                // without waiting for the launched work.
                Launcher.launch(fetcher.scope, null, FetchDataAction(fetcher, completer, null), 3)
                return "FetchData for PipeCameraPresence0"
            }
        }
    }
}
