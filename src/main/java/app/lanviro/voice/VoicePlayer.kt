/*
 * Adapts the engine to the media session. getState rebuilds a full snapshot from engine fields
 * each time the listener invalidates it, and the handle methods turn controller commands into
 * engine calls. The listener is registered at construction and removed only in handleRelease, so
 * the player must be released to stop updates.
 */
package app.lanviro.voice

import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.util.UnstableApi
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

// Player exposed to the media session. Every command is forwarded to the
// engine; every engine event except Word invalidates the state.
@OptIn(UnstableApi::class)
class VoicePlayer : SimpleBasePlayer(Looper.getMainLooper()) {
    /**
     * Count of article hashes seen so far; it numbers the media item uid and persists across
     * getState calls.
     */
    private var loads = 0
    private var loadedHash = ""
    private val listener: (VoiceEngine.Event) -> Unit = { if (it !is VoiceEngine.Event.Word) invalidateState() }

    init { VoiceEngine.addListener(listener) }

    override fun getState(): State {
        val commands = Player.Commands.Builder().addAll(
            COMMAND_PLAY_PAUSE, COMMAND_SEEK_BACK, COMMAND_SEEK_FORWARD,
            COMMAND_SEEK_TO_PREVIOUS, COMMAND_SEEK_TO_NEXT, COMMAND_STOP,
            COMMAND_RELEASE, COMMAND_GET_CURRENT_MEDIA_ITEM,
            COMMAND_GET_TIMELINE, COMMAND_GET_METADATA,
        ).build()
        val base = State.Builder().setAvailableCommands(commands)
            .setPlayWhenReady(VoiceEngine.playing, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
            .setSeekBackIncrementMs(15_000)
            .setSeekForwardIncrementMs(15_000)
        // With nothing loaded the state has no playlist, but the play, pause and seek commands are
        // still advertised.
        if (!VoiceEngine.loaded) return base.setPlaybackState(STATE_IDLE).build()
        val metadata = MediaMetadata.Builder()
            .setTitle(VoiceEngine.title).setArtist(VoiceEngine.site)
            .apply { VoiceEngine.artwork?.let { setArtworkData(it, MediaMetadata.PICTURE_TYPE_FRONT_COVER) } }
            .build()
        // E.g. the first article gets "lanviro-1", the next "lanviro-2"; reading the same hash again
        // keeps the uid, so controllers see no new item.
        if (VoiceEngine.hash != loadedHash) { loadedHash = VoiceEngine.hash; loads++ }
        // A new uid whenever the loaded article's hash changes.
        val uid = "lanviro-$loads"
        // The engine reports milliseconds, and the builder takes microseconds, hence the factor of
        // 1000.
        val data = MediaItemData.Builder(uid)
            .setMediaItem(MediaItem.Builder().setMediaId(uid).setMediaMetadata(metadata).build())
            .setMediaMetadata(metadata)
            .setDurationUs(VoiceEngine.durationMs() * 1000)
            .setIsSeekable(true)
            .build()
        // The position comes from the engine on every rebuild.
        return base.setPlaybackState(if (VoiceEngine.ended) STATE_ENDED else STATE_READY)
            .setPlaylist(listOf(data))
            .setContentPositionMs(VoiceEngine.positionMs())
            .build()
    }

    override fun handleSetPlayWhenReady(playWhenReady: Boolean): ListenableFuture<*> {
        // The returned future is already complete; the new state shows up when an engine event
        // invalidates it.
        if (playWhenReady) VoiceEngine.play() else VoiceEngine.pause()
        return Futures.immediateVoidFuture()
    }

    // Previous/next act like back/forward: 15 second skips.
    override fun handleSeek(mediaItemIndex: Int, positionMs: Long, seekCommand: Int): ListenableFuture<*> {
        // Any other seek command does nothing, and mediaItemIndex and positionMs are ignored.
        when (seekCommand) {
            COMMAND_SEEK_BACK, COMMAND_SEEK_TO_PREVIOUS -> VoiceEngine.skip(-15)
            COMMAND_SEEK_FORWARD, COMMAND_SEEK_TO_NEXT -> VoiceEngine.skip(15)
        }
        return Futures.immediateVoidFuture()
    }

    // Stop only pauses the engine.
    override fun handleStop(): ListenableFuture<*> {
        VoiceEngine.pause(); return Futures.immediateVoidFuture()
    }

    override fun handleRelease(): ListenableFuture<*> {
        // Only detaches from the engine; the engine keeps its loaded article.
        VoiceEngine.removeListener(listener); return Futures.immediateVoidFuture()
    }
}
