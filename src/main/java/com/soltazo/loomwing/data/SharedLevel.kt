/*
 * Holds a Design shared under a code, with its owner and a public flag.
 */
package com.soltazo.loomwing.data

import com.soltazo.loomwing.core.Design

data class SharedLevel(
    val code: String,
    val owner: String,
    val design: Design,
    val public: Boolean,
)
