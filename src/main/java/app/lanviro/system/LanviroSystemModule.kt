/*
 * Gives the JavaScript layer control over the host activity: it can toggle React's back handling
 * and screen-capture blocking, copy text marked sensitive, wipe WebView data, hit-test native text
 * and save HTML into Downloads. Each call looks up the current activity or React context afresh
 * and returns false, null or a rejection when it is absent. Export splits by API level. On 29 and
 * later, writeDownload finishes inside the call. Below 29, the bytes and promise wait in
 * pendingExport until OnActivityResult picks up the picker's answer for EXPORT_REQUEST.
 */
package app.lanviro.system

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PersistableBundle
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import com.facebook.react.ReactActivity
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

// Native host capabilities the JS side cannot reach.
class LanviroSystemModule : Module() {
  // Export waiting for the document picker's result (used below API 29).
  private class PendingExport(val bytes: ByteArray, val promise: Promise)

  /**
   * Holds at most one picker export. It is set just before the picker launches and cleared by the
   * first matching result, so a result is applied once. A new export call replaces any earlier
   * value.
   */
  private var pendingExport: PendingExport? = null

  override fun definition() = ModuleDefinition {
    Name("LanviroSystem")

    // At the root, React's back callback is disabled so the system handles
    // back; elsewhere it is enabled again. The callback is a private field of
    // ReactActivity, so it is found by its type.
    Function("setRootBack") { atRoot: Boolean ->
      val activity = appContext.currentActivity as? ReactActivity
      // Returns false when the activity is not a ReactActivity or no callback field was found, so
      // JS can tell that nothing changed.
      val callback = activity?.reactBackCallback() ?: return@Function false
      // The enabled state changes on the UI thread, and the function returns before that runs.
      activity.runOnUiThread { callback.isEnabled = !atRoot }
      return@Function true
    }

    // Toggles FLAG_SECURE on the current window, which blocks screenshots
    // and screen recording of its content.
    Function("setSecure") { secure: Boolean ->
      val activity = appContext.currentActivity ?: return@Function false
      activity.runOnUiThread {
        if (secure) {
          activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
          activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
      }
      // True only means the flag change was queued on the UI thread.
      return@Function true
    }

    // Copies text with the clip marked sensitive, so the system can hide
    // its clipboard preview.
    Function("copySensitive") { label: String, text: String ->
      val context = appContext.reactContext ?: return@Function false
      val clip = ClipData.newPlainText(label, text)
      // The sensitivity flag goes in the clip description's extras. The copied text itself is
      // unchanged.
      clip.description.extras = PersistableBundle().apply {
        putBoolean("android.content.extra.IS_SENSITIVE", true)
      }
      val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      clipboard.setPrimaryClip(clip)
      return@Function true
    }

    // Clears WebView storage, saved HTTP auth credentials, the cache and
    // cookies; resolves once the cookie removal has been flushed. Runs on the
    // main queue, where a WebView can be created.
    AsyncFunction("clearWebData") { promise: Promise ->
      val context = appContext.reactContext
      if (context == null) {
        promise.reject(CodedException("no context"))
        return@AsyncFunction
      }
      android.webkit.WebStorage.getInstance().deleteAllData()
      android.webkit.WebViewDatabase.getInstance(context).clearHttpAuthUsernamePassword()
      // A throwaway WebView exists only to call clearCache, which clears the application-wide
      // cache, disk files included. It is destroyed right away.
      val throwaway = android.webkit.WebView(context)
      throwaway.clearCache(true)
      throwaway.destroy()
      val cookies = android.webkit.CookieManager.getInstance()
      // The promise resolves inside the removal callback, after flush, so JS only continues once
      // the cookie store has been written.
      cookies.removeAllCookies {
        cookies.flush()
        promise.resolve(null)
      }
    }.runOnQueue(Queues.MAIN)

    // Character offset under a point given in dp relative to the React root
    // view, taken from the topmost visible TextView there, together with that
    // view's text. The point is converted to window pixels first.
    AsyncFunction("textOffsetAt") { x: Double, y: Double ->
      val activity = appContext.currentActivity ?: return@AsyncFunction null
      // Null when there is no activity or no React RootView in the view tree.
      val root = findRoot(activity.window.decorView) ?: return@AsyncFunction null
      val location = IntArray(2)
      root.getLocationInWindow(location)
      val density = activity.resources.displayMetrics.density
      // Example: with density 2.5 and the root at window (0, 240), the dp point (10, 20) becomes
      // px 25 and py 290.
      val px = location[0] + (x * density).toFloat()
      val py = location[1] + (y * density).toFloat()
      val view = textViewAt(root, px, py) ?: return@AsyncFunction null
      val at = IntArray(2)
      view.getLocationInWindow(at)
      // getOffsetForPosition expects view-local coordinates, so the TextView's own window origin
      // is subtracted.
      val offset = view.getOffsetForPosition(px - at[0], py - at[1])
      // TextView reports -1 when it has no layout yet, and that case returns null.
      if (offset < 0) return@AsyncFunction null
      mapOf("offset" to offset, "text" to view.text.toString())
    }.runOnQueue(Queues.MAIN)

    // Saves HTML to Downloads. Android 10+ writes into the public Download
    // collection through MediaStore; older releases go through the system
    // document picker instead.
    AsyncFunction("exportToDownloads") { fileName: String, html: String, promise: Promise ->
      val context = appContext.reactContext
      if (context == null) {
        promise.reject(CodedException("no context"))
        return@AsyncFunction
      }
      // From API 29, MediaStore.Downloads and RELATIVE_PATH are available, so no picker is needed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        try {
          val uri = writeDownload(context, fileName, html.toByteArray())
          promise.resolve(mapOf("uri" to uri.toString()))
        } catch (e: Exception) {
          promise.reject(CodedException("export failed: ${e.message}"))
        }
        return@AsyncFunction
      }
      val activity = appContext.currentActivity
      if (activity == null) {
        promise.reject(CodedException("no activity"))
        return@AsyncFunction
      }
      // The text is encoded now, so the result handler only has to write the bytes.
      pendingExport = PendingExport(html.toByteArray(), promise)
      val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("text/html")
        .putExtra(Intent.EXTRA_TITLE, fileName)
      // The promise stays open until OnActivityResult sees this request code.
      activity.startActivityForResult(intent, EXPORT_REQUEST)
    }

    // Completes a picker-based export started by exportToDownloads.
    OnActivityResult { _, payload ->
      if (payload.requestCode != EXPORT_REQUEST) return@OnActivityResult
      // A matching result that arrives with no pending export is ignored.
      val pending = pendingExport ?: return@OnActivityResult
      pendingExport = null
      val uri = payload.data?.data
      // Cancelling the picker gives a non-OK code or no URI, and either one rejects.
      if (payload.resultCode != Activity.RESULT_OK || uri == null) {
        pending.promise.reject(CodedException("export cancelled"))
        return@OnActivityResult
      }
      try {
        // Mode "wt" truncates, so picking an existing, longer file leaves none of its old bytes
        // behind.
        appContext.reactContext!!.contentResolver.openOutputStream(uri, "wt")!!.use {
          it.write(pending.bytes)
        }
        pending.promise.resolve(mapOf("uri" to uri.toString()))
      } catch (e: Exception) {
        pending.promise.reject(CodedException("export failed: ${e.message}"))
      }
    }
  }

  private companion object {
    /**
     * Lets OnActivityResult pick this module's picker result out from others delivered to the
     * activity.
     */
    const val EXPORT_REQUEST = 24095
  }

  /**
   * Depth-first search in child order that returns the first RootView found. With several React
   * roots, the earliest in that order wins.
   */
  private fun findRoot(v: View): View? {
    if (v is com.facebook.react.uimanager.RootView) return v
    if (v !is ViewGroup) return null
    for (i in 0 until v.childCount) findRoot(v.getChildAt(i))?.let { return it }
    return null
  }

  /**
   * Hit test in window pixels. Views that are not shown are skipped along with their subtrees.
   * Bounds are half-open, so x equal to left plus width misses. Children are tried from last to
   * first because later children draw on top, making the topmost match win. A ViewGroup that is
   * itself a TextView is returned only when none of its children matched.
   */
  private fun textViewAt(v: View, x: Float, y: Float): TextView? {
    if (!v.isShown) return null
    val at = IntArray(2)
    v.getLocationInWindow(at)
    if (x < at[0] || x >= at[0] + v.width || y < at[1] || y >= at[1] + v.height) return null
    if (v is ViewGroup) {
      for (i in v.childCount - 1 downTo 0) textViewAt(v.getChildAt(i), x, y)?.let { return it }
    }
    return v as? TextView
  }

  private fun writeDownload(context: Context, fileName: String, bytes: ByteArray): Uri {
    val resolver = context.contentResolver
    val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
    // Looks for an entry with the same display name in Download/, so a repeated export overwrites
    // it instead of adding a new entry.
    val selection = "${MediaStore.Downloads.DISPLAY_NAME} = ? AND " +
      "${MediaStore.Downloads.RELATIVE_PATH} = ?"
    val existing = resolver.query(
      collection, arrayOf(MediaStore.Downloads._ID), selection,
      arrayOf(fileName, "Download/"), null
    )?.use { cursor ->
      if (cursor.moveToFirst()) {
        // The row's content URI is built by appending its _ID to the collection URI.
        Uri.withAppendedPath(collection, cursor.getLong(0).toString())
      } else {
        null
      }
    }
    if (existing != null) {
      // Mode "wt" truncates, so a shorter export leaves no stale tail from the earlier file.
      resolver.openOutputStream(existing, "wt")!!.use { it.write(bytes) }
      return existing
    }
    val values = ContentValues().apply {
      put(MediaStore.Downloads.DISPLAY_NAME, fileName)
      put(MediaStore.Downloads.MIME_TYPE, "text/html")
      put(MediaStore.Downloads.RELATIVE_PATH, "Download/")
      // IS_PENDING 1 keeps the new entry hidden from other apps while its bytes are written.
      put(MediaStore.Downloads.IS_PENDING, 1)
    }
    val uri = resolver.insert(collection, values)
      ?: throw IllegalStateException("MediaStore refused the file")
    try {
      resolver.openOutputStream(uri, "w")!!.use { it.write(bytes) }
    } catch (e: Exception) {
      // Do not leave a pending entry behind when the write fails.
      resolver.delete(uri, null, null)
      throw e
    }
    // Clearing IS_PENDING publishes the finished file.
    val publish = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
    resolver.update(uri, publish, null, null)
    return uri
  }

  /**
   * Searches only the fields declared on ReactActivity itself, not those of its superclasses. It
   * takes the first whose type is OnBackPressedCallback or a subtype, and returns null when none
   * exists.
   */
  private fun ReactActivity.reactBackCallback(): OnBackPressedCallback? {
    val field = ReactActivity::class.java.declaredFields.firstOrNull {
      OnBackPressedCallback::class.java.isAssignableFrom(it.type)
    } ?: return null
    field.isAccessible = true
    return field.get(this) as? OnBackPressedCallback
  }
}
