/*
 * Checks ResourceUtils's lookups. getResourceId finds an id from a resource's name and type and
 * returns 0 when no resource has that name. getColorString gives a colour as hex digits without
 * alpha.
 */
package es.meldaren.mobile.android.meldaren.common.util

import es.meldaren.R

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourceUtilsTest {

    @Test
    fun findsResourcesByNameAndGivesColoursWithoutAlpha() {
        val context = RuntimeEnvironment.getApplication()

        assertEquals(R.drawable.icono_web_activado_small,
                ResourceUtils.getResourceId(context, "icono_web_activado_small", ResourceUtils.DRAWABLE_TYPE))
        assertEquals(R.string.static_url_main,
                ResourceUtils.getResourceId(context, "static_url_main", ResourceUtils.STRING_TYPE))
        assertEquals(0, ResourceUtils.getResourceId(context, "no_such_resource", ResourceUtils.STRING_TYPE))
        // The alpha byte is dropped, leaving the red, green and blue bytes as six upper-case hex
        // digits.
        assertEquals("CC0000", ResourceUtils.getColorString(context, android.R.color.holo_red_dark))
    }
}
