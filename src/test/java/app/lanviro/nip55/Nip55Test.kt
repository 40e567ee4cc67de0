/*
 * Drives LanviroNip55 against the Signer fake. Foreground requests open a VIEW activity with a
 * nostrsigner: URI, counted by screens() and answered with "!answer <resultCode> <json>".
 * Background requests go through the signer's provider, and Signer.mode makes it sign, stay silent
 * or reject. The tests also check which package's provider is asked and that a stale activity
 * result code settles nothing.
 */
package app.lanviro.nip55

import android.content.Intent
import app.lanviro.start.Phone
import app.lanviro.start.Signer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Nip55Test {
  private val phone = Phone()
  private val pkg = Signer.PKG
  private val ev = """{"kind":1,"content":"hi","tags":[],"created_at":1700000000}"""

  @After fun close() = phone.close()

  private fun n(fn: String, vararg args: Any?) = phone.call("LanviroNip55", fn, *args)

  private fun screens() = phone.lines.count { it.startsWith("activity android.intent.action.VIEW nostrsigner:") }

  @Test fun listSigners() =
    assertEquals(listOf(mapOf("package" to pkg, "label" to "Example Signer")), n("listSigners").value)

  @Test fun getPublicKeyOnTheScreen() {
    // With no package, the request goes to the screen.
    val ok = n("getPublicKey", null, "[]")
    assertEquals(1, screens())
    // -1 is Activity.RESULT_OK. The 0 below is RESULT_CANCELED, which rejects the call.
    phone.run("""!answer -1 {"result":"${Signer.pubkey}","package":"$pkg"}""")
    assertEquals(mapOf("pubkey" to Signer.pubkey, "package" to pkg), ok.value)
    val no = n("getPublicKey", pkg, "[]")
    phone.run("!answer 0 {}")
    assertEquals("rejected", no.error?.code)
  }

  @Test fun signEventThroughTheProvider() {
    // The event is signed in the background, checked with LanviroSecp's verify, and no screen
    // opens.
    val e = JSONObject(n("signEvent", pkg, ev, Signer.pubkey, "", false).value as String)
    assertEquals(true, phone.call("LanviroSecp", "verify", e["sig"], e["id"], e["pubkey"]).value)
    assertEquals(0, screens())
  }

  @Test fun silentProviderRejectsInTheBackgroundOrOpensTheScreen() {
    Signer.mode = "silent"
    // The last argument allows the screen. When it is false, a silent provider ends in a
    // "background" error. When it is true, the screen opens and its answer settles the call.
    assertEquals("background", n("signEvent", pkg, ev, "", "", false).error?.code)
    assertEquals(0, screens())
    val signed = n("signEvent", pkg, ev, "", "", true)
    assertEquals(1, screens())
    phone.run("""!answer -1 {"event":"E"}""")
    assertEquals("E", signed.value)
  }

  @Test fun rejectedColumnRejectsWithoutTheScreen() {
    Signer.mode = "rejected"
    // A rejecting provider ends the call even when the screen is allowed.
    assertEquals("rejected", n("signEvent", pkg, ev, "", "", true).error?.code)
    assertEquals(0, screens())
  }

  @Test fun signInBackground() {
    assertEquals(true, n("signInBackground", pkg, ev, "").value)
    Signer.mode = "silent"
    assertEquals(false, n("signInBackground", pkg, ev, "").value)
  }

  @Test fun nip44RoundTrip() {
    val c = n("nip44Encrypt", pkg, "hello", "peer", "", "", false).value
    assertNotEquals("hello", c)
    assertEquals("hello", n("nip44Decrypt", pkg, c, "peer", "", "", false).value)
  }

  @Test fun canActInBackground() {
    assertEquals(true, n("canActInBackground", pkg, "peer", "me").value)
    assertEquals(false, n("canActInBackground", "com.example.none", "peer", "me").value)
  }

  @Test fun aProviderOfAnotherPackageIsNotAsked() {
    // A provider for com.other's authority is declared by another package. It is not used, so
    // signEvent fails as if no provider existed.
    Signer.provide(phone.app, "com.other.SIGN_EVENT", "com.squatter")
    assertEquals("background", n("signEvent", "com.other", ev, "", "", false).error?.code)
  }

  @Test fun launchCodesAreNotReused() {
    n("getPublicKey", pkg, "[]")
    phone.run("""!answer -1 {"result":"a","package":"$pkg"}""")
    val second = n("getPublicKey", pkg, "[]")
    // the first launch's code (5501) answers again
    phone.host.onActivityResult(phone.main.get(), 5501, -1, Intent().putExtra("result", "b").putExtra("package", pkg))
    // The stale result leaves the second request pending.
    assertFalse(second.settled)
  }
}
