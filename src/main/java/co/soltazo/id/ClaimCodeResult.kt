/*
 * Models a code claim's outcome: success wraps a Reward, while refusal names one of six enumerated
 * reasons.
 */
package co.soltazo.id

/** Result of claiming a code. `Refused` carries a [Reason]. */
sealed interface ClaimCodeResult {
    data class Claimed(val reward: Reward) : ClaimCodeResult
    enum class Reason { INVALID, ALREADY_CLAIMED, EXPIRED, NOT_FOR_THIS_APP, USED_UP, OFFLINE }
    data class Refused(val reason: Reason) : ClaimCodeResult
}
