/*
 * Covers sharing into the app. ShareActivity spools each shared intent as a JSON record whose id
 * the activity keeps, and LanviroShare reads, lists, deletes and finishes it. A finish in "read"
 * mode opens the reader link and emits top and left events. ShareText's rules cover links and the
 * object replacement character. Spool keeps working from memory when its directory can't be
 * written.
 */
package app.lanviro.share

import android.content.Intent
import android.text.SpannableString
import android.text.style.URLSpan
import app.lanviro.start.Phone
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShareTest {
  private val phone = Phone()

  @After fun close() = phone.close()

  /**
   * Launches ShareActivity with the text as EXTRA_TEXT and returns the spool id it created.
   */
  private fun share(text: CharSequence) =
    phone.launch(ShareActivity::class.java, Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text)).get().spoolId!!

  private fun read(id: String) = JSONObject(phone.call("LanviroShare", "readSpool", id).value as String)

  @Test fun shareIsSpooledAnnouncedAndReadThenFinishOpensReader() {
    phone.run("""!share {"text":"see https://example.org/a","subject":"A"}""")
    val id = (phone.host.currentActivity as ShareActivity).spoolId!!
    assertTrue("""component share {"spoolId":"$id"}""" in phone.lines)
    assertTrue("""event LanviroShare.top {"spoolId":"$id"}""" in phone.lines)
    val p = read(id)
    // The record has version 1, its id, the shared text and the subject.
    assertEquals(listOf(1, id, "see https://example.org/a", "A"), listOf("v", "id", "text", "subject").map(p::get))
    assertTrue(p.has("referrer") && p.getLong("receivedAt") > 0)
    phone.call("LanviroShare", "finish", "read", "H", id)
    assertEquals(listOf("LanviroShare.finish -> true", "activity android.intent.action.VIEW lanviro://reader/H app.lanviro",
      """event LanviroShare.top {"spoolId":null}""", """event LanviroShare.left {"spoolId":"$id"}""", "finished ShareActivity"),
      phone.lines.takeLast(5))
  }

  @Test fun finishInAnotherModeClosesWithoutReaderAndWithNoneReturnsFalse() {
    share("t")
    phone.call("LanviroShare", "finish", "close", "H", null)
    assertEquals("finished ShareActivity", phone.lines.last())
    assertTrue(phone.lines.none { it.startsWith("activity") })
    // Once the activity has finished, a further finish returns false.
    assertEquals(false, phone.call("LanviroShare", "finish", "read", "H", null).value)
  }

  @Test fun spannedTextWithoutHttpLinkGivesItsLinks() {
    val s = SpannableString("one two")
    s.setSpan(URLSpan("https://b.org"), 4, 7, 0)
    s.setSpan(URLSpan("https://a.org"), 0, 3, 0)
    // The links come out in text order, not in the order the spans were set, one per line.
    assertEquals("https://a.org\nhttps://b.org", read(share(s)).getString("text"))
  }

  @Test fun listSpoolsOldestFirstAndDeleteSpool() {
    val a = share("a")
    val b = share("b")
    // b's file time is set to 1000 ms, so b becomes the oldest spool.
    File(Spool.dir(phone.app), "$b.json").setLastModified(1000)
    assertEquals(listOf(b, a), phone.call("LanviroShare", "listSpools").value)
    // The first delete succeeds and the second finds nothing.
    assertEquals(listOf(true, false), List(2) { phone.call("LanviroShare", "deleteSpool", b).value })
    assertEquals(listOf(a), phone.call("LanviroShare", "listSpools").value)
  }

  @Test fun recreatedShareKeepsItsSpoolWhileItExists() {
    val c = phone.share(JSONObject("""{"text":"t"}"""))
    val id = c.get().spoolId!!
    // A recreated activity keeps its spool id while the file exists. After deletion it gets a new
    // id.
    assertEquals(id, c.recreate().get().spoolId)
    phone.call("LanviroShare", "deleteSpool", id)
    assertTrue(c.recreate().get().spoolId != id)
  }

  @Test fun spoolKeepsPayloadInMemoryWhenDiskFails() {
    // The directory is replaced by a file so disk writes fail, yet the record stays readable and
    // deletable from memory.
    val dir = Spool.dir(phone.app).apply { deleteRecursively(); writeText("") }
    val id = Spool.write(phone.app, Intent().putExtra(Intent.EXTRA_TEXT, "t"), "r")
    assertEquals("r", JSONObject(Spool.read(phone.app, id)!!).getString("referrer"))
    assertEquals(listOf(true, true, false), listOf(Spool.has(phone.app, id), Spool.delete(phone.app, id), Spool.has(phone.app, id)))
    dir.delete()
  }

  @Test fun shareTextRules() {
    assertEquals("a\ufffc", ShareText.of("a\ufffc"))
    val s = SpannableString("see http://x \ufffc")
    s.setSpan(URLSpan("https://y.org"), 0, 3, 0)
    // Text that already holds an http link is kept as is and its spans are ignored. The
    // replacement character becomes a space.
    assertEquals("see http://x  ", ShareText.of(s))
    val t = SpannableString("x".repeat(20) + "\ufffc")
    for (i in 0 until 20) t.setSpan(URLSpan(if (i == 0) "mailto:m" else " https://l$i "), i, i + 1, 0)
    t.setSpan(URLSpan("https://l19"), 20, 21, 0)
    // The mailto span is skipped, links are trimmed, and the duplicate l19 appears once. Of the 19
    // http links, only l4 to l19 remain.
    assertEquals((4..19).joinToString("\n") { "https://l$it" }, ShareText.of(t))
    assertEquals("n ", ShareText.of(SpannableString("n\ufffc")))
  }
}
