package app.lanviro.voice

// One rendered piece of audio: its sentence, its character offset in the
// text, where it starts and how many frames it lasts. Each entry of ranges
// holds a character offset relative to offset ([0]) and a frame ([1]).
class Segment(
    val sentence: Int,
    val offset: Int,
    val startFrame: Long,
    val frames: Long,
    val sampleRate: Int,
    val ranges: List<IntArray>,
)
