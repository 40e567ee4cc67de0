// Stand-in for Expo's host factory: makes the ReactHost stand-in.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<Any>) = ReactHost(context, packageList)
}
