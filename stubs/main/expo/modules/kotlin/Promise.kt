// Stand-in for Expo's Promise: the host hands one to a function whose last parameter is one.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

interface Promise {
  fun resolve(value: Any?)
  fun reject(exception: CodedException)
}
