/*
 * Tests NativeImageEngine with a RecordingBridge in place of the native library. It checks which
 * jobs reach the bridge, what operation they become, and how a failed native item is deleted and
 * redone by the Kotlin engine. Two further tests drive the pieces the bridge builds on.
 * NativePathBinding copies non-ASCII paths into an ASCII temporary folder and maps the result
 * back. NativeImageCliBridge runs against small shell scripts to show how exit codes, output files
 * and printed text become a NativeImageResult.
 */
package com.ixlatia.txgj.image

import com.ixlatia.txgj.image.nativebridge.NativeImageBridge
import com.ixlatia.txgj.image.nativebridge.NativeImageCliBridge
import com.ixlatia.txgj.image.nativebridge.NativeImageFormat
import com.ixlatia.txgj.image.nativebridge.NativeImageOperation
import com.ixlatia.txgj.image.nativebridge.NativeImageOperationType
import com.ixlatia.txgj.image.nativebridge.NativeImageResult
import com.ixlatia.txgj.image.nativebridge.NativePathBinding
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import javax.imageio.ImageIO
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.io.TempDir

class NativeImageEngineTest {
    @TempDir
    lateinit var dir: Path

    private val out: Path get() = dir.resolve("out")

    /** Stands in for the native library: records operations and answers with [answer]. */
    private class RecordingBridge(
        private val available: Boolean = true,
        private val answer: (NativeImageOperation) -> NativeImageResult,
    ) : NativeImageBridge {
        // Filled in call order, so tests can check both whether the bridge was reached and with
        // which operation.
        val operations = mutableListOf<NativeImageOperation>()
        override val description = "test bridge"
        override fun isAvailable() = available
        override fun process(operation: NativeImageOperation): NativeImageResult {
            operations += operation
            return answer(operation)
        }
    }

    private fun engineWith(bridge: NativeImageBridge?): ImageEngine {
        // One naming policy instance is handed to both engines, so native and fallback outputs are
        // named by the same policy.
        val naming = ImageOutputNamingPolicy()
        return NativeImageEngine(bridge, KotlinImageEngine(naming), naming)
    }

    @Test
    fun `native candidates go to the bridge as resize operations`() {
        // Behaves like a working library by writing a blank image of the requested target size to
        // the given output path.
        val bridge = RecordingBridge { operation ->
            ImageIO.write(BufferedImage(operation.targetWidth, operation.targetHeight, BufferedImage.TYPE_INT_RGB), "png", operation.outputFile.toFile())
            NativeImageResult(success = true, outputFile = operation.outputFile, elapsedMillis = 1)
        }
        val source = dir.drawImage("n.png", 100, 50)
        // change_size with an explicit dpi is routed to the bridge, as the recorded operation
        // below confirms.
        val result = runJob("change_size", listOf(source), out, mapOf("width" to "64", "height" to "48", "dpi" to "150"), engineWith(bridge)).single()

        assertTrue(result.success)
        assertEquals(ImageEngineKind.Native, result.engine)
        val operation = bridge.operations.single()
        assertEquals(NativeImageOperationType.Resize, operation.type)
        assertEquals(listOf(64, 48, 150), listOf(operation.targetWidth, operation.targetHeight, operation.targetDpi))
        // The PNG format follows the source extension, and the source path arrives unchanged.
        assertEquals(NativeImageFormat.Png, operation.outputFormat)
        assertEquals(source, operation.sourceFile)
        assertEquals(64, result.outputFile!!.readImage().width)
    }

    @Test
    fun `a failed native item is cleaned up and redone in Kotlin`() {
        val bridge = RecordingBridge { operation ->
            Files.write(operation.outputFile, byteArrayOf(1, 2, 3))
            NativeImageResult(success = false, outputFile = null, elapsedMillis = 1, errorMessage = "decoder crashed")
        }
        val source = dir.drawImage("f.jpg", 100, 50)
        val result = runJob("image_crop", listOf(source), out, mapOf("ratioWidth" to "1", "ratioHeight" to "1"), engineWith(bridge)).single()

        val partial = bridge.operations.single().outputFile
        // The junk file at the native output path is gone, and the Kotlin rerun gives the 50 px
        // square crop of the 100 x 50 image.
        assertFalse(partial.exists())
        assertTrue(result.success)
        assertEquals(ImageEngineKind.KotlinFallback, result.engine)
        assertEquals(50, result.outputFile!!.readImage().width)
    }

    @Test
    fun `no bridge, an unavailable bridge or a lossless dpi rewrite all stay in Kotlin`() {
        val source = dir.drawImage("k.png", 40, 40)
        // Both answers throw, so any call into either bridge would fail the job and the test.
        val unavailable = RecordingBridge(available = false) { error("must not be called") }
        val available = RecordingBridge { error("must not be called") }
        listOf(
            engineWith(null) to "change_size",
            engineWith(unavailable) to "compression",
            engineWith(available) to "change_dpi",
        ).forEach { (engine, featureId) ->
            val result = runJob(featureId, listOf(source), out, mapOf("quality" to "0.5", "dpi" to "200"), engine).single()
            assertTrue(result.success, "$featureId: ${result.errorMessage}")
            assertEquals(ImageEngineKind.KotlinFallback, result.engine)
        }
        // Neither bridge was asked: an unavailable bridge is never handed work, and change_dpi
        // stays in Kotlin even when the bridge is up.
        assertTrue(unavailable.operations.isEmpty() && available.operations.isEmpty())
    }

    @Test
    fun `non ascii paths are bound to a temporary ascii folder and moved back`() {
        val source = dir.drawImage("源图.png", 10, 10)
        val target = dir.resolve("输出").resolve("结果.png")
        val operation = NativeImageOperation(
            sourceFile = source,
            outputFile = target,
            type = NativeImageOperationType.Convert,
            outputFormat = NativeImageFormat.Png,
            quality = 0.9,
        )
        // The index 3 shows up in the temporary output name, output-3.png.
        val binding = NativePathBinding.create(operation, 3)
        val nativeOperation = binding.nativeOperation
        assertTrue(nativeOperation.sourceFile.toString().all { it.code < 0x80 })
        assertTrue(nativeOperation.outputFile.toString().endsWith("output-3.png"))
        // The source is already present in the temporary folder, so the native side can read it
        // there.
        assertTrue(nativeOperation.sourceFile.exists())

        // Plays the native call's part by copying the staged source to the staged output.
        Files.copy(nativeOperation.sourceFile, nativeOperation.outputFile)
        // resolve maps the staged output back to the real target, and close then deletes the
        // temporary folder.
        val resolved = binding.resolve(NativeImageResult(true, nativeOperation.outputFile, 1))
        binding.close()

        assertEquals(target, resolved.outputFile)
        // The target exists even though the test never created its 输出 folder.
        assertTrue(target.exists())
        assertFalse(nativeOperation.sourceFile.parent.exists())
    }

    @Test
    fun `the cli bridge reports success only with an output file and passes the log on failure`() {
        // The fake CLIs are POSIX shell scripts with execute bits, so on Windows the test is
        // skipped rather than failed.
        assumeTrue(!System.getProperty("os.name").contains("Windows", ignoreCase = true))
        fun script(name: String, body: String): Path = dir.resolve(name).also { file ->
            file.writeText("#!/bin/sh\n$body\n")
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rwxr-xr-x"))
        }
        val source = dir.drawImage("cli.png", 10, 10)
        val operation = NativeImageOperation(
            sourceFile = source,
            outputFile = dir.resolve("cli-out.png"),
            type = NativeImageOperationType.Convert,
            outputFormat = NativeImageFormat.Png,
            quality = 0.9,
        )

        // Copying the second argument to the third produces the output file, so the CLI receives
        // the source path second and the output path third.
        val copying = NativeImageCliBridge(script("copy-cli", "cp \"\$2\" \"\$3\""))
        assertTrue(copying.isAvailable())
        assertTrue(copying.process(operation).success)

        // Exit code 0 without writing none.png still counts as failure, because success needs the
        // output file.
        val silent = NativeImageCliBridge(script("silent-cli", "exit 0")).process(operation.copy(outputFile = dir.resolve("none.png")))
        assertFalse(silent.success)

        val failing = NativeImageCliBridge(script("failing-cli", "echo 'bad input'\nexit 3")).process(operation)
        assertFalse(failing.success)
        // The script's printed line becomes the error message without echo's trailing newline.
        assertEquals("bad input", failing.errorMessage)
    }
}
