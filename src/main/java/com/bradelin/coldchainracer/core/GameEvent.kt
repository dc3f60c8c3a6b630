/*
 * Holds an event's type code, its value, and a tier that defaults to 0.
 */
package com.bradelin.coldchainracer.core

class GameEvent(val type: Int, val value: Int, val tier: Int = 0)
