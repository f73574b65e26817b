package es.meldaren.mobile.android.meldaren.common.errorhandling

import androidx.annotation.StringRes

/**
 * What went wrong: the message's string resource, a message for debugging and the codes of the
 * action that failed and of the error.
 */
data class ErrorBundle(
        @StringRes val stringId: Int,
        val debugMessage: String?,
        val appAction: AppAction,
        val appError: AppError)
