/*
 * Converts shared text to a plain string, keeping a styled text's link targets when its visible
 * text shows no web address.
 */
package app.lanviro.share

import android.text.Spanned
import android.text.style.URLSpan

object ShareText {
  const val LINKS = 16
  private const val PICTURE = '\ufffc'

  fun of(cs: CharSequence): String = when (cs) {
    !is Spanned -> cs.toString()
    else -> cs.toString().replace(PICTURE, ' ').let {
      when {
        "http://" in it || "https://" in it -> it
        else -> linksOf(cs).takeIf(List<String>::isNotEmpty)?.joinToString("\n") ?: it
      }
    }
  }

  /**
   * Gives the link targets in text order, trimmed, limited to http and https, deduplicated, and
   * keeping only the last LINKS (16) when there are more.
   */
  private fun linksOf(s: Spanned): List<String> = s.getSpans(0, s.length, URLSpan::class.java)
      .sortedBy { s.getSpanStart(it) }
      .mapNotNull { it.url?.trim() }
      .filter { it.startsWith("http://") || it.startsWith("https://") }
      .distinct().takeLast(LINKS)
}
