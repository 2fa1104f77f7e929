/*
 * Foreground start of the recording service from API 29 on, where startForeground takes the
 * service type declared in the manifest (dataSync).
 */
package okhttp3.internal.platform

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo

object a_2 {
  @JvmStatic
  fun r(service: Service, notification: Notification) =
    service.startForeground(6841, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
}
