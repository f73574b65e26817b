/*
 * Checks bottom-navigation tab switching. Tapping another tab hides the current fragment, shows
 * the chosen one and swaps the icons between their active and inactive forms. Tapping the tab
 * already shown reloads its start page, while switching back to a tab keeps the page it was on.
 */
package es.meldaren.mobile.android.meldaren

import es.meldaren.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TabsTest {

    @Test
    fun tappingATabShowsItSwapsTheIconsAndTappingItAgainReloadsItsStartPage() {
        val activity = AppLauncher.launch().get()
        // Home is moved off its start page, so later checks can tell a kept page from a reset one.
        activity.homeWebView.loadUrl("https://www.meldaren.es/noticias")

        activity.tap(R.id.menu_bottom_navigation_selection)
        assertTrue(activity.homeFragment.isHidden)
        assertTrue(activity.selectionFragment.isVisible)
        assertEquals(listOf(R.drawable.icono_web_desactivado_small, R.drawable.icono_seleccion_activado,
                R.drawable.icono_ajustes_desactivado_small), activity.tabIcons())

        activity.selectionWebView.loadUrl("https://www.meldaren.es/seleccion/2")
        // A second tap on the shown tab sends the selection WebView back to its start page.
        activity.tap(R.id.menu_bottom_navigation_selection)
        assertEquals(activity.getString(R.string.static_url_selection_tab), activity.selectionWebView.url)

        activity.tap(R.id.menu_bottom_navigation_web_view)
        assertTrue(activity.homeFragment.isVisible)
        // Switching tabs alone leaves home on the page it had.
        assertEquals("https://www.meldaren.es/noticias", activity.homeWebView.url)
        activity.tap(R.id.menu_bottom_navigation_web_view)
        assertEquals(activity.getString(R.string.static_url_main), activity.homeWebView.url)
    }
}
