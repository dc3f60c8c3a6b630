/*
 * Holds every mutable value of a lane-based delivery race with temperature-sensitive cargo, and
 * advances it one frame at a time through update(dt). startMission or startEndless picks the
 * mission and enters BRIEF. beginRun calls reset, which reseeds the random source, rolls the
 * weather, loads the cargo limits, clears all entities and spawns three rivals, then switches to a
 * READY countdown. When that countdown expires, update switches to PLAYING and runs boost, draft,
 * speed, steering, drift, surge and thermal logic, then spawns, moves and collides traffic,
 * pickups, hazards and signs, scores everything through award, and finally checks the win and fail
 * conditions. Feedback goes out through GameEvent records appended to events, through the radio
 * text and timer, and through the timer fields that a renderer reads.
 */
package com.bradelin.coldchainracer.core

import java.util.Random
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Mutable game state + frame update. Pure logic — no Android/Canvas dependencies.
 * Contains NO rendering: the renderer reads this and draws.
 */
@Suppress("unused")
class GameState {

    // ---------- Modes ----------
    enum class Mode { MENU, SELECT, HELP, BRIEF, SETTINGS, READY, PLAYING, PAUSED, WIN, FAIL, INITIALS, LEADERBOARD }

    /**
     * update only advances BRIEF, READY and PLAYING; in every other mode it just decays the visual
     * timers.
     */
    var mode = Mode.MENU
    /**
     * reset reads this mission's id, speed cap, traffic, time and distance fields, so it must be
     * assigned before beginRun.
     */
    var mission: Mission = Missions.ALL[0]
    /**
     * Read only through diff, which clamps it to 0..2.
     */
    var difficulty = 1          // index into GameConfig.Difficulty (default Normal)
    /**
     * reset overwrites this with Cargos.forMission(mission), so a value set before the run does
     * not carry into it.
     */
    var cargo: CargoType = Cargos.ALL[0]   // validated per run in reset() against mission level
    var musicOn = true          // user toggle
    var sfxOn = true            // user toggle
    var musicTrack = 0
    /**
     * The index is re-resolved on every access; a difficulty of 5 reads as entry 2, and -1 reads
     * as entry 0.
     */
    private val diff: GameConfig.Difficulty get() = GameConfig.Difficulty.values()[difficulty.coerceIn(0, 2)]
    // Daily-challenge
    var daily = false
    /**
     * When daily is set, reset seeds rnd with this value, so the same seed starts the same random
     * sequence.
     */
    var dailySeed = 0L
    var dailyBest = 0
    var dailyDoneToday = false

    // ---------- Pre-run ----------
    var readyTimer = 0f
    /**
     * Counts up only while in BRIEF; leaving BRIEF happens through beginRun.
     */
    var briefTimer = 0f
    /**
     * Stays 0 until readyTap records the first tap of the countdown.
     */
    var pendingLaunch = 0        // 1 = perfect launch, -1 = early tap
    var selIndex = 0
    var unlockedNext = false

    // ---------- Run ----------
    var timeLeft = GameConfig.MISSION_TIME
    var distanceGoal = GameConfig.DISTANCE_GOAL
    /**
     * reset replaces this with a fifth of the mission's distance goal.
     */
    var nextCpDist = 4400f
    var cpBanner = 0f
    /**
     * Used only in endless runs, where it marks the distance for the next time top-up.
     */
    private var nextMilestone = 0f
    var distance = 0f            // distance traveled
    /**
     * Eases toward a target each frame; crashes drop it back to BASE_SPEED.
     */
    var speed = GameConfig.BASE_SPEED  // units/sec
    var score = 0f
    var combo = 1
    var maxCombo = 1
    var best = 0
    var newBest = false
    var unlockedCount = 1        // how many missions are playable
    /**
     * missionBest[0] == 0 marks a first attempt at mission 0, which gets a tip timer and a later
     * first hazard.
     */
    val missionBest = IntArray(Missions.count)     // per-mission best score
    var promoBanner = 0f
    var promoTier = -1
    var flawlessBanner = 0f      // "FLAWLESS!" celebration timer

    // ---------- Career ----------
    var careerXp = 0
    var careerTier = 0
    val missionStars = IntArray(Missions.count)    // 0..3 stars per mission
    var runStars = 0
    var newStars = false
    var flawless = false
    var starMaskBest = 0

    // ---------- Leaderboard / initials ----------
    var lbReturnMode: Mode = Mode.MENU     // board to show after initials
    var lbDaily = false
    var initials = charArrayOf('A', 'A', 'A')
    var initialsScore = 0
    var initialSlot = 0
    var lbHighlightRank = -1
    var board: List<Leaderboard.Entry> = emptyList()

    // Controls
    var playerX = 0f             // -1..1 across the road
    var steer = 0                // -1,0,1 current input
    /**
     * Eased toward steer × 2.8 rather than set directly, so steering ramps up and down.
     */
    var steerVel = 0f
    var bank = 0f                // visual lean
    var pcmPressed = false

    // Boost (accelerator)
    var boost = 0f
    /**
     * Seconds left in the current boost; the boost also ends early when the meter empties.
     */
    var boosting = 0f
    var boostPressed = false
    /**
     * Seconds spent in the current boost; it drives boostHeatRate and is cleared when a boost
     * starts or stops.
     */
    var boostHeld = 0f
    var boostHeatRate = 0f

    // Draft
    var draftTime = 0f
    var drafting = false
    var draftMul = 1f
    /**
     * The z of the car being drafted, or 1 when there is none.
     */
    var draftZ = 1f

    // Thermal
    var temp = GameConfig.START_TEMP
    var safeLo = GameConfig.SAFE_LO
    var safeHi = GameConfig.SAFE_HI
    var integrity = 100f         // cargo health 0..100
    /**
     * The cargo's own limits; safeLo and safeHi are the current band, narrowed by hazard hits and
     * eased back toward these values.
     */
    var bandLo = GameConfig.SAFE_LO
    var bandHi = GameConfig.SAFE_HI
    var cargoDriftMul = 1f
    var cargoFragility = 1f
    /**
     * Spent one per fresh press of pcmPressed; regular pickups restore one, up to 3.
     */
    var pcmCharges = 2
    var lives = GameConfig.START_LIVES
    /**
     * Previous frame's pcmPressed, so a held button cools only once.
     */
    private var prevPcm = false

    // Damage / time
    var invuln = 0f
    /**
     * Lets update detect the frame the temperature leaves or re-enters the band.
     */
    private var wasInBand = true

    // Run effects & arrays
    var roadScroll = 0f
    /**
     * Eased toward curveTarget; it pushes the car sideways and gates drifting.
     */
    var curve = 0f
    private var curveTarget = 0f
    private var curveTimer = 0f

    var flash = 0f
    var shake = 0f
    /**
     * Set by near misses and cleared by reset.
     */
    var slowmo = 0f
    var elapsed = 0f
    var endless = false
    var endlessBest = 0

    // Run events for FX
    val events = ArrayList<GameEvent>()

    // ---------- Weather / time of day ----------
    enum class Weather { CLEAR, RAIN, SANDSTORM, FOG }
    var weather = Weather.CLEAR
    /**
     * Chosen in reset from the weather and multiplied into every frame's temperature drift.
     */
    var weatherTempMul = 1f      // multiplies tempDrift (sandstorm heat)
    /**
     * The modulo wraps it back into 0..1.
     */
    var timeOfDay = 0.2f         // 0..1 over the run

    // ---------- Entities (public for renderer) ----------
    val traffic = ArrayList<Traffic>()
    val pickups = ArrayList<Pickup>()
    val hazards = ArrayList<Hazard>()
    val signs = ArrayList<Sign>()
    val rivals = ArrayList<Rival>()

    // Race position & live standings
    var position = 1
    var racers = 1      // total racers including player

    // One-shot radio chatter
    var radio: String = ""
    /**
     * Counts down only during PLAYING; most dispatch lines fire only when it is at or below 0, so
     * they do not cut off a line still showing.
     */
    var radioTimer = 0f
    var radioDur = 3.4f     // duration of current line

    // ---------- Score breakdown ----------
    var sbDist = 0f
    var sbNear = 0f
    var sbChain = 0f
    var sbPickup = 0f
    var sbOver = 0f
    var sbDrift = 0f
    var sbDraft = 0f
    var sbTraffic = 0f
    var sbPodium = 0f
    var sbSurge = 0f
    var sbFlawless = 0f

    // Heat surge event
    var surgePhase = 0           // 0 idle, 1 warning, 2 live, 3 cooldown
    var surgeTimer = 0f
    var surgeIntensity = 0f      // 0..1 smoothed surge strength
    /**
     * Set when a surge ends clean; only reset clears it.
     */
    var surgeAce = false
    /**
     * Copy of breached taken when the surge warning starts, compared with breached when the surge
     * ends.
     */
    private var surgeBreachMark = false
    private var surgeRollTimer = 0f
    /**
     * Surges still allowed this run: 99 in endless, 1 on mission 0, 2 otherwise.
     */
    private var surgesLeft = 0

    // Rival personas + dynamic lines
    private val rivalTaunt = arrayOf(
        arrayOf("VEGA: Too slow, courier. Eat my dust.", "VEGA: Was that your best? Cute.", "VEGA: Back of the pack suits you."),
        arrayOf("ORLOV: Patience, rookie — the road decides.", "ORLOV: Still here. Still ahead.", "ORLOV: You burn hot, I run long."),
        arrayOf("KANE: I always come back.", "KANE: Feel me on your tail yet?", "KANE: The finish is mine.")
    )
    /**
     * Indexed by persona; used when the player overtakes that rival.
     */
    private val rivalGrudge = arrayOf(
        arrayOf("VEGA: Lucky line — won't happen twice.", "VEGA: Tch. Enjoy it while it lasts."),
        arrayOf("ORLOV: Clean pass. Respect.", "ORLOV: Hm. You can drive after all."),
        arrayOf("KANE: ...for now.", "KANE: Don't get comfortable up there.")
    )
    /**
     * reset chooses the line of the rival with the largest starting progress, and the READY
     * countdown plays it at launch.
     */
    private val rivalIntro = arrayOf(
        "VEGA (radio): Hope you brought your A-game, courier.",
        "ORLOV (radio): Long road ahead. We'll see who lasts.",
        "KANE (radio): The convoy's mine to lose. Catch us if you can."
    )
    private var pendingIntro = ""
    /**
     * One-shot radio flags that reset clears for each run.
     */
    private var saidLowTime = false
    private var saidFinal = false
    private var wasLeading = false

    /**
     * Countdown timers in seconds for spawning traffic, pickups, repair pickups and hazards.
     */
    private var spawnTimer = 1f
    private var pickupTimer = 1.5f
    private var repairTimer = 26f
    private var hazardTimer = 5f
    /**
     * A telegraphed hazard waits here between its warning sign and its landing.
     */
    private var pendingHazLane = 0
    private var pendingHazKind = 0
    private var pendingHazTimer = 0f
    private val rnd = Random()
    /**
     * Spaces the out-of-band alarm events 0.5 s apart.
     */
    private var alarmTimer = 0f

    /**
     * Sets the text, starts the timer and stores the full duration, overwriting any line currently
     * showing.
     */
    private fun radio(msg: String, dur: Float = 3.4f) { radio = msg; radioTimer = dur; radioDur = dur }

    /** Spawn lane that keeps at least one clear path so the road is always navigable. */
    private fun laneOcc(lane: Int): Boolean {
        for (t in traffic) if (t.z > 0.80f && t.lane == lane) return true
        for (hz in hazards) if (hz.z > 0.80f && hz.lane == lane) return true
        return false
    }
    /**
     * Example: if only lane 1 is free, it returns -1 or 0, stacking onto an already blocked lane
     * so lane 1 stays open. With two or three free lanes it picks a free one at random; with none
     * free it picks any lane.
     */
    private fun spawnLane(): Int {
        val free = (-1..1).filter { !laneOcc(it) }
        return when {
            free.size >= 2 -> free[rnd.nextInt(free.size)]      // still a choice
            free.size == 1 -> (-1..1).filter { laneOcc(it) }.let { occ -> occ[rnd.nextInt(occ.size)] }   // keep the one safe lane clear
            else -> rnd.nextInt(3) - 1
        }
    }
    /**
     * Mission 2 gives sandstorm 55% of the time, otherwise clear. Mission 3 gives fog 40%, rain
     * 15% and clear 45%. Every other mission gives rain 30%, fog 15% and clear 55%.
     */
    private fun rollWeather(): Weather {
        val r = rnd.nextFloat()
        return when (mission.id) {
            2 -> when { r < 0.55f -> Weather.SANDSTORM; else -> Weather.CLEAR }
            3 -> when { r < 0.40f -> Weather.FOG; r < 0.55f -> Weather.RAIN; else -> Weather.CLEAR }
            else -> when { r < 0.30f -> Weather.RAIN; r < 0.45f -> Weather.FOG; else -> Weather.CLEAR }
        }
    }
    private fun pick(options: Array<String>) = options[rnd.nextInt(options.size)]

    // ---------- Juice helpers ----------
    private val gearBands = floatArrayOf(0.16f, 0.34f, 0.52f, 0.70f, 0.86f)  // speed/max fraction to upshift
    var gear = 0
    /**
     * Shifting up needs the fraction to pass a threshold by this margin, and shifting down needs
     * it to fall this far below, so gears do not flicker at a boundary.
     */
    private val gearHyst = 0.025f

    /**
     * Example: starting in gear 0 at fraction 0.40, it passes 0.185 and then 0.365 and stops in
     * gear 2. From gear 2 it stays at 0.33 and drops to gear 1 only below 0.315.
     */
    private fun gearFor(frac: Float, cur: Int): Int {
        var g = cur
        while (g < gearBands.size && frac > gearBands[g] + gearHyst) g++
        while (g > 0 && frac < gearBands[g - 1] - gearHyst) g--
        return g
    }

    // ---------- Update ----------
    fun update(dt: Float) {
        // visual decay runs regardless of mode
        if (shake > 0) shake = max(0f, shake - 60f * dt)
        // The visual timers decay before the mode checks, so they settle in every mode; shake
        // drops 60 per second, so a crash's 18 clears in 0.3 s.
        if (flash > 0) flash = max(0f, flash - dt)
        if (crashAnim > 0) crashAnim = max(0f, crashAnim - dt)
        if (promoBanner > 0) promoBanner = max(0f, promoBanner - dt)
        if (flawlessBanner > 0) flawlessBanner = max(0f, flawlessBanner - dt)
        // The briefing only accumulates time; physics waits until beginRun.
        if (mode == Mode.BRIEF) { briefTimer += dt; return }
        // beginRun starts this countdown at 2.6 s.
        if (mode == Mode.READY) {
            readyTimer -= dt
            if (readyTimer <= 0f) {
                mode = Mode.PLAYING
                // Only a tap in the last 0.8 s of the countdown gives this launch boost.
                if (pendingLaunch == 1) {
                    // PERFECT LAUNCH — instant boost
                    boosting = 1.5f; boostHeld = 0f
                    boost = max(boost, 45f); shake = max(shake, 16f)
                    events.add(GameEvent(7, 0))
                    radio("DISPATCH: Perfect launch — go go go!", 2.2f)
                }
                // The rival intro is skipped after a perfect launch so it does not overwrite the
                // launch line, but it is cleared either way.
                if (pendingIntro.isNotEmpty() && pendingLaunch != 1) radio(pendingIntro, 2.8f)
                pendingIntro = ""
            }
            // The frame that switches to PLAYING does no physics.
            return
        }
        if (mode != Mode.PLAYING) return
        // Drives the speed, traffic and endless heat ramps; each crash takes 4 s back off it.
        elapsed += dt
        // Advancing 0.011 per second wraps the cycle about every 91 s.
        timeOfDay = (timeOfDay + dt * 0.011f) % 1f
        if (tipTimer > 0f) tipTimer -= dt

        // Boost (accelerator): brief speed, heavy heat
        if (boostPressed && boost > 4f && boosting <= 0f) {
            boosting = 1.2f; boostHeld = 0f
            shake = max(shake, 13f); events.add(GameEvent(7, 0))
            if (temp > safeHi - 1.5f && radioTimer <= 0f)
                radio("DISPATCH: You're hot already — that boost'll cook it. Watch the temp!", 2.6f)
        }
        if (boosting > 0f) {
            // With a 50-per-second drain, a 1.2 s boost uses up to 60 of the meter.
            boosting -= dt; boostHeld += dt; boost = max(0f, boost - 50f * dt)
            shake = max(shake, 4f)
            // The heat rate grows with the time held: 1.2 per second at the start, 2.1 after 1 s.
            boostHeatRate = (boostHeld * 0.9f + 1.2f).coerceAtMost(6f)   // escalates
            temp += boostHeatRate * dt
            if (boost <= 0f) boosting = 0f
        } else { boostHeld = 0f; boostHeatRate = 0f }
        // Draft slipstream
        updateDraft(dt)

        // Speed model — endless ramps gently past the cap (tense late-game).
        val cap = if (endless) mission.maxSpeed * GameConfig.ENDLESS_SPEED_CEIL else mission.maxSpeed
        // The target is the ramped base speed (capped), plus 130 during a boost, plus the draft
        // bonus; speed then closes dt × 4 of the gap, about 6.7% per frame at 60 fps.
        val baseTarget = min(cap, GameConfig.BASE_SPEED + elapsed * GameConfig.SPEED_RAMP)
        val target = baseTarget + (if (boosting > 0f) 130f else 0f) + (if (drafting) GameConfig.DRAFT_SPEED_BONUS else 0f)
        speed += (target - speed) * min(1f, dt * 4f)
        val vTrav = speed * dt
        distance += vTrav
        roadScroll += vTrav * 0.06f

        // gear upshift feedback
        val g = gearFor(speed / mission.maxSpeed, gear)
        // An event is emitted only on upshifts, but gear is updated on every frame.
        if (g > gear) events.add(GameEvent(13, g)); gear = g

        // Curves
        curveTimer -= dt
        // Alternates between bends and straights: a bend lasts 3.5–7 s with a magnitude of 0.6–1.2
        // on a random side, and a straight lasts 2.5–5.5 s.
        if (curveTimer <= 0f) {
            if (abs(curveTarget) < 0.05f) {
                curveTarget = (if (rnd.nextBoolean()) 1f else -1f) * (0.6f + rnd.nextFloat() * 0.6f)
                curveTimer = 3.5f + rnd.nextFloat() * 3.5f
                // advance warning so it reads as a skill turn, not a surprise dodge
                signs.add(Sign(1.0f, if (curveTarget > 0) 1 else -1, if (curveTarget < 0) 1 else 2))
            } else { curveTarget = 0f; curveTimer = 2.5f + rnd.nextFloat() * 3f }
        }
        // Eases 1.1 × dt of the way each frame, so bends build and fade over about a second.
        curve += (curveTarget - curve) * min(1f, 1.1f * dt)

        // Steering — smooth impulse + visual banking (max ±2.8/s)
        val targetVel = steer * 2.8f
        steerVel += (targetVel - steerVel) * min(1f, 10f * dt)
        playerX += steerVel * dt
        // Curve push — rain lowers grip.
        val grip = if (weather == Weather.RAIN) 1.28f else 1f
        // Example: curve 1 at full speed pushes 0.7 lane widths per second, or 0.896 in rain.
        playerX += curve * (speed / mission.maxSpeed) * dt * 0.7f * grip
        playerX = playerX.coerceIn(-1.15f, 1.15f)
        // Bank follows the normalised steering velocity, not the curve push.
        val targetBank = (steerVel / 2.8f).coerceIn(-1f, 1f)
        bank += (targetBank - bank) * min(1f, 9f * dt)

        // updateSurge runs before the thermal step, so this frame's surgeIntensity already feeds
        // this frame's drift.
        updateDrift(dt)
        updateSurge(dt)

        // Thermal — endless ramps toward a tense late-game ceiling
        val heatRamp = if (endless) (1f + elapsed * GameConfig.ENDLESS_HEAT_RAMP).coerceAtMost(2.2f) else 1f
        temp += mission.tempDrift * cargoDriftMul * diff.driftMul * weatherTempMul * heatRamp * (1f + surgeIntensity * GameConfig.SURGE_DRIFT_MUL) * dt
        // Cools only on the frame the button goes down, by 1.8 × PCM_COOL, never below safeLo.
        if (pcmPressed && !prevPcm && pcmCharges > 0) {
            pcmCharges--; temp = max(safeLo, temp - GameConfig.PCM_COOL * 1.8f); events.add(GameEvent(0, 0))
        }
        prevPcm = pcmPressed
        // The temperature is clamped to -4..22 whatever the drift, boost or hazard heat.
        temp = temp.coerceIn(-4f, 22f)

        // Band
        val inBand = temp >= safeLo && temp <= safeHi
        // breached becomes true on the first exit from the band and stays true for the rest of the
        // run.
        if (wasInBand && !inBand) {
            breached = true
            hitStop = maxOf(hitStop, 0.05f); flash = maxOf(flash, 0.10f)
            if (radioTimer <= 0f) // dynamic: name the temperature problem + fix
                radio(if (temp > safeHi) "DISPATCH: Cargo's overheating — cool it NOW." else "DISPATCH: Cargo's too cold — ease off the PCM.")
        }
        // Re-entering the band emits event kind 9 and, when the radio is free, a praise line.
        if (!wasInBand && inBand) { events.add(GameEvent(9, 0)); if (radioTimer <= 0f) radio("DISPATCH: Back in the green — good driver.", 2.4f) }
        wasInBand = inBand
        // This runs after the band messages, so a line set this frame keeps its full duration.
        if (radioTimer > 0f) radioTimer -= dt
        if (!inBand) {
            // Out of band, integrity drains and the in-band streak restarts.
            integrity -= dt * GameConfig.OUT_DRAIN; inBandTime = 0f
            alarmTimer -= dt
            if (alarmTimer <= 0f) { alarmTimer = 0.5f; events.add(GameEvent(8, 0)) }
        } else {
            alarmTimer = 0f
            // In band, integrity regenerates up to 100.
            integrity = min(100f, integrity + dt * GameConfig.IN_REGEN)
            inBandTime += dt
            // Every full 5 s in band raises combo and awards combo × 40; the example combo 3 → 4
            // pays 160 before scaling. Subtracting 5 keeps any leftover time toward the next
            // bonus.
            if (inBandTime >= 5f) { inBandTime -= 5f; combo = min(GameConfig.COMBO_MAX, combo + 1); val b = combo * 40f; sbChain += award(b); events.add(GameEvent(3, b.toInt())) }
        }
        if (invuln > 0f) invuln -= dt
        // safe band eases back toward the cargo's limits
        safeLo += (bandLo - safeLo) * min(1f, 0.18f * dt)
        safeHi += (bandHi - safeHi) * min(1f, 0.18f * dt)

        // Traffic spawn — constant pressure, lane-safe. Endless ramps tense.
        spawnTimer -= dt
        if (spawnTimer <= 0f) {
            traffic.add(Traffic(1f, spawnLane(), rnd.nextInt(GameConfig.TRAFFIC_KINDS)))
            // Normal runs use max(0.5, trafficBase × trafficMul − elapsed × 0.012): a base of 1.4
            // s at 50 s elapsed gives 0.8 s. Endless runs use their own ramp and floor.
            spawnTimer = if (endless) max(GameConfig.ENDLESS_SPAWN_FLOOR, mission.trafficBase * diff.trafficMul - elapsed * GameConfig.ENDLESS_RAMP) else max(0.5f, mission.trafficBase * diff.trafficMul - elapsed * 0.012f)
        }
        pickupTimer -= dt
        // A regular pickup spawns every 2.8–4.6 s in a random lane, without the lane-safety check.
        if (pickupTimer <= 0f) { pickups.add(Pickup(1f, rnd.nextInt(3) - 1)); pickupTimer = 2.8f + rnd.nextFloat() * 1.8f }
        // repair pickup (1–2 lives only)
        repairTimer -= dt
        if (repairTimer <= 0f) {
            // Repairs spawn only with 1–2 lives left and none already on the road; otherwise the
            // check retries in 7–13 s.
            if (lives in 1..2 && pickups.none { it.kind == 1 }) {
                pickups.add(Pickup(1f, rnd.nextInt(3) - 1, 1))
                repairTimer = 30f + rnd.nextFloat() * 20f
                if (radioTimer <= 0f) radio("DISPATCH: Spare cooler unit ahead — grab it to recover.", 2.6f)
            } else repairTimer = 7f + rnd.nextFloat() * 6f   // not eligible now, try again soon
        }
        // hazard — telegraphed warning on the target lane, then lands
        hazardTimer -= dt
        // Picks a lane now and shows a sign; side -1 covers lanes -1 and 0, and side 1 covers lane
        // 1. The hazard lands 0.6 s later.
        if (hazardTimer <= 0f) {
            pendingHazLane = spawnLane(); pendingHazKind = rnd.nextInt(3); pendingHazTimer = 0.6f
            signs.add(Sign(1f, if (pendingHazLane <= 0) -1 else 1, 0))
            hazardTimer = 4.5f + rnd.nextFloat() * 3f
        }
        if (pendingHazTimer > 0f) {
            pendingHazTimer -= dt
            if (pendingHazTimer <= 0f) hazards.add(Hazard(1f, pendingHazLane, pendingHazKind))
        }

        // Move world
        val zSpeed = 0.25f + (speed / mission.maxSpeed) * 0.95f
        // Traffic
        val it = traffic.iterator()
        // zSpeed = 0.25 + 0.95 × speed fraction, so at full speed an object spawned at z = 1
        // reaches the player in about 0.83 s.
        while (it.hasNext()) {
            val t = it.next()
            t.z -= zSpeed * dt
            val lx = abs(t.lane - playerX)
            // A crash counts when the car is within z 0..0.14 and less than half a lane away, and
            // only when not invulnerable.
            if (t.z in 0f..0.14f && invuln <= 0f && lx < 0.50f) {
                lives--; hadCrash = true; invuln = 1.6f; combo = 1
                // A crash cancels drift, draft and boost directly, so no drift exit bonus is paid.
                drifting = false; driftTime = 0f; driftArm = 0f   // crash breaks any slide
                drafting = false; draftTime = 0f; draftMul = 1f; draftZ = 1f   // drafting dies on impact
                speed = GameConfig.BASE_SPEED; boost = 0f; boosting = 0f; boostHeld = 0f; boostHeatRate = 0f
                // Taking 4 s off elapsed lowers the speed and spawn ramps after a crash.
                elapsed = max(0f, elapsed - 4f)
                shake = 18f; hitStop = 0.06f; flash = 0.10f; crashAnim = 0.45f
                events.add(GameEvent(2, 0)); it.remove()
                // The frame continues after FAIL is set; the mode only stops later frames.
                if (lives <= 0) mode = Mode.FAIL
            } else if (!t.passed && t.z < 0.10f) {
                t.passed = true
                // A near miss is a lateral gap of 0.45–0.88, and tier 2 is under 0.64. Example:
                // combo 2 → 3 at tier 2 pays 3 × 20 × 2 = 120; at tier 1 it pays 90.
                if (invuln <= 0f && lx in 0.45f..0.88f) {
                    val tier = if (lx < 0.640f) 2 else 1
                    combo = min(GameConfig.COMBO_MAX, combo + 1)
                    val b = combo * 20f * (1f + tier * 0.5f)
                    sbNear += award(b); slowmo = 0.3f + tier * 0.1f; shake = 7f + tier * 4f
                    events.add(GameEvent(1, b.toInt(), tier))
                }
            }
            // Every car left behind pays combo × 5.
            if (t.z < -0.12f) { it.remove(); sbTraffic += award(combo * 5f) }
        }
        // Pickups
        val pit = pickups.iterator()
        while (pit.hasNext()) {
            val p = pit.next(); p.z -= zSpeed * dt
            if (p.z < -0.12f) { pit.remove(); continue }
            // Pickups use a wider catch of 0.6 lane widths.
            if (p.z in 0f..0.12f && abs(p.lane - playerX) < 0.60f) {
                // A repair pickup adds a life up to 3, restores 25 integrity and pays 200.
                if (p.kind == 1) { lives = min(3, lives + 1); integrity = min(100f, integrity + 25f)
                    sbPickup += award(200f); events.add(GameEvent(10, 200))
                    if (radioTimer <= 0f) radio("DISPATCH: Backup cooler online — you're back to full. Good save.", 2.6f) }
                else { temp = max(safeLo, temp - 3f); pcmCharges = min(3, pcmCharges + 1)
                    boost = min(80f, boost + 18f); val b = combo * 60f; sbPickup += award(b); combo = min(GameConfig.COMBO_MAX, combo + 1); events.add(GameEvent(0, b.toInt())) }
                pit.remove()
            }
        }
        // Hazards
        val hit = hazards.iterator()
        while (hit.hasNext()) {
            val hz = hit.next()
            hz.z -= zSpeed * dt
            if (hz.z < -0.12f) { hit.remove(); continue }
            // A hazard is not removed on a hit; passed stops it from hitting again, and
            // invulnerability does not protect against it.
            if (!hz.passed && hz.z in 0f..0.14f && abs(hz.lane - playerX) < 0.50f) {
                hz.passed = true
                // each hit narrows the safe band (never below 2.5) and heats the cargo
                safeLo += cargoFragility * 0.55f; safeHi -= cargoFragility * 0.55f
                if (safeHi - safeLo < 2.5f) { val m = (safeLo + safeHi) / 2f; safeLo = m - 1.25f; safeHi = m + 1.25f }
                temp += cargoFragility * 1.2f
                shake = 16f; events.add(GameEvent(4, 0))
            }
        }
        // ambient signs
        val sit = signs.iterator()
        // Signs only scroll and expire; they never collide.
        while (sit.hasNext()) { val sg = sit.next(); sg.z -= zSpeed * dt; if (sg.z < -0.12f) sit.remove() }

        // Rivals — persona paces (VEGA waves, ORLOV steady, KANE closes late)
        var ahead = 0
        for (rv in rivals) {
            rv.t += dt
            val m = when (rv.persona) {
                // Persona 0 swings ±6% with a period of about 12.6 s.
                0 -> 1f + 0.06f * sin(rv.t * 0.5f)                 // wavy
                // Persona 2 starts at 0.93 and reaches the 1.10 cap after about 106 s of its own
                // time.
                2 -> (0.93f + rv.t * 0.0016f).coerceAtMost(1.10f)  // closes late
                else -> 1f
            }
            rv.progress += rv.pace * m * dt
            if (rv.progress > distance) ahead++
            if (!rv.passed && rv.progress <= distance) {
                rv.passed = true
                sbOver += award(combo * 120f)
                events.add(GameEvent(6, position - 1))
                if (radioTimer <= 0f && surgePhase == 0) radio(pick(rivalGrudge[rv.persona]), 2.2f)   // grudge line
            } else if (rv.passed && rv.progress > distance + 100f) {       // they got away after close pass → taunt
                rv.passed = false
                if (radioTimer <= 0f && surgePhase == 0) radio(pick(rivalTaunt[rv.persona]), 2.2f)
            }
        }
        position = 1 + ahead
        // wasLeading makes this announcement once per time the player takes the lead.
        if (position == 1 && !wasLeading) { wasLeading = true; if (radioTimer <= 0f) radio("DISPATCH: You've taken the lead — don't let up!") }
        if (position > 1) wasLeading = false
        if (combo > maxCombo) maxCombo = combo

        // accumulate breakdown from this frame's deltas
        sbDist += award(0.05f * vTrav)
        // Checkpoint / milestone
        if (cpBanner > 0f) cpBanner -= dt
        if (!endless) {
            // Checkpoints sit at 0.2, 0.4, 0.6 and 0.8 of the goal; the next one, at 1.0, fails
            // the G − 1 check, so there are four.
            if (distance >= nextCpDist && nextCpDist < distanceGoal - 1f) {
                timeLeft += GameConfig.CHECKPOINT_BONUS; cpBanner = 2.4f
                events.add(GameEvent(5, 14))
                nextCpDist += distanceGoal / 5f
                radio("DISPATCH: Hub reached — clock extended. Keep it moving!")
            }
        } else if (distance >= nextMilestone) {
            timeLeft += GameConfig.ENDLESS_TIME_BONUS; cpBanner = 2.4f; events.add(GameEvent(5, 9))
            nextMilestone += GameConfig.ENDLESS_MILESTONE
            radio("DISPATCH: Checkpoint — clock topped up. Keep surviving!")
        }

        // Dynamic delivery-control radio (one-shots, no spam)
        if (timeLeft > 15f) saidLowTime = false
        if (timeLeft < 10f && !saidLowTime) { saidLowTime = true; radio("DISPATCH: Ten seconds — floor it!", 2.6f) }
        if (distance > distanceGoal * 0.85f && !saidFinal && !endless) { saidFinal = true; radio("DISPATCH: Final approach — don't drop it now.") }

        // End conditions — time can never go negative
        if (integrity <= 0f) { integrity = 0f; mode = Mode.FAIL }
        timeLeft -= dt
        if (timeLeft <= 0f) { timeLeft = 0f; mode = Mode.FAIL }
        if (!endless && distance >= distanceGoal) {
            // The podium pays 3000, 1500 or 600 for places 1–3.
            val pods = when (position) { 1 -> 3000f; 2 -> 1500f; 3 -> 600f; else -> 0f }
            sbPodium += award(pods)
            mode = Mode.WIN
        }
    }

    /**
     * Scales by the difficulty's scoreMul, adds to score and returns the scaled value, so
     * breakdown fields match score.
     */
    private fun award(amount: Float): Float { val v = amount * diff.scoreMul; score += v; return v }

    // ---------- Draft slipstream ----------
    private fun updateDraft(dt: Float) {
        // While invulnerable, drafting ends at once.
        if (invuln > 0f) { endDraft(); return }
        // closest vehicle just ahead in our lane
        var bz = Float.MAX_VALUE
        // Finds the nearest car inside the draft z window and lateral limit.
        for (t in traffic) if (t.z in GameConfig.DRAFT_ZMIN..GameConfig.DRAFT_ZMAX && abs(t.lane - playerX) < GameConfig.DRAFT_DLANE) if (t.z < bz) bz = t.z
        if (bz != Float.MAX_VALUE) {
            draftZ = bz
            draftTime += dt
            if (!drafting && draftTime >= GameConfig.DRAFT_BUILD) {
                drafting = true; draftMul = 1f; events.add(GameEvent(12, 0))
            }
            if (drafting) {
                // The multiplier grows only after the build time and is capped.
                draftMul = min(GameConfig.DRAFT_MUL_MAX, 1f + (draftTime - GameConfig.DRAFT_BUILD) * GameConfig.DRAFT_MUL_RATE)
                sbDraft += award(combo * GameConfig.DRAFT_SCORE_RATE * draftMul * dt)
            }
        } else {
            // Without a car, draftTime falls to −DRAFT_GRACE before drafting ends; a 3 s draft
            // therefore keeps its bonus for 3 + DRAFT_GRACE seconds, and a car returning inside
            // that window resumes from the reduced time.
            draftTime -= dt
            if (draftTime <= -GameConfig.DRAFT_GRACE) endDraft() else draftZ = 1f
        }
    }
    private fun endDraft() { drafting = false; draftTime = 0f; draftMul = 1f; draftZ = 1f }

    // Drift / slide
    var drifting = false
    /**
     * Counts up while the drift conditions hold and falls at twice that rate when they lapse.
     */
    var driftArm = 0f      // sustain timer before slide commits
    var driftTime = 0f
    var driftScore = 0f
    var driftMul = 1f
    var inBandTime = 0f
    var breached = false
    var hadCrash = false   // any crash this run
    /**
     * Set on band breaches and crashes; reset clears it.
     */
    var hitStop = 0f
    /**
     * Counts down only during PLAYING.
     */
    var tipTimer = 0f      // first-run tip
    // crash animation timer (counts down)
    var crashAnim = 0f

    // ---------- Drift / slide ----------
    private fun updateDrift(dt: Float) {
        // Demanding slide: clearly snapping into the turn + hot speed + near full lock.
        val qualifies = abs(steerVel) > GameConfig.DRIFT_STEER && speed > GameConfig.DRIFT_SPEED && abs(curve) > GameConfig.DRIFT_CURVE && invuln <= 0f
        if (!drifting) {
            if (qualifies) {
                driftArm += dt
                // The slide commits after DRIFT_ARM seconds of meeting the conditions.
                if (driftArm >= GameConfig.DRIFT_ARM) { drifting = true; driftTime = 0f; driftScore = 0f; driftMul = 1f; events.add(GameEvent(11, 0, 0)) }
            } else driftArm = max(0f, driftArm - dt * 2f)
        } else {
            if (qualifies) {
                driftTime += dt
                // Score accrues each frame at combo × rate × a multiplier that grows with slide
                // time up to its cap.
                driftMul = min(GameConfig.DRIFT_MUL_MAX, 1f + driftTime * GameConfig.DRIFT_MUL_RATE)
                val b = award(combo * GameConfig.DRIFT_RATE * driftMul * dt); driftScore += b; sbDrift += b
            } else endDrift()
        }
    }
    /**
     * Reached only from updateDrift when the conditions lapse.
     */
    private fun endDrift() {
        if (!drifting) return
        drifting = false; driftArm = 0f
        // Slides shorter than DRIFT_MIN_HOLD end with no exit bonus and no combo.
        if (driftTime >= GameConfig.DRIFT_MIN_HOLD) {
            combo = min(GameConfig.COMBO_MAX, combo + 1)
            val exit = combo * GameConfig.DRIFT_EXIT_BONUS * driftMul
            sbDrift += award(exit)
            // The length tier is 2 above 2.2 s, 1 above 1.1 s, else 0.
            val len = if (driftTime > 2.2f) 2 else if (driftTime > 1.1f) 1 else 0
            events.add(GameEvent(11, (driftScore + exit).toInt(), len))
            if (maxCombo < combo) maxCombo = combo
        }
        driftTime = 0f; driftMul = 1f; driftScore = 0f
    }

    // ---------- Heat surge events ----------
    private fun updateSurge(dt: Float) {
        // Intensity eases toward 1 only while the surge is live, and back toward 0 in the other
        // phases.
        val tgt = if (surgePhase == 2) 1f else 0f
        surgeIntensity += (tgt - surgeIntensity) * min(1f, dt * GameConfig.SURGE_RAMP)
        when (surgePhase) {
            0 -> {                                   // idle: roll a new event
                surgeRollTimer -= dt
                if (surgeRollTimer <= 0f) {
                    surgeRollTimer = GameConfig.SURGE_ROLL_EVERY
                    // A roll happens every SURGE_ROLL_EVERY seconds; non-endless runs skip surges
                    // in their last 10% of distance, and a busy radio skips the roll.
                    if (surgesLeft > 0 && rnd.nextFloat() < GameConfig.SURGE_CHANCE && (endless || distance < distanceGoal * 0.9f) && radioTimer <= 0f) {
                        surgePhase = 1; surgeTimer = GameConfig.SURGE_TELEGRAPH; surgeBreachMark = breached
                        radio("DISPATCH: Heat surge ahead — hold the line.", 2.6f)
                        events.add(GameEvent(8, 0))
                    }
                }
            }
            1 -> {                                   // warning: short lead time
                surgeTimer -= dt
                // The budget is spent when the surge goes live, not at the warning.
                if (surgeTimer <= 0f) { surgePhase = 2; surgeTimer = GameConfig.SURGE_ACTIVE; surgesLeft-- }
            }
            2 -> {                                   // LIVE: ride it out — clean = ACE
                surgeTimer -= dt
                if (surgeTimer <= 0f) {
                    val inNow = (temp >= safeLo && temp <= safeHi)
                    // An ace needs the temperature in band at the end. Because breached never
                    // resets, a run that breached before the warning only needs that; otherwise
                    // the surge must pass with no breach.
                    if (breached == surgeBreachMark && inNow) {
                        combo = min(GameConfig.COMBO_MAX, combo + 1); val ace = award(combo * GameConfig.SURGE_BONUS); sbSurge += ace
                        surgeAce = true; events.add(GameEvent(14, ace.toInt()))
                        radio("DISPATCH: Held the line — clean through the surge. Nice.", 2.6f)
                    } else radio("DISPATCH: Surge cooked it — recover the chain.", 2.4f)
                    // The cooldown must expire before phase 0 rolls again.
                    surgePhase = 3; surgeTimer = GameConfig.SURGE_COOLDOWN
                }
            }
            else -> {                                // cooldown before next roll
                surgeTimer -= dt
                if (surgeTimer <= 0f) surgePhase = 0
            }
        }
    }

    /**
     * Not called within this class; it pays FLAWLESS_BONUS through award.
     */
    fun awardFlawlessBonus() { sbFlawless += award(GameConfig.FLAWLESS_BONUS) }

    // ---------- Lifecycle ----------
    fun startMission(m: Mission, isDaily: Boolean = false, seed: Long = 0L) {
        // Only selects the mission and shows the brief; the run state is not reset until beginRun.
        mission = m; daily = isDaily; dailySeed = seed; endless = false
        mode = Mode.BRIEF; briefTimer = 0f
    }
    /**
     * Endless runs default to the first mission's parameters.
     */
    fun startEndless(m: Mission = Missions.ALL[0]) {
        mission = m; endless = true; daily = false; dailySeed = 0L
        mode = Mode.BRIEF; briefTimer = 0f
    }

    /**
     * Ignored in READY or PLAYING so a repeated call cannot restart a running countdown or race.
     */
    fun beginRun() {
        if (mode != Mode.READY && mode != Mode.PLAYING) {
            reset(); mode = Mode.READY; readyTimer = 2.6f; pendingLaunch = 0
        }
    }
    /**
     * Only the first tap counts; within the last 0.8 s it records 1, and earlier it records −1,
     * which forfeits the perfect launch.
     */
    fun readyTap() { if (mode == Mode.READY && pendingLaunch == 0) pendingLaunch = if (readyTimer <= 0.8f) 1 else -1 }

    @Suppress("KotlinConstantConditions")
    fun reset() {
        // deterministic daily challenge — same seed → same weather + traffic
        rnd.setSeed(if (daily) dailySeed else System.nanoTime())
        weather = rollWeather()
        // Sandstorm heats faster (×1.28), and rain (×0.78) and fog (×0.94) slow the drift.
        weatherTempMul = when (weather) { Weather.SANDSTORM -> 1.28f; Weather.RAIN -> 0.78f; Weather.FOG -> 0.94f; Weather.CLEAR -> 1f }
        timeOfDay = if (mission.night) 0.80f else (0.16f + rnd.nextFloat() * 0.12f) // night or dawn
        // The tip shows only on a first non-daily attempt at mission 0.
        tipTimer = if (mission.id == 0 && missionBest[0] == 0 && !daily) 4.5f else 0f

        cargo = Cargos.forMission(mission)
        bandLo = cargo.bandLo; bandHi = cargo.bandHi
        cargoDriftMul = cargo.driftMul; cargoFragility = cargo.fragility
        nextMilestone = GameConfig.ENDLESS_MILESTONE
        // beginRun sets READY right after this call.
        mode = Mode.PLAYING
        elapsed = 0f
        timeLeft = (if (endless) GameConfig.ENDLESS_TIME else mission.missionTime) * diff.timeMul
        distanceGoal = mission.distanceGoal
        distance = 0f; speed = GameConfig.BASE_SPEED; score = 0f; combo = 1; maxCombo = 1; newBest = false
        sbDist = 0f; sbNear = 0f; sbChain = 0f; sbPickup = 0f; sbOver = 0f
        sbDrift = 0f; sbDraft = 0f; sbTraffic = 0f; sbPodium = 0f; sbSurge = 0f; sbFlawless = 0f
        gear = 0
        nextCpDist = mission.distanceGoal / 5f; cpBanner = 0f
        playerX = 0f; steer = 0; steerVel = 0f; bank = 0f
        pcmPressed = false; boost = 0f; boosting = 0f; boostPressed = false
        boostHeld = 0f; boostHeatRate = 0f
        draftTime = 0f; drafting = false; draftMul = 1f; draftZ = 1f
        // The start temperature is clamped into the cargo band, so every run starts in band.
        temp = GameConfig.START_TEMP.coerceIn(bandLo, bandHi); safeLo = bandLo; safeHi = bandHi; integrity = 100f
        pcmCharges = diff.pcmStart
        prevPcm = false
        lives = GameConfig.START_LIVES; invuln = 0f; roadScroll = 0f
        curve = 0f; curveTarget = 0f; curveTimer = 3f
        spawnTimer = 1f; pickupTimer = 1.5f
        slowmo = 0f; hitStop = 0f; flash = 0f; shake = 0f
        inBandTime = 0f; wasInBand = true
        drifting = false; driftArm = 0f; driftTime = 0f; driftScore = 0f; driftMul = 1f
        breached = false; hadCrash = false; runStars = 0; newStars = false; flawless = false; flawlessBanner = 0f
        surgePhase = 0; surgeTimer = 0f; surgeIntensity = 0f; surgeAce = false; surgeBreachMark = false
        // The first surge roll comes after SURGE_FIRST_DELAY plus 0–6 s.
        surgeRollTimer = GameConfig.SURGE_FIRST_DELAY + rnd.nextFloat() * 6f
        surgesLeft = if (endless) 99 else if (mission.id == 0) 1 else 2
        // A first attempt at mission 0 delays the first hazard to 9 s.
        hazardTimer = if (mission.id == 0 && missionBest[0] == 0) 9f else 5f
        pendingHazTimer = 0f
        repairTimer = 22f + rnd.nextFloat() * 12f
        // events is cleared too, dropping anything not yet read.
        traffic.clear(); pickups.clear(); hazards.clear(); signs.clear(); events.clear()
        // Rivals — 3 AI racers with personas (wavy / steady / late-closer)
        rivals.clear()
        // Rival pace is based on 82% of the mission's maxSpeed.
        val parPace = mission.maxSpeed * 0.82f
        val tints = intArrayOf(GameConfig.CYAN, GameConfig.AMBER, GameConfig.MAGENTA)
        val names = arrayOf("VEGA", "ORLOV", "KANE")
        val personaPace = floatArrayOf(0.985f, 0.965f, 0.945f)
        for (i in 0..2) {   // top-3 always reachable; persona spreads the pack
            // The paces come out at about 0.985, 0.971 and 0.956 of par. Start gaps are 10.5%, 7%
            // and 3.5% of the goal, in lanes −1, 0 and 1.
            val basePace = personaPace[i] * parPace * (1f + i * 0.006f)
            val startGap = mission.distanceGoal * 0.035f * (3 - i)
            rivals.add(Rival(startGap, i - 1, basePace, tints[i], names[i], i))
        }
        // The player starts last of four.
        racers = 1 + rivals.size; position = racers
        saidLowTime = false; saidFinal = false; wasLeading = false
        // The weather adds a phrase to the opening line; clear weather adds nothing.
        val wxLine = when (weather) { Weather.SANDSTORM -> " Sandstorm's up, cargo'll cook fast —"; Weather.RAIN -> " Rain's coming down, roads are slick —"; Weather.FOG -> " Heavy fog out there —"; else -> "" }
        radio("DISPATCH: Cargo loaded.$wxLine keep it +2 to +8 and chase down that convoy. Go!", 4.4f)
        // With a positive goal this picks the rival with the largest start gap (index 0); persona
        // 2 is the fallback if there are no rivals.
        pendingIntro = rivalIntro[rivals.maxByOrNull { it.progress }?.persona ?: 2]
    }

}
