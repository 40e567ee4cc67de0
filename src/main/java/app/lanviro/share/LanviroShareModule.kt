/*
 * Bridges ShareActivity to JavaScript as an Expo module: activity events go out as "top" and
 * "left" with their spool id, spool storage can be read, deleted and listed, and a share activity
 * can be closed. The relay is added to ShareActivity.listeners on create and removed on destroy.
 */
package app.lanviro.share

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class LanviroShareModule : Module() {
    private fun getContext(): Context = requireNotNull(appContext.reactContext) { "no React context" }

    /**
     * Kept in a field so remove gets the same instance that add registered; a fresh lambda would
     * not match.
     */
    private val forward: (ShareActivity.Event) -> Unit = { e ->
        when (e) {
            is ShareActivity.Event.Top -> sendEvent("top", mapOf("spoolId" to e.spoolId))
            is ShareActivity.Event.Left -> sendEvent("left", mapOf("spoolId" to e.spoolId))
        }
    }

    override fun definition() = ModuleDefinition {
        Name("LanviroShare")

        Events("top", "left")

        OnCreate { ShareActivity.listeners.add(forward) }
        OnDestroy { ShareActivity.listeners.remove(forward) }

        Function("readSpool") { id: String -> Spool.read(getContext(), id) }
        Function("deleteSpool") { id: String -> Spool.delete(getContext(), id) }
        Function("listSpools") { Spool.list(getContext()) }

        // Closes the share activity; returns false when none is available.
        Function("finish") { mode: String, hash: String?, spoolId: String? ->
            val instance = spoolId?.let { ShareActivity.live[it]?.get() }
                // Fall back to the current activity when no live one is registered for the spool.
                ?: (appContext.currentActivity as? ShareActivity) ?: return@Function false
            // Closing is posted to the activity's UI thread, so true is returned before the close
            // actually runs.
            instance.runOnUiThread {
                // Only "read" mode passes the hash on.
                instance.close(if (mode == "read") hash else null)
            }
            true
        }
    }
}
