package co.soltazo.id

/** Editable settings of a club. */
data class ClubSettings(
    val name: String,
    val joinPolicy: JoinPolicy,
    val allianceRequests: Boolean,
    val description: String? = null,
    val badge: String? = null,
)
