// Stand-in for a NIP-55 signer (another app): the package com.example.signer ("Example Signer") with an
// activity for nostrsigner: intents and the content providers <pkg>.GET_PUBLIC_KEY, .SIGN_EVENT,
// .NIP44_ENCRYPT and .NIP44_DECRYPT. It signs events with its own secp256k1 key (NIP-01 id, Schnorr
// signature); its NIP-44 is a plain reversible transform (the text reversed).
package app.lanviro.start

import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import fr.acinq.secp256k1.Secp256k1
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object Signer {
  const val PKG = "com.example.signer"
  private val sk = MessageDigest.getInstance("SHA-256").digest(PKG.toByteArray())
  val pubkey: String = hex(Secp256k1.pubkeyCreate(sk).copyOfRange(1, 33))

  /** How the providers answer: "" does the work, "silent" gives no cursor, "rejected" a "rejected" column. */
  var mode = ""

  fun install(app: Application) {
    mode = ""
    val pm = shadowOf(app.packageManager)
    pm.installPackage(PackageInfo().apply {
      packageName = PKG
      applicationInfo = ApplicationInfo().apply { packageName = PKG; nonLocalizedLabel = "Example Signer" }
    })
    val screen = ComponentName(PKG, "$PKG.SignerActivity")
    pm.addActivityIfNotPresent(screen)
    pm.addIntentFilterForActivity(screen, IntentFilter(Intent.ACTION_VIEW).apply {
      addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("nostrsigner")
    })
    for (type in listOf("GET_PUBLIC_KEY", "SIGN_EVENT", "NIP44_ENCRYPT", "NIP44_DECRYPT")) provide(app, "$PKG.$type", PKG)
  }

  /** Registers a provider of this signer under [authority], declared by the package [owner]. */
  fun provide(app: Application, authority: String, owner: String) {
    val info = ProviderInfo().apply { this.authority = authority; packageName = owner; name = authority; exported = true }
    shadowOf(app.packageManager).addOrUpdateProvider(info)
    Robolectric.buildContentProvider(Provider::class.java).create(info)
  }

  /** NIP-01: id = sha256 of [0, pubkey, created_at, kind, tags, content], sig = Schnorr over the id. */
  fun sign(eventJson: String): JSONObject {
    val e = JSONObject(eventJson).put("pubkey", pubkey)
    val tags = e.optJSONArray("tags") ?: JSONArray()
    val serial = JSONArray(listOf(0, pubkey, e.getLong("created_at"), e.getInt("kind"), tags, e.getString("content")))
    val id = MessageDigest.getInstance("SHA-256").digest(serial.toString().replace("\\/", "/").toByteArray())
    return e.put("tags", tags).put("id", hex(id)).put("sig", hex(Secp256k1.signSchnorr(id, sk, null)))
  }

  private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

  /** One provider per authority; the type is the authority's last part, the text the first projection entry. */
  class Provider : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
      when (mode) {
        "silent" -> null
        "rejected" -> MatrixCursor(arrayOf("rejected"))
        else -> MatrixCursor(arrayOf("result", "event")).apply {
          val text = projection!![0]
          when (uri.authority!!.substringAfterLast('.')) {
            "GET_PUBLIC_KEY" -> addRow(arrayOf(pubkey, null))
            "SIGN_EVENT" -> sign(text).let { addRow(arrayOf(it.getString("sig"), it.toString())) }
            else -> addRow(arrayOf(text.reversed(), null))
          }
        }
      }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
  }
}
