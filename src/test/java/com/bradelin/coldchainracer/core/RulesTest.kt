/*
 * Checks Leaderboard parsing, qualifying and ranking, and CareerRank tier bounds, against real
 * SharedPreferences.
 */
package com.bradelin.coldchainracer.core

import com.bradelin.coldchainracer.savedPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun boardLoadsSortedAndDropsMalformedTokens() {
        val prefs = savedPrefs()
        // Only abc:10 and q:30 survive. Tokens with no colon, an empty name or a non-number score
        // are dropped, and names come back upper case and padded with A to three letters.
        prefs.edit().putString("lb_all", "abc:10;bad;:5;XY:notnum;q:30").commit()
        assertEquals(listOf(Leaderboard.Entry("QAA", 30), Leaderboard.Entry("ABC", 10)), Leaderboard.load(prefs, false))
        assertTrue(Leaderboard.load(prefs, true).isEmpty())
    }

    @Test
    fun aFullBoardTakesOnlyScoresAboveItsLowest() {
        val prefs = savedPrefs()
        assertFalse(Leaderboard.qualifies(prefs, false, 0))
        prefs.edit().putString("lb_all", (1..10).joinToString(";") { "AAA:${it * 100}" }).commit()
        // On a full board of 100 to 1000, a tie with the lowest score of 100 is refused and 101 is
        // taken.
        assertFalse(Leaderboard.qualifies(prefs, false, 100))
        assertTrue(Leaderboard.qualifies(prefs, false, 101))
        assertEquals(-1, Leaderboard.submit(prefs, false, "ZZZ", 50))
        // A tie ranks below the entry already there.
        assertEquals(1, Leaderboard.submit(prefs, false, "BBB", 1000))
        assertEquals(10, Leaderboard.load(prefs, false).size)
    }

    @Test
    fun careerTiersStartAtTheirMinimumAndTopOut() {
        assertEquals(0, CareerRank.tierIndexFor(7_999))
        assertEquals(1, CareerRank.tierIndexFor(8_000))
        // 15000 is 7000 into tier 1 and 7000 short of the next tier, so tier 1 spans 8000 to 22000
        // and the progress is one half.
        assertEquals(0.5f, CareerRank.progressFor(15_000), 0.001f)
        assertEquals(7_000, CareerRank.xpToNext(15_000))
        assertEquals(1f, CareerRank.progressFor(400_000), 0f)
        assertEquals(0, CareerRank.xpToNext(400_000))
    }
}
