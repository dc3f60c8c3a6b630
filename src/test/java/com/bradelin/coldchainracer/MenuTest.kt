/*
 * Drives the launched game by tapping wherever the Renderer's hit tests answer true, then checks
 * the mode, state and saved preferences each menu path leads to. Each test gets a fresh Game from
 * start(), which keeps it so tearDown can close it. Preferences seeded with savedPrefs() before
 * start() are what the new launch reads, which is how cards get unlocked and boards get stored.
 */
package com.bradelin.coldchainracer

import android.os.Vibrator
import com.bradelin.coldchainracer.core.GameState.Mode
import com.bradelin.coldchainracer.core.Leaderboard
import com.bradelin.coldchainracer.core.Missions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    private var game: Game? = null

    /**
     * Closes only the Game that start() recorded last, so a test that launches twice must close
     * the first one itself.
     */
    @After fun tearDown() { game?.close() }

    private fun start() = Game().also { game = it }
    private fun vibrator(g: Game) = shadowOf(g.activity.getSystemService(Vibrator::class.java))

    @Test
    fun settingsAreKeptAcrossLaunchesAndHapticsFollowSfx() {
        var g = start()
        g.tap(g.renderer::hitMenuSettings)
        assertEquals(Mode.SETTINGS, g.state.mode)
        g.tap(g.renderer::hitSetMusic); g.tap(g.renderer::hitSetSfx)
        g.tap(g.renderer::hitSetTrack); g.tap(g.renderer::hitSetDiff)
        g.tap(g.renderer::hitSetBack)
        assertEquals(Mode.MENU, g.state.mode)
        // The first launch is closed before the second, so the settings asserted next can only
        // have come from the saved preferences.
        g.close()
        g = start()
        assertFalse(g.state.musicOn); assertFalse(g.state.sfxOn)
        assertEquals(1, g.state.musicTrack); assertEquals(2, g.state.difficulty)
        // With SFX off, a locked card buzzes nothing.
        g.tap(540f, 1000f)
        g.tap { x, y -> g.renderer.hitSelectCard(x, y) == 1 }
        assertFalse(vibrator(g).isVibrating)
    }

    @Test
    fun selectRefusesLockedCardsAndOffersHelpAndBack() {
        val g = start()
        // A tap at the screen centre on the menu opens mission select, as the next assertion
        // shows.
        g.tap(540f, 1000f)
        assertEquals(Mode.SELECT, g.state.mode)
        // With no unlock saved, card 1 is locked, so the mode stays SELECT and the tap only buzzes
        // for 8 ms.
        g.tap { x, y -> g.renderer.hitSelectCard(x, y) == 1 }
        assertEquals(Mode.SELECT, g.state.mode)
        assertEquals(8L, vibrator(g).milliseconds)
        g.tap(g.renderer::hitSelectHelp)
        assertEquals(Mode.HELP, g.state.mode)
        g.tap(g.renderer::hitHelpBack)
        assertEquals(Mode.SELECT, g.state.mode)
        g.tap(g.renderer::hitSelectBack)
        assertEquals(Mode.MENU, g.state.mode)
    }

    @Test
    fun cardBriefsItsMissionAndGoStartsTheCountdown() {
        // Saving unlocked as 2 before launch opens card 1, so the same tap that is refused in the
        // test above now briefs mission 1.
        savedPrefs().edit().putInt("unlocked", 2).commit()
        val g = start()
        g.tap(540f, 1000f)
        g.tap { x, y -> g.renderer.hitSelectCard(x, y) == 1 }
        assertEquals(Mode.BRIEF, g.state.mode)
        assertEquals(Missions.ALL[1], g.state.mission)
        assertFalse(g.state.endless || g.state.daily)
        g.tap(g.renderer::hitBriefGo)
        assertEquals(Mode.READY, g.state.mode)
        assertEquals("VACCINE", g.state.cargo.name)
    }

    @Test
    fun endlessStartsAnEndlessBriefing() {
        val g = start()
        g.tap(g.renderer::hitMenuEndless)
        assertEquals(Mode.BRIEF, g.state.mode)
        assertTrue(g.state.endless)
    }

    @Test
    fun dailyTakesItsMissionAndSeedFromTheDate() {
        val g = start()
        g.tap(g.renderer::hitMenuDaily)
        val c = Calendar.getInstance()
        // Builds the date as year*10000 + month*100 + day, adding one to Calendar's zero-based
        // month. The test expects this number as the seed, and its remainder by Missions.count as
        // the mission index.
        val day = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH)
        assertEquals(Mode.BRIEF, g.state.mode)
        assertTrue(g.state.daily)
        assertEquals(day.toLong(), g.state.dailySeed)
        assertEquals(Missions.ALL[day % Missions.count], g.state.mission)
    }

    @Test
    fun menuBoardShowsTheAllTimeBoardAndReturns() {
        // The all-time board is stored out of order and a daily board is stored too, so the
        // assertion shows that the menu loads only the all-time board, sorted highest first.
        savedPrefs().edit().putString("lb_all", "ZZZ:500;AAA:900").putString("lb_daily", "DDD:50").commit()
        val g = start()
        g.tap(g.renderer::hitMenuBoard)
        assertEquals(Mode.LEADERBOARD, g.state.mode)
        assertEquals(listOf(Leaderboard.Entry("AAA", 900), Leaderboard.Entry("ZZZ", 500)), g.state.board)
        g.tap(g.renderer::hitLbBack)
        assertEquals(Mode.MENU, g.state.mode)
    }
}
