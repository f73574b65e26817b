/*
 * Builds a preferences screen with a session row (log in or log out through the GSAPI session) and
 * a row that opens the system notification settings for the app. initializeViews wires both click
 * listeners, applies ripple backgrounds on API 21 and later, and sets the session row's texts from
 * whether the session has a token. The fragment reads and changes MainActivity state
 * (castedHomeFragment, homeFragment, active) to switch back to the home screen. A finished logout
 * finishes the activity and starts it again.
 */
package es.meldaren.mobile.android.meldaren.main.preferences

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.widget.SwitchCompat
import com.gigya.socialize.GSObject
import com.gigya.socialize.GSResponse
import com.gigya.socialize.GSResponseListener
import com.gigya.socialize.android.GSAPI
import com.gigya.socialize.android.GSSession
import com.google.android.material.snackbar.Snackbar
import es.meldaren.R
import es.meldaren.mobile.android.meldaren.MainActivity
import es.meldaren.mobile.android.meldaren.common.BaseFragment
import kotlinx.android.synthetic.main.fragment_preferences.view.*

class PreferencesFragment : BaseFragment() {

    // Assigned in initializeViews; reading it earlier throws because it is lateinit.
    lateinit var exitSnackBar: Snackbar
    // Set by casting the host activity, so hosting this fragment anywhere but MainActivity throws
    // ClassCastException in initializeViews.
    lateinit var mainActivity: MainActivity
    private var mainUrl: String? = null

    companion object {
        fun newInstance(): PreferencesFragment {
            return PreferencesFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_preferences, container, false)
    }

    override fun initializeViews(savedInstanceState: Bundle?) {
        super.initializeViews(savedInstanceState)

        // The view!! calls throughout need onCreateView to have already returned the inflated
        // layout.
        exitSnackBar = Snackbar.make(view!!.fl_preferences_fragment_main_container, R.string.press_back_again, Snackbar.LENGTH_SHORT)
        mainActivity = activity as MainActivity
        view!!.rl_preferences_session.setOnClickListener{
            val session: GSSession = GSAPI.getInstance().session
            // A null token is taken as "not logged in": the click loads the login URL into the
            // home WebView and switches to the home fragment.
            if (session.token == null) {
                mainActivity.castedHomeFragment.view!!.findViewById<WebView>(R.id.wb_main).loadUrl(getString(R.string.static_url_login))
                mainActivity.changeTints(0)
                // Hides whichever fragment is current and shows home; the next line keeps active
                // in step so a later switch hides the right one.
                mainActivity.supportFragmentManager.beginTransaction().hide(mainActivity.active).show(mainActivity.homeFragment).commit()
                mainActivity.active = mainActivity.homeFragment
            } else {
                if (GSAPI.getInstance().session != null) {
                    view!!.tv_preferences_session_option_title.text = "Cerrar sesión"
                    view!!.tv_preferences_close_session_description_tv.text = "¿Deseas cerrar sesión?"
                    // Logout is asynchronous; the texts above change right away, before the
                    // response arrives.
                    GSAPI.getInstance().sendRequest("socialize.logout", GSObject(), object : GSResponseListener {
                        override fun onGSResponse(method: String?, response: GSResponse?, context: Any?) {
                            println(response)
                            // Relaunching with the activity's own intent rebuilds every fragment,
                            // so this screen reappears with the logged-out texts.
                            mainActivity.finish()
                            mainActivity.startActivity(mainActivity.intent)
                        }
                    }, null)
                }
            }
        }

        // Ripple drawables exist only from API 21, so older devices keep the layout's background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view!!.rl_preferences_notifications.background = resources.getDrawable(R.drawable.ripple_effect)
            view!!.rl_preferences_session.background = resources.getDrawable(R.drawable.ripple_effect)
        }

        // The switch is hidden and the whole row acts as the control that opens system settings.
        view!!.s_preferences_fragment_notifications.visibility = View.GONE
        view!!.rl_preferences_notifications.visibility = View.VISIBLE
        view!!.rl_preferences_notifications.setOnClickListener{
            // With no context (fragment detached) the click does nothing.
            val context = context ?: return@setOnClickListener
            val packageName = context.packageName
            try {
                val intent = Intent()
                // Chooses the settings screen by API level: above O adds FLAG_ACTIVITY_NEW_TASK, O
                // alone uses EXTRA_APP_PACKAGE, 21 to 25 pass the "app_package" and "app_uid"
                // extras, and KitKat opens the app details page via a package: URI. Below KitKat
                // no branch matches, so the intent has no action and startActivity throws into the
                // catch.
                when {
                    Build.VERSION.SDK_INT > Build.VERSION_CODES.O -> {
                        intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    Build.VERSION.SDK_INT == Build.VERSION_CODES.O -> {
                        intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                    }
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> {
                        intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                        intent.putExtra("app_package", packageName)
                        // uid is nullable here, so the extra may be stored as null.
                        intent.putExtra("app_uid", context.applicationInfo?.uid)
                    }
                    Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT -> {
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                        intent.data = Uri.parse("package:$packageName")
                    }
                }
                startActivity(intent)
            } catch (exception: Exception) {
                // No settings screen could be opened; ignore the click.
            }
        }

        // Same token test as the click listener, so the first texts match the session state; for
        // example, a null token shows "Iniciar sesión".
        val session: GSSession = GSAPI.getInstance().session
        if (session.token == null) {
            view!!.tv_preferences_session_option_title.text = "Iniciar sesión"
            view!!.tv_preferences_close_session_description_tv.text = "¿Deseas iniciar sesión?"
        } else {
            view!!.tv_preferences_session_option_title.text = "Cerrar sesión"
            view!!.tv_preferences_close_session_description_tv.text = "¿Deseas cerrar sesión?"
        }

    }
}
