package app.lanviro.voice

// Picks one of two orderings for the endpoints a, b, c. Returns null when
// neither a..b nor b..c is a valid range. When only one is valid the choice
// is fixed and remembered; when both are, the remembered choice is reused
// (defaulting to a-first).
class RangeOrder {
    private var frameFirst: Boolean? = null

    fun read(a: Int, b: Int, c: Int, textLength: Int): Pair<Int, Int>? {
        // A valid range starts at 0 or later, is non-empty and ends within the text.
        val good = { x: Int, y: Int -> x >= 0 && y > x && y <= textLength }
        val startFirstFits = good(a, b)
        val frameFirstFits = good(b, c)
        val frame = when {
            startFirstFits && frameFirstFits -> frameFirst ?: false
            startFirstFits -> false
            frameFirstFits -> true
            else -> return null
        }
        // Only an unambiguous call updates the remembered choice.
        if (startFirstFits != frameFirstFits) frameFirst = frame
        return if (frame) Pair(b, a) else Pair(a, c)
    }
}
