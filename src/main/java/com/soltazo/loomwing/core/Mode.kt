/*
 * Six play modes, including duel, weekly and daily.
 */
package com.soltazo.loomwing.core

enum class Mode { STORY, FREE, MADE, DUEL, WEEKLY, DAILY }
