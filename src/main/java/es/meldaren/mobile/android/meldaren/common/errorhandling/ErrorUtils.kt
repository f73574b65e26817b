/*
 * Builds the text and codes an error dialog shows: a fixed title resource, the bundle's message
 * resolved through the Context, its debug message, and action and error codes.
 */
package es.meldaren.mobile.android.meldaren.common.errorhandling

import android.content.Context

import es.meldaren.R

object ErrorUtils {
    fun buildErrorMessageForDialog(context: Context, errorBundle: ErrorBundle): ErrorMessageForDialog {
        val errorTitle = context.getString(R.string.error_dialog_title)
        val errorMessage = context.getString(errorBundle.stringId)
        return ErrorMessageForDialog(
                errorTitle,
                errorMessage,
                errorBundle.debugMessage,
                errorBundle.appAction.code,
                errorBundle.appError.code)
    }
}
