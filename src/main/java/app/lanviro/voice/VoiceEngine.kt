// TEMPORARY SKELETON (to be replaced)
package app.lanviro.voice

import android.content.Context
import android.speech.tts.Voice

object VoiceEngine {
  class Sentence(val text: String, val wordStarts: IntArray, val firstWord: Int)
  sealed class Event {
    data class Word(val hash: String, val word: Int) : Event()
    data class SentenceStart(val hash: String, val index: Int) : Event()
    data class State(val hash: String, val playing: Boolean, val word: Int, val rate: Float, val wordTiming: Boolean, val wps: Float) : Event()
    data class Ended(val hash: String) : Event()
    data class Error(val hash: String, val code: String) : Event()
  }
  var hash = ""; var title = ""; var site = ""; var artwork: ByteArray? = null
  var loaded = false; var playing = false; var ended = false; var word = 0; var totalWords = 0
  fun addListener(l: (Event) -> Unit) {}
  fun removeListener(l: (Event) -> Unit) {}
  fun warmUp(context: Context, done: () -> Unit) { done() }
  fun voices(): List<Voice> = listOf()
  fun defaultLocale(): String? = null
  fun sample(voiceId: String, text: String, done: () -> Unit) { done() }
  fun load(hash: String, title: String, site: String, sentences: List<Sentence>, startWord: Int, totalWords: Int, rate: Float, wps: Float, artwork: ByteArray?, voiceId: String?, lang: String?) {}
  fun play() {}
  fun pause() {}
  fun skip(seconds: Int) {}
  fun jumpTo(word: Int) {}
  fun setRate(rate: Float, wps: Float) {}
  fun close() {}
  fun durationMs(): Long = 0
  fun positionMs(): Long = 0
}
