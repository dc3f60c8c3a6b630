package com.bradelin.coldchainracer.core

import android.content.SharedPreferences

/**
 * Local top-10 high-score board.
 *
 * Stored as a single packed string per board. Format: entries joined by ';',
 * each entry `INITIALS:SCORE`  e.g. "AAA:48291;BBB:30122;CCC:12500".
 *
 * Two boards: the regular one (ALL) and the daily one (DAILY).
 * All boards keep at most [MAX] entries, sorted highest-first.
 */
object Leaderboard {

    const val MAX = 10

    data class Entry(val initials: String, val score: Int)

    private const val KEY_ALL = "lb_all"
    private const val KEY_DAILY = "lb_daily"
    private fun key(daily: Boolean) = if (daily) KEY_DAILY else KEY_ALL

    /** Load the board, best-first, silently dropping any malformed tokens. */
    fun load(prefs: SharedPreferences, daily: Boolean): List<Entry> {
        // A stored null is treated like an absent board and yields an empty list.
        val raw = prefs.getString(key(daily), "") ?: ""
        if (raw.isBlank()) return emptyList()
        return raw.split(';').mapNotNull { tok ->
            if (tok.isBlank()) return@mapNotNull null
            val p = tok.indexOf(':')
            // Rejects tokens with no colon (-1) and tokens with nothing before the colon (0).
            if (p <= 0) return@mapNotNull null
            val init = sanitize(tok.substring(0, p))
            // A score that is not a valid Int drops the whole token.
            val score = tok.substring(p + 1).toIntOrNull() ?: return@mapNotNull null
            Entry(init, score)
        }.sortedByDescending { it.score }.take(MAX)
    }

    /** Pure: serialize a list to the packed pref string. */
    fun serialize(list: List<Entry>): String =
        list.joinToString(";") { "${sanitize(it.initials)}:${it.score}" }

    /** True if [score] would place on the board (or the board isn't full yet). */
    fun qualifies(prefs: SharedPreferences, daily: Boolean, score: Int): Boolean {
        if (score <= 0) return false
        val list = load(prefs, daily)
        // The size check runs first, so last() is only reached on a full, non-empty board; a tie
        // with the lowest score does not qualify.
        return list.size < MAX || score > list.last().score
    }

    /**
     * Insert [initials]/[score], keep top-[MAX], persist, and return the
     * 0-based rank the run landed at, or -1 if it didn't make the board.
     * Exact ties with the same initials keep the earlier entry ranked higher
     * (stable sort).
     */
    fun submit(prefs: SharedPreferences, daily: Boolean, initials: String, score: Int): Int {
        val init = sanitize(initials)
        val list = load(prefs, daily).toMutableList()
        list.add(Entry(init, score))
        // The sort is stable, so the newly appended entry ranks below existing entries with the
        // same score.
        list.sortByDescending { it.score }
        val trimmed = list.take(MAX)
        // Gives -1 when the new entry was cut by the trim and no equal entry remains.
        val idx = trimmed.indexOfFirst { it.score == score && it.initials == init }
        prefs.edit().putString(key(daily), serialize(trimmed)).apply()
        return if (idx in 0 until MAX) idx else -1
    }

    /** Uppercase A–Z only, exactly 3 chars (pad with 'A', drop the rest). */
    internal fun sanitize(s: String): String {
        // Only the first three characters are kept, and non-letters become 'A', so "j2x9" becomes
        // "JAX".
        val letters = s.take(3).map { c ->
            when (c) {
                in 'A'..'Z' -> c
                in 'a'..'z' -> c.uppercaseChar()
                else -> 'A'
            }
        }
        val sb = StringBuilder()
        for (c in letters) sb.append(c)
        // Short input is padded, so "q" becomes "QAA".
        while (sb.length < 3) sb.append('A')
        return sb.toString()
    }
}
