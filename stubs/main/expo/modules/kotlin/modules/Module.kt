// Stand-in for Expo's Module base class (Expo's runtime is native and does not load on the JVM):
// the host (com.facebook.react.ReactHost) sets appContext, reads definition() and hears sendEvent.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.host.emit(this, name, body)
}
