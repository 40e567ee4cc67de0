// What Expo's autolinking generates for the app: the native modules the host creates.
package expo.modules

import app.lanviro.keystore.LanviroKeystoreModule
import app.lanviro.nip55.LanviroNip55Module
import app.lanviro.parser.LanviroParserModule
import app.lanviro.secp.LanviroSecpModule
import app.lanviro.share.LanviroShareModule
import app.lanviro.system.LanviroSystemModule
import app.lanviro.voice.LanviroVoiceModule

/**
 * The host reports modules in this list's order. AppTest checks its keys in exactly this sequence,
 * so reordering the list means changing that test too.
 */
object ExpoModulesPackageList {
  val modules = listOf(
    LanviroKeystoreModule::class.java,
    LanviroNip55Module::class.java,
    LanviroSecpModule::class.java,
    LanviroParserModule::class.java,
    LanviroShareModule::class.java,
    LanviroSystemModule::class.java,
    LanviroVoiceModule::class.java,
  )
}
