package es.meldaren.mobile.android.meldaren.common.errorhandling

/**
 * The texts and codes an error dialog shows.
 */
data class ErrorMessageForDialog(
        val title: String,
        val message: String,
        val debugMessage: String?,
        val actionCode: Int,
        val errorCode: Int)
