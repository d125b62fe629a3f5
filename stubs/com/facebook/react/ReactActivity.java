// Stand-in for React Native's ReactActivity: a plain Activity whose fragment manager is the framework's.
package com.facebook.react;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {
  private ReactActivityDelegate delegate;

  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Here onCreate only creates the delegate and starts nothing. React Native's ReactActivity
    // also passes the saved state to the delegate's onCreate, which loads the main component.
    delegate = createReactActivityDelegate();
  }

  public FragmentManager getSupportFragmentManager() {
    return getFragmentManager();
  }
}
