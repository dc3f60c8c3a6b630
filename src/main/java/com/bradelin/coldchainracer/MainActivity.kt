/*
 * Runs the game full-screen on a single GameView. The view is built in onCreate, and its resume
 * and pause follow the activity's own onResume and onPause. The system bars are hidden at creation
 * and hidden again each time the window regains focus.
 */
package com.bradelin.coldchainracer

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.bradelin.coldchainracer.core.GameView

/**
 * Hosts the game on a fullscreen, always-on surface and pauses / resumes the
 * [GameView] with the activity lifecycle.
 */
class MainActivity : Activity() {

    private lateinit var gameView: GameView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen stays lit even though play may involve no touches for a while.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        gameView = GameView(this)
        setContentView(gameView)
        hideSystemUi()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars brought back by a swipe or a dialog are hidden again once focus returns.
        if (hasFocus) hideSystemUi()
    }

    private fun hideSystemUi() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            )
    }

    override fun onResume() {
        super.onResume()
        gameView.resume()
    }

    override fun onPause() {
        // The game is paused before the superclass call, while the activity is still fully active.
        gameView.pause()
        super.onPause()
    }
}
