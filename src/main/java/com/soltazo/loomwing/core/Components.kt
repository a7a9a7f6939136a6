package com.soltazo.loomwing.core

/** Component labels and component sizes. */
class Components(val label: IntArray, val sizes: IntArray)
