// Stand-in for Expo's CodedException: an error with a code that a promise rejects with.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause) {
  constructor(message: String) : this("ERR_UNEXPECTED", message, null)
  constructor(cause: Throwable) : this("ERR_UNEXPECTED", cause.message, cause)
}
