package com.bradelin.coldchainracer

import android.graphics.PointF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import com.bradelin.coldchainracer.core.GameState
import com.bradelin.coldchainracer.core.GameView
import com.bradelin.coldchainracer.render.Renderer
import com.bradelin.coldchainracer.stubs.ShadowScreenSurfaceView
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow

/**
 * Starts MainActivity as Android does and plays the host's part of the display: the surface is
 * created and sized to a 1080x1920 portrait phone, and touches go to the activity.
 */
class Game {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as GameView
    val screen = Shadow.extract<ShadowScreenSurfaceView>(view).screen
    val state: GameState = field(view, "state")
    val renderer: Renderer = field(view, "renderer")
    val prefs = savedPrefs()

    init { screen.create(1080, 1920) }

    fun touch(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        val e = MotionEvent.obtain(now, now, action, x, y, 0)
        activity.dispatchTouchEvent(e)
        e.recycle()
    }

    fun tap(x: Float, y: Float) { touch(MotionEvent.ACTION_DOWN, x, y); touch(MotionEvent.ACTION_UP, x, y) }

    fun tap(hit: (Float, Float) -> Boolean) = spot(hit).let { tap(it.x, it.y) }

    /** The centre of the part of the screen where the Renderer's hit test [hit] answers true. */
    fun spot(hit: (Float, Float) -> Boolean): PointF {
        var sx = 0f; var sy = 0f; var n = 0
        for (x in 0 until 1080 step 10) for (y in 0 until 1920 step 10) if (hit(x.toFloat(), y.toFloat())) { sx += x; sy += y; n++ }
        assertTrue("nothing on screen answers this hit test", n > 0)
        return PointF(sx / n, sy / n)
    }

    /** Waits, with the game's own thread running, until [cond] holds under the state's lock. */
    fun waitFor(seconds: Double = 30.0, cond: GameState.() -> Boolean) {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (!synchronized(state) { state.cond() }) {
            assertTrue("timed out waiting", System.nanoTime() < end)
            Thread.sleep(20)
        }
    }

    /** From the menu through mission select, the briefing and the countdown into play. */
    fun race(card: Int = 0) {
        tap(540f, 1000f)
        tap { x, y -> renderer.hitSelectCard(x, y) == card }
        tap(renderer::hitBriefGo)
        waitFor { mode == GameState.Mode.PLAYING }
    }

    fun close() { controller.pause().stop().destroy() }

    @Suppress("UNCHECKED_CAST")
    fun <T> field(o: Any, name: String): T =
        o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o) as T
}

/** The game's preferences, to be set before a launch. */
fun savedPrefs() = RuntimeEnvironment.getApplication().getSharedPreferences("bradelin_racer", 0)
