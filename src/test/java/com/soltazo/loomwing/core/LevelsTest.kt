package com.soltazo.loomwing.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LevelsTest {
    @Test
    fun weeklyLoomKeepsItsBoardIdAsTitle() {
        val level = WeeklyLooms.level(7)
        assertEquals("weekly-7", level.id)
        assertEquals(CAMPAIGN[8].id, level.title)
        assertEquals(7, WeeklyLooms.index(level.id))
    }

    @Test
    fun makerChecksDesignsAndBuildsMadeLevels() {
        assertEquals(listOf(Problem.NO_CREATURES), Maker.problems(Design(snags = 0)))
        assertTrue(Maker.problems(Design()).isEmpty())
        val level = Maker.level(Design(name = " Kite ", time = 90, target = 60))
        assertEquals("Kite", level.title)
        assertTrue(level.made)
        assertEquals(90, level.time)
        val shaped = Design(name = "Kite", shapes = listOf(Shape.Rect(2, 3, 4, 5), Shape.Disc(10f, 10f, 3f)))
        assertEquals(shaped, Maker.read(Maker.encode(shaped)))
    }

    @Test
    fun freeLevelsGrowHarderWithDepth() {
        val first = freeLevel(0, 1L)
        val deep = freeLevel(12, 1L)
        assertEquals(1, first.number)
        assertTrue(first.free && deep.creatureCount > first.creatureCount)
    }
}
