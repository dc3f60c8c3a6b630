/*
 * Plays whole runs through the activity while the game's own thread steps the state, checking
 * modes, saved preferences, boards, sharing and haptics. Tests change GameState fields only inside
 * synchronized(state), the same lock waitFor takes. They then wait for the loop to react, since
 * the loop moves the run forward, not the test. Seeding preferences before start() sets up
 * unlocks, stars and full boards.
 */
package com.bradelin.coldchainracer

import android.content.Intent
import android.net.Uri
import android.os.Vibrator
import android.view.MotionEvent
import com.bradelin.coldchainracer.core.GameState
import com.bradelin.coldchainracer.core.GameState.Mode
import com.bradelin.coldchainracer.core.Leaderboard
import com.bradelin.coldchainracer.core.Missions
import com.bradelin.coldchainracer.core.Traffic
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RunTest {
    private var game: Game? = null

    @After fun tearDown() { game?.close() }

    private fun start() = Game().also { game = it }

    /** Ends the run in play by running out the clock, with [score] on the board. */
    private fun Game.timeOut(score: Float) {
        // Setting the score and a nearly empty clock in one locked block means the loop sees both
        // together and ends the run with that score.
        synchronized(state) { state.score = score; state.timeLeft = 0.1f }
        waitFor { mode != Mode.PLAYING }
    }

    /**
     * Presses at the centre that spot finds and holds until [until] is true, so the press lasts as
     * many frames as the effect needs.
     */
    private fun Game.hold(hit: (Float, Float) -> Boolean, until: GameState.() -> Boolean) {
        val p = spot(hit)
        touch(MotionEvent.ACTION_DOWN, p.x, p.y)
        waitFor(cond = until)
        touch(MotionEvent.ACTION_UP, p.x, p.y)
    }

    @Test
    fun aTapInTheCountdownsLastMomentIsAPerfectLaunch() {
        val g = start()
        g.tap(540f, 1000f)
        g.tap { x, y -> g.renderer.hitSelectCard(x, y) == 0 }
        g.tap(g.renderer::hitBriefGo)
        // For a perfect launch the tap must land in the last 0.6 s of the countdown. pendingLaunch
        // then reads 1 and a boost is already running when play starts, whereas GameStateTest
        // shows an early tap leaving -1.
        g.waitFor { mode == Mode.READY && readyTimer < 0.6f }
        g.tap(540f, 1000f)
        g.waitFor { mode == Mode.PLAYING }
        assertEquals(1, g.state.pendingLaunch)
        assertTrue(g.state.boosting > 0f)
    }

    @Test
    fun steeringPcmAndBoostDriveTheRun() {
        val g = start()
        g.race()
        // Holding at x 900, right of centre on the 1080-wide screen, steers until playerX passes
        // 0.3. Letting go must set steer back to 0.
        g.touch(MotionEvent.ACTION_DOWN, 900f, 1000f)
        g.waitFor { playerX > 0.3f }
        g.touch(MotionEvent.ACTION_UP, 900f, 1000f)
        assertEquals(0, g.state.steer)
        // Clearing pickups keeps a collected one from changing the charge count, and 60 boost
        // gives the boost button something to spend.
        synchronized(g.state) { g.state.pickups.clear(); g.state.boost = 60f }
        val charges = g.state.pcmCharges
        g.hold(g.renderer::hitPcm) { pcmCharges == charges - 1 }
        g.hold(g.renderer::hitBoost) { boosting > 0f }
        assertTrue(g.state.distance > 0f && g.state.score > 0f)
    }

    @Test
    fun aCrashCostsALifeAndBuzzes() {
        val g = start()
        g.race()
        synchronized(g.state) {
            g.state.traffic.clear(); g.state.pickups.clear(); g.state.hazards.clear()
            g.state.playerX = 0f; g.state.traffic.add(Traffic(0.05f, 0, 0))
        }
        // The loop hands the crash to haptics after it lets go of the state, so wait for both.
        val vibrator = shadowOf(g.activity.getSystemService(Vibrator::class.java))
        g.waitFor { lives == 2 && vibrator.milliseconds == 40L }
    }

    @Test
    fun pauseResumesRetriesAndQuits() {
        val g = start()
        g.race()
        g.tap(g.renderer::hitPause)
        assertEquals(Mode.PAUSED, g.state.mode)
        val d = g.state.distance
        // While paused, 200 ms of real time must leave the distance exactly unchanged.
        Thread.sleep(200)
        assertEquals(d, g.state.distance, 0f)
        g.tap(g.renderer::hitPauseResume)
        assertEquals(Mode.PLAYING, g.state.mode)
        g.tap(g.renderer::hitPause); g.tap(g.renderer::hitPauseRetry)
        assertEquals(Mode.READY, g.state.mode)
        g.waitFor { mode == Mode.PLAYING }
        g.tap(g.renderer::hitPause); g.tap(g.renderer::hitPauseQuit)
        assertEquals(Mode.SELECT, g.state.mode)
    }

    @Test
    fun aTimeOutSavesTheBestAndItsInitialsGoOnTheBoard() {
        val g = start()
        g.race()
        g.timeOut(1500f)
        assertEquals(Mode.INITIALS, g.state.mode)
        // The saved bests are checked against initialsScore, not against the 1500 set above.
        val score = g.state.initialsScore
        assertEquals(score, g.prefs.getInt("best", 0))
        assertEquals(score, g.prefs.getInt("mbest_0", 0))
        assertEquals(1, g.prefs.getInt("unlocked", 1))
        // One step up on slot 0 and one step down on slot 1 give the BZA asserted below: A becomes
        // B, and A wraps around to Z.
        g.tap { x, y -> g.renderer.hitInitUp(x, y) == 0 }
        g.tap { x, y -> g.renderer.hitInitDown(x, y) == 1 }
        g.tap(g.renderer::hitInitConfirm)
        assertEquals(Mode.LEADERBOARD, g.state.mode)
        assertEquals(0, g.state.lbHighlightRank)
        assertEquals(Leaderboard.Entry("BZA", score), g.state.board[0])
        g.tap(g.renderer::hitLbBack)
        assertEquals(Mode.FAIL, g.state.mode)
        g.tap(g.renderer::hitResMenu)
        assertEquals(Mode.SELECT, g.state.mode)
    }

    @Test
    fun aFlawlessWinUnlocksTheNextMissionEarnsStarsAndPromotes() {
        // 7990 is ten below 8000, the point where CareerRank.tierIndexFor first gives tier 1.
        // After this win the test expects promoTier and careerTier to be 1.
        savedPrefs().edit().putInt("mbest_3", 7990).commit()
        val g = start()
        g.race()
        // Starting one unit short of the goal, the loop's own driving finishes the mission within
        // a few frames.
        synchronized(g.state) { g.state.score = 100f; g.state.distance = g.state.distanceGoal - 1f }
        g.waitFor { mode == Mode.INITIALS }
        assertEquals(2, g.prefs.getInt("unlocked", 1))
        assertEquals(0xF, g.prefs.getInt("mstars_0", 0))
        assertTrue(g.state.flawless && g.state.sbFlawless == 5000f)
        assertEquals(1, g.state.promoTier)
        assertEquals(1, g.prefs.getInt("careerTier", 0))
        g.tap(g.renderer::hitInitConfirm); g.tap(g.renderer::hitLbBack)
        assertEquals(Mode.WIN, g.state.mode)
        g.tap(g.renderer::hitResNext)
        assertEquals(Mode.BRIEF, g.state.mode)
        assertEquals(Missions.ALL[1], g.state.mission)
    }

    @Test
    fun aRepeatWinAddsNoSecondMedalAndUnlocksNothingNew() {
        // Stars for mission 0 and an unlock beyond 1 are already saved, so the win must add no
        // flawless bonus, no new stars and no unlock.
        savedPrefs().edit().putInt("mstars_0", 0xF).putInt("unlocked", 3).commit()
        val g = start()
        g.race()
        synchronized(g.state) { g.state.distance = g.state.distanceGoal - 1f }
        g.waitFor { mode == Mode.INITIALS }
        assertFalse(g.state.flawless || g.state.unlockedNext || g.state.newStars)
        assertEquals(0f, g.state.sbFlawless, 0f)
        assertEquals(3, g.prefs.getInt("unlocked", 1))
    }

    @Test
    fun rankSharesTheScoreCardAndBoardAndRetryFollow() {
        // Ten entries of 99999 fill the all-time board, so a score of 10 does not qualify and the
        // run goes straight to FAIL without asking for initials.
        savedPrefs().edit().putString("lb_all", List(10) { "AAA:99999" }.joinToString(";")).commit()
        val g = start()
        g.race()
        g.timeOut(10f)
        assertEquals(Mode.FAIL, g.state.mode)
        g.tap(g.renderer::hitResRank)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var chooser: Intent? = null
        // Polls the application shadow until it has recorded a started activity.
        g.waitFor { chooser = app.nextStartedActivity; chooser != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        @Suppress("DEPRECATION")
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", send.type)
        @Suppress("DEPRECATION")
        assertNotNull(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        g.tap(g.renderer::hitResBoard)
        assertEquals(Mode.LEADERBOARD, g.state.mode)
        assertFalse(g.state.lbDaily)
        g.tap(g.renderer::hitLbBack); g.tap(g.renderer::hitResRetry)
        assertEquals(Mode.READY, g.state.mode)
    }

    @Test
    fun endlessMilestonesAddTimeAndKeepTheEndlessBest() {
        val g = start()
        g.tap(g.renderer::hitMenuEndless); g.tap(g.renderer::hitBriefGo)
        g.waitFor { mode == Mode.PLAYING }
        // Jumping endless distance to 2600 must pass a milestone, which cpBanner shows and which
        // tops the clock up past 50 s.
        synchronized(g.state) { g.state.distance = 2600f }
        g.waitFor { cpBanner > 0f }
        assertTrue(g.state.timeLeft > 50f)
        g.timeOut(700f)
        assertEquals(g.state.initialsScore, g.prefs.getInt("endlessBest", 0))
        assertEquals(0, g.state.runStars)
        assertEquals(0, g.prefs.getInt("mbest_0", 0))
    }

    @Test
    fun aDailyRunIsMarkedDoneAndGoesOnTheDailyBoard() {
        val g = start()
        g.tap(g.renderer::hitMenuDaily); g.tap(g.renderer::hitBriefGo)
        g.waitFor { mode == Mode.PLAYING }
        g.timeOut(300f)
        assertTrue(g.state.dailyDoneToday)
        // The day is saved as the daily seed, the same year*10000 + month*100 + day number that
        // MenuTest builds.
        assertEquals(g.state.dailySeed.toInt(), g.prefs.getInt("dailyDay", -1))
        assertEquals(g.state.initialsScore, g.prefs.getInt("dailyBest", 0))
        g.tap(g.renderer::hitInitConfirm)
        assertTrue(g.state.lbDaily)
        assertEquals(g.state.initialsScore, Leaderboard.load(g.prefs, true)[0].score)
    }

    @Test
    fun pausingTheActivityStopsTheGameThreadAndResumingRestartsIt() {
        val g = start()
        // Reads the view's private thread field, so the checks apply to the very Thread object the
        // view started.
        val first: Thread = g.field(g.view, "thread")
        assertTrue(first.isAlive)
        g.controller.pause()
        assertFalse(first.isAlive)
        val frames = g.screen.frames
        g.controller.resume()
        // The restarted loop must post more than two frames beyond the count taken while paused.
        g.waitFor { g.screen.frames > frames + 2 }
    }
}
