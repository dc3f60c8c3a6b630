package com.bradelin.coldchainracer.core

/** Holds every tunable number plus shared colors. */
object GameConfig {

    // ---- Vehicle ----
    const val BASE_SPEED = 120f
    const val MAX_SPEED = 330f
    const val SPEED_RAMP = 5.5f
    const val DRIFT_STEER = 2f

    // ---- Temperature band ----
    const val SAFE_LO = 2f
    const val SAFE_HI = 8f
    /**
     * A start of 5 sits mid-band for the default 2…8 but lands on the ceiling of the PLASMA and
     * DONOR ORGAN bands.
     */
    const val START_TEMP = 5f
    const val TEMP_DRIFT = 0.55f
    const val IN_REGEN = 2f
    const val OUT_DRAIN = 6f
    const val PCM_COOL = 3f

    // ---- Drafting ----
    const val DRAFT_ZMIN = 0.16f
    const val DRAFT_ZMAX = 0.42f
    const val DRAFT_DLANE = 0.42f
    const val DRAFT_BUILD = 0.55f
    const val DRAFT_GRACE = 0.18f
    const val DRAFT_MUL_MAX = 2.2f
    const val DRAFT_MUL_RATE = 0.5f
    const val DRAFT_SCORE_RATE = 28f
    const val DRAFT_SPEED_BONUS = 70f

    // ---- Drifting ----
    const val DRIFT_ARM = 0.45f
    const val DRIFT_RATE = 70f
    const val DRIFT_SPEED = 200f
    const val DRIFT_MIN_HOLD = 0.5f    // must drift this long for the exit bonus
    const val DRIFT_EXIT_BONUS = 30f
    const val DRIFT_CURVE = 0.18f
    const val DRIFT_MUL_MAX = 3f
    const val DRIFT_MUL_RATE = 0.6f

    // ---- Scoring ----
    const val COMBO_MAX = 16
    const val FLAWLESS_BONUS = 5000f
    const val CHECKPOINT_BONUS = 14f
    const val SURGE_BONUS = 220f

    // ---- Missions ----
    const val CHECKPOINTS = 4
    const val START_LIVES = 3
    const val MISSION_TIME = 50f
    const val DISTANCE_GOAL = 22000f
    const val TRAFFIC_KINDS = 15

    // ---- Endless ----
    const val ENDLESS_MILESTONE = 2500f
    const val ENDLESS_RAMP = 0.022f
    const val ENDLESS_HEAT_RAMP = 0.01f
    const val ENDLESS_SPAWN_FLOOR = 0.38f
    const val ENDLESS_SPEED_CEIL = 1.18f
    const val ENDLESS_TIME = 45f
    const val ENDLESS_TIME_BONUS = 9f

    // ---- Surges ----
    const val SURGE_FIRST_DELAY = 14f   // grace before the first possible surge
    /**
     * A surge's warning plus spike lasts 2.2 + 4.5 = 6.7 s, which is just under the 7 s between
     * rolls.
     */
    const val SURGE_ROLL_EVERY = 7f     // seconds between surge rolls
    const val SURGE_CHANCE = 0.16f      // per-roll chance
    const val SURGE_COOLDOWN = 18f      // rest period right after a surge
    const val SURGE_TELEGRAPH = 2.2f    // warning before the surge lands
    const val SURGE_ACTIVE = 4.5f       // how long the spike lasts
    const val SURGE_RAMP = 2.6f
    const val SURGE_DRIFT_MUL = 2.4f
    const val SURGE_FX = 0.85f

    // ---- Colors ----
    const val CYAN = 0xFF38D9FF.toInt()
    /**
     * These hex literals exceed Int.MAX_VALUE and so are Long; toInt() keeps the ARGB bits as a
     * negative Int. The FF alpha keeps each color opaque.
     */
    const val AMBER = 0xFFFFB84D.toInt()
    const val GREEN = 0xFF48D36D.toInt()
    const val MAGENTA = 0xFFEC40C8.toInt()
    const val GOLD = 0xFFFFD166.toInt()
    const val WHITE = 0xFFFFFFFF.toInt()
    const val DARK = 0xFF101018.toInt()
    const val BURGUNDY = 0xFF8A0030.toInt()
    const val RED = 0xFFFF3B5C.toInt()

    // ---- Difficulty presets ----
    enum class Difficulty(
        val label: String,
        val driftMul: Float,      // temperature-drift multiplier
        val trafficMul: Float,    // traffic multiplier
        val timeMul: Float,       // multiplies each mission's time
        val pcmStart: Int,        // starting PCM charges
        val scoreMul: Float,      // multiplies all points earned
    ) {
        // For example, a 50 s time becomes 65 s on CASUAL and 42.5 s on PRO. Only PRO raises the
        // score multiplier.
        CASUAL("CASUAL", 0.75f, 1.25f, 1.3f, 3, 1.0f),
        NORMAL("NORMAL", 1.00f, 1.00f, 1.0f, 2, 1.0f),
        PRO("PRO", 1.25f, 0.80f, 0.85f, 1, 1.5f),
    }

}
