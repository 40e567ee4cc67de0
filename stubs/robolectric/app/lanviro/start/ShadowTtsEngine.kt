// Stand-in for the text-to-speech engine (another app): Robolectric's TextToSpeech, here initialized,
// with two voices, and synthesizeToFile writing a silent 16-bit mono WAV of 60 ms a character (at rate
// 1) and reporting onStart, onRangeStart word by word and onDone on the main looper. The second voice
// is a network voice that, as some engines' do, marks no ranges.
package app.lanviro.start

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech

@Implements(TextToSpeech::class)
class ShadowTtsEngine : ShadowTextToSpeech() {
  private val main = Handler(Looper.getMainLooper())
  private var rate = 1f

  @Implementation
  override fun __constructor__(c: Context?, l: TextToSpeech.OnInitListener?, engine: String?, pkg: String?, fallback: Boolean) {
    super.__constructor__(c, l, engine, pkg, fallback)
    main.post { l?.onInit(TextToSpeech.SUCCESS) }
  }

  @Implementation
  override fun getVoices(): Set<Voice> = setOf(voice("en-us-x-one", Locale.US, false), voice("de-de-x-two", Locale.GERMANY, true))

  @Implementation
  protected fun getDefaultVoice(): Voice = voices.first()

  @Implementation
  protected fun setSpeechRate(rate: Float): Int { this.rate = rate; return TextToSpeech.SUCCESS }

  @Implementation
  override fun synthesizeToFile(text: CharSequence, params: Bundle?, file: File, id: String): Int {
    val s = text.toString()
    val perChar = (RATE * 0.06f / rate).toInt()
    val bytes = s.length * perChar * 2
    file.writeBytes(
      ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + bytes).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(bytes).array(),
    )
    val l = utteranceProgressListener
    val marks = currentVoice?.isNetworkConnectionRequired != true
    main.post {
      l.onStart(id)
      if (marks) Regex("\\S+").findAll(s).forEach { l.onRangeStart(id, it.range.first, it.range.last + 1, it.range.first * perChar) }
      l.onDone(id)
    }
    return TextToSpeech.SUCCESS
  }

  private fun voice(name: String, locale: Locale, network: Boolean) =
    Voice(name, locale, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, network, setOf())

  companion object {
    const val RATE = 16000
  }
}
