package es.meldaren.mobile.android.meldaren

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView

import com.gigya.socialize.GSObject
import com.gigya.socialize.android.GSAPI
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider

import es.meldaren.R

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts the app as its host does: Firebase's init provider first, then MainActivity from the
 * manifest's launcher intent, with any url extra the test gives. Each start begins signed out.
 */
object AppLauncher {
    fun launch(url: String? = null): ActivityController<MainActivity> {
        val context = RuntimeEnvironment.getApplication()
        GSAPI.getInstance().sendRequest("socialize.logout", GSObject(), null, null)
        FirebaseApp.clearInstancesForTest()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "es.meldaren.firebaseinitprovider")
        val intent: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        if (url != null) {
            intent.putExtra("url", url)
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
        return controller
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun nextStartedActivity(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
}

val MainActivity.homeWebView: WebView
    get() = homeFragment.requireView().findViewById(R.id.wb_main)

val MainActivity.selectionWebView: WebView
    get() = selectionFragment.requireView().findViewById(R.id.wb_signin)

/** A tap on a tab or a row, as the user gives it. */
fun MainActivity.tap(viewId: Int) {
    findViewById<View>(viewId).performClick()
    AppLauncher.idle()
}
