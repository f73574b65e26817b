/*
 * Looks up resource ids by name and type inside the app's own package, and formats color resources
 * as hex, for example 0xFF336699 formats to FF336699 and is trimmed to 336699.
 */
package es.meldaren.mobile.android.meldaren.common.util

import android.content.Context

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

object ResourceUtils {
    /**
     * getIdentifier returns 0 when the package has no resource of that name and type.
     */
    @JvmStatic
    fun getResourceId(context: Context, name: String, defType: String): Int = context.resources
            .getIdentifier(name, defType, context.packageName)

    /**
     * Returns the color as a hex string, dropping the alpha part when present.
     */
    @JvmStatic
    fun getColorString(context: Context, @ColorRes colorId: Int): String = String
            .format("%08X", ContextCompat.getColor(context, colorId))
            .run { if (length > 6) substring(2) else this }

    val DRAWABLE_TYPE = "drawable"
    val STRING_TYPE = "string"
}
