/*
 * Sharing a finished run runs on a worker thread in three steps: render paints the card into a new
 * bitmap, saveToGallery writes it as a PNG through the MediaStore and returns its content URI, and
 * a share chooser is then started with that image and a caption. rankFor supplies the letter to
 * both the caption and the badge, so the two always agree. If saving returns no URI, the thread
 * ends without sharing. Any exception along the way is swallowed.
 */
package com.bradelin.coldchainracer.render

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import com.bradelin.coldchainracer.core.GameConfig
import com.bradelin.coldchainracer.core.GameState

/**
 * Renders a shareable 1080x1350 (4:5) results card: rank, score, mission, BRADELIN branding,
 * mission background strip. Drawn entirely with Bitmap.Canvas, then saved to the gallery
 * through MediaStore and shared from there.
 */
object ScoreCard {

    /**
     * A new thread keeps bitmap drawing and the disk write off the caller's thread, so the result
     * reaches the user some time after this returns.
     */
    fun shareFor(ctx: Context, s: GameState) {
        Thread {
            try {
                val bmp = render(ctx, s)
                // A null URI means the image was not stored, and the thread ends quietly without
                // opening a chooser.
                val uri = saveToGallery(ctx, bmp) ?: return@Thread
                val m = s.mission
                val rank = rankFor(s.score.toInt())
                val daily = if (s.daily) "  #BIOCARDdaily" else ""
                val text = "I scored ${s.score.toInt()} (rank $rank) on ${m.title} in " +
                        "BRADELIN Cold Chain Racer \uD83D\uDE9A\u2744\uFE0F — keep the cargo +2…+8°C. Can you beat it?$daily"
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "image/png"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(Intent.EXTRA_TEXT, text)
                    // The read grant lets the app the user picks open the content URI, which it
                    // could not read otherwise.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // FLAG_ACTIVITY_NEW_TASK lets the chooser start even when ctx is not an Activity.
                ctx.startActivity(Intent.createChooser(send, "Share your BRADELIN run").apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            } catch (_: Throwable) { /* best-effort share; never crash the game */ }
        }.start()
    }

    /**
     * The score is truncated to Int before ranking, so 5999.9 becomes 5999 and ranks B, while 6000
     * ranks A.
     */
    private fun rankFor(sc: Int) = when {
        sc >= 9000 -> "S"; sc >= 6000 -> "A"; sc >= 3500 -> "B"; sc >= 1800 -> "C"; else -> "D"
    }
    /**
     * D, and any other letter, falls through to a fixed grey.
     */
    private fun rankColor(r: String) = when (r) {
        "S" -> GameConfig.GOLD; "A" -> GameConfig.GREEN; "B" -> GameConfig.CYAN
        "C" -> GameConfig.AMBER; else -> 0xFFBFC0CC.toInt()
    }

    private fun render(ctx: Context, s: GameState): Bitmap {
        val W = 1080; val H = 1350
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD); textAlign = Paint.Align.CENTER
        }
        val num = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD); textAlign = Paint.Align.CENTER
        }
        val rf = RectF()

        // background
        p.shader = LinearGradient(0f, 0f, 0f, H.toFloat(),
            intArrayOf(0xFF120A22.toInt(), 0xFF1C0E2E.toInt(), 0xFF0A0814.toInt()),
            floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, W.toFloat(), H.toFloat(), p); p.shader = null

        // mission background strip at top
        val opts = BitmapFactory.Options().apply { inScaled = false }
        // inScaled = false decodes the image at its stored pixel size, so the width used for
        // scaling below is the real one and not a density-adjusted one.
        val bg = BitmapFactory.decodeResource(ctx.resources, s.mission.bgRes, opts)
        val bandH = 430f
        // The image is scaled to fill the card width. For example, a 1920x1080 image gives sc =
        // 0.5625 and a 607.5 px tall rect, which the clip then trims to 430 px.
        val sc = W.toFloat() / bg.width
        rf.set(0f, 0f, W.toFloat(), bg.height * sc)
        // save/restore limits the clip to this one draw, so later drawing is not confined to the
        // band.
        c.save(); c.clipRect(0f, 0f, W.toFloat(), bandH); c.drawBitmap(bg, null, rf, p); c.restore()
        // fade the strip into the gradient
        p.shader = LinearGradient(0f, bandH - 220f, 0f, bandH,
            intArrayOf(0x00120A22, 0xFF120A22.toInt()), null, Shader.TileMode.CLAMP)
        // Over the band's last 220 px (y 210 to 430), this fades from transparent to the
        // gradient's top colour, hiding the image's hard lower edge.
        c.drawRect(0f, bandH - 220f, W.toFloat(), bandH, p); p.shader = null

        // perspective grid below the strip
        p.color = 0x1A38D9FF; p.strokeWidth = 2f
        var i = 1; var r = 120f
        // The spacing grows with i², since r = 120 + 5i². This puts lines at y = 550, 570, 595,
        // 630 and onward, with the last at i = 12 (y = 1270), because i = 13 gives 1395, which is
        // past the bottom.
        while (bandH + r < H) { c.drawLine(0f, bandH + r, W.toFloat(), bandH + r, p); i++; r = 120f + i * i * 5f }
        // This draws 13 rays from one point below the band, spread 180 px apart where they meet
        // the bottom edge.
        for (k in -6..6) c.drawLine(W / 2f, bandH + 120f, W / 2f + k * 180f, H.toFloat(), p)

        // BRADELIN wordmark
        p.color = GameConfig.BURGUNDY; rf.set(0f, 40f, 620f, 150f)
        c.drawRoundRect(rf, 14f, 14f, p)
        // Alignment switches to LEFT here for the wordmark and must go back to CENTER (done below)
        // before any centred text.
        txt.textAlign = Paint.Align.LEFT; txt.color = GameConfig.WHITE; txt.textSize = 64f
        c.drawText("BRADELIN", 40f, 118f, txt)
        txt.textSize = 28f; txt.color = 0xFFFFD0DC.toInt()
        c.drawText("COLD CHAIN RACER", 44f, 188f, txt)

        // rank badge
        val rank = rankFor(s.score.toInt()); val rc = rankColor(rank)
        txt.textAlign = Paint.Align.CENTER
        val cx = W / 2f; val cyB = 640f
        // The rank colour's RGB is kept and its alpha set to 0x66 for a translucent glow. The blur
        // filter is cleared right after, because p is reused.
        p.color = (rc and 0x00FFFFFF) or 0x66000000
        p.maskFilter = BlurMaskFilter(80f, BlurMaskFilter.Blur.NORMAL)
        c.drawCircle(cx, cyB, 150f, p); p.maskFilter = null
        txt.color = 0xFFB6B6C6.toInt(); txt.textSize = 34f
        c.drawText("RANK", cx, 500f, txt)
        txt.color = rc; txt.textSize = 300f
        c.drawText(rank, cx, cyB + 110f, txt)

        // score
        txt.color = 0xFFB6B6C6.toInt(); txt.textSize = 34f
        c.drawText("SCORE", cx, 850f, txt)
        num.color = GameConfig.WHITE; num.textSize = 130f
        // The score is zero-padded to six digits, so 4321 prints as "004321".
        c.drawText(String.format("%06d", s.score.toInt()), cx, 970f, num)

        // mission + result line
        txt.color = GameConfig.GOLD; txt.textSize = 40f
        c.drawText(s.mission.label + if (s.daily) "  ·  DAILY" else "", cx, 1055f, txt)
        txt.color = GameConfig.WHITE; txt.textSize = 52f
        c.drawText(s.mission.title, cx, 1115f, txt)

        if (s.mode == GameState.Mode.WIN) {
            // Only positions 1 to 3 get special suffixes. Any other position takes "TH".
            val ord = when (s.position) { 1 -> "1ST"; 2 -> "2ND"; 3 -> "3RD"; else -> "${s.position}TH" }
            txt.color = if (s.position == 1) GameConfig.GOLD else GameConfig.CYAN
            txt.textSize = 38f
            c.drawText("FINISHED $ord OF ${s.racers}  ·  MAX COMBO x${s.maxCombo}", cx, 1175f, txt)
        } else {
            txt.color = GameConfig.RED; txt.textSize = 38f
            // The percentage is truncated, so 750 of 1000 gives 75.
            val pct = (s.distance * 100f / s.distanceGoal).toInt()
            c.drawText("DELIVERY FAILED  ·  $pct% OF ROUTE", cx, 1175f, txt)
        }

        // divider + CTA
        p.color = GameConfig.CYAN; rf.set(W / 2f - 60f, 1210f, W / 2f + 60f, 1216f)
        c.drawRoundRect(rf, 3f, 3f, p)
        txt.color = 0xFFCBCBDA.toInt(); txt.textSize = 34f
        c.drawText("Keep the cargo cold. Beat the clock. Beat the convoy.", cx, 1275f, txt)

        // tagline footer
        txt.color = 0xFF8A90A6.toInt(); txt.textSize = 27f
        c.drawText("BRADELIN · temperature-controlled medical logistics", cx, H - 32f, txt)
        return bmp
    }

    private fun saveToGallery(ctx: Context, bmp: Bitmap): Uri? {
        // A millisecond timestamp gives each saved card its own name.
        val name = "BRADELIN_Racer_${System.currentTimeMillis()}.png"
        val cv = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // RELATIVE_PATH is only set from API 29 onward. Older versions store the image
                // without this subfolder.
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/BRADELIN Racer")
            }
        }
        val resolver = ctx.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv) ?: return null
        // PNG is lossless, so the quality of 100 has no effect. If no stream opens, the function
        // returns null and sharing stops.
        resolver.openOutputStream(uri)?.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } ?: return null
        return uri
    }
}
