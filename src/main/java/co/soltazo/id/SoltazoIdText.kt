/*
 * Exposes SoltazoUtil's tag and code normalization through a separate object.
 */
package co.soltazo.id

object SoltazoIdText {
    fun normalizeTag(input: String): String = SoltazoUtil.normalizeTag(input)
    fun normalizeCode(input: String): String = SoltazoUtil.normalizeCode(input)
}
