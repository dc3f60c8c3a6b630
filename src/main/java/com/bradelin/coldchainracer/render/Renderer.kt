/*
 * Draws every screen of the game onto a page that is always 1080 layout units wide, and turns
 * screen-pixel taps back into that page to test its buttons. onSize must run whenever the surface
 * size changes: it derives the pixel scale and page height and places every button rectangle, and
 * both the drawing and the hit tests read those same rectangles. draw scales the canvas once, then
 * picks a screen by mode; the race screens first set the horizon, base line and curve that the
 * depth helpers use to place every roadside and on-road sprite. All helpers share one fill paint,
 * one text paint and scratch shapes, and each sets the style, colour and filter it needs before
 * drawing.
 */
package com.bradelin.coldchainracer.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Typeface
import com.bradelin.coldchainracer.R
import com.bradelin.coldchainracer.core.CareerRank
import com.bradelin.coldchainracer.core.Cargos
import com.bradelin.coldchainracer.core.GameConfig
import com.bradelin.coldchainracer.core.GameState
import com.bradelin.coldchainracer.core.GameState.Mode
import com.bradelin.coldchainracer.core.GameState.Weather
import com.bradelin.coldchainracer.core.Missions
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin

/**
 * Draws every mode of [GameState] and answers GameView's hit tests. Everything is laid out on a
 * 1080-unit-wide portrait page scaled to the screen; each hit test reads the same rectangle its
 * screen draws.
 */
class Renderer(private val context: Context) {

    /** Screen width in pixels (GameView steers by its half). */
    var width = 0
        /**
         * Only onSize writes it, and only for a positive width and height.
         */
        private set
    /**
     * Derived from width alone in onSize: a 1440-pixel-wide screen gives 1440 / 1080 = 1.333.
     */
    private var s = 1f          // pixels per layout unit
    /**
     * With width fixed at 1080 units, only the page height changes with aspect: a 1440 x 3040
     * screen gives 3040 / 1.333 = 2280.
     */
    private var vh = 1920f      // screen height in layout units

    /**
     * Decoded bitmaps by resource id. getOrPut treats a stored null as absent, so a resource that
     * decodes to null is decoded again on each call.
     */
    private val bitmaps = HashMap<Int, Bitmap?>()
    /**
     * With inScaled off, decoding keeps the file's own pixel size instead of scaling for screen
     * density; every draw stretches the bitmap to its target rectangle anyway.
     */
    private val opts = BitmapFactory.Options().apply { inScaled = false }
    private fun bmp(id: Int): Bitmap? = bitmaps.getOrPut(id) { BitmapFactory.decodeResource(context.resources, id, opts) }

    /**
     * Traffic picks art by kind mod the list size, so any kind maps to an entry: kind 17 of 15
     * entries gives index 2, and Int.mod keeps negative kinds in range too.
     */
    private val vehicles = intArrayOf(
        R.drawable.car_ambulance, R.drawable.car_muscle, R.drawable.car_pickup, R.drawable.car_sedan,
        R.drawable.car_suv, R.drawable.car_truck, R.drawable.car_van2, R.drawable.police_bike1,
        R.drawable.police_bike2, R.drawable.police_sedan, R.drawable.police_suv,
        R.drawable.bike_1, R.drawable.bike_2, R.drawable.bike_3, R.drawable.bike_4,
    )
    /**
     * Roadside figures choose art by index mod 4, so the six figures reuse the first two images.
     */
    private val bystanders = intArrayOf(R.drawable.bystander1, R.drawable.bystander2, R.drawable.bystander3, R.drawable.bystander4)
    /**
     * Hazard kinds are taken mod 3 into this list.
     */
    private val hazardArt = intArrayOf(R.drawable.hz_cones, R.drawable.hz_barrier, R.drawable.van_wreck)

    /**
     * Shared fill paint. Each helper sets its own colour and style; star and sprite put the style
     * back to FILL and clear the colour filter, so later fills are not outlined or tinted.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Text paint; text and wrap overwrite its size, colour and alignment on every call.
     */
    private val t = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT_BOLD }
    /**
     * Scratch rectangle shared by sprite and image.
     */
    private val rf = RectF()
    /**
     * Scratch path shared by star and the warning-sign triangles.
     */
    private val path = Path()
    /**
     * Orders the sprites list in drawWorld.
     */
    private val sorter = PickupSortComparator()
    /**
     * Each entry is [depth z, category 0 to 6, index into that category's list]. The list is
     * cleared and rebuilt each frame.
     */
    private val sprites = ArrayList<FloatArray>()

    // ---- Buttons, in layout units ----
    private val menuEndless = RectF(); private val menuDaily = RectF()
    private val menuSettings = RectF(); private val menuBoard = RectF()
    /**
     * Rows in order: music, sfx, music track, difficulty, matching hitSetMusic through hitSetDiff.
     */
    private val setRows = Array(4) { RectF() }
    private val back = RectF()
    private val selBack = RectF(); private val selHelp = RectF()
    /**
     * Card i belongs to Missions.ALL[i]; hitSelectCard returns that same index.
     */
    private val cards = Array(Missions.count) { RectF() }
    private val go = RectF()
    /**
     * One column per initial: an up arrow, the letter slot, a down arrow.
     */
    private val initUp = Array(3) { RectF() }; private val initDown = Array(3) { RectF() }
    private val initSlot = Array(3) { RectF() }; private val initConfirm = RectF()
    /**
     * Resume, retry and quit, top to bottom.
     */
    private val pauseRows = Array(3) { RectF() }
    private val resNext = RectF(); private val resRank = RectF(); private val resBoard = RectF()
    private val resRetry = RectF(); private val resMenu = RectF()
    private val pauseBtn = RectF(); private val pcmBtn = RectF(); private val boostBtn = RectF()

    /**
     * Lays the page out for 1080 x 1920 (s = 1, vh = 1920), so the hit tests work before the first
     * real size arrives.
     */
    init { onSize(1080, 1920) }

    /**
     * A zero or negative size returns early and keeps the previous layout and scale.
     */
    fun onSize(w: Int, h: Int) {
        if (w <= 0 || h <= 0) return
        width = w; s = w / 1080f; vh = h / s
        // b is the page bottom. Buttons measured up from it stay at the foot of the screen on any
        // aspect, while the rest hang from the top.
        val b = vh
        menuEndless.set(60f, b - 560f, 525f, b - 400f); menuDaily.set(555f, b - 560f, 1020f, b - 400f)
        menuSettings.set(60f, b - 370f, 525f, b - 250f); menuBoard.set(555f, b - 370f, 1020f, b - 250f)
        for (i in 0..3) setRows[i].set(90f, 300f + i * 180f, 990f, 440f + i * 180f)
        back.set(340f, b - 220f, 740f, b - 100f)
        selBack.set(60f, b - 220f, 510f, b - 100f); selHelp.set(570f, b - 220f, 1020f, b - 100f)
        // Card height is the space left after a 200-unit top and the bottom buttons, less a fixed
        // three 24-unit gaps, shared evenly and capped at 320. With four cards and vh 1920: (1920
        // - 460 - 72) / 4 = 347, so 320 is used.
        val ch = ((b - 460f - 3 * 24f) / cards.size).coerceAtMost(320f)
        // Cards stack from y = 200, each one ch tall plus a 24-unit gap.
        for (i in cards.indices) cards[i].set(60f, 200f + i * (ch + 24f), 1020f, 200f + i * (ch + 24f) + ch)
        go.set(240f, b - 260f, 840f, b - 110f)
        // Column centres fall at 300, 540 and 780.
        for (i in 0..2) {
            val cx = 300f + i * 240f
            initUp[i].set(cx - 90f, 540f, cx + 90f, 670f)
            initSlot[i].set(cx - 90f, 700f, cx + 90f, 880f)
            initDown[i].set(cx - 90f, 910f, cx + 90f, 1040f)
        }
        initConfirm.set(240f, 1160f, 840f, 1300f)
        // Rows 120 units tall on a 160-unit pitch, the first starting 200 units above mid-page.
        for (i in 0..2) pauseRows[i].set(240f, b / 2f - 200f + i * 160f, 840f, b / 2f - 80f + i * 160f)
        resNext.set(60f, b - 520f, 1020f, b - 400f)
        resRank.set(60f, b - 380f, 525f, b - 260f); resBoard.set(555f, b - 380f, 1020f, b - 260f)
        resRetry.set(60f, b - 240f, 525f, b - 120f); resMenu.set(555f, b - 240f, 1020f, b - 120f)
        pauseBtn.set(900f, 30f, 1050f, 120f)
        // PCM sits bottom left and BOOST bottom right, each 300 x 210 units.
        pcmBtn.set(30f, b - 250f, 330f, b - 40f); boostBtn.set(750f, b - 250f, 1050f, b - 40f)
    }

    // ---- Hit tests (screen pixels in) ----
    private fun RectF.hit(x: Float, y: Float) = contains(x / s, y / s)
    /**
     * Returns -1 when no rectangle contains the point.
     */
    private fun Array<RectF>.hitIndex(x: Float, y: Float) = indexOfFirst { it.hit(x, y) }

    fun hitMenuSettings(x: Float, y: Float) = menuSettings.hit(x, y)
    fun hitMenuBoard(x: Float, y: Float) = menuBoard.hit(x, y)
    fun hitMenuEndless(x: Float, y: Float) = menuEndless.hit(x, y)
    fun hitMenuDaily(x: Float, y: Float) = menuDaily.hit(x, y)
    fun hitSetMusic(x: Float, y: Float) = setRows[0].hit(x, y)
    fun hitSetSfx(x: Float, y: Float) = setRows[1].hit(x, y)
    fun hitSetTrack(x: Float, y: Float) = setRows[2].hit(x, y)
    fun hitSetDiff(x: Float, y: Float) = setRows[3].hit(x, y)
    fun hitSetBack(x: Float, y: Float) = back.hit(x, y)
    fun hitSelectBack(x: Float, y: Float) = selBack.hit(x, y)
    fun hitSelectHelp(x: Float, y: Float) = selHelp.hit(x, y)
    /**
     * Returns the card index or -1; it does not look at which missions are locked.
     */
    fun hitSelectCard(x: Float, y: Float) = cards.hitIndex(x, y)
    /**
     * Help, settings and leaderboard all share the back rectangle, so only the current mode tells
     * which one a tap means.
     */
    fun hitHelpBack(x: Float, y: Float) = back.hit(x, y)
    fun hitBriefGo(x: Float, y: Float) = go.hit(x, y)
    fun hitPauseResume(x: Float, y: Float) = pauseRows[0].hit(x, y)
    fun hitPauseRetry(x: Float, y: Float) = pauseRows[1].hit(x, y)
    fun hitPauseQuit(x: Float, y: Float) = pauseRows[2].hit(x, y)
    fun hitResRank(x: Float, y: Float) = resRank.hit(x, y)
    fun hitResBoard(x: Float, y: Float) = resBoard.hit(x, y)
    fun hitResNext(x: Float, y: Float) = resNext.hit(x, y)
    fun hitResRetry(x: Float, y: Float) = resRetry.hit(x, y)
    fun hitResMenu(x: Float, y: Float) = resMenu.hit(x, y)
    fun hitInitUp(x: Float, y: Float) = initUp.hitIndex(x, y)
    fun hitInitDown(x: Float, y: Float) = initDown.hitIndex(x, y)
    fun hitInitConfirm(x: Float, y: Float) = initConfirm.hit(x, y)
    fun hitLbBack(x: Float, y: Float) = back.hit(x, y)
    /**
     * The pause, PCM and boost rectangles test true in any mode; the caller decides when they
     * apply.
     */
    fun hitPause(x: Float, y: Float) = pauseBtn.hit(x, y)
    fun hitPcm(x: Float, y: Float) = pcmBtn.hit(x, y)
    fun hitBoost(x: Float, y: Float) = boostBtn.hit(x, y)

    // ---- Drawing ----
    fun draw(c: Canvas, st: GameState) {
        // From here on, everything is drawn in layout units; the matching restore at the end
        // undoes the scale for the next frame.
        c.save()
        c.scale(s, s)
        // drawColor fills the whole clip, which also covers any part of the screen below vh.
        c.drawColor(GameConfig.DARK)
        // The race modes draw the world first, then lay the HUD, countdown, pause sheet or results
        // over it.
        when (st.mode) {
            Mode.MENU -> drawMenu(c, st)
            Mode.SETTINGS -> drawSettings(c, st)
            Mode.SELECT -> drawSelect(c, st)
            Mode.HELP -> drawHelp(c)
            Mode.BRIEF -> drawBrief(c, st)
            Mode.INITIALS -> drawInitials(c, st)
            Mode.LEADERBOARD -> drawBoard(c, st)
            Mode.READY -> { drawWorld(c, st); drawReady(c, st) }
            Mode.PLAYING -> { drawWorld(c, st); drawHud(c, st) }
            Mode.PAUSED -> { drawWorld(c, st); drawHud(c, st); drawPaused(c) }
            Mode.WIN, Mode.FAIL -> { drawWorld(c, st); drawResult(c, st) }
        }
        c.restore()
    }

    /**
     * Size, colour and alignment are set on every call, because the text paint keeps whatever the
     * last call left.
     */
    private fun text(c: Canvas, str: String, x: Float, y: Float, size: Float, color: Int, align: Paint.Align = Paint.Align.CENTER) {
        t.textSize = size; t.color = color; t.textAlign = align
        c.drawText(str, x, y, t)
    }

    /** Draws [str] word-wrapped to [maxW]; returns the baseline below the last line. */
    private fun wrap(c: Canvas, str: String, x: Float, y: Float, maxW: Float, size: Float, color: Int, align: Paint.Align = Paint.Align.LEFT): Float {
        t.textSize = size; t.color = color; t.textAlign = align
        var line = ""; var yy = y
        // Greedy wrap: words join the line until the measured width would pass maxW, then the line
        // is drawn and the word starts a new one. A single word wider than maxW is still drawn
        // alone on its line. The line pitch is 1.25 times the size, e.g. 45 units at size 36.
        for (word in str.split(' ')) {
            val next = if (line.isEmpty()) word else "$line $word"
            if (t.measureText(next) > maxW && line.isNotEmpty()) { c.drawText(line, x, yy, t); yy += size * 1.25f; line = word } else line = next
        }
        // An empty string leaves line empty, so nothing is drawn and y comes back unchanged.
        if (line.isNotEmpty()) { c.drawText(line, x, yy, t); yy += size * 1.25f }
        return yy
    }

    private fun button(c: Canvas, r: RectF, label: String, fill: Int, ink: Int = GameConfig.WHITE) {
        p.style = Paint.Style.FILL; p.color = fill
        c.drawRoundRect(r, 22f, 22f, p)
        // The baseline is set 16 units below centre so that 46-unit capitals sit near the middle
        // of the button.
        text(c, label, r.centerX(), r.centerY() + 16f, 46f, ink)
    }

    private fun panel(c: Canvas, r: RectF, color: Int = 0xCC1C1A2E.toInt()) {
        p.style = Paint.Style.FILL; p.color = color
        c.drawRoundRect(r, 24f, 24f, p)
    }

    /**
     * Draws the dark track, then the filled share clamped to 0..1, so 1.4 draws a full bar and
     * -0.2 an empty one.
     */
    private fun bar(c: Canvas, l: Float, top: Float, r: Float, b: Float, frac: Float, color: Int) {
        p.style = Paint.Style.FILL; p.color = 0xFF33304A.toInt()
        c.drawRect(l, top, r, b, p)
        p.color = color
        c.drawRect(l, top, l + (r - l) * frac.coerceIn(0f, 1f), b, p)
    }

    /** Draws a bitmap scaled to [w] wide, centred on [cx], standing on [bottom]. */
    private fun sprite(c: Canvas, id: Int, cx: Float, bottom: Float, w: Float, tint: Int = 0, flip: Boolean = false) {
        val b = bmp(id) ?: return
        // Keeps the bitmap's aspect ratio: a 400 x 300 image drawn 200 wide stands 150 tall.
        val h = w * b.height / b.width
        rf.set(cx - w / 2f, bottom - h, cx + w / 2f, bottom)
        // SRC_ATOP recolours only the bitmap's opaque pixels and keeps its alpha. A tint of 0
        // means no filter at all.
        p.colorFilter = if (tint != 0) PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_ATOP) else null
        // Mirrors around cx at the base line, so a flipped sprite stays in the same place.
        if (flip) { c.save(); c.scale(-1f, 1f, cx, bottom) }
        c.drawBitmap(b, null, rf, p)
        if (flip) c.restore()
        // Cleared so later fills on the shared paint are not tinted.
        p.colorFilter = null
    }

    /**
     * Stretches the whole bitmap into the rectangle, ignoring its aspect ratio.
     */
    private fun image(c: Canvas, id: Int, l: Float, top: Float, r: Float, b: Float) {
        val bm = bmp(id) ?: return
        rf.set(l, top, r, b); c.drawBitmap(bm, null, rf, p)
    }

    private fun star(c: Canvas, cx: Float, cy: Float, r: Float, on: Boolean) {
        path.reset()
        // Ten points 36° apart, starting straight up, alternating between the outer radius and
        // 0.45 of it, trace a five-pointed star.
        for (i in 0 until 10) {
            val a = Math.PI / 5 * i - Math.PI / 2
            val rr = if (i % 2 == 0) r else r * 0.45f
            val x = cx + (cos(a) * rr).toFloat(); val y = cy + (sin(a) * rr).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
        // A lit star is filled gold; an unlit one is a grey outline 4 units wide.
        p.style = if (on) Paint.Style.FILL else Paint.Style.STROKE
        p.strokeWidth = 4f; p.color = if (on) GameConfig.GOLD else 0xFF6A6880.toInt()
        c.drawPath(path, p)
        p.style = Paint.Style.FILL
    }

    private fun stars(c: Canvas, mask: Int, cx: Float, cy: Float, r: Float) {
        // Bit i lights star i, and the stars sit 2.4 radii apart with the middle one at cx: mask 5
        // (binary 101) lights the left and right stars.
        for (i in 0..2) star(c, cx + (i - 1) * r * 2.4f, cy, r, mask and (1 shl i) != 0)
    }

    /**
     * String.format with no locale uses the device's default, so some locales print a comma as the
     * decimal mark.
     */
    private fun fmt1(v: Float) = String.format("%.1f", v)
    /**
     * Metres to kilometres with one decimal: 12345 gives "12.3".
     */
    private fun km(v: Float) = fmt1(v / 1000f)
    /**
     * Only 1, 2 and 3 get their own suffix; every other number takes TH, e.g. 4TH.
     */
    private fun ordinal(n: Int) = when (n) { 1 -> "1ST"; 2 -> "2ND"; 3 -> "3RD"; else -> "${n}TH" }

    // ---- Screens outside the race ----
    private fun drawMenu(c: Canvas, st: GameState) {
        image(c, R.drawable.logo_bradelin_white, 284f, 80f, 796f, 208f)
        text(c, "COLD CHAIN RACER", 540f, 290f, 72f, GameConfig.CYAN)
        image(c, R.drawable.mascot_dog, 440f, 330f, 640f, 530f)
        text(c, "BEST  ${st.best}", 540f, 620f, 52f, GameConfig.GOLD)
        // The tier index is clamped into the table, so an out-of-range value cannot throw.
        val tier = CareerRank.TIERS[st.careerTier.coerceIn(0, CareerRank.TIERS.size - 1)]
        text(c, tier.name, 540f, 700f, 50f, tier.color)
        bar(c, 190f, 730f, 890f, 762f, CareerRank.progressFor(st.careerXp), tier.color)
        // A value of 0 or less from xpToNext is shown as the top rank.
        val toNext = CareerRank.xpToNext(st.careerXp)
        text(c, if (toNext > 0) "${st.careerXp} XP  ·  $toNext TO NEXT RANK" else "${st.careerXp} XP  ·  TOP RANK", 540f, 815f, 36f, 0xFFBFC0CC.toInt())
        button(c, menuEndless, "ENDLESS", 0xFF2A5C8A.toInt())
        text(c, "BEST ${st.endlessBest}", menuEndless.centerX(), menuEndless.bottom - 18f, 30f, 0xFFD8E8FF.toInt())
        // Only the colour changes once the daily is done; the rectangle still answers
        // hitMenuDaily.
        button(c, menuDaily, "DAILY", if (st.dailyDoneToday) 0xFF3C3A50.toInt() else 0xFF7A2A8A.toInt())
        text(c, (if (st.dailyDoneToday) "DONE TODAY · " else "") + "BEST ${st.dailyBest}", menuDaily.centerX(), menuDaily.bottom - 18f, 30f, 0xFFF0D8FF.toInt())
        button(c, menuSettings, "SETTINGS", 0xFF3C3A50.toInt())
        button(c, menuBoard, "LEADERBOARD", 0xFF3C3A50.toInt())
        text(c, "TAP ANYWHERE ELSE TO SELECT A MISSION", 540f, vh - 140f, 40f, GameConfig.WHITE)
    }

    private fun drawSettings(c: Canvas, st: GameState) {
        text(c, "SETTINGS", 540f, 200f, 80f, GameConfig.WHITE)
        val on = GameConfig.GREEN; val off = GameConfig.RED
        button(c, setRows[0], "MUSIC: " + if (st.musicOn) "ON" else "OFF", if (st.musicOn) on else off, GameConfig.DARK)
        button(c, setRows[1], "SFX & HAPTICS: " + if (st.sfxOn) "ON" else "OFF", if (st.sfxOn) on else off, GameConfig.DARK)
        button(c, setRows[2], "MUSIC TRACK ${st.musicTrack + 1}", GameConfig.CYAN, GameConfig.DARK)
        // The stored difficulty is clamped to 0..2 before indexing the enum, and the colour choice
        // covers all three values.
        val d = GameConfig.Difficulty.values()[st.difficulty.coerceIn(0, 2)]
        val dc = when (d) { GameConfig.Difficulty.CASUAL -> GameConfig.GREEN; GameConfig.Difficulty.NORMAL -> GameConfig.AMBER; GameConfig.Difficulty.PRO -> GameConfig.RED }
        button(c, setRows[3], "DIFFICULTY: ${d.label}", dc, GameConfig.DARK)
        button(c, back, "BACK", 0xFF3C3A50.toInt())
    }

    private fun drawSelect(c: Canvas, st: GameState) {
        text(c, "SELECT MISSION", 540f, 140f, 70f, GameConfig.WHITE)
        for (i in cards.indices) {
            // A card is locked when its index is at or past unlockedCount. It is still drawn in
            // full, then darkened by the overlay below.
            val r = cards[i]; val m = Missions.ALL[i]; val locked = i >= st.unlockedCount
            panel(c, r, 0xFF24223A.toInt())
            // The thumbnail is as tall as the card less 40 and three quarters as wide: a 320-tall
            // card gets a 210 x 280 image, and its text starts at left + 250.
            image(c, m.bgRes, r.left + 20f, r.top + 20f, r.left + 20f + (r.height() - 40f) * 0.75f, r.bottom - 20f)
            val x = r.left + 40f + (r.height() - 40f) * 0.75f
            text(c, m.label, x, r.top + 60f, 36f, GameConfig.GOLD, Paint.Align.LEFT)
            text(c, m.title, x, r.top + 110f, 40f, GameConfig.WHITE, Paint.Align.LEFT)
            text(c, m.locale + "  ·  " + Cargos.forMission(m).name, x, r.top + 155f, 32f, 0xFFBFC0CC.toInt(), Paint.Align.LEFT)
            text(c, "BEST ${st.missionBest[i]}", x, r.top + 205f, 34f, GameConfig.CYAN, Paint.Align.LEFT)
            val mask = st.missionStars[i]
            stars(c, mask, r.right - 150f, r.top + 60f, 26f)
            // Bit 0x8, above the three star bits, adds the gold "F" disc.
            if (mask and 0x8 != 0) { p.color = GameConfig.GOLD; c.drawCircle(r.right - 60f, r.top + 140f, 30f, p); text(c, "F", r.right - 60f, r.top + 154f, 36f, GameConfig.DARK) }
            if (locked) {
                panel(c, r, 0xB0000000.toInt())
                text(c, "LOCKED", r.centerX(), r.centerY() + 20f, 60f, 0xFFBFC0CC.toInt())
            }
        }
        button(c, selBack, "BACK", 0xFF3C3A50.toInt())
        button(c, selHelp, "HOW TO PLAY", 0xFF2A5C8A.toInt())
    }

    private fun drawHelp(c: Canvas) {
        text(c, "HOW TO PLAY", 540f, 150f, 70f, GameConfig.WHITE)
        // Each bullet starts 14 units below the baseline that wrap returns for the one before.
        var y = 240f
        for (line in listOf(
            "Hold the left or right half of the screen to steer between the three lanes.",
            "Keep the cargo's temperature inside its band. Out of band, integrity drains; in band it recovers and builds your combo.",
            "PCM cools the cargo at once: each charge is spent on a press. Blue pickups cool it and give a charge and boost.",
            "BOOST burns the tank for speed, but heats the cargo. Draft behind cars and drift through curves for points.",
            "Crashes cost a life; hazards narrow the band. Reach the goal before the clock runs out and beat the convoy.",
        )) y = wrap(c, "• $line", 70f, y, 940f, 36f, 0xFFDADAE6.toInt()) + 14f
        y += 20f
        for (cg in Cargos.ALL) {
            // The cargo's name and band form a heading; its note wraps from 46 units below it.
            text(c, cg.name + "  " + cg.bandLabel, 70f, y, 40f, cg.tint, Paint.Align.LEFT)
            y = wrap(c, cg.note, 70f, y + 46f, 940f, 32f, 0xFFBFC0CC.toInt()) + 14f
        }
        button(c, back, "BACK", 0xFF3C3A50.toInt())
    }

    private fun drawBrief(c: Canvas, st: GameState) {
        val m = st.mission; val cargo = Cargos.forMission(m)
        image(c, m.bgRes, 0f, 0f, 1080f, 520f)
        // A translucent dark panel over the header image keeps the white title readable.
        panel(c, RectF(0f, 0f, 1080f, 520f), 0x88101018.toInt())
        text(c, m.label + when { st.endless -> "  ·  ENDLESS"; st.daily -> "  ·  DAILY"; else -> "" }, 540f, 150f, 44f, GameConfig.GOLD)
        text(c, m.title, 540f, 240f, 58f, GameConfig.WHITE)
        text(c, m.locale, 540f, 310f, 44f, GameConfig.CYAN)
        image(c, R.drawable.dispatcher_portrait, 60f, 580f, 240f, 760f)
        val y = wrap(c, m.dispatch, 270f, 620f, 750f, 36f, 0xFFDADAE6.toInt())
        // The cargo block starts at y = 800, or 20 units below the dispatch text if that runs
        // longer.
        val top = maxOf(y + 20f, 800f)
        image(c, R.drawable.dispatch_doc, 60f, top, 240f, top + 240f)
        text(c, "CARGO: " + cargo.name, 270f, top + 50f, 48f, cargo.tint, Paint.Align.LEFT)
        text(c, "BAND " + cargo.bandLabel + "C", 270f, top + 110f, 40f, GameConfig.GREEN, Paint.Align.LEFT)
        wrap(c, cargo.note, 270f, top + 165f, 750f, 32f, 0xFFBFC0CC.toInt())
        val d = GameConfig.Difficulty.values()[st.difficulty.coerceIn(0, 2)]
        // Endless runs use ENDLESS_TIME and missions their own time, each scaled by the
        // difficulty's multiplier; toInt truncates, so 90 x 1.25 = 112.5 shows as 112.
        val time = (if (st.endless) GameConfig.ENDLESS_TIME else m.missionTime) * d.timeMul
        val dist = if (st.endless) "NO FINISH" else km(m.distanceGoal) + " KM"
        text(c, "TIME ${time.toInt()} S  ·  DISTANCE $dist  ·  ${d.label}", 540f, top + 340f, 38f, GameConfig.WHITE)
        button(c, go, "GO", GameConfig.GREEN, GameConfig.DARK)
    }

    private fun drawInitials(c: Canvas, st: GameState) {
        text(c, if (st.lbDaily) "DAILY HIGH SCORE!" else "NEW HIGH SCORE!", 540f, 260f, 72f, GameConfig.GOLD)
        text(c, "${st.initialsScore}", 540f, 380f, 80f, GameConfig.WHITE)
        text(c, "ENTER YOUR INITIALS", 540f, 470f, 40f, 0xFFBFC0CC.toInt())
        for (i in 0..2) {
            button(c, initUp[i], "UP", 0xFF3C3A50.toInt())
            // The slot being edited is drawn cyan with a dark letter; the others are dark with a
            // white letter.
            panel(c, initSlot[i], if (i == st.initialSlot) GameConfig.CYAN else 0xFF24223A.toInt())
            text(c, st.initials[i].toString(), initSlot[i].centerX(), initSlot[i].centerY() + 40f, 110f, if (i == st.initialSlot) GameConfig.DARK else GameConfig.WHITE)
            button(c, initDown[i], "DOWN", 0xFF3C3A50.toInt())
        }
        button(c, initConfirm, "CONFIRM", GameConfig.GREEN, GameConfig.DARK)
    }

    private fun drawBoard(c: Canvas, st: GameState) {
        text(c, if (st.lbDaily) "DAILY BOARD" else "ALL-TIME BOARD", 540f, 180f, 70f, GameConfig.WHITE)
        if (st.board.isEmpty()) text(c, "NO SCORES YET", 540f, 400f, 44f, 0xFFBFC0CC.toInt())
        // Only the first ten entries are shown, and a row is highlighted only when its index
        // equals lbHighlightRank, so any value outside 0..9 highlights none.
        st.board.take(10).forEachIndexed { i, e ->
            val y = 280f + i * 100f
            if (i == st.lbHighlightRank) panel(c, RectF(80f, y, 1000f, y + 86f), GameConfig.BURGUNDY)
            val col = if (i == st.lbHighlightRank) GameConfig.GOLD else GameConfig.WHITE
            text(c, "${i + 1}.", 130f, y + 60f, 48f, col, Paint.Align.LEFT)
            text(c, e.initials, 300f, y + 60f, 48f, col, Paint.Align.LEFT)
            text(c, "${e.score}", 950f, y + 60f, 48f, col, Paint.Align.RIGHT)
        }
        button(c, back, "BACK", 0xFF3C3A50.toInt())
    }

    // ---- The race ----
    private var horizon = 600f
    private var baseY = 1500f

    /** Perspective scale at depth z: 1 at the player, about 1/7 at the far end (z = 1). */
    private fun scaleAt(z: Float) = 1f / (1f + 6f * z.coerceAtLeast(-0.14f))
    /**
     * z = 0 lands on baseY, while z = 1 stops one seventh of the way down from the horizon: with
     * horizon 600 and baseY 1620 that is about 745.7.
     */
    private fun yAt(z: Float) = horizon + (baseY - horizon) * scaleAt(z)
    /**
     * Copied from st.curve at the start of drawWorld, so roadX follows the current frame.
     */
    private var curveNow = 0f
    /** Road centre at depth z: the far road swings with the curve. */
    private fun roadX(z: Float): Float { val k = 1f - scaleAt(z).coerceAtMost(1f); return 540f + curveNow * 520f * k * k }
    /**
     * Lanes are 300 units apart at the player and shrink with depth; with no curve, lanes -1, 0
     * and 1 sit at x = 240, 540 and 840.
     */
    private fun laneX(lane: Float, z: Float) = roadX(z) + lane * 300f * scaleAt(z)

    private fun drawWorld(c: Canvas, st: GameState) {
        val m = st.mission
        // horizonR is the share of the screen's height that lies below the horizon.
        horizon = vh * (1f - m.horizonR); baseY = vh - 300f; curveNow = st.curve
        c.save()
        // A random offset within half the shake amount each way, taken fresh every frame. The
        // matching restore comes before the flash, so the flash never moves.
        if (st.shake > 0f) c.translate((Math.random().toFloat() - 0.5f) * st.shake, (Math.random().toFloat() - 0.5f) * st.shake)
        // Sky and backdrop.
        image(c, m.bgRes, -20f, 0f, 1100f, horizon)
        // Keeps the skyGlow colour but swaps its alpha for 0x38, a light wash over the backdrop.
        p.color = (m.skyGlow and 0xFFFFFF) or 0x38000000
        c.drawRect(-20f, 0f, 1100f, horizon, p)
        // Ground, then the road in bands from the horizon down.
        p.color = if (m.id == 2) 0xFFB08850.toInt() else 0xFF3C5A32.toInt()
        c.drawRect(-20f, horizon, 1100f, vh + 20f, p)
        // Sixty bands from the far end (z = 1) down to the player, each sized by its near edge z1.
        // The last band runs to the bottom of the page, and the extra unit on each band hides
        // seams.
        val n = 60
        for (i in 0 until n) {
            val z0 = 1f - i / n.toFloat(); val z1 = 1f - (i + 1) / n.toFloat()
            val y0 = yAt(z0); val y1 = if (i == n - 1) vh + 20f else yAt(z1) + 1f
            val half = 450f * scaleAt(z1); val cx = roadX(z1)
            // (1 + 6z) is 1 / scale, so the stripes shorten with distance; roadScroll shifts their
            // phase so they flow toward the player, and "and 1" takes the parity. For example, z1
            // = 0.5 gives 6 + 0.3 x roadScroll. Each band's kerb is 1.1 times the road's half
            // width.
            val stripe = ((1f + 6f * z1) * 1.5f + st.roadScroll * 0.3f).toInt() and 1
            p.color = if (stripe == 0) 0xFFE0E0E0.toInt() else GameConfig.RED
            c.drawRect(cx - half * 1.1f, y0, cx + half * 1.1f, y1, p)
            p.color = if (stripe == 0) 0xFF4A4A52.toInt() else 0xFF44444C.toInt()
            c.drawRect(cx - half, y0, cx + half, y1, p)
            if (stripe == 0) {
                p.color = 0xFFECECEC.toInt()
                // The lane marks are drawn only on even bands, at 300 units scaled (the offset
                // laneX gives lanes ±1), which makes them dashed.
                val off = 300f * scaleAt(z1); val mark = 6f * scaleAt(z1)
                c.drawRect(cx - off - mark, y0, cx - off + mark, y1, p); c.drawRect(cx + off - mark, y0, cx + off + mark, y1, p)
            }
        }
        // Everything on the road, sorted far to near.
        sprites.clear()
        // Traffic, pickups, hazards and signs carry their own depth.
        st.traffic.forEachIndexed { i, o -> sprites.add(floatArrayOf(o.z, 0f, i.toFloat())) }
        st.pickups.forEachIndexed { i, o -> sprites.add(floatArrayOf(o.z, 1f, i.toFloat())) }
        st.hazards.forEachIndexed { i, o -> sprites.add(floatArrayOf(o.z, 2f, i.toFloat())) }
        st.signs.forEachIndexed { i, o -> sprites.add(floatArrayOf(o.z, 3f, i.toFloat())) }
        // A rival's depth is how far it is ahead of the player divided by 2500: 1250 units ahead
        // gives z = 0.5. Rivals outside -0.12..1 are not drawn.
        st.rivals.forEachIndexed { i, o -> val z = (o.progress - st.distance) / 2500f; if (z in -0.12f..1f) sprites.add(floatArrayOf(z, 4f, i.toFloat())) }
        // Six roadside figures, evenly spaced in depth, drift closer as roadScroll grows. The
        // double mod keeps the depth in [0, 1) even when negative: k = 0 with roadScroll 10 gives
        // -0.2, which becomes 0.8.
        for (k in 0 until 6) sprites.add(floatArrayOf(((k / 6f - st.roadScroll * 0.02f) % 1f + 1f) % 1f, 5f, k.toFloat()))
        // The gate's depth falls with cpBanner: 2.4 puts it at z = 0.3, and 0 brings it to -0.1,
        // just behind the player.
        if (st.cpBanner > 0f) sprites.add(floatArrayOf(st.cpBanner / 2.4f * 0.4f - 0.1f, 6f, 0f))
        sprites.sortWith(sorter)
        for (sp in sprites) {
            // The list index is stored as a Float, which holds small whole numbers exactly.
            val z = sp[0]; val i = sp[2].toInt(); val sc = scaleAt(z); val y = yAt(z)
            when (sp[1].toInt()) {
                0 -> { val o = st.traffic[i]; sprite(c, vehicles[o.kind.mod(vehicles.size)], laneX(o.lane.toFloat(), z), y, 200f * sc) }
                1 -> { val o = st.pickups[i]
                    // Kind 1 pickups get a green halo behind them and a white-tinted icon.
                    if (o.kind == 1) { p.color = GameConfig.GREEN; c.drawCircle(laneX(o.lane.toFloat(), z), y - 70f * sc, 80f * sc, p) }
                    sprite(c, R.drawable.pickup_thermal, laneX(o.lane.toFloat(), z), y - 20f * sc, 110f * sc, if (o.kind == 1) GameConfig.WHITE else 0) }
                2 -> { val o = st.hazards[i]; sprite(c, hazardArt[o.kind.mod(hazardArt.size)], laneX(o.lane.toFloat(), z), y, 200f * sc) }
                // Signs stand at 1.9 lane widths times their side, beside the road. Type 0 is an
                // amber warning triangle; other types use the arrow image, mirrored for type 1.
                3 -> { val o = st.signs[i]; val x = laneX(o.side * 1.9f, z)
                    if (o.type == 0) {
                        path.reset(); path.moveTo(x, y - 160f * sc); path.lineTo(x + 80f * sc, y - 20f * sc); path.lineTo(x - 80f * sc, y - 20f * sc); path.close()
                        p.color = GameConfig.AMBER; c.drawPath(path, p); text(c, "!", x, y - 40f * sc, 100f * sc, GameConfig.DARK)
                    } else sprite(c, R.drawable.sign_arrow, x, y, 150f * sc, 0, o.type == 1) }
                4 -> { val o = st.rivals[i]; val x = laneX(o.lane.toFloat(), z)
                    sprite(c, R.drawable.car_sedan, x, y, 200f * sc, o.tint)
                    // The name floats above the car, and its text scale never drops below half, so
                    // far names stay readable.
                    text(c, o.name, x, y - 320f * sc, 60f * sc.coerceAtLeast(0.5f), o.tint) }
                // Even-numbered figures stand on the left at 2.2 lane widths, odd-numbered ones on
                // the right.
                5 -> sprite(c, bystanders[i % 4], laneX(if (i % 2 == 0) -2.2f else 2.2f, z), y, 70f * sc)
                6 -> sprite(c, R.drawable.checkpoint_gate, roadX(z), y - 300f * sc, 1000f * sc)
            }
        }
        // The player's van, leaning with bank.
        val px = laneX(st.playerX, 0f)
        // The boost flame is drawn before the van so it sits behind it.
        if (st.boosting > 0f) sprite(c, R.drawable.fx_boost, px, baseY + 150f, 120f)
        // Leans the van by bank x 8 degrees about its base. The restore comes before the crash
        // effect, so the burst does not tilt.
        c.save(); c.rotate(st.bank * 8f, px, baseY)
        sprite(c, R.drawable.van_player, px, baseY, 170f)
        c.restore()
        // The burst widens as crashAnim falls: 1.0 gives 120 units and 0.2 gives 360.
        if (st.crashAnim > 0f) sprite(c, R.drawable.fx_crash, px, baseY + 30f, 300f * (1.4f - st.crashAnim))
        drawWeather(c, st)
        c.restore()
        // Alpha is twice the flash value capped at 0.8, over white: flash 0.25 gives 0.5, alpha
        // 127. Infix shl and or bind left to right, so the alpha lands in the top byte.
        if (st.flash > 0f) { p.color = ((st.flash * 2f).coerceIn(0f, 0.8f) * 255).toInt() shl 24 or 0xFFFFFF; c.drawRect(0f, 0f, 1080f, vh, p) }
    }

    private fun drawWeather(c: Canvas, st: GameState) {
        // Darkness follows the clock (noon at 0.5) and deepens on night missions.
        val dark = ((abs(st.timeOfDay - 0.5f) * 2f).let { it * it } * 0.5f + if (st.mission.night) 0.3f else 0f).coerceIn(0f, 0.75f)
        p.color = (dark * 255).toInt() shl 24 or 0x0A0A28
        c.drawRect(-20f, 0f, 1100f, vh + 20f, p)
        when (st.weather) {
            Weather.RAIN -> {
                p.color = 0x889FC8FF.toInt(); p.strokeWidth = 3f
                for (k in 0 until 80) {
                    // Each streak's position comes from fixed multiples of its index plus elapsed
                    // time, wrapped around the page, so the rain scatters the same way every frame
                    // with no random numbers.
                    val x = (k * 137f + st.elapsed * 300f) % 1180f - 50f; val y = (k * 271f + st.elapsed * 1400f) % (vh + 100f) - 50f
                    c.drawLine(x, y, x - 14f, y + 50f, p)
                }
            }
            Weather.SANDSTORM -> {
                p.color = 0x58D09040; c.drawRect(-20f, 0f, 1100f, vh + 20f, p)
                p.color = 0x88E8C080.toInt(); p.strokeWidth = 4f
                // Forty sand streaks on fixed rows blow sideways at 900 units a second over an
                // orange wash.
                for (k in 0 until 40) { val y = (k * 211f) % vh; val x = (k * 97f + st.elapsed * 900f) % 1280f - 100f; c.drawLine(x, y, x + 90f, y + 8f, p) }
            }
            // Fog covers the page from the top down to halfway between the horizon and baseY,
            // hiding the far road.
            Weather.FOG -> { p.color = 0x78C8C8D0; c.drawRect(-20f, 0f, 1100f, (horizon + baseY) / 2f, p) }
            Weather.CLEAR -> {}
        }
    }

    private fun drawHud(c: Canvas, st: GameState) {
        panel(c, RectF(0f, 0f, 1080f, 400f), 0x99101018.toInt())
        // Turns red below ten seconds, the same window in which GameThread.drive raises the
        // tension audio.
        text(c, "TIME " + fmt1(st.timeLeft), 40f, 95f, 64f, if (st.timeLeft < 10f) GameConfig.RED else GameConfig.WHITE, Paint.Align.LEFT)
        text(c, "P${st.position}/${st.racers}", 700f, 95f, 64f, if (st.position == 1) GameConfig.GOLD else GameConfig.CYAN)
        button(c, pauseBtn, "II", 0xFF3C3A50.toInt())
        if (st.endless) text(c, "DISTANCE " + km(st.distance) + " KM  ·  ENDLESS", 40f, 160f, 38f, GameConfig.WHITE, Paint.Align.LEFT)
        else {
            text(c, "DISTANCE " + km(st.distance) + " / " + km(st.distanceGoal) + " KM", 40f, 160f, 38f, GameConfig.WHITE, Paint.Align.LEFT)
            // distance / distanceGoal can pass 1; bar clamps the fill.
            bar(c, 700f, 136f, 1040f, 160f, st.distance / st.distanceGoal, GameConfig.CYAN)
        }
        text(c, "SCORE ${st.score.toInt()}", 40f, 220f, 46f, GameConfig.GOLD, Paint.Align.LEFT)
        text(c, "COMBO x${st.combo}", 1040f, 220f, 46f, GameConfig.MAGENTA, Paint.Align.RIGHT)
        // Thermometer over -4..22 °C: the live safe band in green, the cargo's band outlined.
        fun tx(v: Float) = 60f + (v + 4f) / 26f * 960f
        p.color = 0xFF33304A.toInt(); c.drawRect(60f, 250f, 1020f, 290f, p)
        p.color = 0xAA48D36D.toInt(); c.drawRect(tx(st.safeLo), 250f, tx(st.safeHi), 290f, p)
        p.style = Paint.Style.STROKE; p.strokeWidth = 3f; p.color = GameConfig.WHITE
        c.drawRect(tx(st.bandLo), 246f, tx(st.bandHi), 294f, p); p.style = Paint.Style.FILL
        // Both ends of the safe band count as in band.
        val inBand = st.temp >= st.safeLo && st.temp <= st.safeHi
        p.color = if (inBand) GameConfig.WHITE else GameConfig.RED
        c.drawRect(tx(st.temp) - 6f, 240f, tx(st.temp) + 6f, 300f, p)
        text(c, String.format("%+.1f°C", st.temp), 60f, 340f, 40f, if (inBand) GameConfig.GREEN else GameConfig.RED, Paint.Align.LEFT)
        text(c, st.cargo.name + " " + st.cargo.bandLabel, 1020f, 340f, 34f, st.cargo.tint, Paint.Align.RIGHT)
        text(c, "INTEGRITY", 60f, 385f, 28f, 0xFFBFC0CC.toInt(), Paint.Align.LEFT)
        bar(c, 230f, 365f, 560f, 388f, st.integrity / 100f, if (st.integrity > 35f) GameConfig.GREEN else GameConfig.RED)
        text(c, "LIVES", 640f, 385f, 28f, 0xFFBFC0CC.toInt(), Paint.Align.LEFT)
        // Three dots: one red for each life up to three, the rest dark.
        for (i in 0 until 3) { p.color = if (i < st.lives) GameConfig.RED else 0xFF33304A.toInt(); c.drawCircle(760f + i * 50f, 376f, 16f, p) }
        // Live callouts.
        var y = 470f
        // Each callout pushes y down, so the surge, checkpoint and radio lines stack without
        // overlapping.
        if (st.surgePhase == 1) { text(c, "HEAT SURGE INCOMING", 540f, y, 54f, GameConfig.AMBER); y += 70f }
        if (st.surgePhase == 2) { text(c, "HEAT SURGE!", 540f, y, 64f, GameConfig.RED); bar(c, 340f, y + 16f, 740f, y + 30f, st.surgeIntensity, GameConfig.RED); y += 80f }
        // Endless runs show ENDLESS_TIME_BONUS; missions show CHECKPOINT_BONUS.
        if (st.cpBanner > 0f) { text(c, "CHECKPOINT  +${(if (st.endless) GameConfig.ENDLESS_TIME_BONUS else GameConfig.CHECKPOINT_BONUS).toInt()}S", 540f, y, 58f, GameConfig.GREEN); y += 70f }
        if (st.radioTimer > 0f) {
            panel(c, RectF(30f, y - 10f, 1050f, y + 150f))
            image(c, R.drawable.dispatcher_portrait, 45f, y + 5f, 175f, y + 135f)
            wrap(c, st.radio, 195f, y + 45f, 830f, 34f, GameConfig.WHITE)
        }
        // With CENTER alignment, wrap centres each line on x = 540.
        if (st.tipTimer > 0f) wrap(c, "TIP: hold a screen half to steer, PCM to cool, BOOST for speed.", 540f, vh - 700f, 960f, 38f, GameConfig.GOLD, Paint.Align.CENTER)
        var flags = "GEAR ${st.gear + 1}"
        if (st.drafting) flags += "   DRAFT x" + fmt1(st.draftMul)
        if (st.drifting) flags += "   DRIFT x" + fmt1(st.driftMul)
        text(c, flags, 540f, vh - 80f, 38f, GameConfig.WHITE)
        button(c, pcmBtn, "PCM x${st.pcmCharges}", if (st.pcmCharges > 0) 0xFF2A5C8A.toInt() else 0xFF3C3A50.toInt())
        panel(c, boostBtn, 0xFF3C3A50.toInt())
        p.color = GameConfig.AMBER
        // The amber fill rises with the boost tank over a full scale of 80: a tank of 40 fills
        // half the button.
        c.drawRect(boostBtn.left, boostBtn.bottom - boostBtn.height() * (st.boost / 80f).coerceIn(0f, 1f), boostBtn.right, boostBtn.bottom, p)
        text(c, "BOOST", boostBtn.centerX(), boostBtn.centerY() + 16f, 46f, GameConfig.WHITE)
    }

    private fun drawReady(c: Canvas, st: GameState) {
        // ceil turns 2.3 into 3, and the floor of 1 keeps 0 from showing; the number turns green
        // in the last 0.8 seconds.
        text(c, "${ceil(st.readyTimer).toInt().coerceAtLeast(1)}", 540f, vh / 2f, 260f, if (st.readyTimer <= 0.8f) GameConfig.GREEN else GameConfig.WHITE)
        // pendingLaunch 1 means a perfect launch and -1 a tap too early; any other value shows the
        // instruction.
        val hint = when (st.pendingLaunch) { 1 -> "PERFECT LAUNCH!"; -1 -> "TOO EARLY"; else -> "TAP IN THE LAST MOMENT FOR A PERFECT LAUNCH" }
        wrap(c, hint, 540f, vh / 2f + 120f, 960f, 44f, GameConfig.GOLD, Paint.Align.CENTER)
    }

    private fun drawPaused(c: Canvas) {
        panel(c, RectF(0f, 0f, 1080f, vh), 0xB0000000.toInt())
        // The title sits 80 units above the first row, so it follows the rows' mid-page position.
        text(c, "PAUSED", 540f, pauseRows[0].top - 80f, 90f, GameConfig.WHITE)
        button(c, pauseRows[0], "RESUME", GameConfig.GREEN, GameConfig.DARK)
        button(c, pauseRows[1], "RETRY", GameConfig.AMBER, GameConfig.DARK)
        button(c, pauseRows[2], "QUIT", 0xFF3C3A50.toInt())
    }

    private fun drawResult(c: Canvas, st: GameState) {
        panel(c, RectF(0f, 0f, 1080f, vh), 0xE8101018.toInt())
        val win = st.mode == Mode.WIN
        // A win, an ended endless run and a failed mission each get their own headline.
        text(c, if (win) "DELIVERED!" else if (st.endless) "RUN OVER" else "DELIVERY FAILED", 540f, 180f, 84f, if (win) GameConfig.GREEN else GameConfig.RED)
        // A failed mission shows the share of the route covered, truncated: 4200 of 6000 gives
        // 70%.
        val sub = when {
            win -> "FINISHED ${ordinal(st.position)} OF ${st.racers}"
            st.endless -> km(st.distance) + " KM COVERED"
            else -> "${(st.distance * 100f / st.distanceGoal).toInt()}% OF ROUTE COVERED"
        }
        text(c, sub, 540f, 260f, 46f, GameConfig.WHITE)
        text(c, "SCORE ${st.score.toInt()}", 540f, 370f, 80f, GameConfig.GOLD)
        var y = 450f
        for ((label, v) in listOf("DISTANCE" to st.sbDist, "NEAR MISSES" to st.sbNear, "COLD CHAIN" to st.sbChain,
            "PICKUPS" to st.sbPickup, "OVERTAKES" to st.sbOver, "DRIFTS" to st.sbDrift, "DRAFTING" to st.sbDraft,
            "TRAFFIC" to st.sbTraffic, "PODIUM" to st.sbPodium, "SURGE ACE" to st.sbSurge, "FLAWLESS" to st.sbFlawless)) {
            // Rows worth zero are skipped, and y moves down only for rows that are drawn, so the
            // list closes up.
            if (v == 0f) continue
            text(c, label, 200f, y, 36f, 0xFFBFC0CC.toInt(), Paint.Align.LEFT)
            text(c, "+${v.toInt()}", 880f, y, 36f, GameConfig.WHITE, Paint.Align.RIGHT)
            y += 42f
        }
        text(c, "MAX COMBO x${st.maxCombo}", 540f, y + 20f, 40f, GameConfig.MAGENTA)
        y += 100f
        // Stars appear only for regular missions, not endless or daily runs.
        if (!st.endless && !st.daily) {
            stars(c, st.runStars, 540f, y, 40f)
            if (st.newStars) text(c, "NEW STARS!", 820f, y + 14f, 36f, GameConfig.GOLD)
            y += 80f
        }
        val banners = ArrayList<Pair<String, Int>>()
        if (st.newBest) banners.add("NEW BEST!" to GameConfig.GOLD)
        if (st.unlockedNext) banners.add("NEXT MISSION UNLOCKED" to GameConfig.CYAN)
        if (st.flawlessBanner > 0f) banners.add("FLAWLESS MEDAL  +${GameConfig.FLAWLESS_BONUS.toInt()}" to GameConfig.GOLD)
        // The promotion banner appears only when promoTier is a valid index into the tier table.
        if (st.promoBanner > 0f && st.promoTier in CareerRank.TIERS.indices)
            banners.add("PROMOTED: " + CareerRank.TIERS[st.promoTier].name to CareerRank.TIERS[st.promoTier].color)
        for ((b, col) in banners) { text(c, b, 540f, y, 46f, col); y += 56f }
        // NEXT MISSION is drawn only after a win in a non-daily run when a higher mission id
        // exists. hitResNext tests its rectangle in any case, so whether NEXT applies is left to
        // the caller.
        val hasNext = win && st.mission.id + 1 < Missions.count && !st.daily
        if (hasNext) button(c, resNext, "NEXT MISSION", GameConfig.GREEN, GameConfig.DARK)
        button(c, resRank, "SHARE RANK", 0xFF7A2A8A.toInt())
        button(c, resBoard, "BOARD", 0xFF2A5C8A.toInt())
        button(c, resRetry, "RETRY", GameConfig.AMBER, GameConfig.DARK)
        button(c, resMenu, "MENU", 0xFF3C3A50.toInt())
    }
}
