/*
 * Checks the page chrome that both WebView tabs share, by invoking callbacks directly on the
 * clients each WebView holds. A progress bar is shown at page start, filled from onProgressChanged
 * and hidden at page finish. Pulling home down reloads its WebView. JavaScript alert and confirm
 * become dialogs whose cancel button answers the page.
 */
package es.meldaren.mobile.android.meldaren

import android.view.View
import android.webkit.JsResult
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import es.meldaren.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PageTest {

    @Test
    fun theProgressBarFollowsEachPageAndPullingHomeDownReloadsIt() {
        val activity = AppLauncher.launch().get()
        // Each WebView is paired with its own bar, so each round checks that a tab's client drives
        // that tab's bar.
        val tabs = listOf(activity.homeWebView to R.id.pb_fragment_main_webview_loader,
                activity.selectionWebView to R.id.pb_fragment_signin_webview_loader)
        for ((webView, barId) in tabs) {
            val bar = activity.findViewById<ProgressBar>(barId)
            val url = "https://www.meldaren.es/noticias"

            shadowOf(webView).webViewClient.onPageStarted(webView, url, null)
            assertEquals(View.VISIBLE, bar.visibility)
            // The progress value passes to the bar unchanged: 60 in, 60 shown.
            shadowOf(webView).webChromeClient.onProgressChanged(webView, 60)
            assertEquals(60, bar.progress)
            shadowOf(webView).webViewClient.onPageFinished(webView, url)
            assertEquals(View.GONE, bar.visibility)
        }

        // Reloads are counted before the pull, so the check below holds however many reloads the
        // launch itself made.
        val reloads = shadowOf(activity.homeWebView).reloadInvocations
        // The user's pull reaches the layout's refresh listener
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe)
        // The listener field is private to SwipeRefreshLayout, so reflection reads it, and the
        // lookup fails if the library renames the field.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(reloads + 1, shadowOf(activity.homeWebView).reloadInvocations)
    }

    @Test
    fun javaScriptAlertsAndConfirmsShowDialogsInBothTabs() {
        val activity = AppLauncher.launch().get()
        for (webView in listOf(activity.homeWebView, activity.selectionWebView)) {
            val chrome = shadowOf(webView).webChromeClient
            var confirmed = false
            // The receiver is called for both outcomes and copies JsResult's result, which is
            // false after a cancel.
            val result = JsResult(JsResult.ResultReceiver { confirmed = it.result })
            // Alert gets a null JsResult and confirm gets the real one. Both must return true,
            // telling the WebView the app shows the dialog itself.
            for ((message, show) in listOf<Pair<String, (String) -> Boolean>>(
                    "Hola" to { chrome.onJsAlert(webView, webView.url, it, null) },
                    "¿Seguro?" to { chrome.onJsConfirm(webView, webView.url, it, result) })) {
                assertTrue(show(message))
                AppLauncher.idle()

                val dialog = ShadowDialog.getLatestDialog() as AlertDialog
                assertTrue(dialog.isShowing)
                assertEquals(message, dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
                // The negative button cancels both dialogs, and idling lets the dismissal finish
                // before the next round looks up the latest dialog.
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
                AppLauncher.idle()
            }
            // The user's cancel is the page's answer
            assertFalse(confirmed)
            // Checked after the loop, since only the confirm round uses result.
            assertTrue(shadowOf(result).wasCancelled())
        }
    }
}
