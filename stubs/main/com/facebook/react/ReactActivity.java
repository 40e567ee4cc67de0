// Stand-in for React Native's ReactActivity. Its content view is a RootView; it starts its
// delegate's component on the host; back presses go to React through the callback field below,
// and React (no JS handler here) hands them to invokeDefaultOnBackPressed().
package com.facebook.react;

import android.content.Intent;
import android.os.Bundle;
import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import com.facebook.react.uimanager.RootView;

public abstract class ReactActivity extends ComponentActivity {
  private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
    @Override public void handleOnBackPressed() {
      host().getOutput().invoke("back to React");
      invokeDefaultOnBackPressed();
    }
  };

  protected String getMainComponentName() { return null; }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  private ReactHost host() { return ((ReactApplication) getApplication()).getReactHost(); }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
    setContentView(new RootView(this));
    ReactActivityDelegate delegate = createReactActivityDelegate();
    host().start(this, delegate.getMainComponentName(), delegate.getLaunchOptions());
  }

  @Override protected void onResume() { super.onResume(); host().resumed(this); }

  @Override protected void onDestroy() { host().destroyed(this); super.onDestroy(); }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    host().onActivityResult(this, requestCode, resultCode, data);
  }

  /** The system's own back handling, with React's callback out of the way. */
  public void invokeDefaultOnBackPressed() {
    backPressedCallback.setEnabled(false);
    getOnBackPressedDispatcher().onBackPressed();
    backPressedCallback.setEnabled(true);
  }
}
