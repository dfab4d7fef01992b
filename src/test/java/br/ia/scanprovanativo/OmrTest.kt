/*
 * Checks Omr.detect on cards drawn by CardPicture with gridOnly, so the picture holds only the
 * markers and the bubble grid, with no QR. Each case passes the ARGB pixels, the size, the
 * question count and null. The Result gives the number of corner markers found, one letter or null
 * per question, and in duvidas the questions with more than one mark.
 */
package br.ia.scanprovanativo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OmrTest {
    private fun read(numQ: Int, answers: Map<Int, List<Int>>, markers: Set<Int> = setOf(0, 1, 2, 3)): Omr.Result {
        val bmp = CardPicture(numQ).draw(answers, markers = markers, gridOnly = true)
        return Omr.detect(CardPicture.pixels(bmp), bmp.width, bmp.height, numQ, null)
    }

    @Test
    fun readsAnswersAndFlagsADoubleMark() {
        // Bubble indexes 0 to 4 read as A to E. Question 6 has two filled bubbles, so it reads
        // null and is listed in duvidas.
        val r = read(10, mapOf(0 to listOf(0), 1 to listOf(3), 4 to listOf(4), 6 to listOf(1, 2)))
        assertEquals(4, r.found)
        assertEquals(listOf("A", "D", null, null, "E", null, null, null, null, null), r.answers)
        assertEquals(listOf(6), r.duvidas)
    }

    @Test
    fun fewerThanThreeMarkersGiveNoReading() {
        // Only the top-left and bottom-right markers are drawn, so found is 2 and even the filled
        // question 0 reads null.
        val r = read(10, mapOf(0 to listOf(0)), markers = setOf(0, 3))
        assertEquals(2, r.found)
        assertEquals(List(10) { null }, r.answers)
    }

    @Test
    fun threeMarkersRebuildTheFourth() {
        val r = read(10, mapOf(2 to listOf(2), 9 to listOf(0)), markers = setOf(0, 1, 2))
        assertEquals(3, r.found)
        assertEquals("C", r.answers[2])
        assertEquals("A", r.answers[9])
        // Omr returns TL, TR, BR, BL: the rebuilt bottom-right lies under the top-right marker.
        assertEquals(r.markers[1]!!.x, r.markers[2]!!.x, 2.0)
    }

    @Test
    fun twoColumnsFromSixteenQuestions() {
        // At 16 questions the card gains a second column. CardPicture puts (16 + 1) / 2 = 8 rows
        // in each column, so questions 8 and 15 lie in the second one.
        assertTrue(Omr.proporcaoCartao(16) > Omr.proporcaoCartao(15) * 1.5)
        val bmp = CardPicture(16).draw(mapOf(0 to listOf(4), 7 to listOf(1), 8 to listOf(3), 15 to listOf(0)), gridOnly = true)
        val px = CardPicture.pixels(bmp)
        // The corner count is checked on its own before the full read.
        assertEquals(4, Omr.cornersCount(px, bmp.width, bmp.height))
        val r = Omr.detect(px, bmp.width, bmp.height, 16, null)
        assertEquals(mapOf(0 to "E", 7 to "B", 8 to "D", 15 to "A"),
            r.answers.withIndex().filter { it.value != null }.associate { it.index to it.value })
    }
}
