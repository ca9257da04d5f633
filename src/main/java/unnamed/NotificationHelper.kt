/*
 * Posts one notification on a caller-supplied channel, registering that channel first on Android
 * 8.0 and later so the system will accept the post. The channel is registered again on every call
 * before the builder uses the same channel ID, and every post reuses a single notification ID.
 */
package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.norlarix.sportlive.R

object NotificationHelper {
    const val DEFAULT_CHANNEL_ID = "default_channel_id"
    /**
     * Label shown in system settings for every channel this helper creates, whatever channel ID
     * the caller passes.
     */
    private const val DEFAULT_CHANNEL_NAME = "Default Notifications"
    /**
     * A null title or body is replaced by fixed placeholder text rather than left blank.
     */
    fun createNotification(context: Context,title:String?, body: String?,channelId:String) {

        // Create a default notification channel for Android Oreo and above
        // Channels exist only from API 26; below that the builder ignores the channel ID and
        // priority applies instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                DEFAULT_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Default notification channel"
            }
            val notificationManager: NotificationManager = context.getSystemService(
                NotificationManager::class.java
            )
            notificationManager.createNotificationChannel(channel)
        }

        // Build the notification
        val notification: Notification =
            NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(title ?: "Default Title")
                .setContentText(body ?: "Default Body")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build()

        // Show the notification
        val notificationManager = NotificationManagerCompat.from(context)
        // Because this ID never changes, each call replaces the notification from the previous
        // call instead of adding another.
        val notificationID = 1
        notificationManager.notify(notificationID, notification)
    }
}
