// Stand-in for Expo's application lifecycle dispatcher: it notes what reached it.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  var created: Application? = null; private set
  var configuration: Configuration? = null; private set

  fun onApplicationCreate(application: Application) { created = application }

  fun onConfigurationChanged(application: Application, newConfig: Configuration) { configuration = newConfig }
}
