// Stand-in for Google's Block Store (a Google account cloud service): the types and members the app
// calls, keeping the bytes in memory and answering through play-services-tasks' Task.
// Whether end-to-end encryption is available is a plain setting, Blockstore.e2eeAvailable.
package com.google.android.gms.auth.blockstore

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Blockstore {
  @JvmStatic var e2eeAvailable = true
  internal val stored = mutableMapOf<String, ByteArray>()

  fun getClient(context: Context) = BlockstoreClient()
}

class BlockstoreClient {
  fun isEndToEndEncryptionAvailable(): Task<Boolean> = Tasks.forResult(Blockstore.e2eeAvailable)

  fun storeBytes(data: StoreBytesData): Task<Int> {
    // Keeps data of any size and ignores shouldBackupToCloud. Block Store rejects data over its
    // size limit and uses shouldBackupToCloud to decide on cloud backup.
    Blockstore.stored[data.key] = data.bytes
    return Tasks.forResult(data.bytes.size)
  }

  fun retrieveBytes(request: RetrieveBytesRequest): Task<RetrieveBytesResponse> = Tasks.forResult(
    RetrieveBytesResponse(request.keys.mapNotNull { k -> Blockstore.stored[k]?.let { k to RetrieveBytesResponse.BlockstoreData(it) } }.toMap()),
  )

  fun deleteBytes(request: DeleteBytesRequest): Task<Boolean> =
    Tasks.forResult(request.keys.map { Blockstore.stored.remove(it) != null }.any { it })
}

class StoreBytesData(val key: String, val bytes: ByteArray, val shouldBackupToCloud: Boolean) {
  class Builder {
    private var key = ""; private var bytes = ByteArray(0); private var cloud = false
    fun setKey(key: String) = apply { this.key = key }
    fun setBytes(bytes: ByteArray) = apply { this.bytes = bytes }
    fun setShouldBackupToCloud(cloud: Boolean) = apply { this.cloud = cloud }
    fun build() = StoreBytesData(key, bytes, cloud)
  }
}

class RetrieveBytesRequest(val keys: List<String>) {
  class Builder {
    private var keys = listOf<String>()
    fun setKeys(keys: List<String>) = apply { this.keys = keys }
    fun build() = RetrieveBytesRequest(keys)
  }
}

class RetrieveBytesResponse(val blockstoreDataMap: Map<String, BlockstoreData>) {
  class BlockstoreData(val bytes: ByteArray)
}

class DeleteBytesRequest(val keys: List<String>) {
  class Builder {
    private var keys = listOf<String>()
    fun setKeys(keys: List<String>) = apply { this.keys = keys }
    fun build() = DeleteBytesRequest(keys)
  }
}
