package es.meldaren.mobile.android.meldaren

import android.content.Intent
import android.os.Looper

import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts the app as its host does: Firebase's init provider first, then MainActivity from the
 * manifest's launcher intent, with any extras the test gives.
 */
object AppLauncher {
    fun launch(url: String? = null): ActivityController<MainActivity> {
        val context = RuntimeEnvironment.getApplication()
        FirebaseApp.clearInstancesForTest()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "es.meldaren.firebaseinitprovider")
        val intent: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        if (url != null) {
            intent.putExtra("url", url)
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }
}
