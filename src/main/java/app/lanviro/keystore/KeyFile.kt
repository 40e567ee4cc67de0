/*
 * Keeps a JSON record of identities encrypted with AES-GCM under an Android Keystore key and
 * stored as one file. Reads go through load, which only uses an existing key, and writes go
 * through save, which creates the key on first use. read returns the record with its secret fields
 * removed, while readMnemonic and readSecret return one secret for a pubkey. write carries stored
 * secrets into a new record, and wipe and wipeAll shrink it until both the file and the key are
 * gone.
 */
package app.lanviro.keystore

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.io.File
import java.security.KeyStore
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Identity secrets, kept in an encrypted file in `noBackupFilesDir`:
 *
 * - `mnemonic` recovery words
 * - `sk`  key of local identities
 * - `client`  NIP-46 client key
 *
 * The wrapping key is an AES/GCM key in the Android Keystore, preferring
 * StrongBox. A phone without StrongBox uses the regular Keystore instead.
 */
object KeyFile {
    private const val STORE = "AndroidKeyStore"
    private const val ALIAS = "lanviro.identity.v1"
    /**
     * Byte lengths of the IV at the start of the file and of the GCM tag at the end, so a valid
     * blob holds at least 28 bytes.
     */
    private const val IV = 12
    private const val TAG = 16

    /** Fields that never leave through [read]. */
    private val SECRETS = listOf("mnemonic", "sk", "client")

    private fun file(c: Context): File =
        File(c.noBackupFilesDir, "lanviro/identity.bin")

    private fun store(): KeyStore = KeyStore.getInstance(STORE).apply { load(null) }

    /**
     * Null when no key exists yet or the entry is not a secret key; unlike key(), this never
     * creates one.
     */
    private fun storedKey(): SecretKey? = store().getKey(ALIAS, null) as? SecretKey

    private fun key(): SecretKey {
        storedKey()?.let { return it }
        return try {
            // StrongBox is asked for only on API 28 and up; a device without it throws
            // StrongBoxUnavailableException, and the key is then generated in the regular
            // Keystore.
            generate(strongBox = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        } catch (_: StrongBoxUnavailableException) {
            generate(strongBox = false)
        }
    }

    private fun generate(strongBox: Boolean): SecretKey {
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(false)
            .apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    setUnlockedDeviceRequired(false)
                    setIsStrongBoxBacked(strongBox)
                }
            }
            .build()
        return KeyGenerator.getInstance("AES", STORE).run {
            init(spec)
            generateKey()
        }
    }

    /** Whether the stored key lives in StrongBox. */
    fun strongBox(): Boolean {
        val key = storedKey() ?: return false
        val info = SecretKeyFactory.getInstance(key.algorithm, STORE)
            .getKeySpec(key, KeyInfo::class.java) as KeyInfo
        // securityLevel exists only from API 31, so older devices report false; the && keeps the
        // property from being read there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            info.securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX
    }

    /** Decrypt the whole blob. Null means "no file" or "unreadable". */
    private fun load(c: Context): JSONObject? {
        val f = file(c)
        if (!f.exists()) return null
        val key = storedKey() ?: return null
        val blob = f.readBytes()
        if (blob.size < IV + TAG) return null
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The first 12 bytes are the IV; the tag length is given in bits, 16 * 8 = 128.
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG * 8, blob, 0, IV))
            JSONObject(String(cipher.doFinal(blob, IV, blob.size - IV), Charsets.UTF_8))
        } catch (_: AEADBadTagException) {
            null         // the key changed underneath the file: treat as absent
        } catch (_: KeyPermanentlyInvalidatedException) {
            null
        } catch (_: JSONException) {
            null
        }
    }

    private fun save(c: Context, record: JSONObject) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the provider picks a fresh one, read back through cipher.iv to
        // prefix the blob.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val blob = cipher.iv + cipher.doFinal(record.toString().toByteArray(Charsets.UTF_8))
        val f = file(c)
        f.parentFile?.mkdirs()
        // A failed write hits only the temp file, and the rename then replaces the old file in one
        // step.
        val tmp = File(f.parentFile, "identity.bin.tmp")
        tmp.writeBytes(blob)
        check(tmp.renameTo(f)) { "could not write the key file" }
    }

    private fun identities(r: JSONObject): List<JSONObject> {
        val a = r.optJSONArray("identities") ?: return emptyList()
        // Keeps array order; an element that is not an object makes getJSONObject throw a
        // JSONException to the caller.
        return (0 until a.length()).map { a.getJSONObject(it) }
    }

    /**
     * With duplicate pubkeys the first entry wins, and each call decrypts the file again.
     */
    private fun identity(c: Context, pubkey: String): JSONObject? =
        load(c)?.let { r -> identities(r).firstOrNull { it.optString("pubkey") == pubkey } }

    /** The whole file, secrets stripped. */
    fun read(context: Context): String? {
        val r = load(context) ?: return null
        val out = JSONArray()
        for (ident in identities(r)) {
            val copy = JSONObject(ident.toString())
            for (k in SECRETS) copy.remove(k)
            out.put(copy)
        }
        // Only v, which is 1 when absent, and identities are returned; other top-level fields are
        // dropped.
        return JSONObject().put("v", r.optInt("v", 1)).put("identities", out).toString()
    }

    fun readMnemonic(context: Context, pubkey: String): String? =
        identity(context, pubkey)?.optString("mnemonic")?.takeIf { it.isNotEmpty() }

    /** The `sk` field, or the `client` field for a nip46 identity. */
    fun readSecret(context: Context, pubkey: String): String? =
        identity(context, pubkey)?.let { ident ->
            val field = if (ident.optString("provider") == "nip46") "client" else "sk"
            // optString gives an empty string for a missing field, which becomes null here.
            ident.optString(field).takeIf { it.isNotEmpty() }
        }

    /**
     * Replace the record with [json], carrying each identity's stored secrets
     * over when the new entry lacks them and keeps the same provider.
     */
    fun write(context: Context, json: String) {
        // Invalid JSON throws here, before anything is written.
        val r = JSONObject(json)
        val previous = load(context)?.let { old -> identities(old).associateBy { it.optString("pubkey") } }
            ?: emptyMap()
        for (ident in identities(r)) {
            val prev = previous[ident.optString("pubkey")] ?: continue
            // Example: old {pubkey: A, provider: P, sk: S} and new {pubkey: A, provider: P} saves
            // sk S, while a different provider copies nothing.
            if (prev.optString("provider") != ident.optString("provider")) continue
            for (k in SECRETS) {
                // A field the new entry already has, even an empty one, is kept as given.
                if (ident.has(k)) continue
                prev.optString(k).takeIf { it.isNotEmpty() }?.let { ident.put(k, it) }
            }
        }
        save(context, r)
    }

    /** Remove ONE identity, keep the others. Remove the file when none is left. */
    fun wipe(context: Context, pubkey: String) {
        val r = load(context) ?: return
        val kept = JSONArray()
        identities(r).filter { it.optString("pubkey") != pubkey }.forEach { kept.put(it) }
        // Removing the last identity deletes the wrapping key as well as the file.
        if (kept.length() == 0) return wipeAll(context)
        // An unknown pubkey still rewrites the same identities under a new IV.
        save(context, r.put("identities", kept))
    }

    /** Remove the file and the wrapping key: nothing remains. */
    fun wipeAll(context: Context) {
        val f = file(context)
        // Also removes a temp file left behind by an interrupted save.
        File(f.parentFile, "identity.bin.tmp").delete()
        if (f.exists() && !f.delete()) error("could not delete the key file")
        try {
            // Failure to delete the key is ignored; with the file gone, load returns null, and the
            // next save creates a key only if none is stored.
            store().deleteEntry(ALIAS)
        } catch (_: Exception) {
        }
    }
}
