/*
 * Checks what the back key does in MainActivity. In a tab whose WebView has history, it goes back
 * one page. On home away from the main page, it finishes at once. With nothing to go back to, the
 * first press shows the exit snackbar and the second finishes. Each round launches a fresh
 * activity, so history and snackbar state never carry from one tab's round into the next.
 */
package es.meldaren.mobile.android.meldaren

import es.meldaren.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackButtonTest {

    @Test
    fun backGoesBackInTheVisibleWebViewWhileItCan() {
        // Both WebView tabs run the same case, each on its own new launch.
        for (tab in listOf(R.id.menu_bottom_navigation_web_view, R.id.menu_bottom_navigation_selection)) {
            val activity = AppLauncher.launch().get()
            activity.tap(tab)
            val webView = if (tab == R.id.menu_bottom_navigation_web_view) activity.homeWebView else activity.selectionWebView
            // The WebView's history, as a real one keeps it
            shadowOf(webView).pushEntryToHistory("https://www.meldaren.es/")
            shadowOf(webView).pushEntryToHistory("https://www.meldaren.es/noticias")

            activity.onBackPressed()

            // Exactly one goBack call, since two pushed entries leave one step to go back, and the
            // activity stays open.
            assertEquals(1, shadowOf(webView).goBackInvocations)
            assertFalse(activity.isFinishing)
        }
    }

    @Test
    fun homeOffTheMainPageClosesAtOnce() {
        // Launched on a site url other than the main page: one press finishes the activity, unlike
        // the two-press exit checked below.
        val activity = AppLauncher.launch("https://www.meldaren.es/oferta").get()

        activity.onBackPressed()

        assertTrue(activity.isFinishing)
    }

    @Test
    fun withNoPageToGoBackToTheFirstBackAsksAndTheSecondCloses() {
        for (tab in listOf(R.id.menu_bottom_navigation_web_view, R.id.menu_bottom_navigation_selection,
                R.id.menu_bottom_navigation_preferences)) {
            val activity = AppLauncher.launch().get()
            activity.tap(tab)

            activity.onBackPressed()
            // Idling lets the snackbar's show run on the main looper before isShown is read.
            AppLauncher.idle()
            assertTrue(activity.exitSnackBar.isShown)
            assertFalse(activity.isFinishing)

            activity.onBackPressed()
            assertTrue(activity.isFinishing)
        }
    }
}
