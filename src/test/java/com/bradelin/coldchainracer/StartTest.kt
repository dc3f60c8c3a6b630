/*
 * Checks that the first launch shows the menu fullscreen with music on and the screen kept awake.
 * It also checks that every generated resource id resolves back to its own name.
 */
package com.bradelin.coldchainracer

import android.view.View
import android.view.WindowManager
import com.bradelin.coldchainracer.core.GameState.Mode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private var game: Game? = null

    @After fun tearDown() { game?.close() }

    @Test
    fun launchShowsTheMenuFullscreenWithTheScreenKeptOn() {
        val g = Game().also { game = it }
        assertEquals(Mode.MENU, g.state.mode)
        // Keep-screen-on is read from the window flags, while fullscreen is read from the decor
        // view's deprecated system UI flags.
        assertTrue(g.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        @Suppress("DEPRECATION")
        assertTrue(g.activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        assertTrue(g.state.musicOn)
        // The game's own loop draws the menu.
        g.waitFor { g.screen.frames > 2 }
    }

    @Test
    fun linkedResourcesKeepTheNumbersOfR() {
        val res = RuntimeEnvironment.getApplication().resources
        // Every field of every nested R class must resolve to its own package, type and name, so
        // no id points at a different resource.
        for (type in R::class.java.declaredClasses) for (f in type.declaredFields) {
            assertEquals("com.bradelin.coldchainracer:${type.simpleName}/${f.name}", res.getResourceName(f.getInt(null)))
        }
        assertNotNull(android.graphics.BitmapFactory.decodeResource(res, R.drawable.van_player))
    }
}
