/*
 * Checks how MainActivity handles the url extra of its launch or new intent. A site url loads in
 * home with a trailing brace dropped. An off-site http url opens in a Custom Tab while home keeps
 * the main page. Any other scheme opens nothing. assertCustomTabOpened takes the next activity the
 * app started and checks that it is a view intent on that url carrying the Custom Tabs session
 * extra.
 */
package es.meldaren.mobile.android.meldaren

import android.content.Intent
import android.net.Uri

import androidx.browser.customtabs.CustomTabsIntent

import es.meldaren.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Asserts that the next activity started is a Custom Tab on the url. */
fun assertCustomTabOpened(url: String) {
    // The !! fails the test outright when the app started nothing.
    val started = AppLauncher.nextStartedActivity()!!
    assertEquals(Intent.ACTION_VIEW, started.action)
    assertEquals(Uri.parse(url), started.data)
    // The session extra marks the view intent as a Custom Tab rather than a plain browser launch.
    assertTrue(started.hasExtra(CustomTabsIntent.EXTRA_SESSION))
}

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {

    @Test
    fun aSiteLinkFromANotificationOpensInHomeWithoutItsBrace() {
        val activity = AppLauncher.launch("https://www.meldaren.es/oferta}").get()

        assertEquals("https://www.meldaren.es/oferta", activity.homeWebView.url)
        // No activity was started, so the site url stayed inside the app.
        assertNull(AppLauncher.nextStartedActivity())
    }

    @Test
    fun anOffSiteLinkOpensInACustomTabWhileHomeShowsTheMainPage() {
        val activity = AppLauncher.launch("https://prensa.example.com/nota").get()

        assertEquals(activity.getString(R.string.static_url_main), activity.homeWebView.url)
        assertCustomTabOpened("https://prensa.example.com/nota")
    }

    @Test
    fun aLinkThatIsNotHttpOpensNothing() {
        val activity = AppLauncher.launch("ftp://www.meldaren.es/fichero").get()

        assertEquals(activity.getString(R.string.static_url_main), activity.homeWebView.url)
        assertNull(AppLauncher.nextStartedActivity())
    }

    @Test
    fun aNewIntentSwitchesToHomeAndOpensItsLink() {
        val controller = AppLauncher.launch()
        val activity = controller.get()
        activity.tap(R.id.menu_bottom_navigation_preferences)

        // newIntent hands the extra to the activity already running, while the preferences tab is
        // the one shown.
        controller.newIntent(Intent().putExtra("url", "https://www.meldaren.es/oferta"))
        AppLauncher.idle()

        // The link moves the user to home and hides preferences, besides loading the url.
        assertTrue(activity.homeFragment.isVisible)
        assertTrue(activity.preferencesFragment.isHidden)
        assertEquals("https://www.meldaren.es/oferta", activity.homeWebView.url)
    }
}
