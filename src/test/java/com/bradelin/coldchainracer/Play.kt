package com.bradelin.coldchainracer

import android.graphics.Bitmap
import android.view.MotionEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: runs the game under its host and plays -Dtaps, steps split by spaces: "x,y" taps,
 * "x,y,s" holds a press for s seconds, "wS" waits S seconds. Each screen goes to target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Play {
    @Test
    fun play() {
        val game = Game()
        val dir = File("target/screens").apply { deleteRecursively(); mkdirs() }
        var n = 0
        fun shot() {
            Thread.sleep(400)
            File(dir, "%02d.png".format(n++)).outputStream().use { game.screen.snapshot()?.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        shot()
        for (step in System.getProperty("taps", "").split(' ').filter { it.isNotBlank() }) {
            val v = step.removePrefix("w").split(',').map { it.toFloat() }
            when {
                step.startsWith("w") -> Thread.sleep((v[0] * 1000).toLong())
                v.size == 2 -> game.tap(v[0], v[1])
                else -> {
                    game.touch(MotionEvent.ACTION_DOWN, v[0], v[1])
                    Thread.sleep((v[2] * 1000).toLong())
                    game.touch(MotionEvent.ACTION_UP, v[0], v[1])
                }
            }
            shot()
        }
        game.close()
    }
}
