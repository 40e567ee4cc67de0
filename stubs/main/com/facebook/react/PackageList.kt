// Stand-in for React Native's autolinked PackageList; Expo's modules come from
// expo.modules.ExpoModulesPackageList, so no other package is linked.
package com.facebook.react

import android.app.Application

class PackageList(application: Application) {
  val packages: List<Any> = listOf()
}
