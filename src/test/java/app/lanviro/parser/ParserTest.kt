/*
 * Tests LanviroParser. parse, pdf and markdown refuse with a bundle hash error in this
 * environment. render loads a URL in a ShadowBrowser, and page() supplies the snapshot. The
 * outcomes checked are a result, a timeout after a challenge, too_large, and refused for a main
 * frame on a private address. Renders run one at a time, and holdJar keeps cookies until it is
 * released. The last test checks PublicWeb's host rules directly.
 */
package app.lanviro.parser

import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import app.lanviro.start.Phone
import app.lanviro.start.ShadowBrowser
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParserTest {
  private val phone = Phone()

  @After fun close() = phone.close()

  private fun render(url: String) = phone.call("LanviroParser", "render", url)

  // The page settles, then answers the READ script with its snapshot (a JSON string).
  private fun page(snapshot: String) {
    phone.run("!wait 1600")
    phone.run("!js " + JSONObject.quote(snapshot))
  }

  /**
   * The value is a JSON string.
   */
  private fun result(p: Phone.JsPromise) = JSONObject(p.value as String)

  @Test fun parsePdfAndMarkdownRefuseTheBundle() {
    // All three entry points return the same refusal.
    val refusal = """{"ok":false,"reason":"error","message":"parser bundle does not match its sha256"}"""
    val parse = phone.call("LanviroParser", "parse", "<p>a</p>", "text/html", "https://example.org/")
    assertEquals(refusal, parse.value)
    assertEquals(refusal, phone.call("LanviroParser", "pdf", "https://example.org/a.pdf").value)
    assertEquals(refusal, phone.call("LanviroParser", "markdown", "<p>a</p>", "https://example.org/").value)
  }

  @Test fun renderReadsThePage() {
    val p = render("https://example.org/")
    page("""{"url":"https://www.example.org/","html":"<p>hi</p>"}""")
    val ok = """{"ok":true,"url":"https://www.example.org/","html":"<p>hi</p>"}"""
    // Both sides go through JSONObject, so key order and escaping match.
    assertEquals(JSONObject(ok).toString(), p.value)
  }

  @Test fun challengeWaitsUntilTimeout() {
    val p = render("https://example.org/")
    // A challenge snapshot leaves the render pending. A further 19 s makes it settle as "timeout".
    page("""{"challenge":true,"html":""}""")
    assertFalse(p.settled)
    phone.run("!wait 19000")
    assertEquals("timeout", result(p).getString("reason"))
  }

  @Test fun tooLargePage() {
    val p = render("https://example.org/")
    page("""{"tooLarge":true}""")
    assertEquals("too_large", result(p).getString("reason"))
  }

  @Test fun mainFrameToPrivateAddressIsRefused() {
    val p = render("https://example.org/")
    phone.run("!wait 1600")
    val b = ShadowBrowser.last!!
    // Builds a main-frame GET request for the page's client.
    fun ask(url: String) = b.webViewClient.shouldInterceptRequest(b.view, object : WebResourceRequest {
      override fun getUrl() = Uri.parse(url)
      override fun isForMainFrame() = true
      override fun isRedirect() = false
      override fun hasGesture() = false
      override fun getMethod() = "GET"
      override fun getRequestHeaders() = emptyMap<String, String>()
    })
    // null lets the WebView load the public page.
    assertNull(ask("https://example.org/"))
    // A private address gets a 403 response, and the render then settles as "refused".
    assertEquals(403, ask("http://192.168.1.1/")!!.statusCode)
    phone.settle()
    assertEquals("refused", result(p).getString("reason"))
  }

  @Test fun rendersQueue() {
    val a = render("https://example.org/a")
    val b = render("https://example.org/b")
    page("{}")
    assertEquals("https://example.org/a", result(a).getString("url"))
    // b waits until a has finished.
    assertFalse(b.settled)
    page("{}")
    assertEquals("https://example.org/b", result(b).getString("url"))
  }

  @Test fun holdJarDefersClearing() {
    val cookies = CookieManager.getInstance()
    cookies.setCookie("https://example.org/", "a=1")
    phone.call("LanviroParser", "holdJar", true)
    render("https://example.org/")
    page("{}")
    // While the jar is held, the cookie outlives the render. Releasing it clears the cookie.
    assertNotNull(cookies.getCookie("https://example.org/"))
    phone.call("LanviroParser", "holdJar", false)
    assertNull(cookies.getCookie("https://example.org/"))
  }

  @Test fun publicWebRules() {
    // The host comes back lower-cased and without the port. Any scheme but http(s) gives null.
    assertEquals("example.org", PublicWeb.hostname("HTTPS://Example.ORG:8443/a"))
    assertNull(PublicWeb.hostname("ftp://example.org/"))
    // The trailing dot is removed before checking. IPv6 literals, including IPv4-mapped ones, are
    // judged as addresses.
    for (u in listOf(
      "https://example.org/", "http://a.b.example.co.uk./x", "https://8.8.8.8/", "https://[2606:4700::1111]/",
      "http://[::ffff:203.0.113.9]/",
    )) {
      assertTrue(u, PublicWeb.isPublicWebUrl(u))
    }
    // Rejected cases include single-label names, local suffixes, loopback and private IPv4, the
    // short form 127.1 (its last label is a number), the IPv6 loopback, unspecified, link-local
    // and fd00::/8 forms, an IPv4-mapped private address, and a malformed nine-group literal.
    for (h in listOf(
      "localhost", "intranet", "printer.local", "app.localhost", "db.internal", "127.0.0.1", "127.1", "10.1.2.3",
      "172.16.0.1", "192.168.1.1", "169.254.169.254", "0.0.0.0", "[::1]", "[::]", "[fe80::1]", "[fd00::1]",
      "[::ffff:c0a8:101]", "[1:2:3:4:5:6:7:8:9]",
    )) {
      assertFalse(h, PublicWeb.isPublicWebUrl("http://$h/"))
    }
  }
}
