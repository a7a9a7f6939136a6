/*
 * Creates random player tags, checks, cleans and formats tags and join codes, and converts hub
 * action data into SoltazoAction values.
 */
package co.soltazo.id

import java.security.SecureRandom

object SoltazoUtil {
    private const val TAG_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789" // no 0/O/1/I
    private val random = SecureRandom()

    fun randomTag(length: Int = 8): String {
        val sb = StringBuilder()
        // Each character is drawn from a 32-symbol alphabet, so eight characters give 32^8
        // possible tags.
        repeat(length) { sb.append(TAG_ALPHABET[random.nextInt(TAG_ALPHABET.length)]) }
        return sb.toString()
    }

    /** Cleans user input (uppercase, strip non-alphanumerics). */
    fun normalizeTag(input: String): String =
        input.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }

    /** Normalizes a join code (trim, uppercase, keep [A-Z0-9-]). */
    fun normalizeCode(input: String): String =
        input.trim().uppercase().filter { it in 'A'..'Z' || it in '0'..'9' || it == '-' }

    /**
     * Input must already be normalized: "ab-12" fails, while normalizeCode turns it into "AB-12",
     * which passes.
     */
    fun isValidCode(code: String): Boolean = code.matches(Regex("^[A-Z0-9-]{3,32}$"))

    fun isValidTag(tag: String): Boolean = tag.matches(Regex("^[A-Z0-9]{8}$"))

    /**
     * For tag "K7QM2XPA" this gives "Player K7QM".
     */
    fun defaultDisplayName(tag: String): String = "Player " + tag.take(4)

    /** Builds a [SoltazoAction] from a hub action's type and payload, keeping only the
     *  payload's string keys. A non-string or blank type, or "grant_reward", returns null. */
    fun parseHubAction(type: Any?, payload: Any?): SoltazoAction? {
        val t = type as? String ?: return null
        if (t.isBlank() || t == "grant_reward") return null
        // Non-string keys are dropped; a non-map payload becomes an empty map.
        val map = (payload as? Map<*, *>)
            ?.filterKeys { it is String }
            ?.let { @Suppress("UNCHECKED_CAST") (it as Map<String, Any?>) }
            ?: emptyMap()
        return SoltazoAction(t, map)
    }
}
