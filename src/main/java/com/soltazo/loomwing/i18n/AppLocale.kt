/*
 * Keeps a per-app language choice in private shared preferences and turns it, or the device
 * locales, into one of the languages this build ships. available filters the design library's
 * supported list by a string array resource, and both override and setOverride check codes against
 * it, so a stored code that is no longer shipped reads back as empty. resolve tries the override
 * first, then walks the device locales, then falls back to "en". wrap applies that result to a new
 * configuration context and to the JVM default locale.
 */
package com.soltazo.loomwing.i18n

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import com.soltazo.design.SoltazoLocale
import com.soltazo.design.SoltazoLocales
import com.soltazo.loomwing.R
import java.util.Locale

/**
 * A per-app language override, limited to the languages this build ships
 * (`R.array.loomwing_translated_locales`).
 */
object AppLocale {

    private const val PREFS = "loomwing_locale"
    private const val KEY = "tag"

    /** The entries of [SoltazoLocales.supported] this build ships strings for, in that list's order. */
    fun available(context: Context): List<SoltazoLocale> {
        // toSet makes each membership check constant-time; codes must equal SoltazoLocale.code
        // exactly, including case.
        val shipped = context.resources.getStringArray(R.array.loomwing_translated_locales).toSet()
        return SoltazoLocales.supported.filter { it.code in shipped }
    }

    /**
     * The chosen language code, or empty to follow the device. A stored code that is not in
     * [available] reads back as empty.
     */
    fun override(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, "").orEmpty()
            .takeIf { requested -> requested.isEmpty() || available(context).any { it.code == requested } }
            .orEmpty()

    /** Stores the override. [code] must be empty or one of [available]; written with `commit`. */
    fun setOverride(context: Context, code: String) {
        // require throws IllegalArgumentException for a code this build does not ship, so nothing
        // is written.
        require(code.isEmpty() || available(context).any { it.code == code })
        // commit writes synchronously, so a resolve or wrap called right after this sees the new
        // code.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, code).commit()
    }

    /**
     * The language the app displays: the override when set, else the best of this build's languages
     * for the device locales, else English.
     *
     * Device locales are tried in order. For each one: exact tag, then language and script, then
     * language and region, then language alone.
     */
    fun resolve(context: Context): SoltazoLocale {
        val forced = override(context)
        val shipped = available(context)
        // A valid override returns here and skips the device-locale search entirely.
        shipped.firstOrNull { it.code == forced }?.let { return it }

        // Resources.getSystem reads the device configuration rather than the app's, so a context
        // already wrapped does not feed its own override back into this search.
        val device = Resources.getSystem().configuration.locales
        for (i in 0 until device.size()) {
            val d = device[i]
            // Exact tag match, ignoring case
            shipped.firstOrNull { toLocale(it.code).let { l -> l.toLanguageTag().equals(d.toLanguageTag(), true) } }
                ?.let { return it }

            // rows keeps shipped order, so in each tier below the earliest entry of
            // SoltazoLocales.supported wins. For example, device zh-HK has an empty script and a
            // region matching neither CN nor TW, so the first zh row is chosen.
            val rows = shipped.filter { toLocale(it.code).language == d.language }
            // Same language and a non-empty matching script
            rows.firstOrNull {
                // Locale.script is empty when no script was given; requiring a non-empty device
                // script stops two scriptless locales from matching here.
                toLocale(it.code).let { l -> l.script == d.script && d.script.isNotEmpty() }
            }?.let { return it }
            // Same language and region
            rows.firstOrNull { regionMatches(toLocale(it.code), d) }
                ?.let { return it }
            // Same language only
            rows.firstOrNull()?.let { return it }
        }
        // first throws NoSuchElementException unless "en" is among the shipped codes.
        return shipped.first { it.code == "en" }
    }

    /** True when [a] has a country and [b] has the same one. */
    private fun regionMatches(a: Locale, b: Locale) = a.country.isNotEmpty() && a.country == b.country

    /** The [Locale] for a [SoltazoLocale] code. */
    fun toLocale(code: String): Locale = when (code) {
        "zh-Hans" -> Locale.Builder().setLanguage("zh").setScript("Hans").setRegion("CN").build()
        "zh-Hant" -> Locale.Builder().setLanguage("zh").setScript("Hant").setRegion("TW").build()
        // Indonesian under its legacy language code
        "id" -> Locale.Builder().setLanguage("in").build()
        "pt-BR" -> Locale.Builder().setLanguage("pt").setRegion("BR").build()
        else -> Locale.forLanguageTag(code)
    }

    /** Returns a context configured for [resolve]'s language, and makes that language the default locale. */
    fun wrap(base: Context): Context {
        // The override and shipped list are read through base, before its configuration is
        // replaced.
        val language = toLocale(resolve(base).code)
        Locale.setDefault(language)
        val configuration = Configuration(base.resources.configuration)
        configuration.setLocales(LocaleList(language))
        // Derives right-to-left layout for languages written that way.
        configuration.setLayoutDirection(language)
        return base.createConfigurationContext(configuration)
    }
}
