/*
 * Checks the preferences tab and how sign-in events reach all three tabs. The session row acts on
 * the current state: signed out, it switches to home on the login page; signed in, it signs out
 * through GSAPI and the activity restarts itself. GSAPI's login and logout call the activity's
 * event listener synchronously. The labels, the selection tab's reload, home's redirect and the
 * restart can therefore be checked on the very next line. assertRestarted checks that the activity
 * finished and started a new MainActivity.
 */
package es.meldaren.mobile.android.meldaren

import android.content.Intent
import android.provider.Settings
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

/**
 * Title first, then description, matching the order of the expected lists.
 */
fun MainActivity.sessionLabels(): List<String> = listOf(R.id.tv_preferences_session_option_title,
        R.id.tv_preferences_close_session_description_tv).map { findViewById<TextView>(it).text.toString() }

/** Asserts that the activity closed and started itself again. */
fun assertRestarted(activity: MainActivity) {
    assertTrue(activity.isFinishing)
    assertEquals(MainActivity::class.java.name, AppLauncher.nextStartedActivity()!!.component!!.className)
}

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {

    @Test
    fun signedOutTheSessionRowOpensTheLoginPageInHome() {
        val activity = AppLauncher.launch().get()
        activity.tap(R.id.menu_bottom_navigation_preferences)
        // The signed-out labels, since every launch begins signed out.
        assertEquals(listOf("Iniciar sesión", "¿Deseas iniciar sesión?"), activity.sessionLabels())

        activity.tap(R.id.rl_preferences_session)

        assertTrue(activity.homeFragment.isVisible)
        assertTrue(activity.preferencesFragment.isHidden)
        // active is the activity's own record of the shown tab, and it must follow the switch as
        // well as the fragments' visibility.
        assertEquals(activity.homeFragment, activity.active)
        assertEquals(activity.getString(R.string.static_url_login), activity.homeWebView.url)
        // The home tab's icon swaps to its active form as well.
        assertEquals(R.drawable.icono_web_activado_small, activity.tabIcons()[0])
    }

    @Test
    fun signedInTheSessionRowSignsOutAndRestarts() {
        val activity = AppLauncher.launch().get()
        activity.tap(R.id.menu_bottom_navigation_preferences)
        // Signing in after the tab is already shown, so the row's action must follow the session
        // as it stands at the tap.
        GSAPI.getInstance().login("google")

        activity.tap(R.id.rl_preferences_session)

        // The session's token is gone, so the tap ended the session in GSAPI.
        assertNull(GSAPI.getInstance().session.token)
        assertRestarted(activity)
    }

    @Test
    fun theNotificationsRowOpensTheSystemsNotificationSettingsForTheApp() {
        val activity = AppLauncher.launch().get()
        activity.tap(R.id.menu_bottom_navigation_preferences)

        activity.tap(R.id.rl_preferences_notifications)

        val started = AppLauncher.nextStartedActivity()!!
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.action)
        assertEquals(activity.packageName, started.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        // The settings screen is started with NEW_TASK set, so it opens in its own task.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun signInEventsReachTheThreeTabs() {
        val activity = AppLauncher.launch().get()
        // Home is on the login page, so the sign-in should also redirect it to the main page.
        activity.homeWebView.loadUrl(activity.getString(R.string.static_url_login))
        activity.tap(R.id.menu_bottom_navigation_selection)
        // Counted before sign-in, so exactly one reload is attributed to the login event.
        val selectionReloads = shadowOf(activity.selectionWebView).reloadInvocations

        GSAPI.getInstance().login("google")
        assertEquals(listOf("Cerrar sesión", "¿Deseas cerrar sesión?"), activity.sessionLabels())
        assertEquals(selectionReloads + 1, shadowOf(activity.selectionWebView).reloadInvocations)
        assertEquals(activity.getString(R.string.static_url_main), activity.homeWebView.url)
        // Sign-in updates the tabs in place; only sign-out restarts the activity.
        assertFalse(activity.isFinishing)

        GSAPI.getInstance().logout()
        assertEquals(listOf("Iniciar sesión", "¿Deseas iniciar sesión?"), activity.sessionLabels())
        assertRestarted(activity)
    }
}
