package com.soltazo.loomwing.data

import kotlinx.serialization.Serializable

/**
 * A finished social run that is waiting to be delivered.
 */
@Serializable
data class PendingSocialRun(
    val kind: String,
    val code: String,
    val uid: String,
    val cleared: Boolean,
    val ms: Int,
    val score: Int,
    val progress: Int,
    val token: String,
    /** Defaults to false so records written without this field still load. */
    val paused: Boolean = false,
)
