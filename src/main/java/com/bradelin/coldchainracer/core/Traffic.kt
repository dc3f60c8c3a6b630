package com.bradelin.coldchainracer.core

/** A traffic car at depth [z] in a lane; [kind] selects the vehicle type. */
class Traffic(var z: Float, var lane: Int, val kind: Int) { var passed = false }
