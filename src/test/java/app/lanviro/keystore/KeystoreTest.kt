/*
 * Exercises LanviroKeystore through the harness. write stores a JSON record whose secret fields
 * are read back only through readMnemonic and readSecret, while read returns the record without
 * them. Other tests cover which secrets survive a rewrite, wiping, the StrongBox flag, a stored
 * file that no longer matches the key, and the Blockstore calls with and without end-to-end
 * encryption. The fakes FakeAndroidKeyStore and Blockstore are switched by static flags.
 */
package app.lanviro.keystore

import app.lanviro.start.FakeAndroidKeyStore
import app.lanviro.start.Phone
import com.google.android.gms.auth.blockstore.Blockstore
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeystoreTest {
  private val phone = Phone()
  private val rec = """{"v":1,"identities":[{"pubkey":"A","sk":"s","mnemonic":"w"},{"pubkey":"B","provider":"nip46","client":"c"}]}"""

  @After fun close() = phone.close()

  /**
   * Each call must succeed, and only its value is returned.
   */
  private fun k(fn: String, vararg args: Any?) = phone.call("LanviroKeystore", fn, *args).also { assertNull(it.error) }.value

  @Test fun writeThenReadStripsSecrets() {
    k("write", rec)
    assertEquals("""{"v":1,"identities":[{"pubkey":"A"},{"pubkey":"B","provider":"nip46"}]}""", k("read"))
  }

  @Test fun readMnemonicAndSecret() {
    k("write", rec)
    assertEquals(listOf("w", "s", "c"), listOf(k("readMnemonic", "A"), k("readSecret", "A"), k("readSecret", "B")))
  }

  @Test fun writeCarriesSecretsOnlyForTheSameProvider() {
    k("write", rec)
    // This rewrite has no secrets, yet all three survive because neither identity changed
    // provider.
    k("write", """{"identities":[{"pubkey":"A"},{"pubkey":"B","provider":"nip46"}]}""")
    assertEquals(listOf("w", "s", "c"), listOf(k("readMnemonic", "A"), k("readSecret", "A"), k("readSecret", "B")))
    // A moving to nip46 loses its mnemonic.
    k("write", """{"identities":[{"pubkey":"A","provider":"nip46"}]}""")
    assertNull(k("readMnemonic", "A"))
  }

  @Test fun wipeAndWipeAll() {
    k("write", rec)
    k("wipe", "A")
    assertEquals("""{"v":1,"identities":[{"pubkey":"B","provider":"nip46"}]}""", k("read"))
    k("wipeAll")
    assertNull(k("read"))
  }

  @Test fun strongBoxOrTheRegularKeystore() {
    // The flag is false before anything is written and true once a record exists.
    assertEquals(false, k("strongBox"))
    k("write", rec)
    assertEquals(true, k("strongBox"))
    k("wipeAll")
    FakeAndroidKeyStore.strongBoxAvailable = false
    k("write", rec)
    assertEquals(listOf(false, "s"), listOf(k("strongBox"), k("readSecret", "A")))
  }

  @Test fun brokenJsonRejectsAndKeepsTheRecord() {
    k("write", rec)
    assertNotNull(phone.call("LanviroKeystore", "write", "{broken").error)
    assertEquals("c", k("readSecret", "B"))
  }

  @Test fun aFileUnderAnotherKeyReadsAsAbsent() {
    k("write", rec)
    val file = File(phone.app.noBackupFilesDir, "lanviro/identity.bin")
    val old = file.readBytes()
    k("wipeAll")
    k("write", rec)
    // The earlier bytes were written under the key removed by wipeAll. Restored under the new key,
    // they read as no record at all.
    file.writeBytes(old)
    assertNull(k("read"))
  }

  @Test fun wipingTheLastIdentityRemovesTheKey() {
    k("write", """{"identities":[{"pubkey":"A","sk":"s"}]}""")
    k("wipe", "A")
    // When the last identity is wiped, read gives null and strongBox goes back to false.
    assertEquals(listOf(null, false), listOf(k("read"), k("strongBox")))
  }

  @Test fun blockStoreSetGetRemove() {
    assertEquals(mapOf("cloud" to true), k("blockStoreSet", "w"))
    assertEquals("w", k("blockStoreGet"))
    k("blockStoreRemove")
    assertNull(k("blockStoreGet"))
  }

  @Test fun blockStoreCheck() {
    k("write", rec)
    fun check(id: String) = k("blockStoreCheck", id)
    // The Blockstore value is compared with A's mnemonic: "empty", then "same" after "w", then
    // "other" after "x". B has no mnemonic, so it gets null.
    assertEquals(mapOf("entry" to "empty", "e2ee" to true), check("A"))
    k("blockStoreSet", "w")
    assertEquals(mapOf("entry" to "same", "e2ee" to true), check("A"))
    k("blockStoreSet", "x")
    assertEquals(mapOf("entry" to "other", "e2ee" to true), check("A"))
    assertNull(check("B"))
  }

  @Test fun blockStoreSetFrom() {
    k("write", rec)
    assertEquals(mapOf("cloud" to true), k("blockStoreSetFrom", "A"))
    assertEquals("w", k("blockStoreGet"))
    // B has no mnemonic to copy, so the call fails.
    assertNotNull(phone.call("LanviroKeystore", "blockStoreSetFrom", "B").error)
  }

  @Test fun withoutEndToEndEncryptionNothingGoesToTheCloud() {
    assertEquals(true, k("isE2EEAvailable"))
    Blockstore.e2eeAvailable = false
    assertEquals(listOf(false, mapOf("cloud" to false)), listOf(k("isE2EEAvailable"), k("blockStoreSet", "w")))
  }
}
