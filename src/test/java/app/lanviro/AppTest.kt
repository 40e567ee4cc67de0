/*
 * Boots the app under Robolectric through the Phone harness and checks the startup wiring. The
 * checks cover the entry points, the lifecycle dispatcher, the splash screen activity, the first
 * log line, the registered module names and the share relay. Two tests then press back at the
 * root: with SDK_INT set to 30 the task moves to the back and the activity stays, while at 35
 * MainActivity finishes.
 */
package app.lanviro

import android.content.res.Configuration
import android.os.Build
import app.lanviro.share.ShareActivity
import app.lanviro.start.Phone
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.splashscreen.SplashScreenManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
  /**
   * This is read before phone is constructed, because property initializers run in declaration
   * order. The test therefore measures the one listener added by startup.
   */
  private val listeners = ShareActivity.listeners.size
  private val phone = Phone()

  @After fun close() = phone.close()

  @Test fun startsLikeAPhone() {
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertTrue(ReactNativeApplicationEntryPoint.loaded)
    assertSame(phone.app, ApplicationLifecycleDispatcher.created)
    assertSame(phone.main.get(), SplashScreenManager.activity)
    // phone.lines is the harness's log, and its first line comes from startup.
    assertEquals("component main null", phone.lines.first())
    assertEquals(
      listOf("LanviroKeystore", "LanviroNip55", "LanviroSecp", "LanviroParser", "LanviroShare", "LanviroSystem", "LanviroVoice"),
      phone.host.modules.keys.toList(),
    )
    // LanviroShare's OnCreate registered its relay
    assertEquals(listeners + 1, ShareActivity.listeners.size)
    val config = Configuration(phone.app.resources.configuration)
    phone.app.onConfigurationChanged(config)
    assertSame(config, ApplicationLifecycleDispatcher.configuration)
  }

  @Test fun backAtTheRootMovesTheTaskBackOnApi30() {
    // SDK_INT is changed by reflection and restored to 35 in finally, so other tests still see 35.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    try {
      phone.run("!back")
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
    // drop(1) skips the startup line checked in startsLikeAPhone.
    assertEquals(listOf("back to React", "task moved to back"), phone.lines.drop(1))
    assertFalse(phone.main.get().isFinishing)
  }

  @Test fun backAtTheRootTakesTheDefaultPathOn35() {
    phone.run("!back")
    assertEquals(listOf("back to React", "finished MainActivity"), phone.lines.drop(1))
  }
}
