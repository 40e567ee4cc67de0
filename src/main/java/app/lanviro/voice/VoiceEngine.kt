/*
 * Reads a list of sentences aloud, with all of its state touched only on the main thread. load
 * sets the article and the starting word. play starts a 50 ms tick that asks TextToSpeech for the
 * next piece as a WAV file in the cache directory, appends its PCM to a byte buffer, writes that
 * buffer into one AudioTrack without blocking, and maps the track's playback head back to a
 * sentence and word through the recorded segments. Engine callbacks are reposted to the main
 * handler and matched against the current utterance id, so after halt drops the utterance, late
 * callbacks for an older piece do nothing. Nothing renders until warmUp has created the engine.
 */
package app.lanviro.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import java.io.File
import java.util.Locale

// Reads an article aloud on the main thread: TextToSpeech renders it piece
// by piece into WAV files, an AudioTrack plays them, and the playback head
// tells the sentence and word. Every change goes to the listeners.
object VoiceEngine {
    /**
     * wordStarts holds the character offset of each word within text, and firstWord is the
     * article-wide index of its first word. So sentence-local word i is article word firstWord +
     * i.
     */
    class Sentence(val text: String, val wordStarts: IntArray, val firstWord: Int)

    /**
     * Every event carries the hash of the article that was loaded when it was sent.
     */
    sealed class Event {
        data class Word(val hash: String, val word: Int) : Event()
        data class SentenceStart(val hash: String, val index: Int) : Event()
        data class State(val hash: String, val playing: Boolean, val word: Int, val rate: Float, val wordTiming: Boolean, val wps: Float) : Event()
        data class Ended(val hash: String) : Event()
        data class Error(val hash: String, val code: String) : Event()
    }

    var hash = ""; private set
    var title = ""; private set
    var site = ""; private set
    var artwork: ByteArray? = null; private set
    var loaded = false; private set
    var playing = false; private set
    var ended = false; private set
    var word = 0; private set
    /**
     * This is the upper bound for jumpTo's clamp and the basis of durationMs.
     */
    var totalWords = 0; private set

    private val main = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<(Event) -> Unit>()
    private var tts: TextToSpeech? = null
    private var ready = false
    private val waiting = mutableListOf<() -> Unit>()
    /**
     * Holds the done callbacks of sample calls the engine accepted, in call order. Each end of a
     * "sample" utterance runs and removes the oldest one.
     */
    private val samples = ArrayDeque<() -> Unit>()
    private lateinit var cache: File
    private var sentences = listOf<Sentence>()
    private var rate = 1f
    private var wps = 1f
    private var wordTiming = true
    private var voice: Voice? = null
    private val order = RangeOrder()

    // Render cursor (sentence, char offset) and the piece in synthesis.
    private var renderSentence = 0
    private var renderFrom = 0
    private var utterance: String? = null
    /**
     * This counter is incremented for each piece, so every piece gets a fresh numeric id and WAV
     * file name, and none can equal "sample".
     */
    private var count = 0
    private var pieceSentence = 0
    private var pieceFrom = 0
    private var pieceText = ""
    /**
     * Holds the word ranges reported while the current piece is synthesized, as two-element
     * arrays. The list is handed whole to that piece's Segment.
     */
    private var ranges = mutableListOf<IntArray>()

    // Playback: the track, its segments, PCM written up to at, frames queued.
    private var track: AudioTrack? = null
    private val segments = mutableListOf<Segment>()
    private var out = ByteArray(0)
    private var at = 0
    /**
     * Counts the frames of all segments so far, which is where the next segment starts on the
     * track.
     */
    private var queued = 0L
    /**
     * The sentence last announced by SentenceStart. The value -1 makes the first followed segment
     * after halt announce again.
     */
    private var shown = -1

    private val progress = object : UtteranceProgressListener() {
        override fun onStart(id: String?) = on(id) { ranges.clear() }
        override fun onRangeStart(id: String?, start: Int, end: Int, frame: Int) = on(id) {
            order.read(start, end, frame, pieceText.length)?.let { ranges += intArrayOf(it.first, it.second) }
        }
        override fun onDone(id: String?) = on(id, true) { rendered() }
        override fun onError(id: String?) = on(id, true) { fail("synth") }
        // For the current piece a stop does nothing. For a stopped "sample" utterance, the oldest
        // sample callback still runs.
        override fun onStop(id: String?, interrupted: Boolean) = on(id, true) {}
    }

    // Callbacks come on the engine's thread; only the piece in synthesis
    // counts, and a sample's end resolves the oldest sample.
    private fun on(id: String?, end: Boolean = false, f: () -> Unit) {
        // This comparison runs on the main thread, where utterance is changed, so it sees the
        // current piece id.
        main.post { if (id == utterance) f() else if (end && id == "sample") samples.removeFirstOrNull()?.invoke() }
    }

    /**
     * Runs every 50 ms while playing, in this order: render, feed, follow. The loop stops itself
     * once playing turns false through pause, fail or the end of the article.
     */
    private val tick = object : Runnable {
        override fun run() {
            render(); feed()
            if (playing) follow()
            // playing is checked again because follow may have just ended the article.
            if (playing) main.postDelayed(this, 50)
        }
    }

    fun addListener(l: (Event) -> Unit) { listeners += l }
    fun removeListener(l: (Event) -> Unit) { listeners -= l }

    fun warmUp(context: Context, done: () -> Unit) {
        // When the engine is ready, done runs at once. Otherwise it waits, and only the first
        // waiting call creates the engine.
        if (ready) return done()
        waiting += done
        if (tts != null) return
        cache = context.cacheDir
        // init is posted so that it runs on the main thread like every other state change.
        tts = TextToSpeech(context.applicationContext) { status -> main.post { init(status) } }
    }

    // A failed engine is dropped, so the next warmUp tries again.
    private fun init(status: Int) {
        // The null check covers close having dropped the engine before its init callback arrived.
        ready = status == TextToSpeech.SUCCESS && tts != null
        if (ready) tts?.setOnUtteranceProgressListener(progress)
        else { tts?.shutdown(); tts = null; emit(Event.Error(hash, "init")) }
        // The list is copied and cleared before the calls, so a callback can call warmUp again
        // without altering the list being walked.
        waiting.toList().also { waiting.clear() }.forEach { it() }
    }

    fun voices(): List<Voice> = tts?.voices.orEmpty().toList()

    fun defaultLocale(): String? = tts?.defaultVoice?.locale?.toLanguageTag()

    // done follows when the sample has been spoken (or failed).
    fun sample(voiceId: String, text: String, done: () -> Unit) {
        val t = tts ?: return done()
        voices().find { it.name == voiceId }?.let { t.setVoice(it) }
        // QUEUE_ADD lines samples up behind one another. done is queued only when the engine
        // accepted the request; otherwise it runs now.
        if (t.speak(text, TextToSpeech.QUEUE_ADD, null, "sample") == TextToSpeech.SUCCESS) samples += done else done()
    }

    fun load(
        hash: String, title: String, site: String, sentences: List<Sentence>, startWord: Int, totalWords: Int,
        rate: Float, wps: Float, artwork: ByteArray?, voiceId: String?, lang: String?,
    ) {
        // The tick is stopped before the article is replaced, so it never runs against
        // half-updated state.
        main.removeCallbacks(tick)
        this.hash = hash; this.title = title; this.site = site; this.sentences = sentences
        this.totalWords = totalWords; this.rate = rate; this.wps = wps; this.artwork = artwork
        word = startWord; loaded = true; playing = false; ended = false; wordTiming = true
        // The voice by id, else the first of the language, else the default.
        val all = voices()
        // The language match compares only the language part. So lang "en-GB" takes the first
        // voice whose locale language is "en", such as an en-US voice.
        voice = all.find { it.name == voiceId }
            ?: lang?.let { l -> all.find { it.locale.language == Locale.forLanguageTag(l).language } }
            ?: tts?.defaultVoice
        // This puts the render cursor on startWord and drops any audio from the previous article.
        halt()
    }

    fun play() {
        if (!loaded || playing) return
        playing = true; ended = false
        // track is still null before the first piece is rendered. In that case open starts it,
        // because playing is already true.
        track?.play()
        main.post(tick)
        emit(state())
    }

    fun pause() {
        if (!playing) return
        playing = false
        track?.pause()
        main.removeCallbacks(tick)
        emit(state())
    }

    /**
     * For example, with wps 2.5 and seconds -10, the target is word - 25. toInt truncates toward
     * zero, and jumpTo clamps the result.
     */
    fun skip(seconds: Int) = jumpTo(word + (seconds * wps).toInt())

    fun jumpTo(word: Int) {
        if (!loaded) return
        // The word is clamped to 0..totalWords-1. With totalWords 0 it becomes 0.
        this.word = word.coerceIn(0, maxOf(0, totalWords - 1)); ended = false
        halt()
        emit(state())
    }

    // Rendered audio is dropped, so the new rate applies from the current word.
    fun setRate(rate: Float, wps: Float) { this.rate = rate; this.wps = wps; jumpTo(word) }

    fun close() {
        main.removeCallbacks(tick)
        playing = false; ended = false; loaded = false; sentences = listOf()
        halt()
        tts?.shutdown(); tts = null; ready = false
        emit(state())
    }

    /**
     * Both values are word counts divided by words per second. For example, 1200 words at 2 wps
     * gives 600000 ms.
     */
    fun durationMs() = (totalWords * 1000 / wps).toLong()
    fun positionMs() = (word * 1000 / wps).toLong()

    private fun emit(e: Event) = listeners.toList().forEach { it(e) }
    private fun state() = Event.State(hash, playing, word, rate, wordTiming, wps)
    /**
     * playbackHeadPosition is an int that wraps as an unsigned 32-bit count. The mask keeps the
     * head non-negative and increasing past 2^31 frames.
     */
    private fun head() = (track?.playbackHeadPosition ?: 0).toLong() and 0xffffffffL

    // Drops what is rendered and puts the render cursor on the current word.
    private fun halt() {
        if (utterance != null) tts?.stop()
        utterance = null
        track?.release(); track = null
        segments.clear(); out = ByteArray(0); at = 0; queued = 0; shown = -1
        // Finds the last sentence starting at or before the word. For example, with firstWords 0,
        // 12 and 30 and word 15, this gives sentence 1. indexOfLast's -1 becomes 0.
        renderSentence = sentences.indexOfLast { it.firstWord <= word }.coerceAtLeast(0)
        // In the example above, renderFrom is wordStarts[3]. A word past the sentence's wordStarts
        // starts the sentence from offset 0.
        renderFrom = sentences.getOrNull(renderSentence)?.let { it.wordStarts.getOrElse(word - it.firstWord) { 0 } } ?: 0
    }

    private fun fail(code: String) {
        main.removeCallbacks(tick)
        playing = false
        halt()
        // Listeners receive the Error first, then the State with playing false.
        emit(Event.Error(hash, code)); emit(state())
    }

    // False once every sentence is rendered; skips empty rests.
    private fun more(): Boolean {
        // Sentences, or remaining parts, with nothing left to read are passed over. For example,
        // renderFrom 40 on a 40-character text moves to the next sentence at 0.
        while (renderSentence < sentences.size && renderFrom >= sentences[renderSentence].text.length) { renderSentence++; renderFrom = 0 }
        return renderSentence < sentences.size
    }

    // Synthesizes the next piece unless one is in synthesis or two wait to be heard.
    private fun render() {
        val t = tts ?: return
        val h = head()
        // Only one piece is in synthesis at a time. Segments whose end is still ahead of the head
        // are unheard, and two or more of them pause rendering.
        if (utterance != null || !more() || segments.count { it.startFrame + it.frames > h } >= 2) return
        val text = sentences[renderSentence].text
        // Pieces decides where this piece ends, given the engine's input limit. Pieces.next gives
        // where the following piece begins.
        val end = Pieces.end(text, renderFrom, TextToSpeech.getMaxSpeechInputLength())
        pieceSentence = renderSentence; pieceFrom = renderFrom; pieceText = text.substring(renderFrom, end)
        // The cursor moves on before synthesis, so the next render continues after this piece.
        renderFrom = Pieces.next(text, end)
        // The prefix increment makes the first id "1".
        val id = "${++count}"
        utterance = id; ranges = mutableListOf()
        voice?.let { t.setVoice(it) }
        t.setSpeechRate(rate)
        // A refused request goes through fail, which halts and reports "synth".
        if (t.synthesizeToFile(pieceText, Bundle(), File(cache, "$id.wav"), id) != TextToSpeech.SUCCESS) fail("synth")
    }

    private fun rendered() {
        // The file is named after utterance, so it is read before utterance is cleared below.
        val f = File(cache, "$utterance.wav")
        val p = Wav.read(f)
        f.delete()
        utterance = null
        // An unreadable WAV stops playback with the "audio" code.
        if (p == null) return fail("audio")
        // A piece with words but no ranges: words follow time × wps from now on.
        val s = sentences[pieceSentence]
        // Once turned off, word timing stays off for the rest of the article. Only load sets it
        // back to true, because jumpTo and setRate leave it as is.
        if (ranges.isEmpty() && wordTiming && Timing.showsNoRanges(s.wordStarts, pieceFrom, pieceText)) {
            wordTiming = false; emit(state())
        }
        // The track takes its format from the first piece. Later pieces are written into the same
        // track.
        if (track == null) track = open(p) ?: return fail("audio")
        // The segment starts at the frames queued before it, so its head offsets are relative to
        // that start.
        segments += Segment(pieceSentence, pieceFrom, queued, p.frames.toLong(), p.sampleRate, ranges)
        queued += p.frames
        // The buffer drops the prefix already written to the track and appends the new PCM, so at
        // restarts at 0.
        out = out.copyOfRange(at, out.size) + p.data; at = 0
        // Rendering again right away keeps the next piece in synthesis without waiting for the
        // tick.
        render()
    }

    private fun open(p: Pcm): AudioTrack? = runCatching {
        // The buffer holds one second of audio: sampleRate × frameBytes bytes.
        AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(p.sampleRate)
                .setChannelMask(if (p.channels == 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(if (p.bits == 8) AudioFormat.ENCODING_PCM_8BIT else AudioFormat.ENCODING_PCM_16BIT).build())
            .setBufferSizeInBytes(p.sampleRate * p.frameBytes)
            .build().also { if (playing) it.play() }
    }.getOrNull()

    // Writes without blocking; what the track can't take waits for the next tick.
    private fun feed() {
        val n = track?.write(out, at, out.size - at, AudioTrack.WRITE_NON_BLOCKING) ?: return
        // n is how many bytes the track took, which may be 0. A negative value is an error code.
        if (n < 0) fail("audio") else at += n
    }

    // The playback head gives sentence and word; past the last frame the article has ended.
    private fun follow() {
        val h = head()
        // The playing segment is the last one that has started by the head.
        segments.lastOrNull { it.startFrame <= h }?.let { seg ->
            val s = sentences[seg.sentence]
            if (seg.sentence != shown) { shown = seg.sentence; emit(Event.SentenceStart(hash, shown)) }
            // Without word timing and without ranges, the word is estimated from elapsed frames ×
            // wps from the piece's first word, capped at the sentence's last word. For example,
            // 22050 frames into a 22050 Hz segment at wps 2.5 gives that word + 2.
            val w = if (wordTiming || seg.ranges.isNotEmpty()) Timing.wordAt(seg, h - seg.startFrame, s.wordStarts, s.firstWord)
            else minOf(
                Timing.wordAt(seg, 0, s.wordStarts, s.firstWord) + ((h - seg.startFrame) * wps / seg.sampleRate).toInt(),
                s.firstWord + s.wordStarts.size - 1,
            )
            if (w != word) { word = w; emit(Event.Word(hash, w)) }
        }
        // The article has ended only when all of these hold: nothing is in synthesis, all bytes
        // are written, no text is left, and the head has passed every queued frame.
        if (utterance == null && at == out.size && !more() && h >= queued) {
            playing = false; ended = true
            halt()
            emit(state()); emit(Event.Ended(hash))
        }
    }
}
