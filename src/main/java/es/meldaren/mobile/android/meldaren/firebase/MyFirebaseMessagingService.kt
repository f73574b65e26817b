/*
 * Receives Firebase Cloud Messaging pushes and turns each into a local notification through
 * NotificationHelper, passing the notification title, body and image url plus the data payload's
 * url entry; new registration tokens are only logged.
 */
package es.meldaren.mobile.android.meldaren.firebase

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import timber.log.Timber

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        Timber.e("MESSAGE! $remoteMessage")

        // A push without a notification part gives null title, body and image url, and a null
        // image url makes the helper fall back to big text style.
        NotificationHelper.run {
            createNotification(
                    this@MyFirebaseMessagingService,
                    remoteMessage.notification?.title,
                    remoteMessage.notification?.body,
                    remoteMessage.data.get("url"),
                    remoteMessage.notification?.imageUrl?.toString())
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Timber.d("New token: $token")
    }
}
