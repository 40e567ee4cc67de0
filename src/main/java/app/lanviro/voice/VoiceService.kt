/*
 * Builds one media session around a new VoicePlayer in onCreate, adds back and forward 15-second
 * buttons and a connection filter, and hands the session to the media notification. An engine
 * listener keeps the tap-through intent pointed at the current article. VoiceLog runs from
 * onCreate to onDestroy. Removing the app's task closes the engine and stops the service, and
 * onDestroy releases the player before the session.
 */
package app.lanviro.voice

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import androidx.media3.common.Player
import androidx.media3.session.CommandButton
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

// Hosts the media session for voice playback so audio and its notification
// controls run independently of the activity.
class VoiceService : MediaSessionService() {
    /**
     * Null before onCreate and after onDestroy, so onGetSession returns null then.
     */
    private var session: MediaSession? = null
    private val listener: (VoiceEngine.Event) -> Unit = { e ->
        // Point the session activity at the current article on state changes.
        if (e is VoiceEngine.Event.State && VoiceEngine.loaded)
            session?.setSessionActivity(readerIntent(VoiceEngine.hash))
    }

    override fun onCreate() {
        super.onCreate()
        fun button(icon: Int, name: String, command: Int, slot: Int) =
            CommandButton.Builder(icon).setPlayerCommand(command).setSlots(slot).setDisplayName(name).build()
        // The initial intent uses whatever hash the engine holds now; the listener updates it
        // later.
        val s = MediaSession.Builder(this, VoicePlayer())
            .setMediaButtonPreferences(listOf(
                button(CommandButton.ICON_SKIP_BACK_15, "Back 15 seconds", Player.COMMAND_SEEK_BACK, CommandButton.SLOT_BACK),
                button(CommandButton.ICON_SKIP_FORWARD_15, "Forward 15 seconds", Player.COMMAND_SEEK_FORWARD, CommandButton.SLOT_FORWARD),
            ))
            .setSessionActivity(readerIntent(VoiceEngine.hash))
            // Only the media notification, trusted controllers and this app
            // itself may connect.
            .setCallback(object : MediaSession.Callback {
                // Accepted controllers get the default command sets.
                override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo) =
                    if (session.isMediaNotificationController(controller) || controller.isTrusted ||
                        controller.packageName == packageName)
                        MediaSession.ConnectionResult.AcceptedResultBuilder(session, controller).build()
                    else MediaSession.ConnectionResult.reject()
            })
            .build()
        session = s
        // Use the dedicated notification icon when the app ships one.
        val smallIcon = resources.getIdentifier("lanviro_notification", "drawable", packageName)
        val provider = DefaultMediaNotificationProvider.Builder(this).build()
        // getIdentifier returns 0 when no such drawable exists, and then the provider keeps its
        // default icon.
        if (smallIcon != 0) provider.setSmallIcon(smallIcon)
        setMediaNotificationProvider(provider)
        addSession(s)
        VoiceEngine.addListener(listener)
        VoiceLog.start(this)
    }

    /**
     * Immutable, so holders can't change the deep link that carries the article hash.
     */
    private fun readerIntent(hash: String) = PendingIntent.getActivity(
        this, 0,
        Intent(Intent.ACTION_VIEW, Uri.parse("lanviro://reader/$hash")).setPackage(packageName),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /**
     * Every controller gets the same session; onConnect does the filtering.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session

    /**
     * The engine is closed before the players are paused and the service stops itself.
     */
    override fun onTaskRemoved(rootIntent: Intent?) { VoiceEngine.close(); pauseAllPlayersAndStopSelf() }

    override fun onDestroy() {
        VoiceEngine.removeListener(listener)
        VoiceLog.stop()
        // Releasing the player first also runs its handleRelease, which detaches it from the
        // engine.
        session?.run { player.release(); release() }
        session = null
        super.onDestroy()
    }
}
