// Stand-in for React Native's new-architecture settings.
package com.facebook.react.defaults;

import com.facebook.react.common.ReleaseLevel;

public final class DefaultNewArchitectureEntryPoint {
  public static boolean fabricEnabled = true;
  public static ReleaseLevel releaseLevel = null;
}
