// Stand-in for the audio output (a device): Robolectric's AudioTrack, whose playback head here moves
// with the main looper clock while playing and never passes the frames written.
package app.lanviro.start

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class ShadowAudioOutput : ShadowAudioTrack() {
  @RealObject private lateinit var track: AudioTrack
  private var head = 0L
  private var since = -1L // uptime of the last move while playing, -1 when not playing

  @Implementation
  protected fun native_start() { since = SystemClock.uptimeMillis() }

  @Implementation
  protected fun native_pause() { move(); since = -1 }

  @Implementation
  protected fun native_stop() { move(); since = -1 }

  @Implementation
  override fun getPlaybackHeadPosition(): Int { move(); return head.toInt() }

  private fun move() {
    if (since < 0) return
    val now = SystemClock.uptimeMillis()
    head = minOf(super.getPlaybackHeadPosition().toLong(), head + (now - since) * track.sampleRate / 1000)
    since = now
  }
}
