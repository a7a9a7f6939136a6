/*
 * Maps language tags to one of a fixed list of supported app locales, falling back to English when
 * none match. detectDeviceLocale reads the device's tags and passes them to detectSupportedLocale,
 * which returns the first tag that resolves to a supported entry. Chinese tags are split into
 * simplified or traditional script by detectChineseLocale. All lookups use a map keyed by
 * lowercased codes built from the list.
 */
package com.soltazo.design

import android.os.LocaleList
import androidx.compose.ui.unit.LayoutDirection

object SoltazoLocales {
    /**
     * Arabic, Urdu and Persian are the only entries given an explicit right-to-left direction.
     */
    val supported: List<SoltazoLocale> = listOf(
        SoltazoLocale("en", "English"),
        SoltazoLocale("es", "Español"),
        SoltazoLocale("pt-BR", "Português (Brasil)"),
        SoltazoLocale("fr", "Français"),
        SoltazoLocale("de", "Deutsch"),
        SoltazoLocale("ja", "日本語"),
        SoltazoLocale("ko", "한국어"),
        SoltazoLocale("zh-Hans", "简体中文"),
        SoltazoLocale("zh-Hant", "繁體中文"),
        SoltazoLocale("ru", "Русский"),
        SoltazoLocale("tr", "Türkçe"),
        SoltazoLocale("ar", "العربية", LayoutDirection.Rtl),
        SoltazoLocale("pl", "Polski"),
        SoltazoLocale("it", "Italiano"),
        SoltazoLocale("id", "Bahasa Indonesia"),
        SoltazoLocale("th", "ไทย"),
        SoltazoLocale("vi", "Tiếng Việt"),
        SoltazoLocale("ur", "اردو", LayoutDirection.Rtl),
        SoltazoLocale("hi", "हिन्दी"),
        SoltazoLocale("fa", "فارسی", LayoutDirection.Rtl),
    )

    /**
     * Taken as the first entry, so reordering the list changes the fallback.
     */
    val english: SoltazoLocale = supported.first()

    /**
     * Keys are lowercased, such as "pt-br" and "zh-hant"; the getValue calls below depend on these
     * exact keys and throw if an entry is removed.
     */
    private val byCode = supported.associateBy { it.code.lowercase() }

    fun detectDeviceLocale(): SoltazoLocale {
        return detectSupportedLocale(deviceLanguageTags())
    }

    fun detectSupportedLocale(languageTags: Iterable<String>): SoltazoLocale {
        for (rawLanguage in languageTags) {
            // Java-style tags like "pt_BR" become "pt-BR"; blank tags are skipped.
            val language = rawLanguage.trim().replace('_', '-')
            if (language.isEmpty()) continue

            val normalized = language.lowercase()
            // "in" is the legacy code for Indonesian
            if (normalized == "in" || normalized.startsWith("in-")) {
                return byCode.getValue("id")
            }
            // Any Portuguese tag, including "pt-PT", resolves to the only Portuguese entry.
            if (normalized == "pt" || normalized.startsWith("pt-")) {
                return byCode.getValue("pt-br")
            }
            if (normalized == "zh" || normalized.startsWith("zh-")) {
                return detectChineseLocale(normalized)
            }

            // Exact code first, then the base language: "es-MX" falls back to "es", while an
            // unmatched tag moves on to the next one.
            byCode[normalized]?.let { return it }
            byCode[normalized.substringBefore('-')]?.let { return it }
        }
        return english
    }

    /**
     * Script subtags win over region: "zh-hant-cn" is traditional, "zh-tw" traditional, bare "zh"
     * simplified.
     */
    private fun detectChineseLocale(normalizedLanguage: String): SoltazoLocale {
        val parts = normalizedLanguage.split('-')
        if ("hant" in parts || "cht" in parts) return byCode.getValue("zh-hant")
        if ("hans" in parts || "chs" in parts) return byCode.getValue("zh-hans")
        if (parts.any { it == "tw" || it == "hk" || it == "mo" }) return byCode.getValue("zh-hant")
        return byCode.getValue("zh-hans")
    }

    private fun deviceLanguageTags(): List<String> {
        val list: LocaleList = LocaleList.getDefault()
        // Tags stay in the device's preference order, so the earliest supported one wins.
        return List(list.size()) { index -> list[index].toLanguageTag() }
    }
}
