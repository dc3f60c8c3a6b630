package com.bradelin.coldchainracer.core

/**
 * Pure rank projection: total earned XP → your current courier rank.
 * Read-only; it only maps an XP total onto the tier table.
 */
object CareerRank {

    data class Tier(val name: String, val minXp: Int, val color: Int)

    val TIERS = listOf(
        Tier("ROOKIE COURIER", 0, 0xFFBFC0CC.toInt()),
        Tier("JUNIOR DRIVER", 8_000, GameConfig.AMBER),
        Tier("ROUTE RUNNER", 22_000, GameConfig.AMBER),
        Tier("COLD-CHAIN SPECIALIST", 45_000, GameConfig.CYAN),
        Tier("SENIOR COURIER", 80_000, GameConfig.CYAN),
        Tier("ELITE DISPATCHER", 130_000, GameConfig.GREEN),
        Tier("MASTER LOGISTICIAN", 200_000, GameConfig.MAGENTA),
        Tier("COLD-CHAIN LEGEND", 300_000, GameConfig.GOLD),
    )

    fun tierIndexFor(xp: Int): Int {
        var idx = 0
        /**
         * Keeps the last tier whose minXp is reached, so TIERS must stay in ascending minXp order.
         * Any xp below 0 maps to tier 0.
         */
        for (i in TIERS.indices) if (xp >= TIERS[i].minXp) idx = i
        return idx
    }

    /** Fraction of the way to the next rank (1f at the top). */
    fun progressFor(xp: Int): Float {
        val i = tierIndexFor(xp)
        if (i >= TIERS.size - 1) return 1f
        val lo = TIERS[i].minXp
        val hi = TIERS[i + 1].minXp
        // For example, 15,000 XP is in JUNIOR DRIVER (8,000 to 22,000), so progress is 7,000 /
        // 14,000 = 0.5. The clamp covers negative XP in tier 0.
        return ((xp - lo).toFloat() / (hi - lo).toFloat()).coerceIn(0f, 1f)
    }

    /** XP remaining to the next rank (0 at the top). */
    fun xpToNext(xp: Int): Int {
        val i = tierIndexFor(xp)
        if (i >= TIERS.size - 1) return 0
        // For example, 15,000 XP leaves 22,000 − 15,000 = 7,000 to go.
        return (TIERS[i + 1].minXp - xp).coerceAtLeast(0)
    }
}
