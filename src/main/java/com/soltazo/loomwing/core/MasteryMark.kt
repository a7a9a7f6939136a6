package com.soltazo.loomwing.core

/** A mastery mark earned during one clearing attempt. */
enum class MasteryMark(val id: String) { EFFICIENT("efficient"), GRAND("grand"), FLAWLESS("flawless"), KNOT("knot") }
