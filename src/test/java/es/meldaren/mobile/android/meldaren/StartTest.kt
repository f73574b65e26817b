package es.meldaren.mobile.android.meldaren

import android.webkit.WebView

import es.meldaren.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startShowsHomeOnTheMainPageAndKeepsTheOtherTabsHidden() {
        val activity = AppLauncher.launch().get()

        assertTrue(activity.homeFragment.isVisible)
        assertTrue(activity.selectionFragment.isHidden)
        assertFalse(activity.preferencesFragment.isVisible)
        assertEquals(activity.getString(R.string.static_url_main),
                activity.homeFragment.requireView().findViewById<WebView>(R.id.wb_main).url)
        assertEquals(activity.getString(R.string.static_url_selection_tab),
                activity.selectionFragment.requireView().findViewById<WebView>(R.id.wb_signin).url)
    }
}
