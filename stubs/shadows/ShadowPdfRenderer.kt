// Robolectric shadows standing in for Android's PdfRenderer, whose native renderer is absent under
// Robolectric: Apache PDFBox reads and draws the pages. Registered in robolectric.properties.
package shadows

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
  @RealObject
  private lateinit var realRenderer: PdfRenderer
  private lateinit var input: ParcelFileDescriptor
  internal lateinit var document: PDDocument

  @Implementation
  protected fun __constructor__(input: ParcelFileDescriptor) = open(input, null)

  @Implementation
  protected fun __constructor__(input: ParcelFileDescriptor, params: LoadParams) =
    open(input, params.password)

  private fun open(input: ParcelFileDescriptor, password: String?) {
    this.input = input
    // A document that needs a password it was not given throws SecurityException, as on Android.
    document = try {
      Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes(), password ?: "")
    } catch (e: InvalidPasswordException) {
      throw SecurityException("password required or incorrect password", e)
    }
  }

  @Implementation
  protected fun getPageCount() = document.numberOfPages

  @Implementation
  protected fun openPage(index: Int): PdfRenderer.Page =
    PdfRenderer.Page::class.java
      .getDeclaredConstructor(PdfRenderer::class.java, Int::class.javaPrimitiveType)
      .apply { isAccessible = true }
      .newInstance(realRenderer, index)

  /** Closes the document and, as on Android, the file descriptor. */
  @Implementation
  protected fun close() {
    // Nothing here stops a second close or a close while a page is open; Android's renderer throws
    // IllegalStateException in both cases.
    document.close()
    input.close()
  }

  @Implementation
  protected fun finalize() {}
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
  private lateinit var document: PDDocument
  private var index = 0

  @Implementation
  protected fun __constructor__(renderer: PdfRenderer, index: Int) {
    document = Shadow.extract<ShadowPdfRenderer>(renderer).document
    this.index = index
  }

  @Implementation
  protected fun getIndex() = index

  /** Width in points, after the page's rotation. */
  @Implementation
  protected fun getWidth() = size().first

  @Implementation
  protected fun getHeight() = size().second

  private fun size(): Pair<Int, Int> {
    val page = document.getPage(index)
    val box = page.cropBox
    val width = box.width.toInt()
    val height = box.height.toInt()
    return if (page.rotation % 180 == 0) width to height else height to width
  }

  /**
   * Draws the page over the bitmap's pixels: with no transform, scaled to fill the bitmap; else
   * the transform maps page points to bitmap pixels.
   */
  @Implementation
  protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
    // renderMode is ignored and the bitmap's config is not checked, while Android's render accepts
    // only ARGB_8888 bitmaps and its two render modes.
    val width = destination.width
    val height = destination.height
    val page = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    page.createGraphics().apply {
      background = java.awt.Color(0, 0, 0, 0)
      destClip?.let { clipRect(it.left, it.top, it.width(), it.height()) }
      if (transform == null) {
        PDFRenderer(document).renderPageToGraphics(index, this, width / getWidth().toFloat(), height / getHeight().toFloat())
      } else {
        val v = FloatArray(9).also(transform::getValues)
        transform(AffineTransform(v[0], v[3], v[1], v[4], v[2], v[5]))
        PDFRenderer(document).renderPageToGraphics(index, this)
      }
      dispose()
    }
    val pixels = IntArray(width * height)
    destination.getPixels(pixels, 0, width, 0, 0, width, height)
    val result = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    result.setRGB(0, 0, width, height, pixels, 0, width)
    result.createGraphics().apply { drawImage(page, 0, 0, null); dispose() }
    result.getRGB(0, 0, width, height, pixels, 0, width)
    destination.setPixels(pixels, 0, width, 0, 0, width, height)
  }

  @Implementation
  protected fun close() {}

  @Implementation
  protected fun finalize() {}
}
