package com.bradelin.coldchainracer.core

import android.view.SurfaceHolder
import com.bradelin.coldchainracer.audio.Audio
import com.bradelin.coldchainracer.core.GameState.Mode
import com.bradelin.coldchainracer.render.Renderer
import kotlin.math.abs
import kotlin.math.max

/**
 * The game loop: advances [GameState], hands its events to sound and haptics, drives the
 * running audio layers, ends a run once, and draws each frame at about 60 fps.
 */
class GameThread(
    private val holder: SurfaceHolder,
    private val state: GameState,
    private val renderer: Renderer,
    private val audio: Audio,
    private val haptic: (Int) -> Unit,
    private val onEnd: () -> Unit,
) : Thread("GameThread") {

    @Volatile var running = false

    override fun run() {
        var last = System.nanoTime()
        val events = ArrayList<GameEvent>()
        while (running) {
            val now = System.nanoTime()
            // A long frame (a stall, a breakpoint) is capped so the world never jumps.
            var dt = ((now - last) / 1e9f).coerceIn(0f, 0.05f)
            last = now
            var ended = false
            synchronized(state) {
                // hitStop freezes the world for a beat; slowmo runs it at a third of the speed.
                // Both count down in real time.
                if (state.hitStop > 0f) { state.hitStop = max(0f, state.hitStop - dt); dt = 0f }
                if (state.slowmo > 0f) { state.slowmo = max(0f, state.slowmo - dt); dt /= 3f }
                val before = state.mode
                if (dt > 0f) state.update(dt)
                events.addAll(state.events); state.events.clear()
                if (before == Mode.PLAYING && (state.mode == Mode.WIN || state.mode == Mode.FAIL)) {
                    ended = true
                    audio.play(if (state.mode == Mode.WIN) "win" else "fail")
                    onEnd()
                }
            }
            for (e in events) {
                when (e.type) {
                    1 -> audio.near(e.tier)
                    13 -> { audio.event(e.type); audio.gearShift() }
                    else -> audio.event(e.type)
                }
                haptic(e.type)
            }
            events.clear()
            if (ended && state.newBest) audio.sting()
            drive()
            val c = holder.lockCanvas()
            if (c != null) {
                try { synchronized(state) { renderer.draw(c, state) } } finally { holder.unlockCanvasAndPost(c) }
            }
            val spentMs = (System.nanoTime() - now) / 1_000_000
            try { sleep(max(1L, 16L - spentMs)) } catch (_: InterruptedException) {}
        }
    }

    /** Engine, tension, music swell and region ambience follow the run; all rest outside PLAYING. */
    private fun drive() {
        val playing = state.mode == Mode.PLAYING
        val m = state.mission
        audio.engine(playing, state.speed / m.maxSpeed)
        // Stress is the nearest of three edges: the cargo leaving its band, integrity running
        // out, or the last ten seconds of the clock.
        val half = max(0.1f, (state.safeHi - state.safeLo) / 2f)
        val band = abs(state.temp - (state.safeLo + state.safeHi) / 2f) / half
        val stress = maxOf(band, 1f - state.integrity / 100f, 1f - state.timeLeft / 10f)
        audio.tension(playing, stress.coerceIn(0f, 1f))
        audio.setIntensity(playing, if (state.boosting > 0f) 1f else 0f)
        audio.ambience(playing, m.id)
    }
}
