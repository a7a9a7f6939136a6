/*
 * Orders club members by ClubRole declaration order, earlier constants first; members with the
 * same role compare equal.
 */
package co.soltazo.id

import kotlin.comparisons.compareValues

/** Trie les membres d'un club par ordre de rôle. */
class ClubMemberRoleComparator : Comparator<ClubMember> {
    override fun compare(a: ClubMember, b: ClubMember): Int =
        compareValues(a.role.ordinal, b.role.ordinal)
}
