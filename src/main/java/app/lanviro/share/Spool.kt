/*
 * Stores each share as a JSON payload named by a fresh random id in the share-spool folder, and
 * keeps it in memory instead when the disk write fails. read, has, delete and list all check both
 * the folder and the memory map, so callers need not know where a payload ended up. A write always
 * returns its id, even after a failure.
 */
package app.lanviro.share

import android.content.Context
import android.content.Intent
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.util.Log
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object Spool {
  // Payloads kept in memory when writing them to disk fails.
  private val unwritten = ConcurrentHashMap<String, String>()

  fun dir(context: Context): File = File(context.filesDir, "share-spool").apply { mkdirs() }

  // Extras that fail to unparcel count as missing.
  private fun charsExtra(intent: Intent, name: String): CharSequence? =
      try { intent.getCharSequenceExtra(name) } catch (e: RuntimeException) { null }

  fun write(context: Context, intent: Intent, referrer: String?): String {
    val id = UUID.randomUUID().toString()
    // Missing or unreadable extras are stored as JSON null rather than left out, so every payload
    // has the same keys.
    val payload = JSONObject()
        .put("v", 1)
        .put("id", id)
        .put("text", charsExtra(intent, Intent.EXTRA_TEXT)?.let(ShareText::of) ?: JSONObject.NULL)
        .put("subject", charsExtra(intent, Intent.EXTRA_SUBJECT)?.toString() ?: JSONObject.NULL)
        .put("referrer", referrer ?: JSONObject.NULL)
        .put("receivedAt", System.currentTimeMillis())
        .toString()
    // On failure the payload stays in memory and the id is still returned, so the share remains
    // readable while the process lives.
    try { writeSynced(dir(context), "$id.json", payload) } catch (e: IOException) {
      // Logs only the exception class, never the shared content.
      Log.w("LanviroShare", "spool not written: ${e.javaClass.simpleName}"); unwritten[id] = payload
    }
    return id
  }

  // Writes and syncs a temp file, then renames it into place.
  private fun writeSynced(dir: File, name: String, body: String) {
    val temp = File(dir, "$name.tmp")
    try {
      // Syncing before the rename means the final name never points at data that has not reached
      // the disk.
      temp.outputStream().use { it.write(body.toByteArray()); it.fd.sync() }
      // A failed rename becomes an IOException so the temp file is removed and the caller falls
      // back to memory.
      if (!temp.renameTo(File(dir, name))) throw IOException("rename failed")
    } catch (e: IOException) { temp.delete(); throw e }
    // A failed folder sync is only logged, because the file is already in place.
    syncFolder(dir)
  }

  // Syncs the folder so the rename itself is persisted.
  private fun syncFolder(dir: File) {
    try {
      val fd = Os.open(dir.path, OsConstants.O_RDONLY, 0)
      try { Os.fsync(fd) } finally { Os.close(fd) }
    } catch (e: ErrnoException) { Log.w("LanviroShare", "spool folder not synced: errno ${e.errno}") }
  }

  /**
   * The file is checked first, so a payload on disk is preferred over one in memory.
   */
  fun read(context: Context, id: String): String? =
      File(dir(context), "$id.json").takeIf(File::exists)?.readText() ?: unwritten[id]

  fun has(context: Context, id: String): Boolean =
      unwritten.containsKey(id) || File(dir(context), "$id.json").exists()

  fun delete(context: Context, id: String): Boolean =
      (unwritten.remove(id) != null) or File(dir(context), "$id.json").delete()

  fun list(context: Context): List<String> =
      (dir(context).listFiles { f -> f.name.endsWith(".json") }.orEmpty()
          .sortedBy { it.lastModified() }.map { it.name.removeSuffix(".json") } + unwritten.keys)
}
