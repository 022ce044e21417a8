/*
 * Thin wrappers around the NotificationChannel constructor and the channel-id Notification.Builder
 * constructor, both of which need API 26 or higher.
 */
package uni.UNIED819AC

import android.app.Notification
import android.app.NotificationChannel
import android.content.Context

object NotificationFactory {
    fun noOp() {
    }

    fun newBuilder(context: Context, channelId: String): Notification.Builder {
        return Notification.Builder(context, channelId)
    }

    fun newChannel(channelId: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(channelId, name, importance)
    }
}
