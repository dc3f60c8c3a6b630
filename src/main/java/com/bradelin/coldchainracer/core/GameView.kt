/*
 * Loads saved progress and settings from SharedPreferences into one shared GameState, then runs a
 * GameThread while the surface exists and the host is not paused. Touches are routed by the
 * current mode: menu-type screens react only to ACTION_DOWN hit tests against the Renderer, while
 * PLAYING turns every held pointer into steer, PCM and boost flags. Most changes made on the UI
 * thread are wrapped in synchronized(state), the object also handed to GameThread. The callback
 * given to the thread runs onGameEnd, which writes bests, unlocks, star masks and career tier
 * through one editor and may then switch to initials entry.
 */
package com.bradelin.coldchainracer.core

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Rect
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.bradelin.coldchainracer.audio.Audio
import com.bradelin.coldchainracer.core.GameState.Mode
import com.bradelin.coldchainracer.render.Renderer
import com.bradelin.coldchainracer.render.ScoreCard
import java.util.Calendar

/** The SurfaceView: routes touch input, runs the game thread, owns state + audio. */
class GameView(context: Context) : SurfaceView(context), SurfaceHolder.Callback {

    /**
     * Shared with GameThread and used as the lock for UI-side mode and input changes.
     */
    private val state = GameState()
    private val renderer = Renderer(context)
    private val audio = Audio()
    /**
     * Holds every persisted key read in init and written in onGameEnd and the settings screen.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("bradelin_racer", Context.MODE_PRIVATE)
    /**
     * Non-null only between startThread and stopThread.
     */
    private var thread: GameThread? = null
    /**
     * The as? cast yields null when no Vibrator is returned, and buzz then does nothing.
     */
    private val vibrator: Vibrator? = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

    // Device haptics by event code, gated by the SFX toggle (see buzz).
    private val haptic: (Int) -> Unit = { code ->
        when (code) {
            // Durations are in milliseconds; codes absent from this table, such as 3, 8 or 9, fall
            // through the when and cause no vibration.
            0 -> buzz(10)
            1 -> buzz(12)
            2 -> buzz(40)
            4, 7 -> buzz(22)
            5 -> buzz(18)
            6 -> buzz(20)
            10 -> buzz(30)
        }
    }

    /**
     * Turning SFX off also silences haptics, because this check comes first.
     */
    private fun buzz(ms: Long) {
        if (!state.sfxOn) return
        val v = vibrator ?: return
        // Any Throwable from the vibrator is swallowed, so a haptic failure never reaches the game
        // loop or touch handling.
        try {
            // API 26 and up uses VibrationEffect; older devices use the deprecated vibrate(long).
            if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
            else @Suppress("DEPRECATION") v.vibrate(ms)
        } catch (_: Throwable) {}
    }

    init {
        holder.addCallback(this)
        isFocusable = true
        state.best = prefs.getInt("best", 0)
        state.musicOn = prefs.getBoolean("musicOn", true)
        state.sfxOn = prefs.getBoolean("sfxOn", true)
        // Keeps at least the first mission open and never reports more unlocked missions than
        // exist.
        state.unlockedCount = prefs.getInt("unlocked", 1).coerceIn(1, Missions.count)
        for (i in 0 until Missions.count) state.missionBest[i] = prefs.getInt("mbest_$i", 0)
        state.dailyBest = prefs.getInt("dailyBest", 0)
        // The -1 default never equals a real date int, so a fresh install counts the daily as not
        // done.
        state.dailyDoneToday = prefs.getInt("dailyDay", -1) == todayInt()
        for (i in 0 until Missions.count) state.missionStars[i] = prefs.getInt("mstars_$i", 0)
        // Must run after missionBest and dailyBest are loaded, since XP is summed from them.
        state.careerXp = computeCareerXp()
        // A stored tier below the one the current XP implies is raised to it; for example, stored
        // 1 with XP implying 2 gives 2.
        state.careerTier = prefs.getInt("careerTier", CareerRank.tierIndexFor(state.careerXp))
            .coerceAtLeast(CareerRank.tierIndexFor(state.careerXp))
        state.endlessBest = prefs.getInt("endlessBest", 0)
        state.difficulty = prefs.getInt("difficulty", 1).coerceIn(0, 2)
        audio.setMusicEnabled(state.musicOn)
        audio.setSfxEnabled(state.sfxOn)
        // Clamped against the track list so a stale index from storage can't select a missing
        // track.
        state.musicTrack = prefs.getInt("musicTrack", 0).coerceIn(0, audio.trackNames.size - 1)
        audio.setTrack(state.musicTrack)
    }

    /**
     * Encodes the local date as year*10000 + month*100 + day; Calendar.MONTH is zero-based, hence
     * the +1, and each day gives a distinct, increasing int.
     */
    private fun todayInt(): Int {
        val c = Calendar.getInstance()
        return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH)
    }

    /** Run ended: persist bests, unlocks, stars and career tier; if the score qualifies, open the initials entry. */
    private fun onGameEnd() {
        // Read before any state changes, since every later check depends on it.
        val isWin = state.mode == Mode.WIN
        // Flawless medal bonus: a mission win with no breach and no crash, awarded only the first time.
        val flawless = isWin && !state.endless && !state.daily && !state.breached && !state.hadCrash
        // Reads the persisted flawless bit before this run writes it; daily runs never count.
        val hadPerfectBefore = !state.daily &&
            (prefs.getInt("mstars_${state.mission.id}", 0) and 0x8) != 0
        // Applied before the score is read below, so the bonus counts toward bests and the
        // leaderboard check.
        if (flawless && !hadPerfectBefore) state.awardFlawlessBonus()
        val score = state.score.toInt()
        state.unlockedNext = false
        // One editor collects every write and commits them together in apply at the end.
        val ed = prefs.edit()
        // The overall best spans all modes, endless and daily included.
        if (score > state.best) { state.best = score; state.newBest = true; ed.putInt("best", score) }
        if (state.endless) {
            if (score > state.endlessBest) { state.endlessBest = score; ed.putInt("endlessBest", score) }
            state.unlockedNext = false; state.runStars = 0
        } else if (state.daily) {
            if (score > state.dailyBest) { state.dailyBest = score; ed.putInt("dailyBest", score) }
            // The day is stamped on every daily end, win or fail.
            ed.putInt("dailyDay", todayInt()); state.dailyDoneToday = true
        } else {
            val id = state.mission.id
            if (score > state.missionBest[id]) { state.missionBest[id] = score; ed.putInt("mbest_$id", score) }
            // Unlocks only when the won mission is the last open one; e.g. unlockedCount 3 and
            // winning id 2 gives 4, while winning id 0 changes nothing, and the last mission
            // unlocks nothing.
            if (state.mode == Mode.WIN && id + 1 >= state.unlockedCount && id + 1 < Missions.count) {
                state.unlockedCount = id + 2; state.unlockedNext = true; ed.putInt("unlocked", state.unlockedCount)
            }
            // Bit 0x1 is a win, 0x2 a win without breach, 0x4 a win with no crash or in position
            // 1; a win with a breach, a crash and position 2 gives just 0x1.
            var mask = 0
            if (isWin) mask = mask or 0x1
            if (isWin && !state.breached) mask = mask or 0x2
            if (isWin && (!state.hadCrash || state.position == 1)) mask = mask or 0x4
            state.runStars = mask
            val prev = state.missionStars[id]
            // True only if this run set a bit the saved mask lacked.
            state.newStars = (mask and prev.inv()) != 0
            // Keep earned star bits persistent, plus the flawless medal bit (0x8).
            var merged = prev or mask
            if (flawless) {
                merged = merged or 0x8
                // The banner and flag show only on the first flawless win, though the bit is
                // re-merged on every flawless win.
                if (!hadPerfectBefore) { state.flawless = true; state.flawlessBanner = 3.4f }
            }
            // Holds the merged mask, so past stars show even when this run earned fewer.
            state.starMaskBest = merged
            // Skips the write when nothing new was earned.
            if (merged != prev) { state.missionStars[id] = merged; ed.putInt("mstars_$id", merged) }
        }
        // Career rank: total XP from all bests; emit a promotion when the tier advances.
        val prevTier = state.careerTier
        state.careerXp = computeCareerXp()
        val newTier = CareerRank.tierIndexFor(state.careerXp)
        // The tier only rises here; a lower computed tier never overwrites the saved one.
        if (newTier > prevTier) { state.careerTier = newTier; state.promoTier = newTier; state.promoBanner = 3.2f; ed.putInt("careerTier", newTier) }
        ed.apply()
        // Runs after all bests are stored; it returns early if the score doesn't qualify, leaving
        // the result screen up.
        maybePromptInitials()
    }

    /**
     * Sums dailyBest and every mission best; endless and the overall best add nothing, so
     * dailyBest 500 with mission bests 1000 and 2000 gives 3500.
     */
    private fun computeCareerXp(): Int {
        var xp = state.dailyBest
        for (i in 0 until Missions.count) xp += state.missionBest[i]
        return xp
    }

    // ---- Leaderboard / initials-entry / daily ----

    private fun openLeaderboard(from: Mode, daily: Boolean) = synchronized(state) {
        // lbReturnMode is where the leaderboard back button returns.
        state.lbDaily = daily; state.lbReturnMode = from
        state.board = Leaderboard.load(prefs, daily)
        state.mode = Mode.LEADERBOARD
    }

    private fun maybePromptInitials() {
        val score = state.score.toInt(); val daily = state.daily
        if (!Leaderboard.qualifies(prefs, daily, score)) return
        synchronized(state) {
            state.lbDaily = daily; state.initialsScore = score
            state.initials = charArrayOf('A', 'A', 'A'); state.initialSlot = 0
            state.lbHighlightRank = -1
            // Saves the result mode so leaving the leaderboard after submitting returns to the
            // results screen.
            state.lbReturnMode = state.mode
            state.mode = Mode.INITIALS
        }
    }

    private fun confirmInitials() {
        val name = String(state.initials)
        // The returned rank is kept to highlight the new entry on the reloaded board.
        val rank = Leaderboard.submit(prefs, state.lbDaily, name, state.initialsScore)
        synchronized(state) {
            state.lbHighlightRank = rank
            state.board = Leaderboard.load(prefs, state.lbDaily)
            state.mode = Mode.LEADERBOARD
        }
    }

    private fun bumpInitial(slot: Int, dir: Int) = synchronized(state) {
        // Adding 26 keeps the operand non-negative, so 'A' minus one wraps to 'Z' ((0-1+26)%26 =
        // 25) and 'Z' plus one wraps to 'A'.
        val c = (state.initials[slot].code - 'A'.code + dir + 26) % 26
        state.initials[slot] = ('A'.code + c).toChar(); state.initialSlot = slot
    }

    private fun startDaily() {
        val day = todayInt()
        // The same date int both picks the mission, by modulo over the mission count, and is
        // passed as the run seed.
        val m = Missions.ALL[day % Missions.count]
        synchronized(state) { state.startMission(m, isDaily = true, seed = day.toLong()) }
    }

    /** Share the PERFORMANCE RANK score card (🎴) from the post-run summary. */
    private fun shareScoreCard() { ScoreCard.shareFor(context, state) }

    override fun surfaceCreated(h: SurfaceHolder) { startThread() }
    override fun surfaceChanged(h: SurfaceHolder, format: Int, w: Int, ht: Int) {
        renderer.onSize(w, ht)
        // Exclude the bottom ~45% of the screen from Android's system edge-swipe gestures
        // (back/nav) so touches there during play don't trigger the system gesture.
        if (Build.VERSION.SDK_INT >= 29) {
            // For example, a height of 2000 gives a band of 900, excluding y from 1100 to 2000
            // across the full width.
            val band = (ht * 0.45f).toInt()
            systemGestureExclusionRects = listOf(Rect(0, ht - band, w, ht))
        }
    }
    override fun surfaceDestroyed(h: SurfaceHolder) { stopThread() }

    fun resume() {
        // With no valid surface yet, surfaceCreated starts the thread later instead.
        if (holder.surface?.isValid == true) startThread()
        audio.startMusic()
    }
    fun pause() { stopThread(); audio.stopMusic(); audio.stopEngine(); audio.stopAmbience() }
    /**
     * Audio is released only here, so pause only stops the sounds and resume can restart them.
     */
    override fun onDetachedFromWindow() { super.onDetachedFromWindow(); audio.release() }

    private fun startThread() {
        // Stops a second loop from starting when resume and surfaceCreated both fire.
        if (thread?.running == true) return
        thread = GameThread(holder, state, renderer, audio, haptic) { onGameEnd() }.also { it.running = true; it.start() }
        audio.startMusic()
    }
    private fun stopThread() {
        val t = thread ?: return
        t.running = false
        // Waits at most 600 ms; the reference is then dropped even if the thread has not finished.
        try { t.join(600) } catch (_: InterruptedException) {}
        thread = null
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Non-playing modes react only to the first finger down, then return without reaching the
        // steering code.
        val down = e.actionMasked == MotionEvent.ACTION_DOWN
        val x = e.x; val y = e.y
        when (state.mode) {
            Mode.MENU -> {
                if (down) {
                    if (renderer.hitMenuSettings(x, y)) {
                        audio.play("ui"); synchronized(state) { state.mode = Mode.SETTINGS }
                    } else if (renderer.hitMenuBoard(x, y)) {
                        audio.play("ui"); openLeaderboard(Mode.MENU, daily = false)
                    } else if (renderer.hitMenuEndless(x, y)) {
                        audio.play("ui"); synchronized(state) { state.startEndless() }
                    } else if (renderer.hitMenuDaily(x, y)) {
                        audio.play("ui"); startDaily()
                    } else {
                        // Any menu tap that misses the other buttons opens mission select.
                        audio.play("ui"); synchronized(state) { state.mode = Mode.SELECT }
                    }
                }
                return true
            }
            Mode.SELECT -> {
                if (down) {
                    when {
                        renderer.hitSelectBack(x, y) -> { audio.play("ui"); synchronized(state) { state.mode = Mode.MENU } }
                        renderer.hitSelectHelp(x, y) -> { audio.play("ui"); synchronized(state) { state.mode = Mode.HELP } }
                        else -> {
                            val idx = renderer.hitSelectCard(x, y)
                            // Taps outside every card yield an index out of this range and are
                            // ignored.
                            if (idx in 0 until Missions.count) {
                                if (idx < state.unlockedCount) {
                                    audio.play("ui"); synchronized(state) { state.startMission(Missions.ALL[idx]) }
                                } else { audio.play("fail"); buzz(8) }
                            }
                        }
                    }
                }
                return true
            }
            Mode.HELP -> {
                if (down && renderer.hitHelpBack(x, y)) {
                    audio.play("ui"); synchronized(state) { state.mode = Mode.SELECT }
                }
                return true
            }
            Mode.PAUSED -> {
                if (down) {
                    when {
                        renderer.hitPauseResume(x, y) -> { audio.play("ui"); synchronized(state) { state.mode = Mode.PLAYING } }
                        renderer.hitPauseRetry(x, y) -> { audio.play("ui"); synchronized(state) { state.beginRun() } }
                        renderer.hitPauseQuit(x, y) -> { audio.play("ui"); synchronized(state) { state.mode = Mode.SELECT } }
                    }
                }
                return true
            }
            Mode.BRIEF -> {
                if (down && renderer.hitBriefGo(x, y)) {
                    audio.play("ui"); synchronized(state) { state.beginRun() }
                }
                return true
            }
            Mode.SETTINGS -> {
                if (down) {
                    when {
                        // Settings toggles persist at once and update state without taking the
                        // lock.
                        renderer.hitSetMusic(x, y) -> { state.musicOn = !state.musicOn; prefs.edit().putBoolean("musicOn", state.musicOn).apply(); audio.setMusicEnabled(state.musicOn); audio.play("ui") }
                        renderer.hitSetSfx(x, y) -> { state.sfxOn = !state.sfxOn; prefs.edit().putBoolean("sfxOn", state.sfxOn).apply(); audio.setSfxEnabled(state.sfxOn); audio.play("ui") }
                        renderer.hitSetTrack(x, y) -> { state.musicTrack = (state.musicTrack + 1) % audio.trackNames.size; prefs.edit().putInt("musicTrack", state.musicTrack).apply(); audio.setTrack(state.musicTrack); audio.play("ui") }
                        // Difficulty cycles 0, 1, 2, then back to 0.
                        renderer.hitSetDiff(x, y) -> { state.difficulty = (state.difficulty + 1) % 3; prefs.edit().putInt("difficulty", state.difficulty).apply(); audio.play("ui") }
                        renderer.hitSetBack(x, y) -> { audio.play("ui"); synchronized(state) { state.mode = Mode.MENU } }
                    }
                }
                return true
            }
            Mode.READY -> {
                if (down) synchronized(state) { state.readyTap() }
                return true
            }
            Mode.WIN, Mode.FAIL -> {
                if (down) {
                    val win = state.mode == Mode.WIN
                    // Next is offered only after a non-daily win that isn't the last mission;
                    // since it's tested first, its area is inert otherwise.
                    val hasNext = win && state.mission.id + 1 < Missions.count && !state.daily
                    when {
                        renderer.hitResRank(x, y) -> { audio.play("ui"); shareScoreCard() }
                        renderer.hitResBoard(x, y) -> { audio.play("ui"); openLeaderboard(state.mode, state.daily) }
                        hasNext && renderer.hitResNext(x, y) -> { audio.play("ui"); synchronized(state) { state.startMission(Missions.ALL[state.mission.id + 1]) } }
                        renderer.hitResRetry(x, y) -> { audio.play("ui"); synchronized(state) { state.beginRun() } }
                        renderer.hitResMenu(x, y) -> { audio.play("ui"); synchronized(state) { state.mode = Mode.SELECT } }
                    }
                }
                return true
            }
            Mode.INITIALS -> {
                if (down) {
                    // Each returns the tapped slot index, or a negative value when no arrow was
                    // hit.
                    val up = renderer.hitInitUp(x, y); val dn = renderer.hitInitDown(x, y)
                    when {
                        up >= 0 -> { audio.play("ui"); bumpInitial(up, +1) }
                        dn >= 0 -> { audio.play("ui"); bumpInitial(dn, -1) }
                        renderer.hitInitConfirm(x, y) -> { audio.play("perfect"); confirmInitials() }
                    }
                }
                return true
            }
            Mode.LEADERBOARD -> {
                if (down && renderer.hitLbBack(x, y)) {
                    audio.play("ui"); synchronized(state) { state.mode = state.lbReturnMode }
                }
                return true
            }
            Mode.PLAYING -> {}
        }
        var steerLeft = false; var steerRight = false; var pcm = false; var boost = false
        // Pause button first (any down) — never treat it as a steer tap.
        if (e.actionMasked == MotionEvent.ACTION_DOWN || e.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            for (i in 0 until e.pointerCount) {
                if (renderer.hitPause(e.getX(i), e.getY(i))) {
                    audio.play("ui")
                    synchronized(state) { state.mode = Mode.PAUSED; state.steer = 0; state.pcmPressed = false; state.boostPressed = false }
                    return true
                }
            }
        }
        // ACTION_UP means the last finger lifted, and ACTION_CANCEL that the system took the
        // stream away, so all flags stay false and steering resets.
        if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) {
            // no pointer counts as held
        } else {
            for (i in 0 until e.pointerCount) {
                // On ACTION_POINTER_UP the lifting finger is still listed in the event, so it is
                // skipped.
                if (e.actionMasked == MotionEvent.ACTION_POINTER_UP && i == e.actionIndex) continue
                val px = e.getX(i); val py = e.getY(i)
                if (renderer.hitPcm(px, py)) { pcm = true; continue }
                if (renderer.hitBoost(px, py)) { boost = true; continue }
                // Any pointer not on the PCM or boost button steers by screen half.
                if (px < renderer.width * 0.5f) steerLeft = true else steerRight = true
            }
        }
        synchronized(state) {
            // Holding both halves cancels out; one finger on each side gives steer 0.
            state.steer = when { steerLeft && !steerRight -> -1; steerRight && !steerLeft -> 1; else -> 0 }
            state.pcmPressed = pcm
            state.boostPressed = boost
        }
        return true
    }
}
