/*
 * Java-callable alias of CountryNames.localize; an empty code yields an empty string.
 */
package core.lib.utils

object LanguageUtil {
    /** The localized country name for a country code. */
    @JvmStatic
    fun getCountryWithSimple(country: String): String = CountryNames.localize(country)
}
