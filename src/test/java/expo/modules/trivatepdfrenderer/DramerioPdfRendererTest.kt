/*
 * Uses PDFBox to build PDFs in the app's files folder and drives the PDF renderer module. open
 * returns an id, a page count and page sizes in points. renderPage writes an image file and
 * returns its file URI and pixel size, scaled from the requested width. close deletes the rendered
 * files and makes the id unusable. Failures are checked by their coded error.
 */
package expo.modules.trivatepdfrenderer

import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import com.dramerio.appcn.app
import com.dramerio.appcn.assertCode
import com.dramerio.appcn.call
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DramerioPdfRendererTest {
  private fun module(function: String, vararg args: Any?) = call("DramerioPdfRenderer", function, *args)

  /** A PDF in the app's files folder: a letter page with a dark rectangle at (100, 100) to (300, 300) from its top left, and an 800x300 page. */
  private fun pdf(name: String = "doc.pdf", password: String? = null): String {
    val file = File(app.filesDir, name)
    PDDocument().use { document ->
      val page = PDPage(PDRectangle.LETTER)
      document.addPage(page)
      // PDF coordinates start at the bottom left. On the 792 pt letter page, y from 492 to 692 is
      // 100 to 300 pt down from the top.
      PDPageContentStream(document, page).use { it.addRect(100f, 492f, 200f, 200f); it.fill() }
      document.addPage(PDPage(PDRectangle(800f, 300f)))
      password?.let { document.protect(StandardProtectionPolicy("owner", it, AccessPermission()).apply { encryptionKeyLength = 128 }) }
      document.save(file)
    }
    return file.path
  }

  private fun open(path: String) = module("open", path) as Map<*, *>

  private fun render(id: Any?, index: Int, width: Int) = module("renderPage", id, index, width) as Map<*, *>

  @Test
  fun opensRendersAndCloses() {
    val document = open(pdf())
    assertEquals(2, document["pageCount"])
    // Sizes are in points; a letter page is 612×792.
    assertEquals(listOf(listOf(612, 792), listOf(800, 300)), document["pageSizes"])

    val page = render(document["id"], 0, 1000)
    assertEquals(1000, page["width"])
    // The height keeps the page's aspect ratio: 1000 × 792 / 612 = 1294.1, rounded to 1294.
    assertEquals(1294, page["height"])
    val bitmap = BitmapFactory.decodeFile(Uri.parse(page["uri"] as String).path)
    assertEquals(1000 to 1294, bitmap.width to bitmap.height)
    // The scale is 1000/612 ≈ 1.634, so the rectangle spans about 163 to 490 px on both axes, and
    // pixel 327 lies inside it.
    assertTrue(Color.red(bitmap.getPixel(327, 327)) < 64)
    // Pixel 30,30 lies outside the rectangle and is pure white, so the background is filled white.
    assertEquals(Color.WHITE, bitmap.getPixel(30, 30))

    module("close", document["id"])
    // close deletes the page file it rendered.
    assertFalse(File(Uri.parse(page["uri"] as String).path!!).exists())
    assertCode("PDF_NOT_OPEN") { render(document["id"], 0, 1000) }
  }

  @Test
  fun unreadableFilesAreRefused() {
    // A file in the system temp folder, a missing file and a non-PDF in the cache all give
    // PDF_INVALID.
    assertCode("PDF_INVALID") { open(File.createTempFile("outside", ".pdf").path) }
    assertCode("PDF_INVALID") { open(File(app.filesDir, "missing.pdf").path) }
    assertCode("PDF_INVALID") { open(File(app.cacheDir, "notes.pdf").apply { writeText("not a pdf") }.path) }
    // A file locked with a user password opens only with that password, so it is refused with a
    // code of its own.
    assertCode("PDF_PASSWORD_PROTECTED") { open(pdf("locked.pdf", password = "secret")) }
  }

  @Test
  fun pagesAreCheckedAndSized() {
    val id = open(pdf())["id"]
    assertCode("PDF_PAGE_OUT_OF_RANGE") { render(id, 2, 1000) }
    // A width of 10 is raised to 64: 64 × 792 / 612 = 82.8, rounded to 83.
    assertEquals(64 to 83, render(id, 0, 10).let { it["width"] to it["height"] })
    // A width of 5000 is capped at 4096, so the 800×300 page gives 4096 × 300 / 800 = 1536.
    assertEquals(4096 to 1536, render(id, 1, 5000).let { it["width"] to it["height"] })
    // 4096 wide would be 4096x5301, past MAX_PIXELS: both sides shrink by the same factor.
    assertEquals(2486 to 3218, render(id, 0, 5000).let { it["width"] to it["height"] })
  }

  @Test
  fun staleCachesAreSweptWhenTheModuleIsCreated() {
    val root = File(app.cacheDir, "dramerio-pdf-pages")
    // This folder's time is set 25 hours back, while the fresh folder keeps the current time.
    val stale = File(root, "stale").apply { mkdirs(); setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L) }
    val fresh = File(root, "fresh").apply { mkdirs() }
    // Reading reactHost creates the module, and creating it sweeps only the stale folder.
    app.reactHost
    assertFalse(stale.exists())
    assertTrue(fresh.exists())
  }
}
