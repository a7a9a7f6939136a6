/*
 * fromWire matches exactly, so null or differently cased strings such as "Teen" yield UNKNOWN.
 */
package co.soltazo.id

/** Coarse age band; unmatched wire values map to [UNKNOWN]. */
enum class AgeBand(val wire: String) {
    UNKNOWN("unknown"), CHILD("child"), TEEN("teen"), ADULT("adult");
    companion object { fun fromWire(value: String?) = entries.firstOrNull { it.wire == value } ?: UNKNOWN }
}
