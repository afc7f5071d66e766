/*
 * Supplies Expo with one IncomingShareActivityListener as this package's React activity lifecycle
 * listener, without using the given activityContext.
 */
package com.dramerio.incomingshare

import android.content.Context
import expo.modules.core.interfaces.ReactActivityLifecycleListener
import expo.modules.core.interfaces.Package

class DramerioIncomingSharePackage : Package {
    /**
     * Each call builds a fresh listener instance rather than reusing a shared one.
     */
    override fun createReactActivityLifecycleListeners(activityContext: Context): List<ReactActivityLifecycleListener> =
        listOf(IncomingShareActivityListener())
}
