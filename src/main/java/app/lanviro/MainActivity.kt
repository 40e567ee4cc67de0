package app.lanviro

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

  /**
   * The splash screen is registered before super.onCreate so it is in place before the activity
   * creates its content.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    // Set up the splash screen (expo-splash-screen)
    SplashScreenManager.registerOnActivity(this)
    // Saved instance state is deliberately not passed on
    super.onCreate(null)
  }

  // Returns the name of the main component registered from JavaScript.
  override fun getMainComponentName(): String = "main"

  // Returns the default ReactActivityDelegate, wrapped for Expo modules.
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
        this,
        true,
        object : DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled){})
  }

  // On API 30 and below, the task is moved to the back instead of finishing
  // the activity, if possible.
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // With nonRoot false, the task moves back only when this activity is its root. Otherwise the
      // default handling runs, so back is never a no-op.
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      // Return here so the default handler never runs a second time after a successful move.
      return
    }
    // From API 31 the platform itself moves root launcher activities back instead of finishing
    // them.
    super.invokeDefaultOnBackPressed()
  }
}
