package com.bradelin.coldchainracer.core

/**
 * A rival racer. [progress] is the rival's own distance along the road,
 * [persona] selects its behaviour, and [t] is a movement timer.
 */
class Rival(var progress: Float, var lane: Int, var pace: Float, val tint: Int, val name: String, val persona: Int = 0) {
    /**
     * Starts false for every new rival, whatever its starting progress.
     */
    var passed = false
    var t = 0f
}
