// PLACEHOLDER: the NIP-55 signer stand-in comes here.
package app.lanviro.start

import android.app.Application

object Signer {
  fun install(app: Application) {}
}
