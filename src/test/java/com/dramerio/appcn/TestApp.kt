/*
 * Gives every Robolectric test one way into the app. Tests start MainActivity through launch,
 * optionally with an intent from shareIntent. They then drive modules through the same
 * MainApplication's reactHost, as the app's JavaScript would. Expected failures are checked by
 * their Expo error code, not by message.
 */
package com.dramerio.appcn

import android.content.Intent
import android.net.Uri
import expo.modules.kotlin.exception.CodedException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/**
 * A getter, so each read returns the current test's application. The cast fails if the manifest
 * names another application class.
 */
val app get() = RuntimeEnvironment.getApplication() as MainApplication

/** MainActivity started as the launcher starts it, or with [intent]. */
fun launch(intent: Intent? = null): ActivityController<MainActivity> =
  Robolectric.buildActivity(MainActivity::class.java, intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName))
    .setup()

/** A share of [uris] as another app's share sheet sends it. */
fun shareIntent(uris: List<Uri>): Intent =
  Intent(if (uris.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE)
    .setType("*/*")
    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    .apply { if (uris.size == 1) putExtra(Intent.EXTRA_STREAM, uris[0]) else putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris)) }

/** Calls a module's function as the app's JavaScript does. */
fun call(module: String, function: String, vararg args: Any?) = app.reactHost.appContext.callFunction(module, function, *args)

/**
 * Passes only if block throws a CodedException with exactly this code. It fails if nothing is
 * thrown or if another exception type is thrown.
 */
fun assertCode(code: String, block: () -> Any?) {
  assertEquals(code, assertThrows(CodedException::class.java) { block() }.code)
}
