// The JavaScript side's stand-in and the system's part under Robolectric: starts the app the way a
// phone does (the manifest's MainApplication, then the launcher MainActivity), calls the modules as
// JS would, and runs the lines of a calls file. Every line the app shows JS (events, components)
// and every activity or service the app starts goes to [lines] (and to stdout when [echo]).
package app.lanviro.start

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import app.lanviro.MainActivity
import app.lanviro.MainApplication
import app.lanviro.share.ShareActivity
import com.facebook.react.ReactHost
import com.facebook.react.uimanager.RootView
import com.google.android.gms.auth.blockstore.Blockstore
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity

class Phone(private val echo: Boolean = false) {
  val app = RuntimeEnvironment.getApplication() as MainApplication
  val host = app.reactHost
  val lines = mutableListOf<String>()
  private val activities = mutableListOf<ActivityController<out Activity>>()
  val services = mutableMapOf<String, ServiceController<out Service>>()
  private var forResult: ShadowActivity.IntentForResult? = null
  val main: ActivityController<MainActivity>

  init {
    FakeAndroidKeyStore.install()
    Blockstore.stored.clear(); Blockstore.e2eeAvailable = true
    Signer.install(app)
    host.output = ::print
    main = launch(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
  }

  fun print(line: String) {
    lines += line
    if (echo) println(line)
  }

  /** The promise JS holds for one call; it prints its outcome when it settles. */
  inner class JsPromise(private val label: String) : Promise {
    var settled = false; private set
    var value: Any? = null; private set
    var error: CodedException? = null; private set

    override fun resolve(value: Any?) {
      settled = true; this.value = value
      print("$label -> ${ReactHost.json(value)}")
    }

    override fun reject(exception: CodedException) {
      settled = true; error = exception
      print("$label rejected ${exception.code}: ${exception.message}")
    }
  }

  /** JS calls [module].[function] with [args]; the main looper runs until nothing is left to do now. */
  fun call(module: String, function: String, vararg args: Any?): JsPromise =
    JsPromise("$module.$function").also { host.call(module, function, JSONArray(args), it); settle() }

  /** Runs one line of a calls file (see README). */
  fun run(line: String) {
    val head = line.trim().substringBefore(' ')
    val rest = line.trim().substringAfter(' ', "").trim()
    when (head) {
      "!share" -> share(JSONObject(rest))
      "!answer" -> answer(rest.substringBefore(' ').toInt(), JSONObject(rest.substringAfter(' ', "{}")))
      "!text" -> text(JSONTokener(rest).nextValue() as String)
      "!js" -> ShadowBrowser.answer(rest)
      "!wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(rest.toLong()))
      "!back" -> back()
      else -> {
        val promise = JsPromise(head)
        host.call(head.substringBefore('.'), head.substringAfter('.'), JSONArray(rest.ifEmpty { "[]" }), promise)
      }
    }
    settle()
  }

  /** The system hands an ACTION_SEND with these extras to ShareActivity. */
  fun share(extras: JSONObject): ActivityController<ShareActivity> {
    val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
    extras.optString("text", null)?.let { intent.putExtra(Intent.EXTRA_TEXT, it) }
    extras.optString("subject", null)?.let { intent.putExtra(Intent.EXTRA_SUBJECT, it) }
    return launch(ShareActivity::class.java, intent)
  }

  /** The screen last opened for a result answers with [code]; "data" becomes the Uri, the rest extras. */
  fun answer(code: Int, extras: JSONObject) {
    val request = forResult ?: error("no screen was opened for a result")
    val data = Intent()
    for (key in extras.keys()) {
      when (val v = extras.get(key)) {
        is Boolean -> data.putExtra(key, v)
        is Int -> data.putExtra(key, v)
        else -> if (key == "data") data.data = Uri.parse(v.toString()) else data.putExtra(key, v.toString())
      }
    }
    forResult = null
    shadowOf(host.currentActivity).receiveResult(request.intent, code, data)
  }

  /** The JS app renders a TextView with [text] in the current activity's React root view. */
  fun text(text: String): TextView {
    val activity = host.currentActivity!!
    val root = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as RootView
    return TextView(activity).also { it.text = text; root.addView(it) }
  }

  /** The user presses back. */
  fun back() {
    val activity = host.currentActivity!!
    (activity as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
    if (shadowOf(activity).isTaskMovedToBack) print("task moved to back")
  }

  fun <T : Activity> launch(type: Class<T>, intent: Intent): ActivityController<T> =
    Robolectric.buildActivity(type, intent).setup().also { activities += it; settle() }

  /** Runs the main looper and does the system's part until nothing changes. */
  fun settle() {
    do {
      shadowOf(Looper.getMainLooper()).idle()
      var changed = false
      val shadowApp = shadowOf(app)
      generateSequence { shadowApp.nextStartedActivity }.toList().asReversed().forEach {
        print(listOfNotNull("activity", it.action, it.data, it.`package`).joinToString(" "))
      }
      activities.firstOrNull()?.let { shadowOf(it.get()) }?.let { any ->
        generateSequence { any.nextStartedActivityForResult }.forEach { if (it.requestCode >= 0) forResult = it }
      }
      generateSequence { shadowApp.nextStartedService }.forEach { intent ->
        val name = intent.component!!.className
        print("service $name")
        @Suppress("UNCHECKED_CAST")
        services.getOrPut(name) { Robolectric.buildService(app.classLoader.loadClass(name) as Class<Service>, intent).create() }
          .startCommand(0, 1)
        changed = true
      }
      generateSequence { shadowApp.nextStoppedService }.forEach { intent ->
        services.remove(intent.component!!.className)?.destroy()
        print("service stopped ${intent.component!!.className}")
        changed = true
      }
      activities.filter { it.get().isFinishing }.forEach {
        activities.remove(it)
        it.pause().stop().destroy()
        print("finished ${it.get().javaClass.simpleName}")
        changed = true
      }
    } while (changed)
  }

  /** The app's end: the host's modules run OnDestroy, services and activities are destroyed. */
  fun close() {
    host.destroy()
    services.values.forEach { it.destroy() }
    activities.forEach { it.pause().stop().destroy() }
  }
}
