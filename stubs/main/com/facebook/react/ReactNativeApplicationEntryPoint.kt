// Stand-in for React Native's entry point, which loads its native libraries; here it only notes
// that it ran.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  var loaded = false; private set

  fun loadReactNative(context: Context) { loaded = true }
}
