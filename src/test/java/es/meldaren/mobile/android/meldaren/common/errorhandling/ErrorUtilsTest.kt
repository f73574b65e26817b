/*
 * Checks that ErrorUtils.buildErrorMessageForDialog takes the title from the shared
 * error_dialog_title resource and the message from the bundle's string resource. It copies the
 * debug message and the action and error codes unchanged.
 */
package es.meldaren.mobile.android.meldaren.common.errorhandling

import es.meldaren.R

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ErrorUtilsTest {

    @Test
    fun dialogMessageHasTheSharedTitleAndTheBundlesMessageAndCodes() {
        val context = RuntimeEnvironment.getApplication()
        // Action 3 and error 7 come out as actionCode 3 and errorCode 7, in that order in the
        // dialog message.
        val bundle = ErrorBundle(R.string.default_message, "timeout", AppAction(3), AppError(7))

        assertEquals(
                ErrorMessageForDialog(context.getString(R.string.error_dialog_title),
                        context.getString(R.string.default_message), "timeout", 3, 7),
                ErrorUtils.buildErrorMessageForDialog(context, bundle))
    }
}
