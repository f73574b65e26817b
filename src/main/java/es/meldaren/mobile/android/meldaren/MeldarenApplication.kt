package es.meldaren.mobile.android.meldaren

import android.app.Application

import timber.log.Timber

/**
 * Plants Timber's debug tree at start, so that what the app logs with Timber reaches the log.
 */
class MeldarenApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())
    }
}
