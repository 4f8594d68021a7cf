/*
 * Maps ISO country codes to display names through java.util.Locale; getCountryName runs the same
 * lookup as localize under another name.
 */
package core.lib.utils

import java.util.Locale

object CountryNames {
    /**
     * The country's name in the default locale, from its ISO code; "" for an empty code, and
     * the code itself when Locale knows no name for it.
     */
    @JvmStatic
    fun localize(country: String?): String =
        if (country.isNullOrEmpty()) "" else Locale("", country).displayCountry

    @JvmStatic
    fun getCountryName(regionName: String?): String = localize(regionName)
}
