/*
 * Builds and posts the app's push notifications on one channel whose id comes from a string
 * resource. On Oreo and later, createNotificationChannel must register that channel before
 * notifications posted to it are shown. createNotification then picks a style from the image url
 * and adds a tap intent that opens MainActivity with the url as an extra. It posts the
 * notification under a fresh id from NotificationId.
 */
package es.meldaren.mobile.android.meldaren.firebase

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import es.meldaren.R
import es.meldaren.mobile.android.meldaren.MainActivity

import java.io.IOException
import java.io.InputStream
import java.net.URL

object NotificationHelper {
    fun createNotificationChannel(
        context: Context,
            importance: Int,
            showBadge: Boolean,
            name: String,
            description: String) {

        // NOTE: since Oreo Push Notifications need a channel set on them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // createNotification reads the same resource, so posted notifications land on this
            // channel.
            val channelId = context.getString(R.string.default_channel_id)
            val notificationChannel =
                    NotificationChannel(channelId, name, importance)
            notificationChannel.description = description
            notificationChannel.setShowBadge(showBadge)

            val notificationManager =
                    context.getSystemService(NotificationManager::class.java)
            // Calling this again with an existing channel id keeps the importance the channel
            // already has.
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    /**
     * When a non-empty image url is given, the image is fetched over the network on the calling
     * thread, so this must not run on the main thread.
     */
    fun createNotification(context: Context, title: String?, body: String?, url: String?, imageUrl: String?) {
        val channelId = context.getString(R.string.default_channel_id)
        val icon = BitmapFactory.decodeResource(context.resources, R.drawable.icono_app_movil_large)
        val largeImage: Bitmap?
        val notificationBuilder = NotificationCompat.Builder(
                context, channelId)
                .setStyle(
                        if (imageUrl != null) {
                            // An empty url is handled like a missing one and falls back to big
                            // text with the body.
                            if (imageUrl != "") {
                                // Fetches and decodes the image before the notification is built;
                                // when it can't be fetched or decoded, no style is set.
                                largeImage = try {
                                    (URL(imageUrl).content as InputStream).use { BitmapFactory.decodeStream(it) }
                                } catch (e: IOException) {
                                    // MalformedURLException extends IOException, so a malformed
                                    // url also ends up here and gives no image.
                                    null
                                }
                                if (largeImage != null) {
                                    NotificationCompat.BigPictureStyle()
                                            .bigPicture(largeImage)
                                            .setSummaryText(body)
                                } else {
                                    null
                                }
                            } else {
                                NotificationCompat.BigTextStyle().bigText(body)
                            }
                        } else {
                            NotificationCompat.BigTextStyle().bigText(body)
                        })
                .setSmallIcon(R.drawable.icono_app_movil_notification)
                .setLargeIcon(icon)
                .setContentTitle(title)
                .setContentText(body)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setChannelId(channelId)
                .setAutoCancel(true)

        val intent = Intent(context, MainActivity::class.java)
        // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK
        // drops the existing task so MainActivity starts fresh with this url.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("url", url)
        // The notification's id is its PendingIntent's request code, so each one keeps its own url.
        val notificationId = NotificationId.getId()
        val pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        notificationBuilder.setContentIntent(pendingIntent)

        val notificationManager = NotificationManagerCompat.from(context)
        // Posting under an id that is already showing would replace that notification, so each
        // fresh id keeps every push visible.
        notificationManager.notify(notificationId, notificationBuilder.build())
    }
}
