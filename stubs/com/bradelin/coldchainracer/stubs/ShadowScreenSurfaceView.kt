// Stand-in for the device's display surface: Robolectric (the host here) gives a SurfaceView a
// holder that never hands out a canvas. This shadow's holder hands the game's own loop a canvas on
// a screen bitmap, and keeps the last posted frame so a launcher or test can look at it.
package com.bradelin.coldchainracer.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.view.Surface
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

    class Screen : FakeSurfaceHolder() {
        private var back: Bitmap? = null
        private var front: Bitmap? = null
        private var surface: Surface? = null
        @Volatile var frames = 0
            private set

        /** Plays the display's part: makes a valid surface of this size and tells the callbacks. */
        fun create(width: Int, height: Int) {
            synchronized(this) {
                back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                front = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                surface = Surface(SurfaceTexture(0))
            }
            callbacks.toList().forEach { it.surfaceCreated(this) }
            emitSurfaceChanged(PixelFormat.RGBA_8888, width, height)
        }

        override fun getSurface(): Surface? = surface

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
