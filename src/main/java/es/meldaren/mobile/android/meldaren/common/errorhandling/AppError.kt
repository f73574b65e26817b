package es.meldaren.mobile.android.meldaren.common.errorhandling

/**
 * The kind of error that happened.
 */
data class AppError(val code: Int)
