package com.bradelin.coldchainracer.core

/**
 * What you're hauling this run — assigned by the mission, and the reason the
 * temperature band moves. Each type nudges the band and scales fragility /
 * heat-drift.
 */
class CargoType(
    val name: String,
    val note: String,
    /** Band-low delta vs. the default 2° target. Negative = must run colder. */
    val bandLoDelta: Float,
    /** Band-high delta vs. the default 8° limit. Negative = tighter ceiling. */
    val bandHiDelta: Float,
    /** Cargo heat-drift multiplier. */
    val driftMul: Float,
    /** Fragility multiplier. */
    val fragility: Float,
    val tint: Int,
) {
    /**
     * These are computed on every read from GameConfig, so a change to SAFE_LO or SAFE_HI moves
     * every cargo band.
     */
    val bandLo: Float get() = GameConfig.SAFE_LO + bandLoDelta
    val bandHi: Float get() = GameConfig.SAFE_HI + bandHiDelta
    /**
     * toInt() truncates toward zero, so PLASMA shows "-1°…+5°".
     */
    val bandLabel: String
        get() = "%+d°…%+d°".format(bandLo.toInt(), bandHi.toInt())
}
