package app.lanviro.parser

import java.net.InetAddress
import java.net.URL
import java.util.Locale

// Tells URLs on the public web from those that reach the device itself or the local network.
// Hosts are judged by their text alone; nothing is looked up.
object PublicWeb {
  // The lower-case host of an http(s) URL, or null for any other URL.
  fun hostname(url: String): String? {
    val u = try { URL(url) } catch (_: Exception) { return null }
    if (u.protocol != "http" && u.protocol != "https") return null
    return u.host.lowercase(Locale.ROOT).ifEmpty { null }
  }

  // Addresses count when they are not loopback, private, link-local or unspecified; names when
  // they have more than one label and do not end in a label only a local network resolves.
  fun isPublicWebUrl(url: String): Boolean {
    val host = hostname(url)?.removeSuffix(".") ?: return false
    // A bracketed IPv6 literal is parsed, never looked up; a malformed one is not public.
    if (host.startsWith("[")) return try { public(InetAddress.getByName(host).address) } catch (_: Exception) { false }
    ipv4(host)?.let { return public(it) }
    val last = host.substringAfterLast('.')
    // A last label that is not a word (a number such as 127.1 or 0x7f) makes the host an address.
    return '.' in host && last.firstOrNull()?.isLetter() == true && last !in LOCAL
  }

  private val LOCAL = setOf("local", "localhost", "internal")

  // InetAddress's own checks miss 0.0.0.0/8 beyond 0.0.0.0 itself and IPv6's private range fc00::/7.
  private fun public(bytes: ByteArray): Boolean {
    val a = InetAddress.getByAddress(bytes)
    val b = a.address // four bytes for an IPv4-mapped IPv6 address
    return !(
      a.isAnyLocalAddress || a.isLoopbackAddress || a.isLinkLocalAddress || a.isSiteLocalAddress ||
        b.size == 4 && b[0].toInt() == 0 || b.size == 16 && b[0].toInt() and 0xfe == 0xfc
    )
  }

  private fun ipv4(host: String): ByteArray? {
    if (!host.matches(Regex("""\d{1,3}(\.\d{1,3}){3}"""))) return null
    val n = host.split('.').map { it.toInt() }
    return if (n.all { it < 256 }) ByteArray(4) { n[it].toByte() } else null
  }
}
