// Stand-in for expo-splash-screen: it notes the activity the splash was registered on.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  var activity: Activity? = null; private set

  fun registerOnActivity(activity: Activity) { this.activity = activity }
}
