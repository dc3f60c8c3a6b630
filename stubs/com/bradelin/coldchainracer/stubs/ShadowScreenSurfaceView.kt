// Stand-in for the device's display surface: Robolectric (the host here) gives a SurfaceView a
// holder that never hands out a canvas. This shadow's holder hands the game's own loop a canvas on
// a screen bitmap, and keeps the last posted frame so a launcher or test can look at it.
package com.bradelin.coldchainracer.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

@Implements(SurfaceView::class)
class ShadowScreenSurfaceView : ShadowSurfaceView() {

    val screen = Screen()

    @Implementation
    override fun getHolder(): SurfaceHolder = screen

    override fun getFakeSurfaceHolder(): FakeSurfaceHolder = screen

    class Screen : FakeSurfaceHolder() {
        private var back: Bitmap? = null
        private var front: Bitmap? = null
        @Volatile var frames = 0
            private set

        /** Sizes the screen, then tells the callbacks as the display would. */
        override fun emitSurfaceChanged(format: Int, width: Int, height: Int) {
            synchronized(this) {
                back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                front = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            }
            super.emitSurfaceChanged(format, width, height)
        }

        override fun lockCanvas(): Canvas? = back?.let { Canvas(it) }
        override fun lockCanvas(dirty: Rect?): Canvas? = lockCanvas()

        override fun unlockCanvasAndPost(canvas: Canvas) {
            synchronized(this) { Canvas(front ?: return).drawBitmap(back ?: return, 0f, 0f, null) }
            frames++
        }

        override fun getSurfaceFrame(): Rect = Rect(0, 0, back?.width ?: 0, back?.height ?: 0)

        /** A copy of the last posted frame. */
        fun snapshot(): Bitmap? = synchronized(this) { front?.copy(Bitmap.Config.ARGB_8888, false) }
    }
}
