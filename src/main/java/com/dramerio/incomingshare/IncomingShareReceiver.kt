/*
 * Copies files shared in from other apps into private cache files and hands their descriptions to
 * IncomingShareStore as a JSON array. receive filters the URIs, checks and records them in a
 * replay log, then queues the copy on one background thread. Each file goes into its own fresh
 * directory with a size cap, and week-old directories are swept before each job. Failures surface
 * as toasts on the main thread.
 */
package com.dramerio.incomingshare

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.core.content.IntentCompat
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object IncomingShareReceiver {
  private const val HANDLED_EXTRA = "com.dramerio.incomingshare.HANDLED"
  private const val REPLAY_WINDOW_MS = 10 * 60 * 1000L
  private const val RETENTION_MS = 7 * 24 * 60 * 60 * 1000L
  const val MAX_ATTACHMENTS = 20
  const val MAX_ATTACHMENT_BYTES = 30L * 1024 * 1024
  const val MAX_IMAGE_BYTES = 100L * 1024 * 1024
  /**
   * A single worker, so sweeps and copies from different shares never overlap.
   */
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()

  fun onActivityCreated(context: Context, intent: Intent?) {
    // An intent relaunched from recents was already handled.
    if (intent == null || (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return
    receive(context, intent, dedupeReplay = true)
  }

  fun receive(context: Context, intent: Intent, dedupeReplay: Boolean) {
    val action = intent.action
    if (action != Intent.ACTION_SEND && action != Intent.ACTION_SEND_MULTIPLE) return
    // The marker lives on the intent itself, so a repeat delivery of the same intent object
    // returns here.
    if (intent.getBooleanExtra(HANDLED_EXTRA, false)) return
    intent.putExtra(HANDLED_EXTRA, true)
    val appContext = context.applicationContext
    val candidates = collectUris(intent)
    // Only foreign content URIs, duplicates removed, at most 20 kept in order.
    val uris = candidates
      .filter { isForeignContent(appContext, it) }
      .distinct()
      .take(MAX_ATTACHMENTS)
    if (uris.isEmpty()) {
      // Nothing to copy: either the share carried no files or none were usable.
      toast(appContext, if (candidates.isEmpty()) R.string.dramerio_share_text_only else R.string.dramerio_share_failed)
      return
    }
    // Only deliveries at activity creation are checked against recent shares.
    if (dedupeReplay &&
      ReplayLog.seenRecently(appContext, uris)
    ) return
    // Recorded before the copy starts, so a launch within ten minutes carrying the same URIs in
    // the same order is skipped even while copying runs.
    ReplayLog.record(appContext, uris)
    // Marks a copy as pending until the job below finishes.
    val pending = IncomingShareStore.beginPending()
    val intentType = intent.type

    executor.execute {
      try {
        sweepExpired(appContext)
        val attachments = JSONArray()
        var failed = false
        for (uri in uris) {
          // A failing item does not stop the others; three URIs with one failure write two
          // attachments and show the failure toast.
          val attachment = try { copy(appContext, uri, intentType) } catch (_: Exception) { null }
          if (attachment == null) { failed = true } else { attachments.put(attachment) }
        }
        if (attachments.length() > 0) IncomingShareStore.write(appContext, attachments.toString())
        // Report items that could not be copied.
        if (failed) toast(appContext, R.string.dramerio_share_failed)
      } catch (_: Exception) {
        toast(appContext, R.string.dramerio_share_failed)
      } finally {
        // Released in finally so the pending mark ends on success, partial failure or a thrown
        // error.
        pending.countDown()
      }
    }
  }

  private fun collectUris(intent: Intent): List<Uri> {
    val uris = ArrayList<Uri>()
    // Use the typed, API-tolerant readers to avoid ClassCastException on
    // unexpected extra types.
    if (intent.action == Intent.ACTION_SEND) {
      IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)?.let(uris::add)
    } else {
      IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
        ?.let(uris::addAll)
    }
    // Fall back to ClipData only when EXTRA_STREAM carried nothing.
    val clip = intent.clipData
    if (uris.isEmpty() && clip != null) {
      for (index in 0 until clip.itemCount) clip.getItemAt(index).uri?.let(uris::add)
    }
    return uris
  }

  private fun isForeignContent(context: Context, uri: Uri): Boolean {
    if (uri.scheme != ContentResolver.SCHEME_CONTENT) return false
    val authority = uri.authority ?: return false
    // Authorities equal to the package name or starting with it plus a dot are rejected without a
    // lookup.
    if (authority == context.packageName || authority.startsWith("${context.packageName}.")) return false
    // A provider owned by this app is never foreign, whatever its authority.
    val owner = context.packageManager.resolveContentProvider(authority, 0)?.packageName
    // An authority that resolves to no provider gives a null owner and so counts as foreign.
    return owner != context.packageName
  }

  @Throws(IOException::class, JSONException::class)
  private fun copy(context: Context, uri: Uri, intentType: String?): JSONObject? {
    val resolver = context.contentResolver
    val mimeType = resolver.getType(uri) ?: intentType?.takeIf { !it.endsWith("/*") }
    val displayName = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
      ?.use { cursor ->
        val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        // Falls back to the URI's last path segment when the query gives null, lacks the column or
        // has no rows.
        if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
      }
    val isImage = mimeType?.startsWith("image/") == true
    val name = IncomingShareNames.sanitize(displayName ?: uri.lastPathSegment, mimeType)
    // A fresh directory per file keeps names from colliding.
    val directory = File(root(context), "cindy-share-${UUID.randomUUID()}")
    if (!directory.mkdirs()) return null
    val target = File(directory, name)
    val limit = if (isImage) MAX_IMAGE_BYTES else MAX_ATTACHMENT_BYTES
    // The copy stops one byte past the size limit, so a larger item is seen and fails.
    try {
      val input = resolver.openInputStream(uri) ?: throw IllegalStateException("no stream")
      input.use { source ->
        FileOutputStream(target).use { sink ->
          source.copyCapped(sink, limit + 1)
        }
      }
      // Example: with the 30 MiB limit, an item of exactly 31457280 bytes copies whole and passes;
      // a larger one stops at 31457281 bytes, fails here and its directory is deleted.
      if (target.length() > limit) throw IOException("larger than $limit bytes")
    } catch (error: Exception) {
      directory.deleteRecursively()
      throw error
    }
    // "value" is a file URI to the copy; "mimeType" appears only when known.
    return JSONObject()
      .put("value", Uri.fromFile(target).toString())
      .put("type", if (isImage) "image" else "file")
      .apply { if (mimeType != null) put("mimeType", mimeType) }
  }

  @Throws(IOException::class)
  private fun InputStream.copyCapped(sink: OutputStream, limit: Long) {
    val buffer = ByteArray(64 * 1024)
    var copied = 0L
    while (copied < limit) {
      val read = read(buffer)
      if (read < 0) break
      val allowed = minOf(read.toLong(), limit - copied).toInt()
      sink.write(buffer, 0, allowed)
      copied += allowed
    }
  }

  // Cache directory holding one sub-directory per copied file.
  private fun root(context: Context) = File(context.cacheDir, "incoming-share")

  /**
   * Only prefixed directories go, judged by their own last-modified time.
   */
  private fun sweepExpired(context: Context) {
    val cutoff = System.currentTimeMillis() - RETENTION_MS
    root(context).listFiles()?.forEach { directory ->
      if (
        directory.isDirectory &&
        directory.name.startsWith("cindy-share-") &&
        directory.lastModified() < cutoff
      ) directory.deleteRecursively()
    }
  }

  private fun toast(context: Context, resource: Int) {
    // Posted to the main looper because the background worker calls this.
    Handler(Looper.getMainLooper()).post {
      Toast.makeText(context, resource, Toast.LENGTH_LONG).show()
    }
  }

  /**
   * Keeps hashes of share URI lists with the time seen, in no-backup storage.
   */
  private object ReplayLog {
    private fun file(context: Context) =
      File(File(context.noBackupFilesDir, "cindy-incoming-share"), "replay.json")

    /**
     * URIs are joined by newlines, so the same URIs in another order give a different key.
     */
    private fun digest(uris: List<Uri>) =
      MessageDigest.getInstance("SHA-256")
        .digest(uris.joinToString("\n").toByteArray())
        .joinToString("") { "%02x".format(it) }

    @Synchronized
    fun seenRecently(context: Context, uris: List<Uri>): Boolean {
      val seen = load(context).optLong(digest(uris), 0L)
      // A missing key reads as 0 and never counts as seen.
      return seen > 0 && System.currentTimeMillis() - seen < REPLAY_WINDOW_MS
    }

    @Synchronized
    fun record(context: Context, uris: List<Uri>) {
      val now = System.currentTimeMillis()
      val old = load(context)
      val current = JSONObject()
      // Entries older than the window are dropped while rewriting, keeping the file small.
      for (key in old.keys()) {
        val seen = old.optLong(key)
        if (now - seen < REPLAY_WINDOW_MS) current.put(key, seen)
      }
      current.put(digest(uris), now)
      file(context).apply { parentFile?.mkdirs() }.writeText(current.toString())
    }

    /**
     * A missing or unreadable file reads as an empty log, so every share counts as new.
     */
    private fun load(context: Context) =
      try { JSONObject(file(context).readText()) } catch (_: Exception) { JSONObject() }
  }
}
