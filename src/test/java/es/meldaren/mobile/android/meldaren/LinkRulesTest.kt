/*
 * Checks the WebViewClient rules that both WebView tabs share by calling the client's callbacks
 * directly. shouldOverrideUrlLoading returns false for site pages, so the WebView loads them. It
 * returns true when the app takes over: off-site pages open in a Custom Tab, app links open in
 * their own apps, and the share link opens in WhatsApp. onReceivedHttpAuthRequest proceeds only
 * for the site's hosts. Every launch begins signed out, and one test signs in to check the login
 * page's redirect.
 */
package es.meldaren.mobile.android.meldaren

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import android.widget.TextView

import com.gigya.socialize.android.GSAPI

import es.meldaren.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The WebView asking its client whether the app takes over a link. */
fun WebView.follow(url: String): Boolean = shadowOf(this).webViewClient.shouldOverrideUrlLoading(this, url)

@RunWith(RobolectricTestRunner::class)
class LinkRulesTest {

    @Test
    fun bothTabsKeepSitePagesAndOpenOffSitePagesInACustomTab() {
        val activity = AppLauncher.launch().get()
        for (webView in listOf(activity.homeWebView, activity.selectionWebView)) {
            assertFalse(webView.follow("https://www.meldaren.es/noticias"))
            assertNull(AppLauncher.nextStartedActivity())
            // The second url names the site only in its query and still counts as off-site, so the
            // host decides, not a match anywhere in the url.
            for (url in listOf("https://prensa.example.com/nota", "https://prensa.example.com/nota?de=www.meldaren.es")) {
                assertTrue(webView.follow(url))
                assertCustomTabOpened(url)
            }
        }
    }

    @Test
    fun appLinksStartTheirAppsFromBothTabs() {
        val activity = AppLauncher.launch().get()
        // One link for each app scheme the client hands to the system as a plain view intent on
        // the same uri.
        val links = listOf("tel:+34910000000", "whatsapp://send?text=hola", "maps:q=Madrid",
                "mailto:info@meldaren.es", "market://details?id=es.meldaren", "geo:40.4,-3.7")
        for (webView in listOf(activity.homeWebView, activity.selectionWebView)) {
            for (link in links) {
                assertTrue(webView.follow(link))
                val started = AppLauncher.nextStartedActivity()!!
                assertEquals(Intent.ACTION_VIEW, started.action)
                assertEquals(Uri.parse(link), started.data)
            }
        }
        // A device with no app for the link
        shadowOf(activity.application).checkActivities(true)
        // With checkActivities on, Robolectric throws when no app resolves a started intent. The
        // client still returns true, so the failure is handled inside it and the WebView does not
        // load the link.
        for (webView in listOf(activity.homeWebView, activity.selectionWebView)) {
            assertTrue(webView.follow("tel:+34910000000"))
        }
    }

    @Test
    fun theWhatsAppShareLinkSharesTheCurrentPageWhenWhatsAppIsInstalled() {
        val activity = AppLauncher.launch().get()
        // Registers a package named com.whatsapp, so the app can find WhatsApp installed; the next
        // test leaves it out.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        for (webView in listOf(activity.homeWebView, activity.selectionWebView)) {
            // The share link is the whatsapp_url resource plus a query, and the query's text is
            // not what gets shared.
            assertTrue(webView.follow(activity.getString(R.string.whatsapp_url) + "?text=hola"))

            val chooser = AppLauncher.nextStartedActivity()!!
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The chooser wraps the real share: a send intent aimed at WhatsApp whose text is the
            // WebView's current url.
            val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, share.action)
            assertEquals("com.whatsapp", share.`package`)
            assertEquals(webView.url, share.getStringExtra(Intent.EXTRA_TEXT))
        }
    }

    @Test
    fun theWhatsAppShareLinkSaysSoWhenWhatsAppIsMissing() {
        val activity = AppLauncher.launch().get()
        for (webView in listOf(activity.homeWebView, activity.selectionWebView)) {
            // Dismissing and then idling means isShown below reflects this round's snackbar, not
            // one left from the previous WebView.
            activity.regularSnackbar.dismiss()
            AppLauncher.idle()

            assertTrue(webView.follow(activity.getString(R.string.whatsapp_url) + "?text=hola"))
            AppLauncher.idle()

            assertTrue(activity.regularSnackbar.isShown)
            // The snackbar's text view is found by the Material library's id.
            assertEquals("No se pudo abrir WhatsApp", activity.regularSnackbar.view
                    .findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
            assertNull(AppLauncher.nextStartedActivity())
        }
    }

    @Test
    fun signedInOnTheLoginPageHomeGoesToTheMainPage() {
        val activity = AppLauncher.launch().get()
        // Home is put on the login page before signing in, because the redirect depends on the
        // page home shows.
        activity.homeWebView.loadUrl(activity.getString(R.string.static_url_login))
        // login sets a new session token and calls the registered event listener's onLogin before
        // returning, so its effects are visible on the next line.
        GSAPI.getInstance().login("google")

        // Signed in on the login page, the client lets this load through (false) yet sends home to
        // the main page instead.
        assertFalse(activity.homeWebView.follow("https://www.meldaren.es/cuenta"))

        assertEquals(activity.getString(R.string.static_url_main), activity.homeWebView.url)
    }

    @Test
    fun bothTabsAnswerHttpAuthOnlyForTheSiteHosts() {
        val activity = AppLauncher.launch().get()
        val answers = mutableListOf<String>()
        val handler = object : HttpAuthHandler() {
            override fun proceed(username: String?, password: String?) {
                answers.add("proceed")
            }

            override fun cancel() {
                answers.add("cancel")
            }
        }

        for (webView in listOf(activity.homeWebView, activity.selectionWebView)) {
            // The third host only begins with the site's name and must be refused, so the match is
            // on the whole host.
            for (host in listOf("www.meldaren.es", "meldaren.es", "meldaren.es.example.com")) {
                shadowOf(webView).webViewClient.onReceivedHttpAuthRequest(webView, handler, host, "area")
            }
        }

        // The same handler records both tabs' answers in order: the two site hosts proceed and the
        // lookalike cancels, once per tab.
        assertEquals(listOf("proceed", "proceed", "cancel", "proceed", "proceed", "cancel"), answers)
    }
}
