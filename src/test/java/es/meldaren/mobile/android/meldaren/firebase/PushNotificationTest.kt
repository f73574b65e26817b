/*
 * Checks MyFirebaseMessagingService without Firebase's servers: messages are built from bundles
 * and driven through onMessageReceived and onNewToken. Results are read back from the
 * NotificationManager and the log. Each test runs a local HTTP server on a free port serving the
 * app's large icon, so an image fetch really succeeds or fails. A message whose picture loads gets
 * a big picture notification, and the other message gets big text. Each notification opens
 * MainActivity with its own url extra, and a failed fetch still posts.
 */
package es.meldaren.mobile.android.meldaren.firebase

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle

import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer

import es.meldaren.mobile.android.meldaren.MainActivity

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {
    /**
     * Created before each test and stopped after it, so every test gets its own server and port.
     */
    private lateinit var server: HttpServer

    @Before
    fun serveAPicture() {
        val picture = File("src/main/res/drawable/icono_app_movil_large.png").readBytes()
        // Port 0 lets the system pick a free port, which the tests read back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/picture") { exchange ->
            // On the JVM, URL.getContent() turns image/* into an image object, not a stream
            exchange.responseHeaders.add("Content-Type", "application/octet-stream")
            // The declared length is the picture's exact size, so the body is sent with a fixed
            // length rather than chunked.
            exchange.sendResponseHeaders(200, picture.size.toLong())
            exchange.responseBody.use { it.write(picture) }
        }
        server.start()
    }

    @After
    fun stopServing() = server.stop(0)

    /**
     * Builds the RemoteMessage from a plain Bundle; the url entry is what the notification must
     * carry to MainActivity.
     */
    private fun message(url: String, imageUrl: String) = RemoteMessage(Bundle().apply {
        putString("gcm.n.e", "1")
        putString("gcm.n.title", "Oferta")
        putString("gcm.n.body", "Nueva selección")
        putString("gcm.n.image", imageUrl)
        putString("url", url)
    })

    @Test
    fun eachMessagePostsANotificationThatOpensItsOwnUrl() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        service.onMessageReceived(message("https://www.meldaren.es/a", "http://127.0.0.1:${server.address.port}/picture"))
        service.onMessageReceived(message("https://www.meldaren.es/b", ""))
        // The token is expected in the log, which the last assertion checks.
        service.onNewToken("token-1")

        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Sorted by id because activeNotifications has no set order. Consecutive ids show each
        // message got its own notification rather than replacing the last one.
        val posted = manager.activeNotifications.sortedBy { it.id }
        assertEquals(posted[0].id + 1, posted[1].id)
        val styles = posted.map { it.notification.extras.getString(Notification.EXTRA_TEMPLATE) }
        // The template extra names the style class the notification was built with: big picture
        // for the fetched image, big text for the message without one.
        assertEquals(listOf(Notification.BigPictureStyle::class.java.name, Notification.BigTextStyle::class.java.name), styles)
        posted.zip(listOf("https://www.meldaren.es/a", "https://www.meldaren.es/b")).forEach { (notification, url) ->
            assertEquals("Oferta", notification.notification.extras.getString(Notification.EXTRA_TITLE))
            // Robolectric's PendingIntent shadow keeps the intent it wraps, so the test can read
            // the url that the tap will open.
            val opened = shadowOf(notification.notification.contentIntent).savedIntent
            assertEquals(MainActivity::class.java.name, opened.component!!.className)
            assertEquals(url, opened.getStringExtra("url"))
        }
        assertTrue(ShadowLog.getLogs().any { it.msg == "New token: token-1" })
    }

    @Test
    fun anImageThatCannotBeFetchedStillLeavesTheNotification() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        // One url has no scheme, and the other hits a path the server does not serve, so it gets a
        // 404. Neither failure may stop the notification.
        for (imageUrl in listOf("imagen.png", "http://127.0.0.1:${server.address.port}/nada")) {
            service.onMessageReceived(message("https://www.meldaren.es/a", imageUrl))
        }

        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Two notifications, so neither failure blocked a post or made one replace the other.
        assertEquals(2, manager.activeNotifications.size)
    }
}
