/*
 * Notification channel of the recording service (API 26+): the channel and the builders share one
 * channel id.
 */
package helpers

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object NotificationHelper {
  const val CHANNEL_ID = "recordings"

  /** Nothing is needed before the channel is created; the channel id is fixed. */
  @JvmStatic
  fun prepare() = Unit

  @JvmStatic
  fun createChannel(name: String): NotificationChannel =
    NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW)

  @JvmStatic
  fun newBuilder(context: Context): Notification.Builder = Notification.Builder(context, CHANNEL_ID)
}
