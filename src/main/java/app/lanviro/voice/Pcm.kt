/*
 * Raw PCM bytes with their format; the frame count covers whole frames only, and is 0 when bytes
 * per frame works out to 0.
 */
package app.lanviro.voice

class Pcm(val sampleRate: Int, val channels: Int, val bits: Int, val data: ByteArray) {
    val frameBytes get() = channels * bits / 8
    val frames get() = if (frameBytes > 0) data.size / frameBytes else 0
}
