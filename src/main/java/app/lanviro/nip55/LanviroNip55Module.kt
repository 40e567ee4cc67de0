/*
 * Connects a JavaScript caller to an Android NIP-55 signer app through an Expo module. Each
 * signing or NIP-44 request first queries the signer's content provider. A value there resolves
 * the promise, and a "rejected" column rejects it. Otherwise the request goes to the signer's
 * screen, unless the caller passed screen as false. A screen request stores its request code, a
 * type tag and the promise in `pending`. OnActivityResult later takes that entry back out and
 * reads the extra that the tag selects.
 */
package app.lanviro.nip55

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * NIP-55 signer client. Two ways to reach a signer, tried in order:
 *
 *  1. The signer's content provider, queried directly without any UI.
 *     The provider answers with a "rejected" column when it refuses.
 *  2. The signer's screen, over an intent.
 */
class LanviroNip55Module : Module() {
  /**
   * incrementAndGet hands out 5501 first. Being atomic, two launches on different threads never
   * share a code.
   */
  private val next = AtomicInteger(5500)
  /**
   * Keyed by request code. Holds the result tag ("login", "event" or "result") and the waiting
   * promise. launch adds an entry; OnActivityResult or a failed start removes it, so each promise
   * settles once.
   */
  private val pending = ConcurrentHashMap<Int, Pair<String, Promise>>()

  /**
   * Re-read on every access, so any call made while no React context exists throws.
   */
  private val context: Context get() = appContext.reactContext ?: throw IllegalArgumentException("no React context")

  // The error code doubles as its message.
  private class Nip55Error(code: String) : CodedException(code, code, null)

  /**
   * Null means the provider was not asked, gave no row or failed. Otherwise the pair holds the
   * "result" and "event" columns, and either may be null. A Nip55Error("rejected") passes through
   * to the caller.
   */
  private fun resolve(pkg: String, type: String, args: Array<String>): Pair<String?, String?>? {
    val out = resolveOnce(pkg, type, args)
    Log.i("LanviroNip55", "$type resolver ${if (out == null) "declined to answer" else "answered"}")
    return out
  }

  // Only a provider whose authority belongs to the signer package itself is asked.
  private fun ownedBySigner(pkg: String, type: String): Boolean {
    val owner = try {
      // The authority is the package name, a dot, then the type, for example "$pkg.SIGN_EVENT". A
      // failed lookup counts as having no owner.
      context.packageManager.resolveContentProvider("$pkg.$type", 0)?.packageName
    } catch (_: Exception) {
      null
    }
    if (owner != null && owner != pkg) {
      Log.i("LanviroNip55", "$type resolver belongs to another app; not asked")
    }
    // When no provider is registered, the owner is null, so this returns false as well.
    return owner == pkg
  }

  private fun resolveOnce(pkg: String, type: String, args: Array<String>): Pair<String?, String?>? {
    if (!ownedBySigner(pkg, type)) return null
    return try {
      val uri = Uri.parse("content://$pkg.$type")
      // The argument array travels as the query projection: event JSON, empty string and hex key
      // for signing, or text, peer and hex for NIP-44.
      val cursor = context.contentResolver.query(uri, args, null, null, null)
      if (cursor == null) {
        Log.i("LanviroNip55", "$type resolver: no cursor")
      }
      cursor?.use { c ->
        if (!c.moveToFirst() && c.getColumnIndex("rejected") < 0) {
          // Nothing came back and nothing says it was refused.
          Log.i("LanviroNip55", "$type resolver: empty, columns ${c.columnNames.joinToString()}")
        }
        // This is checked whether or not a row exists, so a refusal with zero rows still throws.
        if (c.getColumnIndex("rejected") >= 0) throw Nip55Error("rejected")
        // Only the first row is read.
        if (!c.moveToFirst()) null
        else c.getColumnIndex("result").let { if (it < 0) null else c.getString(it) } to
          c.getColumnIndex("event").let { if (it < 0) null else c.getString(it) }
      }
    } catch (e: Nip55Error) {
      // Rethrown so that the generic catch below cannot turn a refusal into a null, which would
      // fall through to the screen.
      throw e
    } catch (e: Exception) {
      // Only the exception class is logged, not its message.
      Log.i("LanviroNip55", "$type resolver: ${e.javaClass.simpleName}")
      null
    }
  }

  // Activities that handle nostrsigner: URIs, one entry per package.
  private fun listSigners(): List<Map<String, String>> {
    val pm = context.packageManager
    val probe = Intent(Intent.ACTION_VIEW, Uri.parse("nostrsigner:"))
    // A package with several matching activities keeps only its first entry after distinctBy.
    return pm.queryIntentActivities(probe, 0)
      .map { it.activityInfo.packageName to it.loadLabel(pm).toString() }
      .distinctBy { it.first }
      .map { mapOf("package" to it.first, "label" to it.second) }
  }

  override fun definition() = ModuleDefinition {
    Name("LanviroNip55")

    AsyncFunction("listSigners") { listSigners() }

    AsyncFunction("getPublicKey") { signer: String?, permissions: String, promise: Promise ->
      val intent = signerIntent(signer, "", "get_public_key").putExtra("permissions", permissions)
      // A null signer leaves the intent unbound to a package. The data part is empty and only the
      // permissions extra is sent.
      launch(promise, "login", intent)
    }

    AsyncFunction("signEvent") { pkg: String, eventJson: String, hex: String, npub: String, screen: Boolean, promise: Promise ->
      // Only the event kind is logged, never the content.
      val kind = try { JSONObject(eventJson).optInt("kind", -1) } catch (_: Exception) { -1 }
      Log.i("LanviroNip55", "sign_event kind $kind")
      try {
        // Signing takes the "event" column, the second of the pair; the "result" column is ignored
        // here.
        resolve(pkg, "SIGN_EVENT", arrayOf(eventJson, "", hex))?.second?.let {
          promise.resolve(it); return@AsyncFunction
        }
      } catch (e: Nip55Error) {
        // An explicit rejection from the provider ends the request.
        promise.reject(e); return@AsyncFunction
      }
      // Reached when the provider gave no event. With screen false the promise rejects with
      // "background".
      if (!screen) {
        // The signer's screen may not be opened for this request.
        background(promise, "sign_event kind $kind")
        return@AsyncFunction
      }
      val intent = signerIntent(pkg, eventJson, "sign_event")
        .putExtra("id", "lanviro")
        .putExtra("current_user", npub)
      launch(promise, "event", intent)
    }

    // Try the background path and say whether it worked.
    AsyncFunction("signInBackground") { pkg: String, eventJson: String, hex: String ->
      try { resolve(pkg, "SIGN_EVENT", arrayOf(eventJson, "", hex))?.second != null }
      catch (_: Exception) { false }
    }

    AsyncFunction("nip44Encrypt") { pkg: String, plaintext: String, peer: String, hex: String, npub: String, screen: Boolean, promise: Promise ->
      crypt(pkg, "NIP44_ENCRYPT", "nip44_encrypt", plaintext, peer, hex, npub, screen, promise)
    }

    AsyncFunction("nip44Decrypt") { pkg: String, ciphertext: String, peer: String, hex: String, npub: String, screen: Boolean, promise: Promise ->
      crypt(pkg, "NIP44_DECRYPT", "nip44_decrypt", ciphertext, peer, hex, npub, screen, promise)
    }

    // Whether the provider answers without UI: a probe string must survive
    // a NIP-44 encrypt and decrypt round trip.
    AsyncFunction("canActInBackground") { pkg: String, peer: String, me: String ->
      try {
        // NIP-44 answers come from the "result" column, the first of the pair.
        val cipher = resolve(pkg, "NIP44_ENCRYPT", arrayOf("lanviro-probe", peer, me))?.first
        // A null cipher short-circuits to false without a decrypt query.
        cipher != null &&
          resolve(pkg, "NIP44_DECRYPT", arrayOf(cipher, peer, me))?.first == "lanviro-probe"
      } catch (_: Exception) { false }
    }

    // A request code that is absent from `pending` is ignored, for example one from another
    // module's activity.
    OnActivityResult { _, payload ->
      val (type, promise) = pending.remove(payload.requestCode) ?: return@OnActivityResult
      Log.i("LanviroNip55", "$type answered: ${if (payload.resultCode == Activity.RESULT_OK) "ok" else "not ok"}")
      val data = payload.data
      // A cancel or a missing Intent counts as a rejection for every type.
      if (payload.resultCode != Activity.RESULT_OK || data == null) {
        promise.reject(Nip55Error("rejected"))
        return@OnActivityResult
      }
      when (type) {
        "login" -> {
          // The public key comes back in `result`, with `signature` as a fallback.
          val pubkey = data.getStringExtra("result") ?: data.getStringExtra("signature")
          // Login needs both the key and the signer's package; if either is missing, it rejects.
          val pkg = data.getStringExtra("package")
          if (pubkey != null && pkg != null) promise.resolve(mapOf("pubkey" to pubkey, "package" to pkg))
          else promise.reject(Nip55Error("rejected"))
        }
        "event" -> data.getStringExtra("event")?.let { promise.resolve(it) } ?: promise.reject(
          Nip55Error("rejected"),
        )
        else -> data.getStringExtra("result")?.let { promise.resolve(it) } ?: promise.reject(
          Nip55Error("rejected"),
        )
      }
    }
  }

  private fun crypt(pkg: String, resolverType: String, intentType: String, text: String, peer: String, hex: String, npub: String, screen: Boolean, promise: Promise) {
    try {
      // Unlike signEvent, this reads the "result" column.
      resolve(pkg, resolverType, arrayOf(text, peer, hex))?.first?.let {
        promise.resolve(it); return
      }
    } catch (e: Nip55Error) {
      promise.reject(e); return
    }
    if (!screen) { background(promise, intentType); return }
    val intent = signerIntent(pkg, text, intentType)
      .putExtra("pubkey", peer)
      .putExtra("id", "lanviro")
      .putExtra("current_user", npub)
    // The "result" tag sends the answer to OnActivityResult's else branch, which reads the
    // "result" extra.
    launch(promise, "result", intent)
  }

  private fun background(promise: Promise, label: String) {
    Log.i("LanviroNip55", "$label declined in the background; the signer's screen stays closed")
    promise.reject(Nip55Error("background"))
  }

  private fun launch(promise: Promise, type: String, intent: Intent) {
    val activity = appContext.currentActivity
    Log.i("LanviroNip55", "$type via the signer's screen${if (activity == null) ": no activity" else ""}")
    // Without a foreground activity, nothing is stored and the promise rejects with "unavailable".
    if (activity == null) { promise.reject(Nip55Error("unavailable")); return }
    val code = next.incrementAndGet()
    // Stored before starting, so a result that arrives at once still finds its entry.
    pending[code] = type to promise
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    // Any exception while starting removes the entry, so the code is not left pending, and the
    // promise rejects with "not_installed".
    try { activity.startActivityForResult(intent, code) }
    catch (_: Exception) { pending.remove(code); promise.reject(Nip55Error("not_installed")) }
  }

  // Without a package, any installed signer may answer.
  private fun signerIntent(pkg: String?, data: String, type: String) =
    Intent(Intent.ACTION_VIEW, Uri.parse("nostrsigner:${Uri.encode(data)}")).apply {
      // The data is URI-encoded into the nostrsigner: scheme, and the type extra names the
      // operation.
      if (pkg != null) setPackage(pkg)
      putExtra("type", type)
    }
}
