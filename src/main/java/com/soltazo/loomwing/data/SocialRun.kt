package com.soltazo.loomwing.data

import com.soltazo.loomwing.core.WeaveResult

/** A weave result together with the uid it belongs to. */
data class SocialRun(
    val uid: String,
    val result: WeaveResult,
)
