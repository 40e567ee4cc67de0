// Stand-in for React Native's ReactHost together with Expo's module registry (both run on native
// JSI/Hermes code that does not load on the JVM). It creates every module that
// expo.modules.ExpoModulesPackageList lists, gives each an AppContext, runs OnCreate, hands activity
// results to OnActivityResult, lets the JavaScript side call a function by module and name with JSON
// arguments, and tells the JavaScript side (output) the events and the components it starts.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import expo.modules.ExpoModulesPackageList
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.modules.OnActivityResultPayload
import org.json.JSONArray
import org.json.JSONObject

class ReactHost(val context: Context, val packages: List<Any>) {
  /** The JavaScript side's ear: one line per event, component start or back press. */
  var output: (String) -> Unit = {}
  val modules = linkedMapOf<String, Pair<Module, ModuleDefinitionData>>()
  private val activities = mutableListOf<Activity>()
  val currentActivity: Activity? get() = activities.lastOrNull()

  fun start(activity: Activity, component: String?, launchOptions: Bundle?) {
    resumed(activity)
    if (modules.isEmpty()) {
      for (type in ExpoModulesPackageList.modules) {
        val module = type.getDeclaredConstructor().newInstance()
        module.appContext = AppContext(this)
        val definition = module.definition()
        modules[definition.name] = module to definition
      }
      modules.values.forEach { (_, definition) -> definition.onCreate.forEach { it() } }
    }
    output("component $component ${json(launchOptions?.let { b -> b.keySet().associateWith { b.getString(it) } })}")
  }

  /** The React instance ends: every module runs OnDestroy. */
  fun destroy() = modules.values.forEach { (_, definition) -> definition.onDestroy.forEach { it() } }

  fun resumed(activity: Activity) { activities.remove(activity); activities += activity }

  fun destroyed(activity: Activity) { activities.remove(activity) }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    val payload = OnActivityResultPayload(requestCode, resultCode, data)
    modules.values.forEach { (_, definition) -> definition.onActivityResult.forEach { it(activity, payload) } }
  }

  fun emit(module: Module, name: String, body: Map<String, Any?>?) =
    output("event ${modules.entries.first { it.value.first === module }.key}.$name ${json(body)}")

  /** Calls module.function with JSON arguments; the result or the error settles [promise]. */
  fun call(module: String, function: String, args: JSONArray, promise: Promise) {
    val fn = modules[module]?.second?.functions?.get(function)
      ?: return promise.reject(CodedException("ERR_NOT_FOUND", "no function $module.$function", null))
    val run = {
      try {
        val values = fn.types.mapIndexed { i, type ->
          val v = args.opt(i)
          when {
            type == Promise::class.java -> promise
            v == null || v == JSONObject.NULL -> null
            type == Integer::class.java -> (v as Number).toInt()
            type == java.lang.Double::class.java -> (v as Number).toDouble()
            else -> type.cast(v)
          }
        }
        val result = fn.body(values)
        if (fn.types.lastOrNull() != Promise::class.java) promise.resolve(result)
      } catch (e: Exception) {
        promise.reject(e as? CodedException ?: CodedException(e))
      }
    }
    if (fn.queue == Queues.MAIN) Handler(Looper.getMainLooper()).post(run) else run()
  }

  companion object {
    fun json(value: Any?): String = JSONArray(listOf(value)).toString().removeSurrounding("[", "]").replace("\\/", "/")
  }
}
