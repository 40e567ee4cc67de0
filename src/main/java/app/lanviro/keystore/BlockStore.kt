package app.lanviro.keystore

import android.content.Context
import com.google.android.gms.auth.blockstore.Blockstore
import com.google.android.gms.auth.blockstore.BlockstoreClient
import com.google.android.gms.auth.blockstore.DeleteBytesRequest
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest
import com.google.android.gms.auth.blockstore.RetrieveBytesResponse
import com.google.android.gms.auth.blockstore.StoreBytesData
import com.google.android.gms.tasks.Task
import kotlin.Result
import kotlin.text.Charsets

// Thin wrapper over Block Store: every operation takes a Context and hands
// back its result through a callback.
object BlockStore {
    /**
     * get, set and remove all use only this key. Renaming it leaves entries stored under the old
     * key unread.
     */
    const val KEY = "lanviro.mnemonic.v1"

    private fun client(context: Context): BlockstoreClient = Blockstore.getClient(context)

    // The stored mnemonic, or null if there is no entry.
    fun get(context: Context, done: (Result<String?>) -> Unit) {
        val request = RetrieveBytesRequest.Builder().setKeys(listOf(KEY)).build()
        // A missing key gives null. The bytes are decoded as UTF-8, matching how set encodes them.
        client(context).retrieveBytes(request).bridge(done) { response ->
            response.blockstoreDataMap[KEY]?.bytes?.toString(Charsets.UTF_8)
        }
    }

    fun isE2EEAvailable(context: Context, done: (Result<Boolean>) -> Unit) {
        // A null result counts as unavailable.
        client(context).isEndToEndEncryptionAvailable()
            .bridge(done) { it == true }
    }

    // Stores the mnemonic; it is backed up to the cloud only when end-to-end
    // encryption is available, and the result reports whether it was.
    fun set(context: Context, mnemonic: String, done: (Result<Boolean>) -> Unit) {
        // If the availability check fails, it counts as unavailable, and the data is stored
        // without cloud backup.
        isE2EEAvailable(context) { available ->
            val e2ee = available.getOrNull() ?: false
            val data = StoreBytesData.Builder()
                .setKey(KEY)
                .setBytes(mnemonic.toByteArray(Charsets.UTF_8))
                .setShouldBackupToCloud(e2ee)
                .build()
            // The result is the backup flag, not the value storeBytes returns.
            client(context).storeBytes(data).bridge(done) { e2ee }
        }
    }

    // Reports whether the stored entry is 'empty', the given mnemonic ('same')
    // or a different one ('other'), along with E2EE availability. A read
    // failure gives a null entry, not 'empty'.
    fun check(context: Context, mnemonic: String, done: (Map<String, Any?>) -> Unit) {
        get(context) { entry ->
            val state = entry.fold(
                onSuccess = { it?.let { if (it == mnemonic) "same" else "other" } ?: "empty" },
                onFailure = { null },
            )
            // e2ee is null if the availability query failed.
            isE2EEAvailable(context) { available ->
                done(mapOf("entry" to state, "e2ee" to available.getOrNull()))
            }
        }
    }

    fun remove(context: Context, done: (Result<Boolean>) -> Unit) {
        val request = DeleteBytesRequest.Builder().setKeys(listOf(KEY)).build()
        // A null result from deleteBytes is reported as false.
        client(context).deleteBytes(request).bridge(done) { it == true }
    }

    // Task<T> -> callback, mapping the value with `map`. Errors thrown by the
    // mapping are passed to the callback as failures.
    private fun <T, R> Task<T>.bridge(done: (Result<R>) -> Unit, map: (T) -> R) {
        // Exactly one listener fires per task. Without an executor, both run on the main thread.
        addOnSuccessListener { done(runCatching { map(it) }) }
        addOnFailureListener { done(Result.failure(it)) }
    }
}
