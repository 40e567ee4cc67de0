/*
 * Bridges JS promise calls to KeyFile and BlockStore. KeyFile functions return their value
 * straight from the AsyncFunction body. BlockStore functions take a Promise and settle it from the
 * callback through settle, which resolves on success or rejects with a CodedException wrapping the
 * error. blockStoreCheck and blockStoreSetFrom first read the identity's mnemonic through KeyFile
 * and then hand it to BlockStore, so JS passes only an id.
 */
package app.lanviro.keystore

import android.content.Context
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlin.Result

private fun <T> settle(promise: Promise, r: Result<T>) {
    r.onSuccess { promise.resolve(it) }.onFailure { promise.reject(CodedException(it)) }
}

/**
 * Expo module exposing the keystore-backed KeyFile storage and the cloud
 * BlockStore to JS.
 */
class LanviroKeystoreModule : Module() {
  /**
   * This is looked up again on every access. It throws when the React context is gone, which fails
   * the calling function.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw IllegalArgumentException("no React context")

  override fun definition() = ModuleDefinition {
    Name("LanviroKeystore")

    AsyncFunction("read") {
      KeyFile.read(context)
    }

    AsyncFunction("readMnemonic") { id: String ->
      KeyFile.readMnemonic(context, id)
    }

    AsyncFunction("readSecret") { id: String ->
      KeyFile.readSecret(context, id)
    }

    AsyncFunction("write") { jsonEntries: String ->
      KeyFile.write(context, jsonEntries)
    }

    AsyncFunction("wipe") { id: String ->
      KeyFile.wipe(context, id)
    }

    AsyncFunction("wipeAll") {
      KeyFile.wipeAll(context)
    }

    AsyncFunction("strongBox") {
      KeyFile.strongBox()
    }

    // Cloud block store; each callback settles the JS promise with its result.
    AsyncFunction("blockStoreGet") { promise: Promise ->
      BlockStore.get(context) { result -> settle(promise, result) }
    }

    // Resolves with a map such as {cloud: true} when the entry was marked for cloud backup.
    AsyncFunction("blockStoreSet") { mnemonic: String, promise: Promise ->
      BlockStore.set(context, mnemonic) { result ->
        settle(promise, result.map { mapOf("cloud" to it) })
      }
    }

    AsyncFunction("blockStoreCheck") { id: String, promise: Promise ->
      val secret = KeyFile.readMnemonic(context, id)
      // A missing mnemonic for this id resolves null instead of rejecting, unlike
      // blockStoreSetFrom.
      if (secret == null) {
        promise.resolve(null)
        return@AsyncFunction
      }
      BlockStore.check(context, secret) { map -> promise.resolve(map) }
    }

    AsyncFunction("blockStoreSetFrom") { id: String, promise: Promise ->
      val secret = KeyFile.readMnemonic(context, id)
      if (secret == null) {
        promise.reject(CodedException("no words for this identity"))
        return@AsyncFunction
      }
      BlockStore.set(context, secret) { result ->
        settle(promise, result.map { mapOf("cloud" to it) })
      }
    }

    // The delete result's boolean is discarded, so success resolves null.
    AsyncFunction("blockStoreRemove") { promise: Promise ->
      BlockStore.remove(context) { result ->
        settle(promise, result.map { null })
      }
    }

    AsyncFunction("isE2EEAvailable") { promise: Promise ->
      BlockStore.isE2EEAvailable(context) { result ->
        settle(promise, result)
      }
    }
  }
}
