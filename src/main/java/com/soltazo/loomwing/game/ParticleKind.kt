/*
 * Declares a four-constant enum; nothing here gives the constants any behaviour.
 */
package com.soltazo.loomwing.game

enum class ParticleKind { FLUFF, SCRAP, THREAD, SPARK }
