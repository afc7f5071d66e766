/*
 * Turns a provider's display name into one safe file name: path parts and control characters are
 * dropped, empty or dot names become "shared", a missing extension is filled in from the MIME
 * type, and the result is capped at 120 characters.
 */
package com.dramerio.incomingshare

import android.webkit.MimeTypeMap
import java.io.IOException

internal object IncomingShareNames {
  private const val FALLBACK_NAME = "shared"
  private const val MAX_NAME_LENGTH = 120

  @Throws(IOException::class)
  fun sanitize(displayName: String?, mimeType: String?): String {
    val leaf = (displayName ?: "")
      .substringAfterLast('/')
      .substringAfterLast('\\')
    val cleaned = buildString {
      for (ch in leaf) {
        if (!ch.isISOControl()) append(ch)
      }
    }.trim()
    val base = if (cleaned.isEmpty() || cleaned == "." || cleaned == "..") FALLBACK_NAME else cleaned

    val rawExt = base.substringAfterLast('.', "")
    val name = if (rawExt.isEmpty()) {
      val derived = mimeType?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
      if (derived.isNullOrEmpty()) base else "$base.$derived"
    } else {
      base
    }

    // Reserve the extension in the budget so it is never truncated away.
    if (name.length <= MAX_NAME_LENGTH) return name
    // Example: a 130-character name ending in "pdf" keeps its first 116 characters plus ".pdf",
    // giving 120; an extension of 16 or more characters is not kept.
    val ext = if (name == base) rawExt else name.substring(base.length + 1)
    val suffix = if (ext.isNotEmpty() && ext.length < 16) ".$ext" else ""
    return name.take(MAX_NAME_LENGTH - suffix.length) + suffix
  }
}
