package com.bradelin.coldchainracer.audio

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import java.util.Random
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin

/**
 * Procedural audio: SFX AND music are both synthesized PCM (no bundled audio assets).
 * music = a looping beat generated like the SFX; everything is best-effort (a playback
 * failure can't crash the caller). Separate on/off switches for SFX and music.
 */
class Audio {
    var sfxOn = true
    var musicOn = true
    private val sfx = HashMap<String, AudioTrack?>()
    /**
     * Size 3 matches trackNames; setTrack clamps indices to this range.
     */
    private val musicTracks = arrayOfNulls<AudioTrack?>(3)
    private var music: AudioTrack? = null
    var musicIndex = 0
        private set
    /** 0=SYNTH 1=OUTRUN 2=MIDNIGHT. setTrack swaps the looping beat live. */
    fun setTrack(i: Int) {
        val n = i.coerceIn(0, musicTracks.size - 1)
        // Skip only when the same index is already loaded. Otherwise the old loop is paused first
        // so two beats never play at once.
        if (n == musicIndex && music != null) return
        try { music?.pause() } catch (_: Throwable) { }
        musicIndex = n
        music = musicTracks[n]
        // startMusic() sets only base × duck; thrust and tension shaping apply on the next
        // applyMusicVolume().
        if (musicOn) startMusic()
    }
    val trackNames = arrayOf("SYNTHWAVE", "OUTRUN", "MIDNIGHT")
    private var engine: AudioTrack? = null
    private var tensionTrk: AudioTrack? = null
    private var tensionFrac = 0f
    /** Base music volume, kept quiet under the gameplay ambience. */
    private val musicBase = 0.28f
    /** Momentary duck on a crash; recovered in tension(). */
    private var musicDuck = 1f
    /** Music swells with USER THRUST (drives rate+volume directly). */
    private var musicIntensity = 0f
    private val sr = 22050
    /**
     * The fixed seed makes every noise-based buffer identical on each launch, as long as the
     * generators run in the same order.
     */
    private val rnd = Random(7)
    /** Layered road ambience (one loop per mission/region), gated by driving. */
    private val ambienceTracks = arrayOfNulls<AudioTrack?>(4)
    private var ambienceId = -1

    /**
     * Each maker catches its own failure and leaves null, so one bad sound doesn't prevent the
     * others from being built.
     */
    init {
        try {
            sfx["pickup"] = make(0.16f) { t, d -> sweep(t, 680f, 1240f) * env(t, d, 0.01f) }
            sfx["perfect"] = make(0.34f) { t, d -> (sin(523.25 * 2 * PI * t) + sin(659.25 * 2 * PI * t) + sin(784 * 2 * PI * t)).toFloat() / 3f * env(t, d, 0.01f) }
            sfx["near"] = make(0.22f) { t, d -> (noise()*0.5f + sweep(t,320f,1020f)*0.5f) * env(t, d, 0.005f) }
            sfx["crash"] = make(0.55f) { t, _ -> (noise()*0.6f + sin(68 * 2 * PI * t).toFloat()*0.7f + sin(44 * 2 * PI * t).toFloat()*0.45f) * exp(-t*5.5f) }
            sfx["hazard"] = make(0.24f) { t, d -> (sin(138 * 2 * PI * t) + sin(150 * 2 * PI * t)).toFloat() / 2f * env(t, d, 0.01f) }
            sfx["ui"] = make(0.06f) { t, d -> sin(950 * 2 * PI * t).toFloat()*env(t, d, 0.002f) }
            sfx["checkpoint"] = make(0.50f) { t, d -> (sweep(t,520f,1040f)*0.7f + sin(880 * 2 * PI * t).toFloat()*0.3f) * env(t, d, 0.01f) }
            sfx["overtake"] = make(0.36f) { t, d -> (sin(523.25 * 2 * PI * t) + sin(659.25 * 2 * PI * t) + sin(1046.5 * 2 * PI * t)).toFloat() / 3f * env(t, d, 0.008f) }
            sfx["boost"] = make(0.40f) { t, d -> (noise()*0.3f + sweep(t,240f,920f)*0.7f) * env(t, d, 0.01f) }
            sfx["alarm"] = make(0.14f) { t, d -> (sin(1320 * 2 * PI * t).toFloat()*0.8f + sin(1760 * 2 * PI * t).toFloat()*0.2f) * env(t, d, 0.004f) }
            // A bouncy 4-note "1-UP" arpeggio.
            sfx["oneup"] = make(0.50f) { t, _ ->
                val freqs = floatArrayOf(523.25f, 659.25f, 783.99f, 1046.5f) // C5 E5 G5 C6
                // Each note lasts 0.11 s; the clamp holds the top note from 0.33 s to the end.
                val idx = (t / 0.11f).toInt().coerceIn(0, freqs.size - 1)
                sin(freqs[idx] * 2 * PI * t).toFloat() * exp(-(t % 0.11f) * 6f)
            }
            // Rising win sweep.
            sfx["win"] = make(0.55f) { t, d -> sweep(t,440f,1100f)*env(t, d, 0.01f) }
            // Falling fail sweep.
            sfx["fail"] = make(0.55f) { t, d -> sweep(t,520f,150f)*env(t, d, 0.01f) }
            // Score sting: a 4-note arpeggio over the whole chord ringing, with a slow decay.
            sfx["sting"] = make(1.2f) { t, _ ->
                val notes = floatArrayOf(523.25f, 659.25f, 783.99f, 987.77f)
                // Each note lasts 0.16 s; the last note holds from 0.48 s until 1.2 s.
                val idx = (t / 0.16f).toInt().coerceIn(0, notes.size - 1)
                val ring = notes.fold(0f) { acc, f -> acc + sin(f * 2 * PI * t).toFloat() } / notes.size
                (sin(notes[idx] * 2 * PI * t).toFloat() * 0.6f + 0.4f * ring) * exp(-t * 1.6f)
            }
            // A soft celebratory CHIME.
            sfx["chime"] = make(0.5f) { t, d ->
                val f0 = if (t < 0.18f) 880f else 1318.5f   // ping then lift (two quick tones)
                (sin(f0 * 2 * PI * t).toFloat() * 0.7f +
                 sin(f0 * 2 * PI * 2 * t).toFloat() * 0.3f) * env(t, d, 0.004f)
            }
            // Gameplay music step-loops.
            musicTracks[0] = makeMusicLoop(0.30f,
                floatArrayOf(110f,110f,130.8f,130.8f,146.8f,146.8f,98f,98f,110f,110f,130.8f,130.8f,164.8f,164.8f,146.8f,146.8f),
                floatArrayOf(440f,523f,659f,523f,587f,659f,784f,659f,440f,523f,659f,523f,587f,494f,440f,392f))
            musicTracks[1] = makeMusicLoop(0.26f,
                floatArrayOf(130.8f,130.8f,196f,196f,174.6f,174.6f,146.8f,146.8f,130.8f,130.8f,196f,196f,220f,220f,174.6f,174.6f),
                floatArrayOf(523f,659f,784f,1047f,880f,784f,659f,784f,587f,698f,880f,1047f,988f,880f,784f,659f))
            musicTracks[2] = makeMusicLoop(0.36f,
                floatArrayOf(82.4f,82.4f,82.4f,98f,110f,110f,98f,82.4f,73.4f,73.4f,73.4f,82.4f,98f,98f,87.3f,82.4f),
                floatArrayOf(330f,0f,392f,0f,440f,0f,392f,330f,294f,0f,330f,0f,392f,0f,349f,330f))
            // Gear-shift sound.
            sfx["shift"] = make(0.09f) { t, d -> (sweep(t,540f,360f)*0.6f + noise()*0.25f) * env(t, d, 0.002f) }
            // Procedural tension bed, looped.
            tensionTrk = makeTensionLoop()
            // Chosen after the loops exist; if a loop failed to build, music stays null and all
            // music calls do nothing.
            music = musicTracks[musicIndex]
            engine = makeEngineLoop()
            ambienceTracks[0] = makeAmbienceDubai()
            ambienceTracks[1] = makeAmbienceAirport()
            ambienceTracks[2] = makeAmbienceDesert()
            ambienceTracks[3] = makeAmbienceNight()
        } catch (_: Throwable) { /* audio is optional — never fatal */ }
    }

    fun play(name: String) {
        if (!sfxOn) return
        // Unknown names and sounds that failed to build are silently skipped.
        val t = sfx[name] ?: return
        // Balanced mix: a base level per sound so no single effect blasts over the rest.
        val vol = when (name) {
            "crash" -> 0.65f; "overtake" -> 0.52f; "boost" -> 0.50f; "win" -> 0.55f
            "fail" -> 0.55f; "checkpoint" -> 0.52f
            "oneup" -> 0.60f; "pickup" -> 0.42f; "near" -> 0.36f
            "ui" -> 0.30f; "alarm" -> 0.40f; "shift" -> 0.30f
            else -> 0.45f
        }
        try {
            // Static tracks must be stopped and reloaded to rewind, so a repeat of the same sound
            // restarts it rather than layering a second copy. The rate goes back to normal, as
            // near() raises it for the same sound.
            t.stop(); t.reloadStaticData(); t.setPlaybackRate(sr); t.setVolume(vol); t.play()
        } catch (_: Throwable) { }
    }

    /** Map a gameplay event code to a sound; code 2 (crash) also ducks the music. */
    fun event(type: Int) {
        if (type == 2) duckMusic()
        // Codes 11 and 12 share "boost", 14 reuses "perfect", and any other code falls back to
        // "ui".
        play(
            when (type) {
                0 -> "pickup"; 1 -> "near"; 2 -> "crash"; 3 -> "perfect"; 4 -> "hazard"
                5 -> "checkpoint"; 6 -> "overtake"; 7 -> "boost"; 8 -> "alarm"; 9 -> "chime"
                10 -> "oneup"; 11 -> "boost"; 12 -> "boost"; 13 -> "shift"; 14 -> "perfect"
                else -> "ui"
            }
        )
    }

    /** Play the score sting. */
    fun sting() { play("sting") }

    /**
     * Near-miss whoosh — the pitch RISES with tier.
     */
    fun near(tier: Int) {
        if (!sfxOn) return
        val t = sfx["near"] ?: return
        try {
            t.stop(); t.reloadStaticData()
            // Tier 0 plays at 22050 Hz and tier 1 at 26019 Hz. From tier 6 up the rate clamps at
            // 44100 Hz, and low enough tiers clamp at 8000 Hz.
            t.setPlaybackRate((sr * (1.0f + 0.18f * tier)).toInt().coerceIn(8000, 44100))
            t.setVolume(0.45f)
            t.play()
        } catch (_: Throwable) { }
    }

    /** Pending gear-shift notch: brief rev DIP right after a gear shift (engine). */
    private var shiftNotch = 0f
    private val SHIFT_NOTCH_DUR = 0.14f

    /** Engine rev: pitch and volume track frac (0..1). */
    fun engine(playing: Boolean, frac: Float) {
        val e = engine ?: return
        // The notch drains by a fixed 0.016 per call, so it lasts about 9 calls (0.14 / 0.016 =
        // 8.75), not a set wall-clock time.
        if (shiftNotch > 0f) { shiftNotch = (shiftNotch - 0.016f).coerceAtLeast(0f) }
        // Notch dips the playback RATE briefly (a quick throttle-lift on the rev).
        val dip = (shiftNotch / SHIFT_NOTCH_DUR).coerceIn(0f, 1f) * 0.10f
        try {
            if (playing && sfxOn) {
                // Worked range: frac 0 gives 0.7 × 22050 = 15435 Hz and frac 1 gives 1.55 × 22050
                // = 34177 Hz. A fresh shift notch lowers the rate by a further 10%, so frac 1
                // drops to 30759 Hz.
                e.setPlaybackRate(((sr * (0.7f + 0.85f * frac.coerceIn(0f, 1f))) * (1f - dip)).toInt().coerceIn(8000, 44100))
                e.setVolume(0.16f + 0.16f * frac.coerceIn(0f, 1f))
                if (e.playState != AudioTrack.PLAYSTATE_PLAYING) e.play()
            } else {
                if (e.playState == AudioTrack.PLAYSTATE_PLAYING) e.pause()
            }
        } catch (_: Throwable) { }
    }

    /** Fire a brief engine gear-shift notch. */
    fun gearShift() { shiftNotch = SHIFT_NOTCH_DUR }

    fun startMusic() {
        if (!musicOn) return
        val m = music ?: return
        // Volume is set only when starting playback; while it is playing, applyMusicVolume() owns
        // the level.
        try { if (m.playState != AudioTrack.PLAYSTATE_PLAYING) { m.setVolume(musicBase * musicDuck); m.play() } } catch (_: Throwable) { }
    }

    fun stopMusic() {
        // The tension bed stops together with the music; ambience and engine have their own stop
        // calls.
        try { music?.pause(); tensionTrk?.pause() } catch (_: Throwable) { }
    }

    /** Pause the engine rev loop. */
    fun stopEngine() {
        try { engine?.pause() } catch (_: Throwable) { }
    }

    /**
     * TENSION: fade in a darker, low-pitched bed over the music
     * as stress grows. 0 = calm, 1 = max.
     */
    fun tension(playing: Boolean, frac: Float) {
        tensionFrac = frac.coerceIn(0f, 1f)
        // Recover the momentary duck back toward full each call (ramp up).
        if (musicDuck < 1f) musicDuck = (musicDuck + 0.04f).coerceAtMost(1f)
        val t = tensionTrk
        try {
            if (playing && musicOn) {
                // Tension bed volume runs from 0.05 when calm to 0.47 at maximum.
                t?.setVolume(0.05f + 0.42f * tensionFrac)
                if (t?.playState != AudioTrack.PLAYSTATE_PLAYING) t?.play()
            } else {
                if (t?.playState == AudioTrack.PLAYSTATE_PLAYING) t?.pause()
            }
        } catch (_: Throwable) { }
        // Duck the music under the tension bed so they never fight.
        applyMusicVolume()
    }

    /** Call each frame with the user's current thrust (0..1) to swell the music. */
    fun setIntensity(playing: Boolean, frac: Float) {
        val target = if (playing) frac.coerceIn(0f, 1f) else 0f
        // Exponential smoothing: each call moves intensity 6% of the way to the target, so thrust
        // changes swell the music gradually.
        musicIntensity += (target - musicIntensity) * 0.06f
        applyMusicVolume()
    }

    /** Music volume = base*duck*(1+0.55*thrust) — swells with thrust, then ducks. */
    private fun applyMusicVolume() {
        val m = music ?: return
        val swell = 1f + 0.55f * musicIntensity
        // At full thrust with no duck or tension this gives 0.28 × 1.55 = 0.434, under the 0.50
        // cap. Full tension scales that by 0.55, giving about 0.239.
        val mv = (musicBase * musicDuck * swell * (1f - tensionFrac * 0.45f)).coerceIn(0f, 0.50f)
        // Full intensity raises the music rate only 6%, from 22050 to 23373 Hz.
        try { if (musicOn) { m.setVolume(mv); m.setPlaybackRate((sr * (1f + 0.06f * musicIntensity)).toInt().coerceIn(8000, 44100)) } } catch (_: Throwable) { }
    }

    /** Layered road ambience gated by driving; quieted under tension. */
    fun ambience(playing: Boolean, missionId: Int) {
        val id = missionId.coerceIn(0, 3)
        try {
            if (id != ambienceId) {
                // -1 means no ambience is active, which guards the array index.
                val old = if (ambienceId in 0..3) ambienceTracks[ambienceId] else null
                if (old?.playState == AudioTrack.PLAYSTATE_PLAYING) old.pause()
                ambienceId = id
            }
            val a = ambienceTracks[id] ?: return
            if (playing && musicOn) {
                val base = when (id) { 0 -> 0.085f; 1 -> 0.075f; 2 -> 0.10f; 3 -> 0.07f; else -> 0.08f }
                // Example: region 2 at full tension plays at 0.10 × 0.5 = 0.05.
                a.setVolume((base * (1f - tensionFrac * 0.5f)).coerceIn(0f, 1f))
                if (a.playState != AudioTrack.PLAYSTATE_PLAYING) a.play()
            } else {
                if (a.playState == AudioTrack.PLAYSTATE_PLAYING) a.pause()
            }
        } catch (_: Throwable) { }
    }
    fun stopAmbience() {
        try { for (t in ambienceTracks) if (t?.playState == AudioTrack.PLAYSTATE_PLAYING) t.pause() } catch (_: Throwable) { }
        // Resetting to -1 makes the next ambience() call treat its region as new.
        ambienceId = -1
    }

    /** Instantly duck the music bed to near-silence for a moment, then recover
     *  (the recovery happens in tension()). */
    private fun duckMusic() { musicDuck = 0.12f }   // drop to 12% on a big blow, then tension() recovers

    fun setSfxEnabled(on: Boolean) { sfxOn = on }

    /** Toggle the gameplay music; turning it off stops the loops immediately. */
    fun setMusicEnabled(on: Boolean) {
        musicOn = on
        // Ambience isn't touched here; its next ambience() call checks musicOn and pauses it.
        if (on) startMusic() else stopMusic()
    }

    fun release() {
        // Sound effects are released without a stop, unlike the looping tracks.
        for (m in musicTracks) { try { m?.stop(); m?.release() } catch (_: Throwable) { } }
        try { tensionTrk?.stop(); tensionTrk?.release() } catch (_: Throwable) { }
        try { engine?.stop(); engine?.release() } catch (_: Throwable) { }
        for (t in ambienceTracks) { try { t?.stop(); t?.release() } catch (_: Throwable) { } }
        for (t in sfx.values) { try { t?.release() } catch (_: Throwable) { } }
    }

    private fun env(t: Float, d: Float, attack: Float): Float {
        // attack must be above 0. The onset ramps linearly to full over attack seconds.
        val a = min(1f, t / attack)
        // Squared release reaches exactly 0 at t = d, so each sound ends silent rather than
        // clicking.
        val rel = (1f - t / d).coerceAtLeast(0f)
        return a * rel * rel
    }
    private fun sweep(t: Float, f0: Float, f1: Float): Float {
        // The frequency reaches f1 at 0.3 s whatever the sound's length, and keeps moving past it
        // for longer sounds.
        val f = f0 + (f1 - f0) * t / 0.3f
        return sin(f * 2 * PI * t).toFloat()
    }
    /**
     * Uniform in [-1, 1), drawn from the shared seeded rnd.
     */
    private fun noise() = rnd.nextFloat() * 2 - 1f

    /** generate(t, duration) → sample in [-1,1]. */
    private fun make(dur: Float, gen: (Float, Float) -> Float): AudioTrack? = try {
        // Example: 0.16 s gives 3528 samples, written as 7056 bytes of 16-bit mono.
        val n = (sr * dur).toInt()
        val buf = ShortArray(n)
        for (i in 0 until n) {
            val t = i.toFloat() / sr
            // The 0.42 gain leaves headroom so summed partials rarely hit the clamp.
            val v = (gen(t, dur) * 0.42f).coerceIn(-1f, 1f)
            buf[i] = (v * Short.MAX_VALUE).toInt().toShort()
        }
        val track = AudioTrack(AudioManager.STREAM_MUSIC, sr, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT, buf.size * 2, AudioTrack.MODE_STATIC)
        track.write(buf, 0, buf.size)
        track
    } catch (_: Throwable) { null }

    /** A looping beat: steady bass (root notes) + a bright arpeggio lead, written as a
     *  STATIC buffer set to loop forever. 16 steps × [beat] seconds. */
    private fun makeMusicLoop(beat: Float, bass: FloatArray, arp: FloatArray): AudioTrack? = try {
        val steps = 16
        // Example: beat 0.30 gives a 4.8 s loop of 105840 samples.
        val total = steps * beat
        val n = (sr * total).toInt()
        val buf = ShortArray(n)
        for (i in 0 until n) {
            val t = i.toFloat() / sr
            // The modulo keeps step in 0..15 even if float rounding makes t / beat reach 16. Both
            // arrays need 16 entries.
            val step = (t / beat).toInt() % steps
            val st = t - step * beat                       // time within the current step
            val bEnv = (1f - st / beat).coerceAtLeast(0f)
            // The lead decays over 80% of the step and is squared, so it goes silent before the
            // next note while the bass rings the full step.
            val aEnv = (1f - st / (beat * 0.8f)).coerceAtLeast(0f)
            val b = sin(bass[step] * 2 * PI * t).toFloat() * 0.5f * bEnv
            val a = sin(arp[step] * 2 * PI * t).toFloat() * 0.22f * aEnv * aEnv
            val v = ((b + a) * 0.5f).coerceIn(-1f, 1f)
            buf[i] = (v * Short.MAX_VALUE).toInt().toShort()
        }
        val track = AudioTrack(AudioManager.STREAM_MUSIC, sr, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT, buf.size * 2, AudioTrack.MODE_STATIC)
        track.write(buf, 0, buf.size)
        // Loop count -1 repeats the whole buffer indefinitely until pause or stop.
        track.setLoopPoints(0, buf.size, -1)
        track
    } catch (_: Throwable) { null }

    /**
     * Looping tension bed: a low drone, its fifth and a pulsing overtone;
     * the loop spans 16 drone periods.
     */
    private fun makeTensionLoop(): AudioTrack? = try {
        val base = 58f              // base drone frequency (low, ominous)
        val periods = 16            // loop length in drone periods
        // 352800 / 58 truncates to 6082 samples, about 0.276 s.
        val n = (sr * periods / base).toInt()
        val buf = ShortArray(n)
        for (i in 0 until n) {
            val t = i.toFloat() / sr
            // The pulse runs at 14.5 Hz, so 16 drone periods hold exactly 4 pulse cycles.
            val beat = sin(base * 2 * PI * 0.25 * t) * 0.5 + 0.5  // pulse at a quarter of the drone frequency
            val v = (sin(base * 2 * PI * t) * 0.5
                   + sin(1.5f * base * 2 * PI * t) * 0.22   // fifth
                   + sin(4.04f * base * 2 * PI * t) * 0.1 * beat).toFloat()
            buf[i] = (v.coerceIn(-1f, 1f) * 0.6f * Short.MAX_VALUE).toInt().toShort()
        }
        val track = AudioTrack(AudioManager.STREAM_MUSIC, sr, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT, buf.size * 2, AudioTrack.MODE_STATIC)
        track.write(buf, 0, buf.size)
        track.setLoopPoints(0, buf.size, -1)
        track
    } catch (_: Throwable) { null }

    /**
     * Looping engine rev: a mid drone (fundamental + two harmonics + a little noise)
     * spanning whole base periods. Pitch is then raised by playback-rate in
     * engine() — no re-synthesis.
     */
    private fun makeEngineLoop(): AudioTrack? = try {
        val base = 75f              // fundamental rev (Hz)
        val periods = 12
        // 264600 / 75 is exactly 3528 samples (0.16 s), so the fundamental and both harmonics end
        // the loop on whole cycles.
        val n = (sr * periods / base).toInt()
        val buf = ShortArray(n)
        for (i in 0 until n) {
            val t = i.toFloat() / sr
            val v = (sin(base * 2 * PI * t) * 0.5
                   + sin(base * 2 * PI * 2 * t) * 0.25
                   + sin(base * 2 * PI * 3 * t) * 0.12
                   + noise() * 0.06).toFloat()
            buf[i] = (v.coerceIn(-1f, 1f) * 0.5f * Short.MAX_VALUE).toInt().toShort()
        }
        val track = AudioTrack(AudioManager.STREAM_MUSIC, sr, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT, buf.size * 2, AudioTrack.MODE_STATIC)
        track.write(buf, 0, buf.size)
        track.setLoopPoints(0, buf.size, -1)
        track
    } catch (_: Throwable) { null }

    /** Generic looping ambience: gen(t in s) -> sample, length = `seconds`. */
    private fun makeLoop(seconds: Float, gen: (Float) -> Float): AudioTrack? = try {
        val n = (sr * seconds).toInt()
        val buf = ShortArray(n)
        for (i in 0 until n) {
            val t = i / sr.toFloat()
            buf[i] = (gen(t).coerceIn(-1f, 1f) * 0.5f * Short.MAX_VALUE).toInt().toShort()
        }
        val track = AudioTrack(AudioManager.STREAM_MUSIC, sr, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT, buf.size * 2, AudioTrack.MODE_STATIC)
        track.write(buf, 0, buf.size)
        track.setLoopPoints(0, buf.size, -1)
        track
    } catch (_: Throwable) { null }

    // 0 DUBAI: low rumble with a slow swell + a little noise.
    private fun makeAmbienceDubai(): AudioTrack? = makeLoop(4f) { t ->
        val swell = 0.6f + 0.4f * sin(PI / 2 * t).toFloat()
        (sin(50 * 2 * PI * t).toFloat()*0.5f + sin(100 * 2 * PI * t).toFloat()*0.22f) * swell + noise()*0.07f
    }
    // 1 AIRPORT: swelling noise bed + one faint tannoy tone per loop.
    private fun makeAmbienceAirport(): AudioTrack? = makeLoop(8f) { t ->
        val hum = 0.5f + 0.5f * sin(PI / 4 * t).toFloat()
        val tan = 0.04f * (sin(624 * 2 * PI * t).toFloat() + sin(784 * 2 * PI * t).toFloat()) *
            exp(-((t-4f)*(t-4f)) * 6f)   // ping once per loop, at 4 s
        noise()*0.3f*hum + tan
    }
    // 2 DESERT: wind noise over a low two-tone drone, slow swell.
    private fun makeAmbienceDesert(): AudioTrack? = makeLoop(6f) { t ->
        val wind = 0.4f + 0.6f * (0.5f + 0.5f * sin(PI / 3 * t).toFloat())
        (sin(180 * 2 * PI * t).toFloat()*0.14f + sin(240 * 2 * PI * t).toFloat()*0.1f + noise()*0.4f) * wind
    }
    // 3 NIGHT: quiet dark hum + occasional rain tap.
    private fun makeAmbienceNight(): AudioTrack? = makeLoop(4f) { t ->
        val hum = sin(60 * 2 * PI * t).toFloat()*0.4f + sin(120 * 2 * PI * t).toFloat()*0.15f
        // About 2% of samples get a random tap, so the pattern repeats every 4 s loop.
        val rain = if (rnd.nextFloat() < 0.02f) noise()*0.5f else 0f
        hum + rain
    }
}
