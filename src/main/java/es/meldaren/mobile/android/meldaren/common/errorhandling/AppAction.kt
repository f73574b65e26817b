package es.meldaren.mobile.android.meldaren.common.errorhandling

/**
 * The action that was under way when an error happened.
 */
data class AppAction(val code: Int)
