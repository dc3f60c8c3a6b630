package com.bradelin.coldchainracer.core

/**
 * A mission = one leg of the Cold Chain Racer campaign.
 *
 * Missions differ in theme colours, target locale, and route difficulty.
 * [distanceGoal] is the distance to cover; [missionTime] is the time allowed
 * in seconds.
 */
class Mission(
    val id: Int,
    val title: String,
    val label: String,
    val locale: String,
    val bgRes: Int,
    // route difficulty
    val horizonR: Float,
    val tempDrift: Float,
    val maxSpeed: Float,
    val trafficBase: Float,
    // objective
    val missionTime: Float,     // seconds
    val distanceGoal: Float,    // metres
    val night: Boolean,
    val skyGlow: Int,
    val dispatch: String,       // briefing line for this leg
)
