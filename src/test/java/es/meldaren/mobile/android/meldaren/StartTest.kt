/*
 * Checks MainActivity at start and after recreation. A launch shows home on the main page and
 * loads the selection tab's start page while that tab is hidden. It also sets the tab icons with
 * home active and creates the default notification channel. tabIcons reads, for each bottom
 * navigation item in order, the drawable resource its icon was created from. After recreation, the
 * activity must take over the three fragments the manager restored rather than add new ones. It
 * must also wire them again to sign-in events and the back key.
 */
package es.meldaren.mobile.android.meldaren

import android.app.NotificationManager
import android.content.Context

import com.gigya.socialize.android.GSAPI
import com.google.android.material.bottomnavigation.BottomNavigationView

import es.meldaren.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The resource each tab's icon was made from, in the order of the tabs. */
fun MainActivity.tabIcons(): List<Int> {
    val menu = findViewById<BottomNavigationView>(R.id.bnv_bottom_navigation_main_bottom_nav).menu
    // Robolectric's drawable shadow records the resource each icon was loaded from, so icons are
    // compared by resource id rather than by pixels.
    return (0 until menu.size()).map { shadowOf(menu.getItem(it).icon).createdFromResId }
}

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startShowsHomeOnTheMainPageAndKeepsTheOtherTabsHidden() {
        val activity = AppLauncher.launch().get()

        assertTrue(activity.homeFragment.isVisible)
        assertTrue(activity.selectionFragment.isHidden)
        // Preferences is only required to be not visible, whereas selection must be hidden.
        assertFalse(activity.preferencesFragment.isVisible)
        assertEquals(activity.getString(R.string.static_url_main), activity.homeWebView.url)
        assertEquals(activity.getString(R.string.static_url_selection_tab), activity.selectionWebView.url)
        assertEquals(listOf(R.drawable.icono_web_activado_small, R.drawable.icono_seleccion_desactivado,
                R.drawable.icono_ajustes_desactivado_small), activity.tabIcons())
        val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The launch must already have created the channel under the id held in
        // default_channel_id.
        assertNotNull(notificationManager.getNotificationChannel(activity.getString(R.string.default_channel_id)))
    }

    @Test
    fun aRecreatedActivityTakesOverItsThreeTabsAndStillAnswersSignInAndBack() {
        val controller = AppLauncher.launch()
        controller.get().tap(R.id.menu_bottom_navigation_selection)

        // recreate destroys and rebuilds the activity as a configuration change would, so the
        // fragment manager restores its fragments into the new one.
        val activity = controller.recreate().get()
        AppLauncher.idle()

        // Three and not six: the rebuilt activity reuses the restored tabs.
        assertEquals(3, activity.supportFragmentManager.fragments.size)
        // The selection tab chosen before recreation is still the one shown.
        assertTrue(activity.selectionFragment.isVisible)
        // The sign-in must reach the new activity's listener, not only the destroyed one's.
        GSAPI.getInstance().login("google")
        assertEquals(listOf("Cerrar sesión", "¿Deseas cerrar sesión?"), activity.sessionLabels())
        activity.tap(R.id.menu_bottom_navigation_web_view)
        assertTrue(activity.selectionFragment.isHidden)
        activity.onBackPressed()
        AppLauncher.idle()
        assertTrue(activity.exitSnackBar.isShown)
    }
}
