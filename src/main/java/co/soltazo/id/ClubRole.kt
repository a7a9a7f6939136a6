/*
 * Maps each club role to a lowercase wire string and back by exact, case-sensitive match.
 */
package co.soltazo.id

/** A member's role in a club: [LEADER], [COLEADER] or [MEMBER]. */
enum class ClubRole(val wire: String) {
    LEADER("leader"),
    COLEADER("coleader"),
    MEMBER("member");

    /**
     * For example, "Leader" matches no entry and so parses to MEMBER.
     */
    companion object {
        /** Unknown or missing wire values fall back to [MEMBER]. */
        fun fromWire(value: String?): ClubRole = entries.firstOrNull { it.wire == value } ?: MEMBER
    }
}
