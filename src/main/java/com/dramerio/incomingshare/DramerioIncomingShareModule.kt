package com.dramerio.incomingshare

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Exposes the incoming-share snapshot to JavaScript. readSnapshot() returns
 * the stored snapshot, and clearSnapshot(value) deletes it only if the stored
 * value still matches, so two concurrent reads can't both consume the same
 * share.
 */
class DramerioIncomingShareModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("CindyIncomingShare")

        Function("readSnapshot") {
            // Without a React context this returns null straight away, as if nothing were stored,
            // and does not wait.
            val context = appContext.reactContext ?: return@Function null
            // Block briefly on a pending write so the read sees the
            // freshly-written bytes instead of a stale null.
            IncomingShareStore.awaitPending(READ_WAIT_MS)
            IncomingShareStore.read(context)
        }

        Function("clearSnapshot") { expected: String ->
            val context = appContext.reactContext ?: return@Function false
            // False covers both "nothing stored" and "changed since read", so the caller cannot
            // tell them apart.
            IncomingShareStore.clear(context, expected)
        }
    }

    private companion object {
        /** Upper bound on the wait for a pending write before reading. */
        const val READ_WAIT_MS = 15_000L
    }
}
