// TEMPORARY SKELETON (to be replaced)
package app.lanviro.parser

object PublicWeb {
  fun hostname(url: String): String? = null
  fun isPublicWebUrl(url: String): Boolean = false
}
