/*
 * Tests of the voice helpers on hand-built input: splitting text into pieces, RangeOrder's reading
 * of either argument order, finding the word for a time, and parsing WAV files written byte by
 * byte.
 */
package app.lanviro.voice

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VoiceRulesTest {
    @Test fun piecesBreakAfterSpacesAndKeepSurrogatePairs() {
        assertEquals(12, Pieces.end("short text..", 0, 20))
        // Index 9 is a space, so the cut sits at 10; next then skips the spaces at 10 and 11 to
        // reach the b at 12.
        assertEquals(10, Pieces.end("aaaaaaaaa   bbbbbbb", 0, 10))
        assertEquals(12, Pieces.next("aaaaaaaaa   bbbbbbb", 10))
        assertEquals(8, Pieces.end("abcdefg,hijklmnop", 0, 10))
        assertEquals(10, Pieces.end("abcd bcdefghijklm", 0, 10)) // a break in the first half is not taken
        // A cut at 10 would split the surrogate pair at 9 and 10, so the piece ends before it.
        assertEquals(9, Pieces.end("abcdefghi\uD83D\uDE00xyz", 0, 10))
        // From 3 with length 13 the limit is 16. The comma's break at 8 lies in the first half
        // counted from 3, so it is skipped and the piece runs to 16.
        assertEquals(16, Pieces.end("zz abcd,efghijklmnop", 3, 13)) // the half counts from the piece's start
    }

    @Test fun rangeOrderReadsEitherOrderAndRemembers() {
        val o = RangeOrder()
        assertEquals(Pair(0, 5), o.read(0, 3, 5, 14)) // both readable: start first by default
        assertEquals(Pair(4, 3840), o.read(3840, 4, 7, 14)) // frame first
        assertEquals(Pair(3, 0), o.read(0, 3, 5, 14)) // remembered
        assertEquals(Pair(4, 3840), RangeOrder().read(4, 7, 3840, 14))
        assertNull(o.read(9, 20, 30, 14))
    }

    @Test fun timingFindsTheWord() {
        val ws = intArrayOf(0, 4, 8, 12)
        val seg = Segment(0, 4, 0, 1000, 16000, listOf(intArrayOf(0, 10), intArrayOf(4, 100)))
        assertEquals(11, Timing.wordAt(seg, 5, ws, 10)) // before the first range: the piece's first word
        // 99 is still below the second range's 100, so the range at offset 0 holds; 500 passes it,
        // giving offset 4, the second word start.
        assertEquals(11, Timing.wordAt(seg, 99, ws, 10))
        assertEquals(12, Timing.wordAt(seg, 500, ws, 10))
        assertEquals(-1, Timing.lastAtOrBelow(ws, -1))
        assertTrue(Timing.showsNoRanges(ws, 4, "bbb ccc"))
        assertFalse(Timing.showsNoRanges(ws, 5, "bb"))
        assertFalse(Timing.showsNoRanges(ws, 4, "— …"))
    }

    @Test fun wavReadsChunksAndRefusesBadFiles() {
        fun wav(vararg chunks: Pair<String, ByteArray>, size: Int? = null) = File.createTempFile("voice", ".wav").apply {
            // Each chunk takes an 8-byte header plus its body, padded to even length as RIFF
            // requires; the RIFF size is left 0.
            val b = ByteBuffer.allocate(12 + chunks.sumOf { 8 + it.second.size + it.second.size % 2 }).order(ByteOrder.LITTLE_ENDIAN)
            b.put("RIFF".toByteArray()).putInt(0).put("WAVE".toByteArray())
            for ((id, body) in chunks) {
                b.put(id.toByteArray()).putInt(if (id == "data") size ?: body.size else body.size).put(body)
                if (body.size % 2 == 1) b.put(0)
            }
            writeBytes(b.array())
        }
        // PCM format 1, 2 channels, 8000 Hz, 32000 bytes per second, 4-byte frames and 16 bits, so
        // the 8 data bytes make 2 frames.
        val fmt = "fmt " to ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putShort(1).putShort(2).putInt(8000).putInt(32000).putShort(4).putShort(16).array()
        // The 3-byte LIST chunk ahead of fmt makes the reader step over a pad byte.
        val pcm = Wav.read(wav("LIST" to ByteArray(3), fmt, "data" to ByteArray(8)))!!
        assertEquals(listOf(8000, 2, 16, 2), listOf(pcm.sampleRate, pcm.channels, pcm.bits, pcm.frames))
        assertEquals(8, Wav.read(wav(fmt, "data" to ByteArray(8), size = 0))!!.data.size)
        assertEquals(8, Wav.read(wav(fmt, "data" to ByteArray(8), size = 99))!!.data.size)
        assertNull(Wav.read(wav("data" to ByteArray(8), fmt)))
        assertNull(Wav.read(wav(fmt)))
        assertNull(Wav.read(File("/nonexistent.wav")))
    }
}
