/*
 * Hand-encodes protobuf bytes to build tiny ONNX models, writes them to the files folder, and
 * drives the speaker module through loadModels, run, unloadModels and sha256File. loadModels takes
 * two paths, and run addresses them by the names vad and embedding, in that order. Inputs and
 * outputs are float32 values in little-endian order. Each output comes back under its name, with
 * its dims and a base64 body. Errors carry the code ERR_SPEAKER_ONNX.
 */
package com.lanvetix.speakeronnx

import com.dramerio.appcn.app
import com.dramerio.appcn.assertCode
import com.dramerio.appcn.call
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CindySpeakerOnnxTest {
  private fun module(function: String, vararg args: Any?) = call("CindySpeakerOnnx", function, *args)

  /** Protobuf field [number] holding [value]; every value and length here is under 128. */
  private fun field(number: Int, value: Any): ByteArray = when (value) {
    is Int -> byteArrayOf((number shl 3).toByte(), value.toByte())
    is String -> field(number, value.toByteArray())
    else -> byteArrayOf((number shl 3 or 2).toByte(), (value as ByteArray).size.toByte()) + value
  }

  /** An ONNX model y = [op](x, x) with x and y float[1, 4]. */
  private fun model(op: String): String {
    // A ValueInfoProto: the name, then a type whose tensor_type has elem_type 1 (FLOAT in the ONNX
    // schema) and a shape with dims 1 and 4.
    fun valueInfo(name: String) =
      field(1, name) + field(2, field(1, field(1, 1) + field(2, field(1, field(1, 1)) + field(1, field(1, 4)))))
    // A NodeProto with inputs x and x, output y, name n and op_type op, so Mul squares x and Add
    // doubles it.
    val node = field(1, "x") + field(1, "x") + field(2, "y") + field(3, "n") + field(4, op)
    // A GraphProto with the node, the name g, an input named x (field 11) and an output named y
    // (field 12).
    val graph = field(1, node) + field(2, "g") + field(11, valueInfo("x")) + field(12, valueInfo("y"))
    // A ModelProto with ir_version 7, the graph, and an opset_import for the default domain at
    // version 13.
    val bytes = field(1, 7) + field(7, graph) + field(8, field(1, "") + field(2, 13))
    return File(app.filesDir, "$op.onnx").apply { writeBytes(bytes) }.path
  }

  /**
   * Each float takes 4 bytes in little-endian order, so four floats make 16 bytes.
   */
  private fun floats(vararg values: Float) =
    ByteBuffer.allocate(values.size * 4).order(ByteOrder.LITTLE_ENDIAN).apply { asFloatBuffer().put(values) }.array()

  private fun run(model: String, data: ByteArray, names: List<String> = listOf("x"), dims: List<List<Int>> = listOf(listOf(1, 4))) =
    module("run", model, names, dims, data)

  private fun assertOutput(expected: FloatArray, outputs: Any?) {
    // y must be a map with dims and a base64 body of little-endian floats; a delta of 0 means
    // every float must match exactly.
    val y = (outputs as Map<*, *>)["y"] as Map<*, *>
    assertEquals(listOf(1, 4), y["dims"])
    val buffer = ByteBuffer.wrap(Base64.getDecoder().decode(y["base64"] as String)).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
    assertArrayEquals(expected, FloatArray(buffer.remaining()).also { buffer.get(it) }, 0f)
  }

  @Test
  fun loadsRunsAndUnloadsModelsAndHashesFiles() {
    module("loadModels", model("Mul"), model("Add"))
    val input = floats(1f, 2f, 3f, -4f)
    // The first path loaded, Mul, answers as vad: -4 × -4 = 16.
    assertOutput(floatArrayOf(1f, 4f, 9f, 16f), run("vad", input))
    // The second path, Add, answers as embedding: x + x, so -4 gives -8.
    assertOutput(floatArrayOf(2f, 4f, 6f, -8f), run("embedding", input))
    module("unloadModels")
    // After unloading, run fails instead of using the old models.
    assertCode("ERR_SPEAKER_ONNX") { run("vad", input) }

    val file = File(model("Mul"))
    val expected = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
    assertEquals(expected, module("sha256File", file.path))
    assertEquals(expected, module("sha256File", "file://${file.path}"))
  }

  @Test
  fun inputsThatDoNotMatchTheDataAreRefused() {
    module("loadModels", model("Mul"), model("Add"))
    // Each call is refused: a second input name with no data for it, 8 bytes for the 16 that a 1×4
    // float tensor needs, and 20 bytes.
    assertCode("ERR_SPEAKER_ONNX") { run("vad", floats(1f, 2f, 3f, 4f), names = listOf("x", "z")) }
    assertCode("ERR_SPEAKER_ONNX") { run("vad", floats(1f, 2f)) }
    assertCode("ERR_SPEAKER_ONNX") { run("vad", floats(1f, 2f, 3f, 4f, 5f)) }
  }

  @Test
  fun aFailedLoadKeepsThePreviousModels() {
    module("loadModels", model("Mul"), model("Add"))
    // The second path does not exist, so the whole load throws.
    assertThrows(Exception::class.java) { module("loadModels", model("Mul"), File(app.filesDir, "missing.onnx").path) }
    // The earlier Mul model still answers as vad: 2×2 and -2×-2 both give 4.
    assertOutput(floatArrayOf(4f, 4f, 4f, 4f), run("vad", floats(2f, 2f, -2f, 2f)))
  }
}
