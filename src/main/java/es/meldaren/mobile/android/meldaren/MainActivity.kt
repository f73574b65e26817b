package es.meldaren.mobile.android.meldaren

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment

import com.gigya.socialize.GSObject
import com.gigya.socialize.android.GSAPI
import com.gigya.socialize.android.event.GSSocializeEventListener
import com.gigya.socialize.android.login.providers.WebLoginActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.messaging.FirebaseMessaging

import es.meldaren.R
import es.meldaren.mobile.android.meldaren.firebase.NotificationHelper
import es.meldaren.mobile.android.meldaren.main.home.HomeFragment
import es.meldaren.mobile.android.meldaren.main.preferences.PreferencesFragment
import es.meldaren.mobile.android.meldaren.main.selection.SelectionFragment

/**
 * Hosts three tab fragments in one container and switches between them by hiding and showing, so
 * each keeps its WebView state. It also wires the notification topic, the Gigya session listener
 * and the back-button rules.
 */
class MainActivity : AppCompatActivity() {

    // Member variables
    var homeFragment : Fragment = HomeFragment()
    var selectionFragment : Fragment = SelectionFragment()
    var preferencesFragment : Fragment = PreferencesFragment()
    /**
     * These casts always succeed because the fields above are built as those exact types. They
     * give typed access without a cast at every use.
     */
    var castedHomeFragment : HomeFragment = homeFragment as HomeFragment
    var castedSelectionFragment : SelectionFragment = selectionFragment as SelectionFragment
    var castedPreferencesFragment: PreferencesFragment = preferencesFragment as PreferencesFragment
    /**
     * Starts as home because home is the only fragment added without being hidden (after a
     * recreation, the restored tab left shown). Every tab switch hides this one, so it must always
     * name the fragment on screen.
     */
    var active : Fragment = homeFragment

    // URL to go to when user clicks in the tab
    lateinit var staticUrlMain : String
    lateinit var staticUrlSelection : String
    lateinit var staticUrlDomain : String

    // Web Login Activity
    lateinit var webLoginActivity : WebLoginActivity

    // Exit Snackbar
    lateinit var exitSnackBar : Snackbar

    // Regular snackbar
    lateinit var regularSnackbar: Snackbar

    // Initialize the views
    fun initializeViews(savedInstanceState: Bundle?) {

        // Get extra content part
        val extraPath : String? = intent.getStringExtra("url")

        // Fragment generation
        createFragments()

        // BottomNavigationBar
        setupBottomNavigationBar()

        // Login web view
        webLoginActivity = WebLoginActivity()

        // Both snackbars are anchored to the fragment container. exitSnackBar being shown is
        // what turns a second back press into closing the app.
        exitSnackBar = Snackbar.make(findViewById<FrameLayout>(R.id.fl_main_activity_main_container), R.string.press_back_again, Snackbar.LENGTH_SHORT)
        regularSnackbar = Snackbar.make(findViewById<FrameLayout>(R.id.fl_main_activity_main_container), getString(R.string.default_message), Snackbar.LENGTH_SHORT)

        // Topic subscription only on first creation
        if (savedInstanceState == null) {
            subscribeToTopic()
        }
        // Gigya is set up on every creation, so that its session listener reaches this activity's tabs
        initializeGigya()

        // Get extra content part and if it is not null, go to that partial URL
        if (extraPath != null) {
            castedHomeFragment.extraUrl = extraPath
        }
    }

    // Send URL to home fragment when receiving a new intent
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // The intent may be null, so a missing intent is treated the same as one without a "url"
        // extra.
        val extraPath : String? = intent?.getStringExtra("url")

        if (extraPath != null){
            castedHomeFragment.extraUrl = extraPath
            castedHomeFragment.loadWebView() // Load the new URL

            // Setting selectedItemId runs the navigation listener below, which hides the active
            // tab and shows home. It is only done when another tab is selected.
            val activeMenuItemId = findViewById<BottomNavigationView>(R.id.bnv_bottom_navigation_main_bottom_nav).selectedItemId

            // If user is in prefences or selection tabs send user to main tab
            if (activeMenuItemId != R.id.menu_bottom_navigation_web_view) {
                findViewById<BottomNavigationView>(R.id.bnv_bottom_navigation_main_bottom_nav).selectedItemId = R.id.menu_bottom_navigation_web_view
            }
        }
    }

    // Fragments generation from main activity to control inited views for proper functionality
    private fun createFragments() {
        // After a recreation the fragment manager has restored the three tabs under their tags:
        // they are taken over, and the one left shown is the active tab, instead of adding new ones.
        val restoredHomeFragment = supportFragmentManager.findFragmentByTag("home")
        if (restoredHomeFragment != null) {
            homeFragment = restoredHomeFragment
            selectionFragment = supportFragmentManager.findFragmentByTag("selection")!!
            preferencesFragment = supportFragmentManager.findFragmentByTag("preferences")!!
            castedHomeFragment = homeFragment as HomeFragment
            castedSelectionFragment = selectionFragment as SelectionFragment
            castedPreferencesFragment = preferencesFragment as PreferencesFragment
            active = listOf(homeFragment, selectionFragment, preferencesFragment).first { !it.isHidden }
        } else {
            // Preferences and selection are added hidden and home is added last without hide(), so
            // home is the visible tab at start. Each add is its own asynchronous commit.
            supportFragmentManager.beginTransaction().add(R.id.fl_main_activity_main_container, preferencesFragment, "preferences").hide(preferencesFragment).commit()
            supportFragmentManager.beginTransaction().add(R.id.fl_main_activity_main_container, selectionFragment, "selection").hide(selectionFragment).commit()
            supportFragmentManager.beginTransaction().add(R.id.fl_main_activity_main_container, homeFragment, "home").commit()
        }

        // Get the static URL's
        staticUrlMain = getString(R.string.static_url_main)
        staticUrlSelection = getString(R.string.static_url_selection_tab)
        staticUrlDomain = getString(R.string.static_url_domain)

        castedHomeFragment.staticUrl = staticUrlMain
        castedHomeFragment.staticUrlDomain = staticUrlDomain
        castedSelectionFragment.staticUrlDomain = staticUrlDomain
    }

    // BottomNavigationBar setup to allow user's navigation through the three different tabs/fragments
    private fun setupBottomNavigationBar() {
        with(findViewById<BottomNavigationView>(R.id.bnv_bottom_navigation_main_bottom_nav)) {
            // A null tint list leaves the icons in their own drawable colours. changeTints relies
            // on this to show active and inactive states by swapping drawables.
            itemIconTintList = null
        }

        // Add navigation bar listener
        findViewById<BottomNavigationView>(R.id.bnv_bottom_navigation_main_bottom_nav)
            .setOnNavigationItemSelectedListener { item ->
                when (item.itemId) {

                    R.id.menu_bottom_navigation_web_view -> {

                        // Reload the main URL if the home tab is already visible
                        if (homeFragment.isVisible) {
                            // isVisible is true here only when home is already the shown tab, so
                            // tapping it again resets its WebView to the main URL. view!! requires
                            // the fragment's view to exist.
                            castedHomeFragment.view!!.findViewById<WebView>(R.id.wb_main).loadUrl(staticUrlMain)
                        }

                        // Hiding `active` rather than a fixed fragment works only while `active`
                        // is updated right after each switch.
                        supportFragmentManager.beginTransaction().hide(active).show(homeFragment).commit()
                        changeTints(0)
                        active = homeFragment
                        // Returning true marks the tapped item as selected; the else branch
                        // returns false and leaves the selection unchanged.
                        true
                    }

                    R.id.menu_bottom_navigation_selection -> {

                        // Load static selection URL if it is visible
                        if (selectionFragment.isVisible) {
                            castedSelectionFragment.view!!.findViewById<WebView>(R.id.wb_signin).loadUrl(staticUrlSelection)
                        }

                        supportFragmentManager.beginTransaction().hide(active).show(selectionFragment).commit()
                        changeTints(1)
                        active = selectionFragment
                        true
                    }

                    R.id.menu_bottom_navigation_preferences ->{
                        supportFragmentManager.beginTransaction().hide(active).show(preferencesFragment).commit()
                        changeTints(2)
                        active = preferencesFragment
                        true
                    }

                    else -> false
                }
            }
    }

    // Function that change the tint of the items of the navegation bar when user changes the selected tab
    fun changeTints(index: Int) {
        val navBar: BottomNavigationView = findViewById(R.id.bnv_bottom_navigation_main_bottom_nav)
        val menu: Menu = navBar.menu
        val numOfItems : Int = menu.size()

        // The range includes numOfItems, but the when blocks act only on 0 to 2. The extra pass,
        // and any item past the third, changes nothing.
        for (number in 0..numOfItems) {
            if (number == index) {
                when (number) {
                    0 -> menu.getItem(number).setIcon(R.drawable.icono_web_activado_small)
                    1 -> menu.getItem(number).setIcon(R.drawable.icono_seleccion_activado)
                    2 -> menu.getItem(number).setIcon(R.drawable.icono_ajustes_activado_small)
                }
            } else {
                when (number) {
                    0 -> menu.getItem(number).setIcon(R.drawable.icono_web_desactivado_small)
                    1 -> menu.getItem(number).setIcon(R.drawable.icono_seleccion_desactivado)
                    2 -> menu.getItem(number).setIcon(R.drawable.icono_ajustes_desactivado_small)
                }
            }
        }
    }

    // Function that subscribes users to a default topic to allow them to receive notifications
    private fun subscribeToTopic() {
        // The subscription completes asynchronously. Its result is only logged, and a failure is
        // not retried.
        FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.topic))
            .addOnCompleteListener { task ->
                val msg = if (task.isSuccessful) "Connection to topic was successful" else "Connection to topic failed"
                Log.d("(custom-log)", msg)
            }

        // Creation of notification channel
        NotificationHelper.createNotificationChannel(this, NotificationManagerCompat.IMPORTANCE_LOW, true, getString(R.string.default_channel_id), "App notification channel.")
    }

    // Initialize Gigya API information
    private fun initializeGigya() {

        // Initialize the Gigya API with the API key
        GSAPI.getInstance().initialize(this, getString(R.string.api_key), "eu1.gigya.com")
        GSAPI.getInstance().registerActivityLifecycleCallbacks(this.application)
        GSAPI.getInstance().setSocializeEventListener(object : GSSocializeEventListener {
            // This touches the views of all three fragments with !!, so it must not fire before
            // each fragment's view is created.
            override fun onLogin(provider: String, user: GSObject, context: Any) {

                // Update the session option in preferences
                castedPreferencesFragment.view!!.findViewById<TextView>(R.id.tv_preferences_session_option_title).setText("Cerrar sesión")
                castedPreferencesFragment.view!!.findViewById<TextView>(R.id.tv_preferences_close_session_description_tv).setText("¿Deseas cerrar sesión?")

                // Reload the selection WebView
                castedSelectionFragment.view!!.findViewById<WebView>(R.id.wb_signin).reload()

                // The home WebView is refreshed only when the selection tab is active. If home is
                // still on the login URL (exact string match), it goes to the main URL instead of
                // reloading the login page.
                if (selectionFragment == active) {
                    if (castedHomeFragment.view!!.findViewById<WebView>(R.id.wb_main).url == resources.getString(R.string.static_url_login)) {
                        castedHomeFragment.view!!.findViewById<WebView>(R.id.wb_main).loadUrl(resources.getString(R.string.static_url_main))
                    } else {
                        castedHomeFragment.view!!.findViewById<WebView>(R.id.wb_main).reload()
                    }
                }
            }

            override fun onLogout(context: Any) {

                // Update the session option in preferences
                castedPreferencesFragment.view!!.findViewById<TextView>(R.id.tv_preferences_session_option_title).setText("Iniciar sesión")
                castedPreferencesFragment.view!!.findViewById<TextView>(R.id.tv_preferences_close_session_description_tv).setText("¿Deseas iniciar sesión?")

                println("testrequest: ${GSAPI.getInstance().lastLoginProvider}")

                // Reload the activity
                finish()
                // Restarting with the same intent reapplies any "url" extra it carried.
                startActivity(intent)
            }

            override fun onConnectionAdded(provider: String, user: GSObject, context: Any) {
            }

            override fun onConnectionRemoved(provider: String, context: Any) {
            }
        })
    }

    // Function that controls the functionality of the back button on the bottom of the screen for the three diferent tabs
    override fun onBackPressed() {

        // super.onBackPressed() is never called, so the app closes only through the finish() calls
        // below.
        val fragmentManager = supportFragmentManager

        // If there are different fragments initialized
        if (fragmentManager.fragments != null) {

            // Check which fragment is being displayed
            when {

                // The first visible fragment wins, checked in the order home, selection, and
                // otherwise preferences.
                homeFragment.isVisible -> {

                    // Go back on webview if user is navigating through it
                    if (homeFragment.view!!.findViewById<WebView>(R.id.wb_main).canGoBack()) {
                        homeFragment.view!!.findViewById<WebView>(R.id.wb_main).goBack()

                    } else {

                        // Close the app if the exit snackbar is already shown
                        if (exitSnackBar.isShown) {
                            finish()
                        } else {

                            // Close the app unless the main page is shown; there, ask to press back again
                            if (castedHomeFragment.view!!.findViewById<WebView>(R.id.wb_main).url != staticUrlMain) {
                                // On home with no WebView history, back closes at once on any page
                                // other than the main URL. Only on the main URL is a second press
                                // required.
                                finish()
                            } else {
                                exitSnackBar.show()
                            }
                        }
                    }
                }

                selectionFragment.isVisible -> {

                    // Go to previous webpage on selection WebView
                    if (selectionFragment.view!!.findViewById<WebView>(R.id.wb_signin).canGoBack()) {
                        selectionFragment.view!!.findViewById<WebView>(R.id.wb_signin).goBack()
                    } else {
                        // On the selection tab, once its history is exhausted, closing always
                        // takes two presses while the snackbar is shown.
                        if (exitSnackBar.isShown) {
                            finish()
                        } else {
                            exitSnackBar.show()
                        }
                    }
                }

                // On the preferences tab, press back twice to close the app
                else -> {
                    if (exitSnackBar.isShown) {
                        finish()
                    } else {
                        exitSnackBar.show()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before initializeViews, because it looks up the container and
        // navigation bar by id.
        setContentView(R.layout.activity_main)
        initializeViews(savedInstanceState)
    }
}
