// Stand-in for the browser (a renderer, which does not run here): Robolectric's WebView with its
// page-load callbacks turned on for every WebView; the page's answer to the last evaluateJavascript
// comes from answer() (the start's `!js VALUE`).
package app.lanviro.start

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowBrowser : ShadowWebView() {
  @RealObject lateinit var view: WebView

  @Implementation
  override fun loadUrl(url: String) {
    performSuccessfulPageLoadClientCallbacks()
    super.loadUrl(url)
  }

  @Implementation
  override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
    performSuccessfulPageLoadClientCallbacks()
    super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
  }

  @Implementation
  override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
    last = this
    super.evaluateJavascript(script, callback)
  }

  companion object {
    /** The WebView that last ran a script. */
    var last: ShadowBrowser? = null; private set

    /** The page answers the last evaluateJavascript with [value], a JSON value. */
    fun answer(value: String) { last?.lastEvaluatedJavascriptCallback?.onReceiveValue(value) }
  }
}
