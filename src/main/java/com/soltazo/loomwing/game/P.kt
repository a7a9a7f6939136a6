/*
 * Declares a four-constant enum; nothing here gives the constants any behaviour.
 */
package com.soltazo.loomwing.game

enum class P { FLUFF, SCRAP, THREAD, SPARK }
