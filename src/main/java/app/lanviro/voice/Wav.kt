package app.lanviro.voice

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.min

// Parses a RIFF/WAVE file into Pcm; null if it can't be read or is malformed.
object Wav {
    fun read(f: File): Pcm? {
        // An unreadable file yields null.
        val d = runCatching { f.readBytes() }.getOrNull() ?: return null
        // A RIFF header is "RIFF", a 4-byte size, then "WAVE".
        if (d.size < 12 || String(d, 0, 4) != "RIFF" || String(d, 8, 4) != "WAVE") return null
        val bb = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN)
        var rate = 0; var ch = 0; var bits = 0; var p = 12
        while (p + 8 <= d.size) {
            // Each chunk starts with a 4-byte id and a little-endian 4-byte size.
            val id = String(d, p, 4); val size = bb.getInt(p + 4); val body = p + 8
            // Channels at +2, rate at +4, bits per sample at +14.
            if (id == "fmt " && body + 16 <= d.size) {
                ch = bb.getShort(body + 2).toInt(); rate = bb.getInt(body + 4); bits = bb.getShort(body + 14).toInt()
            }
            // A zero or negative size reads to the end of file; a size past the end is clipped.
            if (id == "data") return if (rate > 0 && ch > 0 && bits > 0) Pcm(rate, ch, bits, d.copyOfRange(body, if (size > 0) body + min(size, d.size - body) else d.size)) else null
            // Chunks are padded to an even size.
            p = body + min(max(0, size), d.size - body) + (size and 1)
        }
        // No data chunk was found.
        return null
    }
}
