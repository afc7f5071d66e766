package com.dramerio.incomingshare

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * On-disk store for the incoming-share snapshot. The JSON is kept in a single
 * atomic file in the app's no-backup directory and read by the JS bridge
 * (DramerioIncomingShareModule.readSnapshot).
 */
internal object IncomingShareStore {

    /**
     * One lock serializes write, read and clear, so clear's compare-and-delete cannot interleave
     * with a write.
     */
    private val lock = Any()

    /**
     * One-shot latch opened by a writer before it stores a snapshot.
     * readSnapshot waits on it with a timeout so a read that races an
     * in-flight write sees the freshly-written snapshot.
     */
    @Volatile
    private var pending: CountDownLatch? = null

    private fun file(context: Context): AtomicFile {
        val dir = File(context.noBackupFilesDir, "cindy-incoming-share")
        return AtomicFile(File(dir, "snapshot.json"))
    }

    /** Open a new one-shot latch and make it the pending one. */
    fun beginPending(): CountDownLatch {
        val latch = CountDownLatch(1)
        // A newer latch replaces the older one, and later reads wait only on the newest.
        pending = latch
        return latch
    }

    /**
     * Wait until the pending latch (if any) is released. Bounded by
     * [timeoutMs]; returns immediately when nothing is pending.
     */
    fun awaitPending(timeoutMs: Long) {
        // A latch that is never counted down makes every read wait the full timeout. A latch
        // already released lets later reads return at once.
        pending?.await(timeoutMs, TimeUnit.MILLISECONDS)
    }

    /** Overwrites any prior snapshot. */
    @Throws(IOException::class)
    fun write(context: Context, snapshot: String) {
        synchronized(lock) {
            val atomicFile = file(context)
            atomicFile.baseFile.parentFile?.mkdirs()
            val out = atomicFile.startWrite()
            try {
                out.write(snapshot.toByteArray(Charsets.UTF_8))
                atomicFile.finishWrite(out)
            } catch (e: Exception) {
                // This drops the partial new file and leaves any prior snapshot intact before
                // rethrowing.
                atomicFile.failWrite(out)
                throw e
            }
        }
    }

    /** Returns null when no snapshot is cached. */
    fun read(context: Context): String? {
        synchronized(lock) {
            val atomicFile = file(context)
            // A missing file means no snapshot rather than an error.
            if (!atomicFile.baseFile.exists()) return null
            return atomicFile.readFully().toString(Charsets.UTF_8)
        }
    }

    /**
     * Clear the stored snapshot only if it still matches [expected]. Returns
     * true when this caller was the one that deleted it. Returns false if no
     * snapshot existed, or if the stored snapshot differs from [expected].
     */
    fun clear(context: Context, expected: String): Boolean {
        synchronized(lock) {
            val atomicFile = file(context)
            if (!atomicFile.baseFile.exists()) return false
            val current = atomicFile.readFully().toString(Charsets.UTF_8)
            // A snapshot rewritten since the caller read it no longer matches, so it is kept.
            if (current != expected) return false
            atomicFile.delete()
            return true
        }
    }
}
