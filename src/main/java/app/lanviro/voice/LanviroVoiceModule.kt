/*
 * Bridges a JavaScript renderer to the VoiceEngine singleton through an Expo module. Async
 * functions resolve their promise only inside the callback passed to warmUp, so the renderer waits
 * until the engine is ready. One listener, added on create and removed on destroy, turns engine
 * events into the five declared renderer events. start parses a JSON payload, loads it, starts
 * VoiceService and then plays; close stops the engine before stopping the service.
 */
package app.lanviro.voice

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject
import java.io.File
import java.util.Locale

/**
 * The renderer-facing end of the native voice engine. Engine calls are posted to the main
 * thread; engine events are forwarded to the renderer.
 */
class LanviroVoiceModule : Module() {

  private val main = Handler(Looper.getMainLooper())

  /**
   * Kept as a single instance so OnDestroy hands removeListener the same object that OnCreate
   * registered. Rate is rounded to two decimals, e.g. 1.237 becomes round(123.7) = 124, then 1.24.
   */
  private val forward: (VoiceEngine.Event) -> Unit = { e ->
    when (e) {
      is VoiceEngine.Event.Word -> sendEvent("word", mapOf("hash" to e.hash, "word" to e.word))
      is VoiceEngine.Event.SentenceStart ->
        sendEvent("sentence", mapOf("hash" to e.hash, "index" to e.index))
      is VoiceEngine.Event.State ->
        sendEvent("state", mapOf(
          "hash" to e.hash, "playing" to e.playing, "word" to e.word,
          "rate" to Math.round(e.rate * 100) / 100.0,
          "wordTiming" to e.wordTiming, "wps" to e.wps,
        ))
      is VoiceEngine.Event.Ended -> sendEvent("ended", mapOf("hash" to e.hash))
      is VoiceEngine.Event.Error -> sendEvent("error", mapOf("hash" to e.hash, "code" to e.code))
    }
  }

  /**
   * Looked up on every access, and requireNotNull throws when the React context is gone.
   */
  private val context: Context
    get() = requireNotNull(appContext.reactContext) { "no React context" }

  override fun definition() = ModuleDefinition {
    Name("LanviroVoice")
    Events("word", "sentence", "state", "ended", "error")

    OnCreate { VoiceEngine.addListener(forward) }
    OnDestroy { VoiceEngine.removeListener(forward) }

    AsyncFunction("warmUp") { promise: Promise ->
      main.post {
        VoiceEngine.warmUp(context) { promise.resolve(null) }
      }
    }

    AsyncFunction("start") { json: String, promise: Promise ->
      main.post {
        val obj = JSONObject(json)
        val arr = obj.getJSONArray("sentences")
        val sentences = (0 until arr.length()).map { i ->
          val s = arr.getJSONObject(i)
          val ws = s.getJSONArray("wordStarts")
          VoiceEngine.Sentence(s.getString("text"), IntArray(ws.length()) { k -> ws.getInt(k) }, s.getInt("firstWord"))
        }
        VoiceEngine.warmUp(context) {
          VoiceEngine.load(
            obj.getString("hash"), obj.getString("title"), obj.optString("site"),
            sentences, obj.getInt("startWord"), obj.getInt("totalWords"),
            obj.getDouble("rate").toFloat(), obj.getDouble("wps").toFloat(),
            obj.optString("artworkPath").takeIf { it.isNotEmpty() }?.let { p ->
              runCatching { File(Uri.parse(p).path ?: p).readBytes() }.getOrNull()
            },
            obj.optString("voiceId").takeIf { it.isNotEmpty() },
            obj.optString("lang").takeIf { it.isNotEmpty() },
          )
          // The service is started before play begins.
          context.startService(Intent(context, VoiceService::class.java))
          VoiceEngine.play()
          promise.resolve(null)
        }
      }
    }

    AsyncFunction("listVoices") { promise: Promise ->
      main.post {
        VoiceEngine.warmUp(context) {
          promise.resolve(mapOf(
            "voices" to VoiceEngine.voices().map {
              mapOf("id" to it.name, "locale" to it.locale.toLanguageTag(), "name" to it.locale.getDisplayName(Locale.getDefault()))
            },
            "defaultLocale" to VoiceEngine.defaultLocale(),
          ))
        }
      }
    }

    // Speaks the given text with the given voice.
    AsyncFunction("sample") { voiceId: String, text: String, promise: Promise ->
      main.post {
        VoiceEngine.warmUp(context) { VoiceEngine.sample(voiceId, text) { promise.resolve(null) } }
      }
    }

    // These return at once to the renderer; the engine action runs later on the main thread.
    SyncFunction("play") { main.post { VoiceEngine.play() } }
    SyncFunction("pause") { main.post { VoiceEngine.pause() } }
    SyncFunction("skip") { seconds: Int -> main.post { VoiceEngine.skip(seconds) } }
    SyncFunction("jumpToWord") { word: Int -> main.post { VoiceEngine.jumpTo(word) } }
    SyncFunction("setRate") { rate: Double, wps: Double ->
      main.post { VoiceEngine.setRate(rate.toFloat(), wps.toFloat()) }
    }
    SyncFunction("close") {
      main.post {
        VoiceEngine.close()
        context.stopService(Intent(context, VoiceService::class.java))
      }
    }

    // Read the log from the renderer.
    SyncFunction("readLog") { VoiceLog.read(context) }
    SyncFunction("clearLog") { VoiceLog.clear(context) }
    SyncFunction("setLogging") { enabled: Boolean -> VoiceLog.enabled = enabled }
  }
}
