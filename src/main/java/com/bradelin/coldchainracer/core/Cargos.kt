/*
 * Holds the fixed cargo list and picks one cargo per mission. A mission's id is used directly as
 * an index, so the order of ALL decides which mission hauls which cargo. Band bounds come from the
 * deltas; for example PLASMA gives 2−3 = −1 and 8−3 = 5.
 */
package com.bradelin.coldchainracer.core

/** The four cargo types and how each mission maps to one (unknown ids fall back to the first). */
object Cargos {
    val ALL = listOf(
        CargoType(
            name = "INSULIN",
            note = "Standard vaccine-grade band. Forgiving — a good first haul.",
            bandLoDelta = 0f, bandHiDelta = 0f,
            driftMul = 1.0f, fragility = 1.0f, tint = GameConfig.CYAN,
        ),
        CargoType(
            name = "VACCINE",
            note = "Tighter ceiling, jostles easily. Don't let it climb.",
            bandLoDelta = 0f, bandHiDelta = -2f,
            driftMul = 1.05f, fragility = 1.25f, tint = GameConfig.GREEN,
        ),
        CargoType(
            name = "PLASMA",
            note = "Must stay deep-cold (-1…+5). Warms fast — ride the PCM.",
            bandLoDelta = -3f, bandHiDelta = -3f,
            driftMul = 1.15f, fragility = 1.0f, tint = GameConfig.MAGENTA,
        ),
        CargoType(
            name = "DONOR ORGAN",
            note = "Razor-thin band, extremely fragile. One bump can lose it.",
            bandLoDelta = 1f, bandHiDelta = -3f,
            driftMul = 1.1f, fragility = 1.6f, tint = GameConfig.GOLD,
        ),
    )

    /**
     * Mission id 3 gives DONOR ORGAN, whose band is 3…5. Ids of 4 or more, or negative ids, fall
     * outside ALL.indices.
     */
    fun forMission(m: Mission): CargoType =
        if (m.id in ALL.indices) ALL[m.id] else ALL[0]
}
