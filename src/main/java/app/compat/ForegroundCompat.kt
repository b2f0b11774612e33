/*
 * Enters the foreground with the service type that the manifest declares for WarnDienst.
 */
package app.compat

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo

object ForegroundCompat {
  @JvmStatic
  fun startWithType(service: Service, notification: Notification) =
    service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
}
