package com.dramerio.appcn

import android.content.Intent
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import com.dramerio.incomingshare.ShareSheetProvider
import java.io.File
import java.net.URLConnection
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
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
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val files = System.getProperty("share").orEmpty().split(',').filter { it.isNotBlank() }.map(::File)
    if (files.isEmpty()) {
      Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
      println("Expo modules: " + app.reactHost.appContext.moduleNames.joinToString())
      return
    }
    val provider = ShareSheetProvider.register()
    val uris = files.map { provider.share(it, URLConnection.guessContentTypeFromName(it.name)) }
    Robolectric.buildActivity(MainActivity::class.java, shareIntent(uris)).setup()
    println("Snapshot: " + app.reactHost.appContext.callFunction("CindyIncomingShare", "readSnapshot"))
  }
}

/** A share of [uris] as another app's share sheet sends it. */
fun shareIntent(uris: List<Uri>): Intent =
  Intent(if (uris.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE)
    .setType("*/*")
    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    .apply { if (uris.size == 1) putExtra(Intent.EXTRA_STREAM, uris[0]) else putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris)) }
