package app.lanviro.voice

import kotlin.math.max

object Timing {
    // Largest index i with xs[i] <= v (binary search over sorted xs), or -1.
    fun lastAtOrBelow(xs: IntArray, v: Int): Int {
        var lo = 0
        var hi = xs.size - 1
        var out = -1
        while (lo <= hi) {
            // ushr keeps the midpoint correct even if lo + hi overflows.
            val mid = (lo + hi) ushr 1
            if (xs[mid] <= v) { out = mid; lo = mid + 1 } else hi = mid - 1
        }
        return out
    }

    fun startsWithin(xs: IntArray, from: Int, until: Int): Boolean {
        // The last start before until decides it. E.g. xs [0, 5, 9], from 3, until 9: index 1 (5)
        // is at least 3, so true.
        val i = lastAtOrBelow(xs, until - 1)
        return i >= 0 && xs[i] >= from
    }

    // True when a word starts inside the text and the text has at least one
    // letter or digit.
    fun showsNoRanges(wordStarts: IntArray, offset: Int, text: String): Boolean =
        startsWithin(wordStarts, offset, offset + text.length) &&
            text.codePoints().anyMatch { Character.isLetterOrDigit(it) }

    // Word playing at frameIn: the last range reached by that frame gives a
    // character offset, mapped to the word starting at or before it, but
    // never before the segment's own first word.
    fun wordAt(seg: Segment, frameIn: Long, wordStarts: IntArray, firstWord: Int): Int {
        // Word at or before the segment offset; clamped to 0 if none.
        val anchor = max(0, lastAtOrBelow(wordStarts, seg.offset))
        var seed = -1
        // Stops at the first range past frameIn.
        for (r in seg.ranges) { if (r[1] > frameIn) break; seed = r[0] }
        // No range reached yet: the segment's first word.
        if (seed < 0) return firstWord + anchor
        return firstWord + max(anchor, lastAtOrBelow(wordStarts, seg.offset + seed))
    }
}
