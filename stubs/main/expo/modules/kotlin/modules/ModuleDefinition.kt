// Stand-in for Expo's module definition DSL, written from this app's modules: it records the name,
// functions (with their declared parameter types) and lifecycle blocks for the host. The host checks no
// event names, so Events keeps none.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.functions.Queues

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

/** One function JS can call: its parameter types and its body. */
class FunctionComponent(val types: List<Class<*>>, val body: (List<Any?>) -> Any?) {
  var queue = Queues.DEFAULT; private set

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }
}

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, FunctionComponent>,
  val onCreate: List<() -> Unit>,
  val onDestroy: List<() -> Unit>,
  val onActivityResult: List<(Activity, OnActivityResultPayload) -> Unit>,
)

class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = mutableMapOf<String, FunctionComponent>()
  private val onCreate = mutableListOf<() -> Unit>()
  private val onDestroy = mutableListOf<() -> Unit>()
  private val onActivityResult = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) {}
  fun OnCreate(body: () -> Unit) { onCreate += body }
  fun OnDestroy(body: () -> Unit) { onDestroy += body }
  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) { onActivityResult += body }

  fun add(name: String, types: List<Class<*>>, body: (List<Any?>) -> Any?) =
    FunctionComponent(types, body).also { functions[name] = it }

  fun Function(name: String, body: () -> Any?) = add(name, listOf()) { body() }
  inline fun <reified P0, R> Function(name: String, crossinline body: (P0) -> R) =
    add(name, listOf(P0::class.java)) { body(it[0] as P0) }
  inline fun <reified P0, reified P1, R> Function(name: String, crossinline body: (P0, P1) -> R) =
    add(name, listOf(P0::class.java, P1::class.java)) { body(it[0] as P0, it[1] as P1) }
  inline fun <reified P0, reified P1, reified P2, R> Function(name: String, crossinline body: (P0, P1, P2) -> R) =
    add(name, listOf(P0::class.java, P1::class.java, P2::class.java)) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  /**
   * In Expo, SyncFunction returns its value to JavaScript synchronously. Here it registers the
   * same entry as Function and AsyncFunction, so the host settles a promise with its result.
   */
  fun SyncFunction(name: String, body: () -> Any?) = Function(name, body)
  inline fun <reified P0, R> SyncFunction(name: String, crossinline body: (P0) -> R) = Function(name, body)
  inline fun <reified P0, reified P1, R> SyncFunction(name: String, crossinline body: (P0, P1) -> R) = Function(name, body)

  fun AsyncFunction(name: String, body: () -> Any?) = Function(name, body)
  inline fun <reified P0, R> AsyncFunction(name: String, crossinline body: (P0) -> R) = Function(name, body)
  inline fun <reified P0, reified P1, R> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) = Function(name, body)
  inline fun <reified P0, reified P1, reified P2, R> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) = Function(name, body)
  inline fun <reified P0, reified P1, reified P2, reified P3, R> AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3) -> R) =
    add(name, listOf(P0::class.java, P1::class.java, P2::class.java, P3::class.java)) {
      body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
    }
  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, R> AsyncFunction(
    name: String, crossinline body: (P0, P1, P2, P3, P4, P5) -> R,
  ) = add(name, listOf(P0::class.java, P1::class.java, P2::class.java, P3::class.java, P4::class.java, P5::class.java)) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5)
  }
  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, reified P6, R> AsyncFunction(
    name: String, crossinline body: (P0, P1, P2, P3, P4, P5, P6) -> R,
  ) = add(name, listOf(P0::class.java, P1::class.java, P2::class.java, P3::class.java, P4::class.java, P5::class.java, P6::class.java)) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5, it[6] as P6)
  }

  fun build() = ModuleDefinitionData(name, functions, onCreate, onDestroy, onActivityResult)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
