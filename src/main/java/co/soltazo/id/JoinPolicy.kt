/*
 * Maps each join policy to its wire string; unknown or null strings decode to CLOSED.
 */
package co.soltazo.id

enum class JoinPolicy(val wire: String) {
    OPEN("open"),
    REQUEST("request"),
    CLOSED("closed");

    companion object {
        fun fromWire(value: String?): JoinPolicy = entries.firstOrNull { it.wire == value } ?: CLOSED
    }
}
