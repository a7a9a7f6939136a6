/*
 * Four mirror settings, from none to all four.
 */
package com.soltazo.loomwing.core

enum class Mirror { NONE, SIDES, ENDS, FOUR }
