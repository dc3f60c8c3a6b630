package com.bradelin.coldchainracer.core

/** A road hazard at depth z in a lane, of a given kind. */
class Hazard(var z: Float, var lane: Int, val kind: Int) {
    /**
     * Starts false for each new hazard; this class never changes it.
     */
    var passed = false
}
