package app.lanviro.secp

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import fr.acinq.secp256k1.Secp256k1

/**
 * Native BIP-340 Schnorr / secp256k1 primitives.
 *
 * All inputs/outputs are lowercase hex strings. Backed by
 * `fr.acinq.secp256k1` (libsecp256k1 binding). The x-only shared x-coordinate
 * is composed from `pubKeyTweakMul` by prefixing the peer's x-only pubkey with
 * `02` (even y) and taking the output x-coordinate.
 */
class LanviroSecpModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("LanviroSecp")

    Function("publicKey") { priv: String ->
      hex(xOnly(Secp256k1.pubkeyCreate(bytes(priv, 32))))
    }

    Function("sign") { msg: String, priv: String, aux: String ->
      hex(Secp256k1.signSchnorr(bytes(msg, 32), bytes(priv, 32), bytes(aux, 32)))
    }

    Function("verify") { sig: String, msg: String, pub: String ->
      try {
        Secp256k1.verifySchnorr(bytes(sig, 64), bytes(msg, 32), bytes(pub, 32))
      } catch (e: Exception) {
        false
      }
    }

    Function("sharedX") { priv: String, peerPub: String ->
      val point = byteArrayOf(0x02) + bytes(peerPub, 32)
      hex(xOnly(Secp256k1.pubKeyTweakMul(point, bytes(priv, 32))))
    }
  }

  /**
   * Byte 0 is the encoding prefix; bytes 1..32 hold x.
   */
  private fun xOnly(point: ByteArray): ByteArray = point.copyOfRange(1, 33)

  private fun bytes(h: String, length: Int): ByteArray {
    require(h.length == length * 2) { "expected $length bytes of hex" }
    return ByteArray(length) { i ->
      val hi = nibble(h[2 * i])
      val lo = nibble(h[2 * i + 1])
      ((hi shl 4) or lo).toByte()
    }
  }

  private fun nibble(c: Char): Int = when (c) {
    in '0'..'9' -> c - '0'
    in 'a'..'f' -> c - 'a' + 10
    in 'A'..'F' -> c - 'A' + 10
    else -> throw IllegalArgumentException("not hex")
  }

  /**
   * A negative Byte formats unsigned, so -1 gives "ff".
   */
  private fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
}
