/*
 * Works as a command-line entry point run through the test runner. Without files, it starts
 * MainActivity from its launch intent and reads the host's module names. With files, it first
 * serves them from ShareSheetProvider, so they arrive as another app's content URIs. It then
 * launches MainActivity with one share intent and calls the share module as JavaScript would.
 */
package com.dramerio.appcn

import com.dramerio.incomingshare.ShareSheetProvider
import java.io.File
import java.net.URLConnection
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command, not a test: starts the app as Android does and prints the Expo
 * modules it registered, or, given files (-Dshare=a,b), launches it with a share of those files
 * and prints what CindyIncomingShare.readSnapshot() returns.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
  @Test
  fun start() {
    // Blank pieces are dropped, so a missing property gives no files, and "a,,b" gives only a and
    // b.
    val files = System.getProperty("share").orEmpty().split(',').filter { it.isNotBlank() }.map(::File)
    if (files.isEmpty()) {
      launch()
      println("Expo modules: " + app.reactHost.appContext.moduleNames.joinToString())
      return
    }
    val provider = ShareSheetProvider.register()
    // The MIME type guessed from the file name may be null for an unknown extension; the provider
    // then reports no type for that URI.
    val uris = files.map { provider.share(it, URLConnection.guessContentTypeFromName(it.name)) }
    launch(shareIntent(uris))
    println("Snapshot: " + call("CindyIncomingShare", "readSnapshot"))
  }
}
