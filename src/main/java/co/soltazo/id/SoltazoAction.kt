package co.soltazo.id

/**
 * Ação identificada por [type], com dados opcionais em [payload].
 */
data class SoltazoAction(
    val type: String,
    val payload: Map<String, Any?> = emptyMap(),
)
