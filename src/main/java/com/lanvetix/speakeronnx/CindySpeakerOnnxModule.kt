/*
 * Exposes an Expo native module that loads two ONNX Runtime sessions keyed "vad" and "embedding",
 * runs one of them on float32 inputs unpacked from a single byte array, and hashes files.
 * loadModels, unloadModels, run and OnDestroy all take one lock, so a run never sees a session set
 * being swapped or closed. Inputs are read in the order of names from consecutive slices of the
 * blob, and each output comes back as its dims plus base64 of little-endian float bytes.
 * sha256File runs outside the lock and touches no shared state.
 */
package com.lanvetix.speakeronnx

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.util.Base64
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

/**
 * ONNX Runtime session lifecycle (guarded by a lock, reloading only when the
 * model paths change), float32 tensor bridging over a packed byte blob with
 * base64 outputs, and streaming SHA-256 of files.
 */
class CindySpeakerOnnxModule : Module() {
  private val lock = Any()
  private var sessions: Map<String, OrtSession> = emptyMap()
  /**
   * Holds the paths behind the current sessions; it is empty whenever no sessions are installed.
   */
  private var loadedPaths: Map<String, String> = emptyMap()

  override fun definition() =
    ModuleDefinition {
      Name("CindySpeakerOnnx")

      AsyncFunction("loadModels") { vadPath: String, embeddingPath: String ->
        synchronized(lock) {
          val wanted = mapOf("vad" to vadPath, "embedding" to embeddingPath)
          // Map equality compares both names and paths, so changing either path forces a full
          // reload of both models.
          if (wanted == loadedPaths) return@AsyncFunction // same paths already loaded: no reset
          val environment = OrtEnvironment.getEnvironment()
          val created = mutableMapOf<String, OrtSession>()
          try {
            for ((name, path) in wanted) {
              OrtSession.SessionOptions().use { options ->
                options.setIntraOpNumThreads(1)
                created[name] = environment.createSession(path, options)
              }
            }
          } catch (error: Throwable) {
            // Fail-all: never leave a partial session set installed.
            created.values.forEach { runCatching { it.close() } }
            throw error
          }
          // Old sessions are closed only after every new one was created, so a failed load keeps
          // the previous set running.
          closeSessions()
          sessions = created
          loadedPaths = wanted
        }
      }

      AsyncFunction("unloadModels") {
        synchronized(lock) { closeSessions() }
      }

      AsyncFunction("run") { model: String, names: List<String>, dims: List<List<Int>>, data: ByteArray ->
        synchronized(lock) {
          val session =
            sessions[model] ?: throw SpeakerOnnxException("model $model is not loaded")
          // dims[i] is the shape of names[i], so the two lists must pair up one to one.
          if (names.size != dims.size) throw SpeakerOnnxException("names and dims differ in length")

          val environment = OrtEnvironment.getEnvironment()
          val inputs = mutableMapOf<String, OnnxTensor>()
          try {
            var offset = 0
            for ((index, name) in names.withIndex()) {
              val shape = dims[index].map { it.toLong() }.toLongArray()
              // An empty dims list is a scalar with one element; [1, 512] gives 512 floats, which
              // is 2048 bytes of the blob.
              val elementCount = shape.fold(1L) { acc, dim -> acc * dim }.toInt()
              val byteCount = elementCount * 4
              if (elementCount < 0 || offset + byteCount > data.size) {
                throw SpeakerOnnxException("input $name exceeds the packed data")
              }
              // slice() starts the view at offset, so the tensor reads only this input's bytes,
              // decoded as little-endian floats.
              val buffer =
                ByteBuffer.wrap(data, offset, byteCount)
                  .slice()
                  .order(ByteOrder.LITTLE_ENDIAN)
                  .asFloatBuffer()
              inputs[name] = OnnxTensor.createTensor(environment, buffer, shape)
              offset += byteCount
            }
            // The blob must be used up exactly; with the [1, 512] input alone, its size must be
            // 2048.
            if (offset != data.size) {
              throw SpeakerOnnxException("packed data has trailing bytes")
            }

            // Outputs are copied to fresh arrays before use ends, because closing the results
            // frees the tensors' memory.
            session.run(inputs).use { results ->
              val outputs = HashMap<String, Any>()
              for ((name, result) in results) {
                // Outputs that are not tensors are left out of the returned map.
                val tensor = result as? OnnxTensor ?: continue
                val floatBuffer = tensor.floatBuffer
                val out = ByteBuffer.allocate(floatBuffer.remaining() * 4).order(ByteOrder.LITTLE_ENDIAN)
                out.asFloatBuffer().put(floatBuffer)
                outputs[name] = mapOf(
                  "dims" to tensor.info.shape.map { it.toInt() },
                  "base64" to Base64.encodeToString(out.array(), Base64.NO_WRAP),
                )
              }
              outputs
            }
          } finally {
            // Input tensors are freed whether the run succeeds or throws.
            inputs.values.forEach { it.close() }
          }
        }
      }

      AsyncFunction("sha256File") { path: String ->
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(File(path.removePrefix("file://"))).use { stream ->
          val chunk = ByteArray(1024 * 1024) // read in fixed-size chunks regardless of file size
          while (true) {
            val count = stream.read(chunk)
            if (count < 0) break
            digest.update(chunk, 0, count)
          }
        }
        // Produces 64 lowercase hex characters, two per digest byte.
        digest.digest().joinToString("") { "%02x".format(it) }
      }

      OnDestroy {
        synchronized(lock) { closeSessions() }
      }
    }

  /**
   * Clearing loadedPaths makes the next loadModels reload even if it passes the same paths.
   */
  private fun closeSessions() {
    sessions.values.forEach { runCatching { it.close() } }
    sessions = emptyMap()
    loadedPaths = emptyMap()
  }
}
