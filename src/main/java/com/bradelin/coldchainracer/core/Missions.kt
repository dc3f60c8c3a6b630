/*
 * Holds the campaign's fixed mission table and resolves an id to its Mission. Each leg tunes route
 * difficulty (horizon, temperature drift, top speed, traffic) and sets its own time limit,
 * distance goal, sky and briefing. Lookups go through byId, which never fails: unknown ids fall
 * back to the first leg.
 */
package com.bradelin.coldchainracer.core

import com.bradelin.coldchainracer.R

/** The four campaign legs, indexed by id. */
object Missions {
    /**
     * byId looks legs up by list position, not by the id field, so each entry's id must match its
     * index; reordering or inserting entries without renumbering would return the wrong leg.
     */
    val ALL: List<Mission> = listOf(
        Mission(
            0, "DUBAI HOSPITAL EXPRESS", "MISSION 1", "DUBAI",
            R.drawable.bg_dubai, horizonR = 0.70f, tempDrift = 0.55f, maxSpeed = 330f,
            trafficBase = 1.7f, missionTime = 50f, distanceGoal = 22_000f,
            night = false, skyGlow = 0xFF6FB0,
            dispatch = "Insulin shipment for Dubai General. Streets are warm — keep the cargo +2 to +8 and beat the clock. Go, driver."
        ),
        Mission(
            1, "AIRPORT CARGO TRANSFER", "MISSION 2", "AIRPORT",
            R.drawable.bg_airport, horizonR = 0.62f, tempDrift = 0.70f, maxSpeed = 350f,
            trafficBase = 1.52f, missionTime = 50f, distanceGoal = 24_000f,
            night = false, skyGlow = 0x66B6FF,
            dispatch = "Vaccine pallets must make the cargo flight. Apron traffic is heavy and the sun is high — don't let it warm up. Move!"
        ),
        Mission(
            2, "DESERT HEAT TRIAL", "MISSION 3", "DESERT",
            R.drawable.bg_desert, horizonR = 0.60f, tempDrift = 0.84f, maxSpeed = 360f,
            trafficBase = 1.38f, missionTime = 54f, distanceGoal = 26_000f,
            night = false, skyGlow = 0xFF8A3A,
            dispatch = "Plasma run across open desert. +50°C out there — the cargo will cook without constant cooling. Stay on the PCM."
        ),
        Mission(
            3, "EMERGENCY CLINICAL DELIVERY", "MISSION 4", "CITY NIGHT",
            R.drawable.bg_night, horizonR = 0.56f, tempDrift = 0.85f, maxSpeed = 385f,
            trafficBase = 1.22f, missionTime = 48f, distanceGoal = 26_000f,
            night = true, skyGlow = 0xC24ACC,
            dispatch = "Critical organ transport, city centre, after dark. Every second counts and the traffic is brutal. This is the one that matters."
        ),
    )

    /**
     * Out-of-range ids, negative or too large, yield ALL[0]; for example, byId(7) or byId(-1) both
     * return the Dubai leg.
     */
    fun byId(id: Int): Mission = ALL.getOrElse(id) { ALL[0] }
    /**
     * Always equals the list's size, currently 4.
     */
    val count get() = ALL.size
}
