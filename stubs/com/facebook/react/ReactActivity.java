// Stand-in for React Native's ReactActivity (no JavaScript engine runs on a JVM): it creates the
// delegate and hands it the activity's creation and new intents. It is an OnNewIntentProvider, as
// the real one is through its androidx base.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.core.app.OnNewIntentProvider;
import androidx.core.util.Consumer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ReactActivity extends Activity implements OnNewIntentProvider {
  private final List<Consumer<Intent>> onNewIntentListeners = new CopyOnWriteArrayList<>();
  private ReactActivityDelegate delegate;

  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  /**
   * Only creation and new intents reach the delegate here. The real ReactActivity also forwards
   * resume, pause, destroy, activity results and key events to its delegate.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate = createReactActivityDelegate();
    delegate.onCreate(savedInstanceState);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    delegate.onNewIntent(intent);
    for (Consumer<Intent> listener : onNewIntentListeners) listener.accept(intent);
  }

  @Override
  public void addOnNewIntentListener(Consumer<Intent> listener) {
    onNewIntentListeners.add(listener);
  }

  @Override
  public void removeOnNewIntentListener(Consumer<Intent> listener) {
    onNewIntentListeners.remove(listener);
  }

  /** No JavaScript back handler exists here, so every back press takes the default. */
  @Override
  public void onBackPressed() {
    invokeDefaultOnBackPressed();
  }

  public void invokeDefaultOnBackPressed() {
    finish();
  }
}
