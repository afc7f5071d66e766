/*
 * Sets up the React Native host for the app process and forwards application lifecycle events to
 * Expo modules. The host is built lazily from the autolinked package list on first access.
 * onCreate registers a custom font, chooses the New Architecture release level and then loads
 * React Native.
 */
package com.dramerio.appcn

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.common.assets.ReactFontManager
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList = PackageList(this).packages,
    )
  }

  override fun onCreate() {
    super.onCreate()

    ReactFontManager.getInstance().addCustomFont(
      /* appContext = */ this,
      /* fontFamily = */ "JetBrains Mono",
      /* fontResId = */ R.font.xml_jet_brains_mono
    )

    // "stable" upper-cased gives "STABLE", which valueOf resolves; an unknown name throws
    // IllegalArgumentException and falls back to STABLE, so a level is always set before React
    // Native loads.
    DefaultNewArchitectureEntryPoint.releaseLevel =
      try {
        ReleaseLevel.valueOf("stable".uppercase())
      } catch (e: IllegalArgumentException) {
        ReleaseLevel.STABLE
      }

    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
