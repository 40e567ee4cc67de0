/*
 * Exposes a native module to JavaScript. The parse, pdf and markdown calls each pack their
 * arguments into a JSON object tagged with a kind field, then hand it and the caller's promise to
 * Parser.submit. render passes its URL and promise to Renderer.render, while holdJar forwards its
 * flag to Renderer.hold synchronously.
 */
package app.lanviro.parser

import android.content.Context

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import org.json.JSONObject

class LanviroParserModule : Module() {

  /**
   * Each async call resolves the React context when it is invoked, so with no context it throws
   * IllegalArgumentException before anything reaches Parser or Renderer.
   */
  private fun getContext(): Context =
      appContext.reactContext ?: throw IllegalArgumentException("no React context")

  override fun definition() = ModuleDefinition {
    // JavaScript looks the module up by this name.
    Name("LanviroParser")

    // parse(body, contentType, url)
    AsyncFunction("parse") { body: String, contentType: String, url: String, promise: Promise ->
      Parser.submit(
          getContext(),
          JSONObject()
              .put("kind", "parse")
              .put("body", body)
              .put("contentType", contentType)
              .put("url", url),
          promise,
      )
    }

    // render(url)
    AsyncFunction("render") { url: String, promise: Promise ->
      Renderer.render(getContext(), url, promise)
    }

    // holdJar(on)
    Function("holdJar") { on: Boolean ->
      Renderer.hold(on)
    }

    // pdf(targetUrl)
    AsyncFunction("pdf") { targetUrl: String, promise: Promise ->
      Parser.submit(
          getContext(),
          JSONObject().put("kind", "pdf").put("body", targetUrl),
          promise,
      )
    }

    // markdown(html, url)
    AsyncFunction("markdown") { html: String, url: String, promise: Promise ->
      Parser.submit(
          getContext(),
          JSONObject()
              .put("kind", "markdown")
              .put("html", html)
              .put("url", url),
          promise,
      )
    }
  }
}
