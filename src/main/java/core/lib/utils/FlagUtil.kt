/*
 * Builds a solid circle whose colour depends only on the country code, ignoring case, so "de" and
 * "DE" always draw the same colour.
 */
package core.lib.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import java.util.Locale

object FlagUtil {
    private const val SIZE_DP = 24

    /** A placeholder flag: a round solid shape whose colour follows the country code. */
    @JvmStatic
    fun getFlagDrawable(context: Context, code: String?): Drawable {
        val size = (SIZE_DP * context.resources.displayMetrics.density).toInt()
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            // Short codes hash to close numbers: spread them with the golden-ratio multiplier.
            val mixed = code.orEmpty().uppercase(Locale.US).hashCode() * -0x61c88647
            // ushr 8 keeps the product's top 24 bits as RGB, and the OR adds full alpha; a null
            // code becomes empty, so every null shares one colour.
            setColor(0xFF000000.toInt() or (mixed ushr 8))
            setSize(size, size)
        }
    }
}
