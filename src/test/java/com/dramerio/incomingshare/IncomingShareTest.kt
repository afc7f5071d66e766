/*
 * Tests the incoming share module from end to end. Files are served from ShareSheetProvider under
 * a foreign authority, and MainActivity receives them by launch or by new intent. The test then
 * calls readSnapshot and clearSnapshot as JavaScript does. A snapshot is a JSON string array whose
 * items give a type, a MIME type and a file URI for a copy kept under the cache's incoming-share
 * folder. Shares that fail leave no copy and show a toast, which is read after the main looper
 * runs.
 */
package com.dramerio.incomingshare

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.dramerio.appcn.app
import com.dramerio.appcn.call
import com.dramerio.appcn.launch
import com.dramerio.appcn.shareIntent
import java.io.File
import java.io.RandomAccessFile
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class IncomingShareTest {
  @get:Rule
  val folder = TemporaryFolder()
  /**
   * Lazy, so only tests that share a file register the provider.
   */
  private val provider by lazy { ShareSheetProvider.register() }

  /**
   * Writes the bytes to a new file with that name and returns its content URI; by default the
   * bytes are those of the name itself.
   */
  private fun share(name: String, mimeType: String?, bytes: ByteArray = name.toByteArray()) =
    provider.share(folder.newFile(name).apply { writeBytes(bytes) }, mimeType)

  private fun module(function: String, vararg args: Any?) = call("CindyIncomingShare", function, *args)

  private fun latestToast(): String? {
    // Toasts are posted to the main looper, so it must run before the latest text is read; the
    // result is null if no toast was shown.
    shadowOf(Looper.getMainLooper()).idle()
    return ShadowToast.getTextOfLatestToast()?.toString()
  }

  @Test
  fun sharedFilesReachTheSnapshotUntilCleared() {
    val image = byteArrayOf(1, 2, 3)
    val pdf = "%PDF-1.4".toByteArray()
    launch(shareIntent(listOf(share("photo.png", "image/png", image), share("report.pdf", "application/pdf", pdf))))
    val snapshot = module("readSnapshot") as String
    val items = JSONArray(snapshot)
    assertEquals(2, items.length())
    // The png share gets the type image and the pdf gets file, so the type follows the MIME type.
    // Each value is a file URI of a copy holding the same bytes.
    listOf(Triple("image", "image/png", image), Triple("file", "application/pdf", pdf)).forEachIndexed { index, (type, mimeType, bytes) ->
      val item = items.getJSONObject(index)
      assertEquals(type, item.getString("type"))
      assertEquals(mimeType, item.getString("mimeType"))
      assertArrayEquals(bytes, File(Uri.parse(item.getString("value")).path!!).readBytes())
    }
    // clearSnapshot is given the exact string just read, so it matches and returns true; after
    // that, readSnapshot gives null.
    assertEquals(true, module("clearSnapshot", snapshot))
    assertNull(module("readSnapshot"))
  }

  @Test
  fun aShareToTheRunningActivityIsStoredOnce() {
    // newIntent hands the share to the activity that is already running. One item and one cached
    // file show that the share was stored only once.
    launch().newIntent(shareIntent(listOf(share("notes.txt", "text/plain"))))
    assertEquals(1, JSONArray(module("readSnapshot") as String).length())
    assertEquals(1, File(app.cacheDir, "incoming-share").list()!!.size)
  }

  @Test
  fun sharesWithNoUsableFileStoreNothingAndToast() {
    // A share that carries only EXTRA_TEXT and no stream shows the text-only toast.
    launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello"))
    assertEquals(app.getString(R.string.dramerio_share_text_only), latestToast())
    // This URI is under the app's own update provider, and the test never creates that file. It
    // gives the failed toast and stores nothing.
    launch(shareIntent(listOf(Uri.parse("content://${app.packageName}.updatefileprovider/updates/app.apk"))))
    assertEquals(app.getString(R.string.dramerio_share_failed), latestToast())
    assertNull(module("readSnapshot"))
  }

  @Test
  fun launchesReplayingAShareOrFromHistoryAreSkipped() {
    val uris = listOf(share("notes.txt", "text/plain"))
    launch(shareIntent(uris))
    assertEquals(true, module("clearSnapshot", module("readSnapshot")))
    // Launching again with the same URIs after the clear stores nothing, so the module does not
    // take the same share twice.
    launch(shareIntent(uris))
    assertNull(module("readSnapshot"))
    // A launch flagged as coming from history is ignored even though its file is new.
    launch(shareIntent(listOf(share("other.txt", "text/plain"))).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY))
    assertNull(module("readSnapshot"))
  }

  @Test
  fun aFileOverTheLimitFailsAndIsNotKept() {
    // setLength sets the size to one byte over MAX_ATTACHMENT_BYTES without writing any content.
    val large = folder.newFile("large.txt").apply { RandomAccessFile(this, "rw").use { it.setLength(IncomingShareReceiver.MAX_ATTACHMENT_BYTES + 1) } }
    launch(shareIntent(listOf(provider.share(large, "text/plain"), share("notes.txt", "text/plain"))))
    val items = JSONArray(module("readSnapshot") as String)
    assertEquals(1, items.length())
    // Only notes.txt survives. The oversized file leaves no copy in incoming-share but still
    // causes the failed toast.
    assertTrue(items.getJSONObject(0).getString("value").endsWith("/notes.txt"))
    assertEquals(1, File(app.cacheDir, "incoming-share").list()!!.size)
    assertEquals(app.getString(R.string.dramerio_share_failed), latestToast())
  }

  @Test
  fun clearKeepsASnapshotThatChanged() {
    launch(shareIntent(listOf(share("notes.txt", "text/plain"))))
    val snapshot = module("readSnapshot")
    // A snapshot that differs from the stored one gives false and leaves the stored one in place.
    // A share that arrives after a read therefore survives a clear meant for the older data.
    assertEquals(false, module("clearSnapshot", "[]"))
    assertEquals(snapshot, module("readSnapshot"))
  }

  @Test
  fun namesAreSanitized() {
    // Everything up to the last / or \ is dropped, and control characters such as NUL and newline
    // are removed. Null, empty, . and .. become shared. A name without an extension takes one from
    // the MIME type. Long names are cut to 116 characters plus the extension, 120 in all.
    assertEquals("c.txt", IncomingShareNames.sanitize("a/b\\c.txt", null))
    assertEquals("ab.txt", IncomingShareNames.sanitize("a\u0000b.txt\n", null))
    listOf(null, "", ".", "..").forEach { assertEquals("shared", IncomingShareNames.sanitize(it, null)) }
    assertEquals("scan.pdf", IncomingShareNames.sanitize("scan", "application/pdf"))
    assertEquals("x".repeat(116) + ".pdf", IncomingShareNames.sanitize("x".repeat(130) + ".pdf", null))
  }
}
