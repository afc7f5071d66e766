/*
 * Checks the app's update file provider through FileProvider and the content resolver. A file
 * under files/updates gets a content URI under the package's .updatefileprovider authority. That
 * URI reads back the same bytes and reports the APK MIME type. A file outside that folder gets no
 * URI at all.
 */
package expo.modules.cindyappinstaller

import androidx.core.content.FileProvider
import com.dramerio.appcn.app
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateFileProviderTest {
  private val authority get() = "${app.packageName}.updatefileprovider"

  @Test
  fun servesAnUpdateFileToTheInstaller() {
    val bytes = byteArrayOf(0x50, 0x4b, 3, 4)
    // The updates folder is created first, since writeBytes does not create parent folders.
    val file = File(app.filesDir, "updates/app-2.0.apk").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
    val uri = FileProvider.getUriForFile(app, authority, file)
    assertEquals("content://$authority/updates/app-2.0.apk", uri.toString())
    assertArrayEquals(bytes, app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    // The type follows from the .apk extension.
    assertEquals("application/vnd.android.package-archive", app.contentResolver.getType(uri))
  }

  @Test
  fun filesOutsideTheUpdatesFolderAreRefused() {
    assertThrows(IllegalArgumentException::class.java) {
      // The files folder root is not covered, so getUriForFile throws instead of returning a URI.
      FileProvider.getUriForFile(app, authority, File(app.filesDir, "app-2.0.apk"))
    }
  }
}
