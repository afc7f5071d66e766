/*
 * Imitates another app's content provider. share records a file with its MIME type and returns a
 * URI whose last segment is the file's index in the list. getType, query and openFile look that
 * index up again to answer the resolver, so a receiver sees a display name, a type and a readable
 * stream. Inserts, updates and deletes change nothing.
 */
package com.dramerio.incomingshare

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import org.robolectric.Robolectric

/**
 * Another app's provider, as a share sheet hands out its files: content:// URIs under a foreign
 * authority, with a display name and a MIME type.
 */
class ShareSheetProvider : ContentProvider() {
  /**
   * The index in this list is the URI's path segment. Entries are only ever appended, so earlier
   * URIs stay valid.
   */
  private val files = mutableListOf<Pair<File, String?>>()

  fun share(file: File, mimeType: String?): Uri {
    files += file to mimeType
    return Uri.parse("content://$AUTHORITY/${files.size - 1}")
  }

  /**
   * A URI this provider did not make fails here. A non-numeric segment throws
   * NumberFormatException, and an unknown index throws IndexOutOfBoundsException.
   */
  private fun entry(uri: Uri) = files[uri.lastPathSegment!!.toInt()]

  override fun onCreate() = true

  override fun getType(uri: Uri) = entry(uri).second

  /**
   * The projection is ignored, and the cursor always has one row holding only the display name.
   */
  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
    MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(entry(uri).first.name)) }

  /**
   * The file is always opened read-only, whatever mode is asked for.
   */
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(entry(uri).first, ParcelFileDescriptor.MODE_READ_ONLY)

  override fun insert(uri: Uri, values: ContentValues?): Uri? = null

  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

  companion object {
    const val AUTHORITY = "com.example.sharesheet"

    /**
     * Registers under AUTHORITY, which is not the app's package, so the URIs look as if they come
     * from another app.
     */
    fun register(): ShareSheetProvider = Robolectric.setupContentProvider(ShareSheetProvider::class.java, AUTHORITY)
  }
}
