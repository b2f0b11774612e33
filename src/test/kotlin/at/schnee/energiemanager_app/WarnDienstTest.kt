/*
 * Drives the WarnDienst foreground service under Robolectric: each test starts it through
 * MainActivity with the warnmodus preference set, then sends it method calls on the waechter
 * channel through the engine's messenger, as the script side would. Helpers build the JSON for
 * "laeuten" calls and advance the main looper clock so delayed tasks fire. Assertions read the
 * shadow notification manager, the vibrator, the service's player and warning fields, and the
 * static WarnDienst hooks. Any static hook a test sets is reset in a finally block, so later tests
 * see it null again.
 */
package at.schnee.energiemanager_app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.RingtoneManager
import android.os.Looper
import android.os.Vibrator
import app.events.StatusSink
import app.notify.Callback
import java.io.IOException
import java.time.Duration
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class WarnDienstTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * A getter, so each access fetches the shadow again instead of keeping one instance.
   */
  private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
  private val vibrator get() = shadowOf(app.getSystemService(Vibrator::class.java))

  @Before
  fun ringtoneIsPlayable() {
    // Registers the default alarm URI with a 60000 ms duration and no preparation delay, so the
    // shadow MediaPlayer knows this source when the service plays it.
    ShadowMediaPlayer.addMediaInfo(
      DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
      ShadowMediaPlayer.MediaInfo(60_000, 0),
    )
  }

  /** Starts the app as a person would: MainActivity starts the service it asks for. */
  private fun start(active: Boolean = true): WarnDienst {
    // commit() writes synchronously, so the flag is stored before MainActivity reads it in
    // create().
    app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putBoolean("flutter.warnmodus", active).commit()
    // Creating MainActivity is what records the service start; nextStartedService then returns
    // that recorded intent.
    Robolectric.buildActivity(MainActivity::class.java).create()
    val intent = shadowOf(app).nextStartedService
    // Runs onCreate and then onStartCommand with flags 0 and startId 1 on the service built from
    // the recorded intent.
    return Robolectric.buildService(WarnDienst::class.java, intent).create().startCommand(0, 1).get()
  }

  /**
   * invokeMethod throws IllegalStateException when no handler is bound to this channel name and
   * NotImplementedError when the handler rejects the method; otherwise it returns the handler's
   * success value.
   */
  private fun WarnDienst.send(method: String, arguments: String) =
    waechter!!.executor.messenger.invokeMethod("at.example.energiemanager/waechter", method, arguments)

  /**
   * A null dringend leaves the key out entirely rather than sending a JSON null, which is how the
   * missing-key case is tested.
   */
  private fun WarnDienst.laeuten(adresse: String, id: Int, dringend: Boolean? = true) =
    send(
      "laeuten",
      JSONObject()
        .put("adresse", adresse)
        .put("name", "Keller")
        .put(
          "warnung",
          JSONObject().put("id", id).put("titel", "Titel $id").put("text", "Wasser")
            .put("angelegt", "2026-01-02T03:04:05Z").apply { if (dringend != null) put("dringend", dringend) },
        )
        .toString(),
    )

  /**
   * Advances the main looper clock by the given seconds and runs every task that comes due, which
   * fires the service's delayed timers.
   */
  private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

  @Test
  fun startFromMainActivityRunsTheWatcher() {
    val service = start()
    // The service creates three notification channels during startup.
    assertEquals(3, nm.notificationChannels.size)
    val status = shadowOf(service).lastForegroundNotification
    assertEquals("Warnmodus ist an", status.extras.getString(Notification.EXTRA_TITLE))
    println("Posted: " + status.extras.getString(Notification.EXTRA_TITLE))
    val engine = service.waechter!!
    assertEquals("warnWaechter", engine.executor.entrypoint!!.name)
    assertNull(service.send("verbindung", """{"name":"A","steht":true}"""))
    // A restart replaces the engine and destroys the earlier one.
    service.onStartCommand(Intent(app, WarnDienst::class.java), 0, 2)
    assertNotSame(engine, service.waechter)
    // The restart destroyed the old engine, which cleared its handlers, so a call on its messenger
    // finds no handler.
    assertThrows(IllegalStateException::class.java) {
      engine.executor.messenger.invokeMethod("at.example.energiemanager/waechter", "verbindung", "{}")
    }
  }

  @Test
  fun warnModeOffStopsTheServiceAfterTheForeground() {
    val service = start(active = false)
    assertNotNull(shadowOf(service).lastForegroundNotification)
    // With warnmodus off, the service still shows a foreground notification before stopping
    // itself, and it never creates an engine.
    assertTrue(shadowOf(service).isStoppedBySelf)
    assertNull(service.waechter)
  }

  @Test
  fun stillActionStopsTheAlarmOnly() {
    val service = start()
    val engine = service.waechter
    service.laeuten("A", 4)
    // The STILL action ends the player, the warning and its notification, but the same engine
    // keeps running.
    service.onStartCommand(Intent("at.example.energiemanager_app.STILL"), 0, 2)
    assertNull(service.player)
    assertNull(service.warning)
    assertNull(nm.getNotification("A", 4))
    assertSame(engine, service.waechter)
  }

  @Test
  fun quietWarningIsOnlyNotified() {
    val service = start()
    service.laeuten("A", 4, dringend = false)
    val notification = nm.getNotification("A", 4)
    assertEquals("Keller · Wasser", notification.extras.getString(Notification.EXTRA_TEXT))
    // The epoch milliseconds of the fixed UTC "angelegt" instant that the laeuten helper sends.
    assertEquals(1767323045000L, notification.`when`)
    assertNull(service.warning)
    assertFalse(vibrator.isVibrating)
    // A missing "dringend" rings.
    service.laeuten("A", 5, dringend = null)
    assertNotNull(service.warning)
    assertTrue(vibrator.isVibrating)
  }

  @Test
  fun createdTimeFallsBackToNow() {
    val before = System.currentTimeMillis()
    // Both an unparsable value and a missing key give a time no earlier than the moment just
    // before the call, so the fallback is the current time.
    assertTrue(WarnDienst.parseCreatedMillis(JSONObject().put("angelegt", "gestern")) >= before)
    assertTrue(WarnDienst.parseCreatedMillis(JSONObject()) >= before)
  }

  @Test
  fun urgentWarningRingsVibratesAndInforms() {
    val service = start()
    val sent = ArrayList<String>()
    // statusSink is static, so it is cleared in finally to keep it from leaking into other tests.
    WarnDienst.statusSink = object : StatusSink {
      override fun send(message: String) {
        sent.add(message)
      }
    }
    try {
      service.laeuten("A", 4)
    } finally {
      WarnDienst.statusSink = null
    }
    val message = JSONObject(WarnDienst.currentMessage!!)
    assertEquals("A", message.getString("adresse"))
    // "auch" lists earlier warning ids at the same address; the first warning has none.
    assertEquals(0, message.getJSONArray("auch").length())
    // The sink received exactly one message, and it equals currentMessage.
    assertEquals(listOf(WarnDienst.currentMessage), sent)
    val notification = nm.getNotification("A", 4)
    assertEquals(Notification.CATEGORY_CALL, notification.category)
    assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    // The full-screen intent carries the same JSON as its "warnung" extra.
    assertEquals(WarnDienst.currentMessage, shadowOf(notification.fullScreenIntent).savedIntent.getStringExtra("warnung"))
    assertTrue(service.player!!.isLooping)
    assertTrue(vibrator.isVibrating)
  }

  @Test
  fun unplayableSoundReleasesThePlayerAndStillVibrates() {
    val created = ArrayList<ShadowMediaPlayer>()
    // Collects the shadow of every MediaPlayer created, so the test can check that the player was
    // released.
    ShadowMediaPlayer.setCreateListener { _, shadow -> created.add(shadow) }
    // Makes setting the alarm URI as the data source throw an IOException, so the player cannot
    // play that source.
    ShadowMediaPlayer.addException(
      DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
      IOException("unreadable"),
    )
    val service = start()
    service.laeuten("A", 4)
    assertNull(service.player)
    // Exactly one player was created, and it ended in the END state.
    assertEquals(ShadowMediaPlayer.State.END, created.single().state)
    assertTrue(vibrator.isVibrating)
  }

  @Test
  fun earlierWarningsOfTheSameAddressAreKept() {
    val service = start()
    service.laeuten("A", 4)
    service.laeuten("A", 5)
    // The second warning at address A carries id 4 in its "auch" list.
    assertEquals(4, JSONObject(WarnDienst.currentMessage!!).getJSONArray("auch").getInt(0))
    // The earlier warning is re-posted with its own title, no longer ongoing.
    val earlier = nm.getNotification("A", 4)
    assertEquals("Titel 4", earlier.extras.getString(Notification.EXTRA_TITLE))
    assertEquals(0, earlier.flags and Notification.FLAG_ONGOING_EVENT)
    // A warning at a different address starts with an empty "auch" list.
    service.laeuten("B", 6)
    assertEquals(0, JSONObject(WarnDienst.currentMessage!!).getJSONArray("auch").length())
  }

  @Test
  fun unansweredWarningStopsRingingAfterTwoMinutes() {
    val service = start()
    service.laeuten("A", 4)
    // At 119 s the alarm still rings; one more second reaches the 120 s limit, and the player,
    // vibration and ongoing flag end while the warning stays.
    idle(119)
    assertNotNull(service.player)
    idle(1)
    assertNull(service.player)
    assertFalse(vibrator.isVibrating)
    assertNotNull(service.warning)
    assertEquals(0, nm.getNotification("A", 4).flags and Notification.FLAG_ONGOING_EVENT)
  }

  @Test
  fun secondWarningRestartsTheTimer() {
    val service = start()
    service.laeuten("A", 4)
    // The second warning arrives at 60 s. At 121 s, which is 61 s after it, the alarm still rings;
    // at 181 s, which is 121 s after it, it has stopped.
    idle(60)
    service.laeuten("A", 5)
    idle(61)
    assertNotNull(service.player)
    idle(60)
    assertNull(service.player)
  }

  @Test
  fun doneForTheActiveWarningStopsEverything() {
    val service = start()
    var triggered = 0
    val callback = object : Callback {
      override fun trigger() {
        triggered++
      }
    }
    // One callback serves both hooks, so triggered counts calls from both together.
    WarnDienst.warnChannel = callback
    WarnDienst.statusChannel = callback
    try {
      service.laeuten("A", 4)
      service.laeuten("B", 7, dringend = false)
      // Marking the quiet warning B as erledigt only cancels its notification; A keeps ringing and
      // neither hook fires.
      service.send("erledigt", """{"adresse":"B","id":7}""")
      assertNull(nm.getNotification("B", 7))
      assertNotNull(service.player)
      assertEquals(0, triggered)
      service.send("erledigt", """{"adresse":"A","id":4}""")
    } finally {
      WarnDienst.warnChannel = null
      WarnDienst.statusChannel = null
    }
    // Marking the active warning A as erledigt fires the hooks twice in total and clears the
    // player, the warning, currentMessage and A's notification.
    assertEquals(2, triggered)
    assertNull(service.player)
    assertNull(service.warning)
    assertNull(WarnDienst.currentMessage)
    assertNull(nm.getNotification("A", 4))
  }

  @Test
  fun connectionChangesRebuildTheStatus() {
    val service = start()
    // The status notification uses id 1.
    fun title() = nm.getNotification(1).extras.getString(Notification.EXTRA_TITLE)
    service.send("verbindung", """{"name":"Pumpe","steht":false}""")
    assertEquals("Warnmodus ohne Verbindung", title())
    assertEquals("Pumpe", nm.getNotification(1).extras.getString(Notification.EXTRA_TEXT))
    val shown = nm.getNotification(1)
    service.send("verbindung", """{"name":"Pumpe","steht":false}""")
    // A repeated identical state leaves the posted notification object unchanged.
    assertSame(shown, nm.getNotification(1))
    service.send("verbindung", """{"name":"Pumpe","steht":false,"abgemeldet":true}""")
    // With abgemeldet true, the title changes even though steht is still false.
    assertEquals("Warnmodus: Handy nicht mehr angelegt", title())
    service.send("verbindung", """{"name":"Pumpe","steht":true}""")
    assertEquals("Warnmodus ist an", title())
  }

  @Test
  fun unknownMethodsAndMissingKeysAreRefused() {
    val service = start()
    // An unknown method reaches notImplemented, which the messenger turns into
    // NotImplementedError.
    assertThrows(NotImplementedError::class.java) { service.send("blinken", "{}") }
    service.laeuten("A", 4)
    // An erledigt call without "id" throws a JSONException and leaves the alarm ringing.
    assertThrows(JSONException::class.java) { service.send("erledigt", """{"adresse":"A"}""") }
    assertNotNull(service.player)
    // A verbindung call without "steht" also throws a JSONException.
    assertThrows(JSONException::class.java) { service.send("verbindung", """{"name":"A"}""") }
  }

  @Test
  fun destroyEndsEngineAndAlarm() {
    val service = start()
    val engine = service.waechter!!
    service.laeuten("A", 4)
    // onDestroy drops the engine, the player and the warning, and it clears the old engine's
    // channel handlers.
    service.onDestroy()
    assertNull(service.waechter)
    assertNull(service.player)
    assertNull(service.warning)
    assertThrows(IllegalStateException::class.java) {
      engine.executor.messenger.invokeMethod("at.example.energiemanager/waechter", "verbindung", "{}")
    }
  }
}
