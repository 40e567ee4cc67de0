/*
 * Robolectric tests that drive the LanviroVoice module through a Phone. start builds the JSON
 * article the module reads, and the tests let time pass with !wait. They read the module's events
 * back as JSON from phone.lines, alongside the TextToSpeech shadow, VoiceService, its notification
 * and its media session.
 */
package app.lanviro.voice

import android.app.NotificationManager
import androidx.media3.session.MediaController
import app.lanviro.start.Phone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private val phone = Phone()
    /**
     * Sixty words in one sentence, word1 to word60, long enough to outlast the waits below.
     */
    private val long = (1..60).joinToString(" ") { "word$it" }

    /**
     * VoiceLog and VoiceEngine are reached by type, not through this instance, so their state is
     * reset here or it would carry into the next test.
     */
    @After fun end() { VoiceLog.enabled = false; VoiceEngine.close(); phone.close() }

    private fun call(fn: String, vararg args: Any?) = phone.call("LanviroVoice", fn, *args)

    /**
     * Each sentence carries its word start offsets and, as firstWord, the count of words before
     * it. "One two three." and "Four five six." get 0 and 3 and totalWords 6; no texts give an
     * empty list and 0.
     */
    private fun start(vararg texts: String, voiceId: String = "", lang: String = "en") {
        var first = 0
        val ss = JSONArray(texts.map { t ->
            val starts = Regex("\\S+").findAll(t).map { it.range.first }.toList()
            JSONObject().put("text", t).put("wordStarts", JSONArray(starts)).put("firstWord", first).also { first += starts.size }
        })
        call("start", JSONObject().put("hash", "h").put("title", "T").put("sentences", ss).put("startWord", 0)
            .put("totalWords", first).put("rate", 1).put("wps", 2.5).put("voiceId", voiceId).put("lang", lang).toString())
    }

    /**
     * Each matching line reads "event LanviroVoice.<name> <json>"; the JSON after the name is
     * parsed.
     */
    private fun events(name: String) =
        phone.lines.filter { it.startsWith("event LanviroVoice.$name ") }.map { JSONObject(it.substringAfter("$name ")) }

    private fun words() = events("word").map { it.getInt("word") }
    private fun state() = events("state").last()

    @Test fun warmUpAndListVoices() {
        assertTrue(call("warmUp").settled)
        val r = call("listVoices").value as Map<*, *>
        assertEquals(mapOf("id" to "de-de-x-two", "locale" to "de-DE", "name" to "German (Germany)"), (r["voices"] as List<*>)[1])
        assertEquals("en-US", r["defaultLocale"])
    }

    @Test fun sampleSpeaksWithTheVoice() {
        assertTrue(call("sample", "de-de-x-two", "Hallo").settled)
        val tts = Shadow.extract<ShadowTextToSpeech>(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals("Hallo", tts.lastSpokenText)
        assertEquals("de-de-x-two", tts.currentVoice.name)
    }

    @Test fun startReadsToTheEnd() {
        start("One two three.", "Four five six.")
        phone.run("!wait 3000")
        val order = phone.lines.filter { it.startsWith("event") }.map { it.split(' ')[1].substringAfter('.') }
        assertEquals("state sentence word word sentence word word word state ended".split(' '), order)
        // Reading starts at startWord 0, so word events cover only 1 to 5: two in the first
        // sentence, three in the second.
        assertEquals(listOf(1, 2, 3, 4, 5), words())
        assertTrue("service app.lanviro.voice.VoiceService" in phone.lines)
    }

    @Test fun pauseStopsWordsAndPlayResumes() {
        start(long)
        phone.run("!wait 1000")
        call("pause")
        val n = words().size
        phone.run("!wait 2000")
        assertEquals(n, words().size)
        call("play")
        phone.run("!wait 1000")
        assertTrue(words().size > n)
    }

    @Test fun skipAndJumpToWordMoveTheWord() {
        start(long)
        call("jumpToWord", 40)
        assertEquals(40, state().getInt("word"))
        call("skip", -10)
        // 15 matches 40 minus 10 s at the 2.5 words per second passed to start.
        assertEquals(15, state().getInt("word"))
        phone.run("!wait 1000")
        assertEquals(16, words().first())
    }

    @Test fun setRateChangesTheRate() {
        start(long)
        call("setRate", 1.5, 3.75)
        assertEquals(1.5, state().getDouble("rate"), 0.0)
        assertEquals(3.75, state().getDouble("wps"), 0.0)
    }

    @Test fun closeStopsTheService() {
        start(long)
        call("close")
        assertTrue("service stopped app.lanviro.voice.VoiceService" in phone.lines)
        assertFalse(VoiceEngine.loaded)
    }

    @Test fun mediaSessionControlsTheEngine() {
        start(long)
        val session = (phone.services.values.single().get() as VoiceService).sessions.single()
        val nm = phone.app.getSystemService(NotificationManager::class.java)
        val icon = phone.app.resources.getIdentifier("lanviro_notification", "drawable", phone.app.packageName)
        // getIdentifier gives 0 for a missing resource, so the drawable must exist before it is
        // matched to a posted notification's small icon.
        assertTrue(icon != 0 && shadowOf(nm).allNotifications.any { it.smallIcon.resId == icon })
        val future = MediaController.Builder(phone.app, session.token).buildAsync()
        // Lets the controller connect before future.get().
        phone.settle()
        val c = future.get()
        c.pause(); phone.settle()
        assertFalse(VoiceEngine.playing)
        c.play(); phone.settle()
        assertTrue(VoiceEngine.playing)
        c.seekForward(); phone.settle()
        assertEquals(37, VoiceEngine.word)
        c.seekBack(); phone.settle()
        assertEquals(0, VoiceEngine.word)
        c.release()
    }

    @Test fun logShowsTheServiceLines() {
        call("setLogging", true)
        start(long)
        call("close")
        val log = call("readLog").value as String
        // log is passed as the message, so a failure shows the whole log.
        assertTrue(log, "service started word=0/60 playing=true" in log && "service stopped" in log)
        call("clearLog")
        assertEquals("", call("readLog").value)
    }

    @Test fun emptyArticleEndsAndUnknownVoiceFallsBackToLanguage() {
        // An empty sentence list with totalWords 0 must end at once with one ended event.
        start()
        assertEquals(1, events("ended").size)
        // "none" names no voice, so lang de picks de-de-x-two, the German voice listVoices
        // reports.
        start("Eins zwei.", voiceId = "none", lang = "de")
        val tts = Shadow.extract<ShadowTextToSpeech>(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals("de-de-x-two", tts.currentVoice.name)
    }

    @Test fun wordsFollowTimeWhenTheVoiceMarksNoRanges() {
        // With lang de the voice marks no word ranges, so wordTiming is false and word events
        // follow elapsed time instead.
        start(long, lang = "de")
        phone.run("!wait 2000")
        assertFalse(state().getBoolean("wordTiming"))
        assertEquals((1..4).toList(), words())
    }
}
