/*
 * Logging runs only between start and stop. start captures the application context and the log
 * file, registers an engine listener and schedules the repeating tick; stop writes a last line and
 * undoes all three. The file reference doubles as the running flag, so line writes nothing once
 * stop has cleared it. read and clear use the same file path directly, so they work even when
 * logging was never started.
 */
package app.lanviro.voice

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// When enabled, appends a status line to lanviro-voice.log in the app's
// external files dir on every engine event other than word and sentence
// starts, and every 30 seconds while the service runs.
object VoiceLog {
    /**
     * Checked only in start, so turning it off later leaves a running log going until stop.
     */
    @Volatile var enabled = false
    private lateinit var app: Context
    private var file: File? = null
    private val main = Handler(Looper.getMainLooper())
    private val time = SimpleDateFormat("HH:mm:ss", Locale.UK)
    private val tick = object : Runnable {
        // Reposts itself, so it keeps firing every 30 seconds until removeCallbacks in start or
        // stop.
        override fun run() { line("tick"); main.postDelayed(this, 30_000) }
    }
    private val onEvent: (VoiceEngine.Event) -> Unit = { e ->
        if (e !is VoiceEngine.Event.Word && e !is VoiceEngine.Event.SentenceStart)
            line(e::class.simpleName ?: "event")
    }

    fun start(context: Context) {
        if (!enabled) return
        app = context.applicationContext
        file = File(app.getExternalFilesDir(null), "lanviro-voice.log")
        VoiceEngine.addListener(onEvent)
        line("service started")
        // Dropping any pending tick first keeps a second start from running two tick loops.
        main.removeCallbacks(tick)
        main.postDelayed(tick, 30_000)
    }

    fun stop() {
        // Without a prior enabled start there is nothing to undo.
        if (file == null) return
        line("service stopped")
        file = null
        VoiceEngine.removeListener(onEvent)
        main.removeCallbacks(tick)
    }

    /**
     * Gives an empty string when no log exists yet.
     */
    fun read(context: Context): String =
        File(context.getExternalFilesDir(null), "lanviro-voice.log").takeIf { it.exists() }?.readText() ?: ""

    fun clear(context: Context) {
        File(context.getExternalFilesDir(null), "lanviro-voice.log").delete()
    }

    private fun line(what: String) {
        val f = file ?: return
        val power = app.getSystemService(PowerManager::class.java)
        // A null receiver only fetches the sticky battery broadcast, without registering anything.
        val battery = app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val plugged = (battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
        // -1 when the battery broadcast is unavailable.
        val pct = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        f.appendText(
            "${time.format(Date())} $what word=${VoiceEngine.word}/${VoiceEngine.totalWords} " +
                "playing=${VoiceEngine.playing} screen=${if (power.isInteractive) "on" else "off"} " +
                "doze=${power.isDeviceIdleMode} plugged=$plugged battery=$pct%\n",
        )
    }
}
