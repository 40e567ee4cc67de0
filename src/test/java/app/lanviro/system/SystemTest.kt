/*
 * Robolectric tests for the LanviroSystem module. Each test calls the module's functions by name
 * through a Phone and scripts the phone with "!" commands. Each then checks the recorded lines,
 * each call's settled value or error, and Android state such as window flags, the clipboard and
 * exported files.
 */
package app.lanviro.system

import android.content.ClipboardManager
import android.net.Uri
import android.os.Build
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import android.widget.FrameLayout
import app.lanviro.start.Phone
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SystemTest {
  /**
   * JUnit makes a new instance per test, so each test has its own Phone, shut in close().
   */
  private val phone = Phone()

  @After fun close() = phone.close()

  private fun call(fn: String, vararg args: Any?) = phone.call("LanviroSystem", fn, *args)

  /**
   * With root back on, a back press in the ShareActivity opened by !share skips React and finishes
   * that activity. Once root back is switched off, the press reaches React first, whose default
   * handling then finishes MainActivity.
   */
  @Test fun rootBackReachesSystemAndFalseGivesItToReact() {
    phone.run("""!share {"text":"t"}""")
    call("setRootBack", true)
    phone.run("!back")
    assertEquals(listOf(false, true), listOf("back to React" in phone.lines, "finished ShareActivity" in phone.lines))
    call("setRootBack", true)
    call("setRootBack", false)
    phone.run("!back")
    assertEquals(listOf("back to React", "finished MainActivity"), phone.lines.takeLast(2))
    assertEquals(false, call("setRootBack", true).value)
  }

  @Test fun setSecureSetsAndClearsFlag() {
    val flags = { phone.main.get().window.attributes.flags and FLAG_SECURE }
    call("setSecure", true)
    assertEquals(FLAG_SECURE, flags())
    call("setSecure", false)
    assertEquals(0, flags())
  }

  @Test fun copySensitiveMarksClip() {
    call("copySensitive", "k", "secret")
    val clip = phone.app.getSystemService(ClipboardManager::class.java).primaryClip!!
    assertEquals("secret", clip.getItemAt(0).text)
    assertTrue(clip.description.extras.getBoolean("android.content.extra.IS_SENSITIVE"))
  }

  @Test fun clearWebDataResolves() {
    val p = call("clearWebData")
    assertTrue(p.settled && p.error == null)
  }

  @Test fun textOffsetAtGivesOffsetAndTextOnATextViewOnly() {
    phone.run("""!text "hello world"""")
    val at = { x: Int -> call("textOffsetAt", x, 1).value }
    // At y 1, x 1 gives offset 0 and x 20 gives 11, the end of the 11-character text; y 5000 hits
    // no text view and gives null.
    assertEquals(listOf(0, 11).map { mapOf("offset" to it, "text" to "hello world") }, listOf(at(1), at(20)))
    assertNull(call("textOffsetAt", 5, 5000).value)
  }

  @Test fun textViewAtTakesTopmostChildWithHalfOpenBounds() {
    phone.run("""!text "under"""")
    phone.text("over").layoutParams = FrameLayout.LayoutParams(100, 50)
    phone.settle()
    val text = { x: Int, y: Int -> (call("textOffsetAt", x, y).value as Map<*, *>)["text"] }
    // The over view covers x 0..99 and y 0..49, so (99,49) hits it while (100,0) and (0,50) fall
    // through to under.
    assertEquals(listOf("over", "under", "under"), listOf(text(99, 49), text(100, 0), text(0, 50)))
  }

  @Test fun exportOverwritesDownloadWithoutStaleTail() {
    val first = call("exportToDownloads", "a.html", "<p>long text</p>").value as Map<*, *>
    val again = call("exportToDownloads", "a.html", "<p>x</p>").value
    // The same name must give the same uri. Reading it back shows the shorter text left no tail of
    // the longer one.
    assertEquals(first, again)
    val uri = Uri.parse(first["uri"] as String)
    assertEquals("<p>x</p>", phone.app.contentResolver.openInputStream(uri)!!.reader().readText())
  }

  @Test fun exportBelow29GoesThroughPicker() {
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
    try {
      val f = File(phone.app.cacheDir, "a.html").apply { writeText("old longer text") }
      val p = call("exportToDownloads", "a.html", "new")
      assertEquals("activity android.intent.action.CREATE_DOCUMENT", phone.lines.last())
      // -1 is RESULT_OK; the picked file's older, longer text must be fully replaced.
      phone.run("""!answer -1 {"data":"${Uri.fromFile(f)}"}""")
      assertEquals("new", f.readText())
      assertEquals(mapOf("uri" to Uri.fromFile(f).toString()), p.value)
      val q = call("exportToDownloads", "b.html", "new")
      // 0 is RESULT_CANCELED.
      phone.run("!answer 0 {}")
      assertEquals("export cancelled", q.error!!.message)
    } finally {
      // SDK_INT is static, so it is restored for later tests.
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
  }
}
