package com.soltazo.loomwing.data

import kotlinx.serialization.Serializable

/**
 * One made loom: its id and code, whether it was made on this device, and its stats.
 */
@Serializable
data class MadeLoom(
    val id: String,
    val code: String,
    val mine: Boolean = true,
    val wovenKey: String = "",
    val best: Int = 0,
    val stars: Int = 0,
    val savedAt: Long = 0,
)
