// Stand-in for React Native's ReactActivityDelegate: the component a ReactActivity starts and its
// launch options.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() { return mainComponentName; }

  public Bundle getLaunchOptions() { return null; }
}
