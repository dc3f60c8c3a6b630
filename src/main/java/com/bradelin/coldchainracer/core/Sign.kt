package com.bradelin.coldchainracer.core

/** Road sign at depth [z] on a given [side]; [type] selects the sign kind. */
class Sign(var z: Float, val side: Int, val type: Int)
