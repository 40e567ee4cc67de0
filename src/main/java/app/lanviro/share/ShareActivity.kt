/*
 * Hosts a React Native "share" screen for one incoming share, whose content is first written to
 * Spool under an id that JavaScript receives as the spoolId launch option. The id is kept across
 * recreation through the saved state and reused only while its payload still exists. The companion
 * maps live instances by id, holds the id of the resumed one in top, and tells listeners with Top
 * when that changes and with Left when an activity stops while no share activity is on top. close
 * can open the reader before finishing without a closing animation.
 */
package app.lanviro.share

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ShareActivity : ReactActivity() {
  var spoolId: String? = null; private set

  override fun onCreate(savedInstanceState: Bundle?) {
    // spoolId is set before super.onCreate so the launch options built during it already carry the
    // id.
    spoolId = spool(savedInstanceState?.getString(SPOOL_KEY))
    spoolId?.let { live[it] = WeakReference(this) }
    // Passes null so no saved view state is restored; only the spool id carries over.
    super.onCreate(null)
  }

  // Reuses a kept id only while its payload still exists; otherwise spools the intent anew.
  private fun spool(kept: String?): String? =
      if (kept != null && Spool.has(this, kept)) kept
      else Spool.write(this, intent, referrer?.toString())

  override fun onResume() { super.onResume(); top = spoolId; emit(Event.Top(top)) }
  /**
   * Clears top only if it still holds this id, so a share activity that resumed in the meantime
   * keeps its place.
   */
  override fun onPause() { if (top == spoolId) { top = null; emit(Event.Top(null)) }; super.onPause() }
  // Reports Left only when no share activity is on top.
  override fun onStop() { super.onStop(); spoolId?.let { if (top == null) emit(Event.Left(it)) } }
  // Only deregister our own instance: a newer one may own the entry now.
  override fun onDestroy() { spoolId?.let { live[it]?.get()?.let { a -> if (a == this) live.remove(it) } }; super.onDestroy() }
  override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); outState.putString(SPOOL_KEY, spoolId) }

  override fun getMainComponentName(): String = "share"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      object : DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled) {
        override fun getLaunchOptions(): Bundle? = Bundle().apply { putString("spoolId", spoolId) }
      }

  // Optionally opens the reader for the given hash, then finishes without animation.
  fun close(readHash: String?) {
    if (readHash != null) {
      // Restricted to this app's package so only this app handles the reader link, and started in
      // a new task.
      startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("lanviro://reader/$readHash"))
          .setPackage(packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
    finish(); noTransition(this)
  }

  sealed class Event { data class Top(val spoolId: String?) : Event(); data class Left(val spoolId: String) : Event() }

  companion object {
    private const val SPOOL_KEY = "lanviro.spoolId"
    /**
     * Weak references keep the map from holding finished activities alive; onDestroy removes an
     * entry only when it points to that instance.
     */
    val live = ConcurrentHashMap<String, WeakReference<ShareActivity>>()
    var top: String? = null; private set
    val listeners = CopyOnWriteArrayList<(Event) -> Unit>()
    /**
     * Iterates a snapshot so a listener may add or remove listeners while being called.
     */
    private fun emit(e: Event) { listeners.toList().forEach { it(e) } }

    // Suppresses the closing transition.
    fun noTransition(activity: Activity) =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0)
        else @Suppress("DEPRECATION") activity.overridePendingTransition(0, 0)
  }
}
