/*
 * The launcher activity: it starts the warn-mode service in the foreground. Notifications open it
 * again (single top), with the warning in the "warnung" extra.
 */
package at.schnee.energiemanager_app

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class MainActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    startForegroundService(Intent(this, WarnDienst::class.java))
  }
}
