/*
 * Looks up translated texts, caching one Properties per session language. Also picks a locale's
 * entry from a translation map, splits a data URL into content type and content, and builds a
 * two-way KVar over one nullable property of another KVar's value.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.model.getSessionLanguage
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KMutableProperty1
import kweb.Element
import kweb.ElementCreator
import kweb.WebBrowser
import kweb.state.KVar

/**
 * Keyed by the two-letter session language. Each language is loaded once, and nothing here removes
 * an entry, so changed translation files take effect only after a restart.
 */
private val translations = ConcurrentHashMap<String, Properties>()

// The text in the session language's file in src/main/resources/i18n, else the German default.
private fun WebBrowser.translate(key: String, default: String): String = translations.computeIfAbsent(getSessionLanguage()) {
    // A missing file leaves the Properties empty, and that empty one is cached as well, so every
    // key in that language falls back to its default.
    Properties().apply { KVar::class.java.getResourceAsStream("/i18n/$it.properties")?.reader()?.use(::load) }
}.getProperty(key, default)

fun ElementCreator<*>.i18n(key: String, default: String) = browser.translate(key, default)

fun Element.i18nText(key: String, default: String) = text(browser.translate(key, default))

/**
 * A null map and a missing locale both give default: {"en" to "Driver"} looked up with "fr" gives
 * the default.
 */
fun Map<String, String>?.getForLocale(locale: String, default: String?) = this?.get(locale) ?: default

// "data:image/png;base64,XYZ" to ("image/png", "XYZ")
fun String.fromDataUrl() = removePrefix("data:").split(";base64,").let { it[0] to it[1] }

// A KVar of one property, default while it is null; what is set on it is written back into the value.
fun <O, P : Any> KVar<O>.propertyOrDefault(property: KMutableProperty1<O, P?>, default: P): KVar<P> {
    val result = KVar(property.get(value) ?: default)
    // Writes into the current object in place and never reassigns value, so listeners on this KVar
    // are not told of the change.
    result.addListener { _, new -> property.set(value, new) }
    // Replacing the whole object makes result follow the new object's property, or default when
    // that is null. The change then flows back through result's own listener.
    addListener { _, new -> result.value = property.get(new) ?: default }
    return result
}
