/*
 * Checks LanviroSecp. publicKey gives a fixed result for private key 3 and an error for non-hex
 * input. sign output verifies only for its own message, and sharedX is the same from either side.
 */
package app.lanviro.secp

import app.lanviro.start.Phone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecpTest {
  private val phone = Phone()
  /**
   * Private keys 3 and 5, written as 64 hex digits.
   */
  private val k3 = "0".repeat(63) + "3"
  private val k5 = "0".repeat(63) + "5"

  @After fun close() = phone.close()

  private fun s(fn: String, vararg args: Any?) = phone.call("LanviroSecp", fn, *args)

  @Test fun publicKeyOfKey3AndBadHex() {
    // Non-hex input of the right length still fails.
    assertEquals("f9308a019258c31049344f85f89d5229b531c845836f99b08601f113bce036f9", s("publicKey", k3).value)
    assertNotNull(s("publicKey", "zz".repeat(32)).error)
  }

  @Test fun signThenVerify() {
    val msg = "ab".repeat(32)
    val pub = s("publicKey", k3).value
    val sig = s("sign", msg, k3, "00".repeat(32)).value
    assertEquals(true, s("verify", sig, msg, pub).value)
    // Changing the message makes verify return false.
    assertEquals(false, s("verify", sig, "ac".repeat(32), pub).value)
  }

  @Test fun sharedXAgreesBothWays() {
    val x = s("sharedX", k3, s("publicKey", k5).value).value
    assertNotNull(x)
    // Each key with the other's public key yields the same shared value.
    assertEquals(x, s("sharedX", k5, s("publicKey", k3).value).value)
  }
}
