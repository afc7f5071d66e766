/*
 * Passes share intents from the React activity to the share receiver, both the launching intent
 * and later ones; only the launch path asks for replay checking. A weak reference lets onNewIntent
 * reach the activity without holding it.
 */
package com.dramerio.incomingshare

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.app.OnNewIntentProvider
import expo.modules.core.interfaces.ReactActivityLifecycleListener
import java.lang.ref.WeakReference

class IncomingShareActivityListener : ReactActivityLifecycleListener {
  // Weak so the listener never keeps a finished Activity alive.
  private var activityRef: WeakReference<Activity>? = null

  override fun onCreate(activity: Activity?, savedInstanceState: Bundle?) {
    activity ?: return
    activityRef = WeakReference(activity)
    IncomingShareReceiver.onActivityCreated(activity, activity.intent)
    // Shares delivered later to the running activity.
    (activity as? OnNewIntentProvider)?.addOnNewIntentListener { intent ->
      IncomingShareReceiver.receive(activity, intent, dedupeReplay = false)
    }
  }

  /**
   * Returns false so the intent is not reported as consumed; a second delivery of the same intent
   * object stops at the handled marker that receive sets.
   */
  override fun onNewIntent(intent: Intent?): Boolean {
    if (intent != null) activityRef?.get()?.let { IncomingShareReceiver.receive(it, intent, dedupeReplay = false) }
    return false
  }
}
