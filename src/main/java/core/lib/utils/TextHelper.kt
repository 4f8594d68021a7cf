/*
 * Exposes one string function to Java as a static method through JvmStatic.
 */
package core.lib.utils

object TextHelper {
    /** Returns the text as given. */
    @JvmStatic
    fun decode(s: String): String = s
}
