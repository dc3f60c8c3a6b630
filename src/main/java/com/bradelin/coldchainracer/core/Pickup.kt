package com.bradelin.coldchainracer.core

/** Collectible on the road; [kind] selects the pickup type. */
class Pickup(var z: Float, var lane: Int, val kind: Int = 0)
