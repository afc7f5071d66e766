package expo.modules.trivatepdfrenderer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt
import kotlin.math.sqrt

class DramerioPdfRendererModule : Module() {
  // Open renderers keyed by a random document id. PdfRenderer is single-page-at-a-time and not
  // thread-safe, so rendering is serialized through `document.lock`.
  private val documents = ConcurrentHashMap<String, Document>()

  private class Document(
    val renderer: PdfRenderer,
    val descriptor: ParcelFileDescriptor,
    val dir: File,
  ) {
    // Guards the renderer and the dir's on-disk contents for this document.
    val lock = Any()
  }

  override fun definition() = ModuleDefinition {
    Name("DramerioPdfRenderer")

    OnCreate {
      // Evict per-document caches left behind by app-kills before close() could run.
      appContext.reactContext?.let { sweepStale(it) }
    }

    // Close any document a caller forgot, plus its disk cache.
    OnDestroy {
      // Copy the keys first, because closeDocument removes entries from the map.
      for (id in documents.keys.toList()) closeDocument(id)
    }

    AsyncFunction("open") { path: String ->
      openDocument(path)
    }

    AsyncFunction("renderPage") { id: String, index: Int, widthPx: Int ->
      renderPage(id, index, widthPx)
    }

    AsyncFunction("close") { id: String ->
      closeDocument(id)
    }
  }

  private fun openDocument(path: String): Map<String, Any> {
    val file = resolvePrivateFile(getContext(), path)
    val descriptor = try {
      ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    } catch (e: IOException) {
      throw CodedException("PDF_INVALID", "Cannot open PDF", e)
    }
    val renderer = try {
      PdfRenderer(descriptor)
    } catch (e: SecurityException) {
      descriptor.close()
      throw CodedException("PDF_PASSWORD_PROTECTED", "PDF is password protected", e)
    } catch (e: Exception) {
      descriptor.close()
      throw CodedException("PDF_INVALID", "Not a readable PDF", e)
    }
    // Not yet in the map, so both handles are closed here or they would leak.
    if (renderer.pageCount > MAX_PAGES) {
      renderer.close()
      descriptor.close()
      throw CodedException("PDF_TOO_MANY_PAGES", "PDF has more than $MAX_PAGES pages", null)
    }
    val pageSizes = (0 until renderer.pageCount).map { index ->
      // Each page is opened only long enough to read its size.
      renderer.openPage(index).use { page -> listOf(page.width, page.height) }
    }
    val id = UUID.randomUUID().toString()
    val dir = File(root(getContext()), id).apply { mkdirs() }
    documents[id] = Document(renderer, descriptor, dir)
    return mapOf(
      "id" to id,
      "pageCount" to renderer.pageCount,
      "pageSizes" to pageSizes,
    )
  }

  private fun renderPage(id: String, index: Int, widthPx: Int): Map<String, Any> {
    val document = documents[id]
      ?: throw CodedException("PDF_NOT_OPEN", "PDF is not open", null)
    synchronized(document.lock) {
      // The page index is checked against the renderer under the lock.
      if (index < 0 || index >= document.renderer.pageCount) {
        throw CodedException("PDF_PAGE_OUT_OF_RANGE", "Page $index is out of range", null)
      }
      return document.renderer.openPage(index).use { page ->
        val requested = widthPx.coerceIn(MIN_WIDTH_PX, MAX_WIDTH_PX)
        var targetWidth = requested
        // Height follows the page's aspect ratio; 1000 px wide on a 612x792 page gives 1294. At
        // least 1, for very wide pages.
        var targetHeight = (requested.toDouble() * page.height / page.width).roundToInt()
          .coerceAtLeast(1)
        // Multiply as Long because a very tall page can push width times height past Int range.
        if (targetWidth.toLong() * targetHeight > MAX_PIXELS) {
          // Scaling both sides by the square root of the ratio keeps the aspect ratio and brings
          // the area to about MAX_PIXELS. Example: a 612x792 page at 4096 gives 4096x5301 (21.7M
          // px), scale ≈ 0.607, result 2486x3218.
          val scale = sqrt(MAX_PIXELS.toDouble() / (targetWidth.toLong() * targetHeight))
          targetWidth = (requested * scale).roundToInt().coerceAtLeast(1)
          targetHeight = (targetHeight * scale).roundToInt().coerceAtLeast(1)
        }
        // The render width is part of the name so a later call at a different width for the
        // same (zoomed) page can't return a stale bitmap from the first width.
        val file = File(document.dir, "p${index}_w$targetWidth.png")
        if (!file.exists()) {
          val bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
          try {
            // A new ARGB_8888 bitmap is transparent, so paint white first or blank areas of the
            // page stay see-through.
            bitmap.eraseColor(Color.WHITE)
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            // Write-then-rename so a crash mid-encode can't leave a corrupt file that
            // file.exists() would later serve as a valid page forever.
            val tmp = File(document.dir, file.name + ".part")
            tmp.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            tmp.renameTo(file)
          } finally {
            bitmap.recycle()
          }
        }
        mapOf(
          "uri" to Uri.fromFile(file).toString(),
          "width" to targetWidth,
          "height" to targetHeight,
        )
      }
    }
  }

  private fun closeDocument(id: String) {
    // Removing first makes a second close a no-op and stops new renderPage calls from finding this
    // document.
    val document = documents.remove(id) ?: return
    // synchronized so an in-flight renderPage finishes before the renderer/dir are torn down.
    synchronized(document.lock) {
      runCatching { document.renderer.close() }
      runCatching { document.descriptor.close() }
      document.dir.deleteRecursively()
    }
  }

  private fun root(context: Context): File = File(context.cacheDir, "dramerio-pdf-pages")

  // Drop per-document cache dirs older than one day. Active ones have recent mtimes and are safe;
  // stale ones are leftovers from a process kill that bypassed close().
  private fun sweepStale(context: Context) {
    val cutoff = System.currentTimeMillis() - STALE_MS
    // listFiles returns null when the root doesn't exist yet, so there is nothing to sweep.
    root(context).listFiles()?.forEach { dir ->
      if (dir.lastModified() < cutoff) dir.deleteRecursively()
    }
  }

  private fun getContext(): Context =
    appContext.reactContext
      ?: throw CodedException("PDF_UNAVAILABLE", "React context is gone", null)

  private companion object {
    const val MAX_PAGES = 2000
    const val MAX_WIDTH_PX = 4096
    const val MIN_WIDTH_PX = 64
    // At 4 bytes per ARGB pixel this caps one bitmap at about 32 MB.
    const val MAX_PIXELS = 8_000_000L
    const val STALE_MS = 24L * 60 * 60 * 1000

    // Resolves an untrusted JS-supplied path to a real file that lives inside the app's private
    // filesDir or cacheDir, or throws.
    fun resolvePrivateFile(context: Context, pathArg: String): File {
      val stripped = if (pathArg.startsWith("file://")) {
        Uri.parse(pathArg).path ?: ""
      } else {
        pathArg
      }
      // Resolve ".." and symlinks before the prefix check so they can't lead out of app storage.
      val canonical = File(stripped).canonicalFile
      val allowed = listOf(context.cacheDir, context.filesDir).any { dir ->
        canonical.path.startsWith(dir.canonicalFile.path + File.separator)
      }
      if (!allowed) {
        throw CodedException("PDF_INVALID", "PDF path is outside app storage", null)
      }
      if (!canonical.isFile) {
        throw CodedException("PDF_INVALID", "PDF file is missing", null)
      }
      return canonical
    }
  }
}
