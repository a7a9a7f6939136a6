/*
 * Converts rewards to and from loosely typed maps, keeping unrecognised string keys in extra.
 */
package co.soltazo.id

/**
 * A reward of kind [type], with an optional [amount]; [extra] keeps every other
 * string-keyed entry that came along with it.
 */
data class Reward(
    val type: String,
    val amount: Long? = null,
    val extra: Map<String, Any?> = emptyMap(),
) {
    companion object {
        fun fromMap(map: Map<*, *>?): Reward? {
            // Yields null when the map is null or its type entry is absent or not a String.
            val type = map?.get("type") as? String ?: return null
            // Any Number is accepted and truncated, so 12.9 becomes 12.
            val amount = (map["amount"] as? Number)?.toLong()
            val reserved = setOf("type", "amount")
            // Non-string keys are dropped.
            val extra = map.filterKeys { it is String && it !in reserved }.mapKeys { it.key as String }
            return Reward(type = type, amount = amount, extra = extra)
        }
    }

    fun toMap(): Map<String, Any?> {
        val out = mutableMapOf<String, Any?>("type" to type)
        // A null amount leaves the key out entirely.
        if (amount != null) out["amount"] = amount
        // The reserved keys win over anything of the same name in extra.
        return extra + out
    }
}
