/*
 * Drives GameState directly, without Android, by calling beginRun and stepping update with chosen
 * seconds. playing() gives the countdown 3 s, and the first test shows the countdown ends by 2.7
 * s, so it returns a state that is PLAYING.
 */
package com.bradelin.coldchainracer.core

import com.bradelin.coldchainracer.core.GameState.Mode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GameStateTest {
    private fun playing() = GameState().apply { beginRun(); update(3f) }

    @Test
    fun countdownTakesOnlyTheFirstTapAndIgnoresASecondStart() {
        val s = GameState()
        // After 1 s the tap is early and leaves -1. Another 1.1 s keeps the countdown in READY.
        // The second beginRun must not restart it, because 0.6 s later, 2.7 s in all, play starts
        // with no boost.
        s.beginRun(); s.update(1f)
        s.readyTap()
        assertEquals(-1, s.pendingLaunch)
        s.update(1.1f); s.readyTap(); s.beginRun()
        assertEquals(-1, s.pendingLaunch)
        assertEquals(Mode.READY, s.mode)
        s.update(0.6f)
        assertEquals(Mode.PLAYING, s.mode)
        assertEquals(0f, s.boosting, 0f)
    }

    @Test
    fun pcmSpendsOneChargeAPressAndNeverCoolsBelowTheBand() {
        val s = playing()
        val charges = s.pcmCharges
        s.pcmPressed = true
        // Two frames with the button still pressed must spend one charge, not two.
        s.update(0.016f); s.update(0.016f)
        assertEquals(charges - 1, s.pcmCharges)
        assertTrue(s.temp >= s.safeLo)
    }

    @Test
    fun leavingTheBandBreachesAndDrainsIntegrityToAFail() {
        val s = playing()
        s.temp = s.safeHi + 3f
        s.update(0.016f)
        assertTrue(s.breached && s.integrity < 100f)
        s.integrity = 0.01f
        s.update(0.016f)
        assertEquals(Mode.FAIL, s.mode)
    }

    @Test
    fun checkpointsExtendTheClockButTheGoalWinsOnTheLastFrame() {
        val s = playing()
        val t = s.timeLeft
        s.distance = s.nextCpDist
        s.update(0.016f)
        // Reaching a checkpoint adds 14 s less the 0.016 s frame, and the next checkpoint moves to
        // two fifths of the goal.
        assertEquals(t + 14f - 0.016f, s.timeLeft, 0.05f)
        assertEquals(s.distanceGoal * 2 / 5, s.nextCpDist, 1f)
        // The clock runs out in the same frame that reaches the goal, and the win must take
        // precedence.
        s.distance = s.distanceGoal; s.timeLeft = 0.001f
        s.update(0.016f)
        assertEquals(Mode.WIN, s.mode)
    }

    @Test
    fun hazardsNarrowTheBandNoFurtherThanItsFloor() {
        val s = playing()
        repeat(6) {
            s.hazards.add(Hazard(0.05f, 0, 0)); s.playerX = 0f
            s.update(0.001f)
        }
        assertEquals(2.5f, s.safeHi - s.safeLo, 0.05f)
    }

    @Test
    fun aCrashOnTheLastLifeFails() {
        val s = playing()
        s.lives = 1
        s.traffic.add(Traffic(0.05f, 0, 0)); s.playerX = 0f
        s.update(0.016f)
        assertEquals(Mode.FAIL, s.mode)
        assertTrue(s.hadCrash)
    }
}
