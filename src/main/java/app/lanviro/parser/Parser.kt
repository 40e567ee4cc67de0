package app.lanviro.parser

import android.content.Context
import android.content.res.AssetManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient
import expo.modules.kotlin.Promise
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Host for the parser. Loads the bundled parser into a fresh
 * WebView, runs jobs one at a time, and destroys the WebView once
 * it's been idle long enough. Nothing here survives the process.
 */
object Parser {
    // Bridge the page calls: job input, verified PDF assets, and results.
    private object Host {
        @JavascriptInterface
        fun input(id: String): String {
            // Runs on the bridge's thread, not the main thread, which is why pending is a
            // concurrent map. An unknown or already removed id yields an empty JSON object.
            return pending[id] ?: "{}"
        }

        @JavascriptInterface
        fun asset(name: String): String {
            // Only names listed in ParserBundle.PDF_ASSETS are served. Any other name, a missing
            // AssetManager or a digest mismatch yields "".
            val expected = ParserBundle.PDF_ASSETS[name] ?: return ""
            pdfAssets[name]?.let { return it }
            val manager = assets ?: return ""
            val text = manager.open(name).bufferedReader().use { it.readText() }
            // A mismatching asset is not cached, so a later request reads and checks it again.
            if (sha256(text) != expected) return ""
            pdfAssets[name] = text
            return text
        }

        @JavascriptInterface
        fun output(id: String, json: String) {
            // Bridge calls arrive off the main thread. Posting to main keeps current and the queue
            // touched only there.
            main.post { finish(id, json) }
        }
    }

    fun submit(
        context: Context,
        input: JSONObject,
        promise: Promise,
    ) {
        // The application context is kept because this object lives as long as the process.
        appContext = context.applicationContext
        assets = context.applicationContext.assets
        val timeout =
            if (input.optString("kind") == "pdf") {
                PDF_JOB_MS
            } else {
                JOB_MS
            }
        // The input is serialized now, so later changes to the caller's JSONObject do not reach
        // the job.
        val job = Job(UUID.randomUUID().toString(), input.toString(), promise, timeout)
        main.post {
            queue.add(job)
            // New work cancels a pending idle teardown. pump rearms it once the queue drains.
            main.removeCallbacks(teardown)
            if (ensureWebView()) pump()
        }
    }

    private fun fail(
        job: Job,
        reason: String,
        message: String? = null,
    ) {
        // Failures resolve the promise with {"ok":false,"reason":...} rather than rejecting it.
        // message is omitted when null.
        job.promise.resolve(
            JSONObject().put("ok", false).put("reason", reason).apply {
                if (message != null) put("message", message)
            }.toString()
        )
    }

    private fun failQueued(
        reason: String,
        message: String?,
    ) {
        while (queue.isNotEmpty()) {
            // Only queued jobs are failed. The job in current, if any, is left to finish, time out
            // or go through gone().
            fail(queue.poll(), reason, message)
        }
    }

    private fun ensureWebView(): Boolean {
        // Returns false only when no context has been recorded or WebView creation failed. In the
        // latter case the queue has already been failed.
        if (web != null) return true
        val ctx = appContext ?: return false
        val view =
            try {
                WebView(ctx)
            } catch (e: Exception) {
                // No system WebView (Chromium missing or disabled): fail
                // the work typed here instead of crashing in the bridge.
                failQueued("no_webview", e.message)
                return false
            }
        view.settings.javaScriptEnabled = true
        // The parser needs no network, files or content URIs; input
        // arrives through the bridge.
        view.settings.blockNetworkLoads = true
        view.settings.allowFileAccess = false
        view.settings.allowContentAccess = false
        view.addJavascriptInterface(Host, "LanviroHost")
        view.webViewClient =
            object : WebViewClient() {
                // Once the blank page has loaded, read the bundle, check its
                // digest and evaluate it; only then is the host ready.
                override fun onPageFinished(
                    view: WebView,
                    url: String,
                ) {
                    // Skips repeated page loads and callbacks from a WebView already replaced or
                    // destroyed.
                    if (ready || view != web) return
                    val js = ctx.assets.open(ParserBundle.ASSET).bufferedReader().use { it.readText() }
                    if (sha256(js) != ParserBundle.SHA256) {
                        failQueued("error", "parser bundle does not match its sha256")
                        destroy()
                        return
                    }
                    view.evaluateJavascript(js) {
                        if (view != web) return@evaluateJavascript
                        main.removeCallbacks(notReady)
                        ready = true
                        pump()
                    }
                }

                override fun onRenderProcessGone(
                    view: WebView,
                    detail: RenderProcessGoneDetail,
                ): Boolean {
                    // A renderer terminated by us after a timeout just
                    // renews; any other death of the live host goes
                    // through gone().
                    if (view == ending) {
                        ended()
                    } else if (view == web) {
                        gone(detail.didCrash())
                    }
                    // Returning true reports the loss as handled, so the app process is not killed
                    // along with the renderer.
                    return true
                }
            }
        web = view
        // Arm the deadline before the load is requested: a content
        // process that dies without reporting it must not leave the
        // queued jobs pending forever.
        main.postDelayed(notReady, READY_MS)
        view.loadDataWithBaseURL(BASE_URL, "<!doctype html><meta charset=\"utf-8\"><title>parser</title>", "text/html", "utf-8", null)
        return true
    }

    private fun pump() {
        val w = web ?: return
        // One job at a time. Nothing runs until the bundle has been evaluated and the previous job
        // has finished.
        if (!ready || current != null) return
        val job = queue.poll()
        if (job == null) {
            // With the queue empty, the WebView is destroyed after IDLE_MS unless a submit cancels
            // it.
            main.postDelayed(teardown, IDLE_MS)
            return
        }
        current = job
        // Stored before lanviroRun so the page's input(id) call finds it.
        pending[job.id] = job.input
        w.evaluateJavascript("lanviroRun(${JSONObject.quote(job.id)})", null)
        // Enforce the job's time limit here rather than trusting the page
        // to call output. A timer for a job that has already finished
        // finds current != job and does nothing.
        main.postDelayed(
            {
                if (current === job) timedOut(job)
            },
            job.timeoutMs,
        )
    }

    private fun finish(
        id: String,
        output: String?,
    ) {
        val cur = current
        // Late output from a timed-out or replaced job is dropped.
        if (cur == null || cur.id != id) return
        pending.remove(id)
        current = null
        if (output == null) fail(cur, "error", "parse timed out") else cur.promise.resolve(output)
        pump()
    }

    private fun timedOut(job: Job) {
        val w = web
        // After a timeout the WebView is never reused; stop handing it
        // work before failing the job.
        ready = false
        // finish calls pump, which does nothing here because ready is false.
        finish(job.id, null)
        if (w == null) return
        // Probe the renderer: one that doesn't answer a trivial eval in
        // time is terminated (API 29+), otherwise the host is just renewed.
        var responded = false
        w.evaluateJavascript("1") { responded = true }
        main.postDelayed(
            {
                // The host was replaced or destroyed while the probe was pending.
                if (web !== w) return@postDelayed
                if (responded || !end(w)) renew()
                // else: terminating now, the death callback renews once
                // the process is gone. ready stays false meanwhile, so
                // arriving jobs only queue; if the death callback never
                // comes, the bounded wait below renews anyway.
                else {
                    ending = w
                    main.postDelayed({ if (ending === w) ended() }, END_MS)
                }
            },
            PROBE_MS,
        )
    }

    /**
     * Terminating a renderer needs API 29 (Q). On older versions this returns false and the host
     * is renewed directly.
     */
    private fun end(view: WebView): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            view.webViewRenderProcess?.terminate() == true

    // Orderly death, orderly renewal: no job is in flight to fail.
    private fun ended() {
        ending = null
        renew()
    }

    private fun renew() {
        destroy()
        // Restart right away for jobs still queued rather than waiting
        // for the next submit.
        if (queue.isNotEmpty() && ensureWebView()) pump()
    }

    // Called when the live host's renderer is gone: fails the current job,
    // then renews if the parser had loaded, or fails the queue and tears
    // down if it never did.
    private fun gone(crashed: Boolean) {
        val job = current
        val wasReady = ready
        current = null
        if (job != null) {
            pending.remove(job.id)
            if (crashed) {
                fail(job, "error", "the parser's renderer crashed")
            } else {
                fail(job, "renderer_gone")
            }
        }
        // Only a host that had loaded is renewed. One that never loaded fails the queue instead of
        // restarting.
        if (wasReady) {
            renew()
        } else {
            failQueued("renderer_gone", "the parser's renderer went before it loaded")
            destroy()
        }
    }

    // Armed at WebView creation, cancelled on readiness: fails the queue
    // if the parser never loads.
    private val notReady = Runnable { if (web != null && !ready) neverLoaded() }

    private fun neverLoaded() {
        failQueued("renderer_gone", "the parser did not load")
        destroy()
    }

    private fun destroy() {
        // Destroying leaves queue and current untouched; callers fail or resume those.
        main.removeCallbacks(notReady)
        web?.destroy()
        web = null
        ready = false
        // The cached assets belong to this document and must not outlive
        // it. Each fetch re-reads and re-verifies.
        pdfAssets.clear()
    }

    private fun sha256(text: String): String =
        MessageDigest
            .getInstance("SHA-256")
            .digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }

    private const val IDLE_MS = 30_000L
    /**
     * How long to wait for the death callback after terminate before renewing anyway.
     */
    private const val END_MS = 3_000L
    /**
     * How long a renderer has to answer the probe after a timeout.
     */
    private const val PROBE_MS = 2_000L
    private const val JOB_MS = 30_000L
    private const val PDF_JOB_MS = 90_000L
    /**
     * Time allowed for the blank page to load and the bundle to evaluate.
     */
    private const val READY_MS = 20_000L
    // Base URL of the blank document; never fetched, since network loads
    // are blocked.
    private const val BASE_URL = "https://parser.lanviro.invalid/"

    private class Job(val id: String, val input: String, val promise: Promise, val timeoutMs: Long)

    private val main = Handler(Looper.getMainLooper())
    private val queue = ArrayDeque<Job>()
    /**
     * Maps a job id to its serialized input. The bridge thread reads it.
     */
    private val pending = ConcurrentHashMap<String, String>()
    private val pdfAssets = ConcurrentHashMap<String, String>()
    private val teardown = Runnable { destroy() }
    private var web: WebView? = null
    private var appContext: Context? = null
    private var assets: AssetManager? = null
    private var current: Job? = null
    private var ready = false
    /**
     * The WebView whose renderer is being terminated. Its death callback renews the host instead
     * of calling gone().
     */
    private var ending: WebView? = null
}
