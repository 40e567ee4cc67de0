package app.lanviro.voice

// Splits long text into pieces: prefer breaking after whitespace or
// punctuation in the second half of the piece rather than mid-word, and
// resume after the whitespace. UTF-16 indices; a hard cut never splits a
// surrogate pair.
object Pieces {
    /**
     * Exclusive end of the piece starting at from. E.g. from 0, max 10: break characters are
     * searched at indices 9 down to 5.
     */
    fun end(text: String, from: Int, max: Int): Int {
        if (text.length - from <= max) return text.length
        val hard = from + max
        val floor = from + max / 2
        for (i in (hard - 1) downTo floor) if (text[i].breaksAfter()) return i + 1
        // max > 1 keeps the piece non-empty when backing off one char.
        if (max > 1 && text[hard - 1].isHighSurrogate()) return hard - 1
        return hard
    }
    fun next(text: String, end: Int): Int {
        var i = end
        while (i < text.length && text[i].isWhitespace()) i++
        return i
    }
    private fun Char.breaksAfter() =
        isWhitespace() || category == CharCategory.OTHER_PUNCTUATION ||
            category == CharCategory.DASH_PUNCTUATION
}
