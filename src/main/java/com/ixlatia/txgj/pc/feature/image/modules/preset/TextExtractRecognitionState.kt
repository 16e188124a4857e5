/*
 * Keeps the text-extraction state of a PresetImageFeatureSession in step and runs the operating
 * system's own OCR on an image file. The session extensions share three pieces of state:
 * textExtractRecognition (Idle, Loading or a Result with an optional error), textExtractCache
 * keyed by FileContentVersion, and the "editedText" entry in textValues. restoreTextExtractSource
 * reports a cache miss by returning false, startTextExtractRecognition marks Loading, and
 * completeTextExtractRecognition or failTextExtractRecognition records the outcome.
 * recognizeTextBySystemOcr runs a platform script in a child process. The remaining helpers write
 * text to a temp file for sharing and count its lines and characters.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import com.ixlatia.txgj.pc.foundation.image.FileContentVersion
import com.ixlatia.txgj.pc.foundation.platform.DesktopFileManager
import com.ixlatia.txgj.pc.foundation.platform.DesktopPlatform
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Gives an empty string until some edit, restore or completion has stored text.
 */
internal fun PresetImageFeatureSession.textExtractEditableText(): String =
    textValues["editedText"].orEmpty()

internal fun PresetImageFeatureSession.textExtractRecognitionLoading(): Boolean =
    textExtractRecognition is TextExtractRecognition.Loading

/**
 * Only a Result that carries a message gives a non-null value; Loading, Idle and successful
 * Results all give null.
 */
internal fun PresetImageFeatureSession.textExtractRecognitionError(): String? =
    (textExtractRecognition as? TextExtractRecognition.Result)?.error

/**
 * Each call to requestTextExtractRecognition writes a new value, so comparing this with an earlier
 * read shows whether another request has come in. It is empty before the first request.
 */
internal fun PresetImageFeatureSession.textExtractRecognitionRequest(): String =
    transientValues["textExtractRetryRequest"].orEmpty()

/**
 * A FileContentVersion is never null, so this is false whenever the current state has no source
 * key.
 */
internal fun PresetImageFeatureSession.textExtractSourceIsActive(sourceKey: FileContentVersion): Boolean =
    textExtractRecognition.sourceKey == sourceKey

internal fun PresetImageFeatureSession.clearTextExtractSelection() {
    textExtractRecognition = TextExtractRecognition.Idle
    textValues["editedText"] = ""
}

/**
 * On a miss, state is left untouched. On a hit, the cached text is shown and the state becomes an
 * error-free Result, so no OCR run is needed.
 */
internal fun PresetImageFeatureSession.restoreTextExtractSource(sourceKey: FileContentVersion): Boolean {
    val cachedText = textExtractCache[sourceKey] ?: return false
    textValues["editedText"] = cachedText
    textExtractRecognition = TextExtractRecognition.Result(sourceKey, null)
    return true
}

/**
 * Dropping the cache entry means a restore for this key misses while recognition is in progress.
 */
internal fun PresetImageFeatureSession.startTextExtractRecognition(sourceKey: FileContentVersion) {
    textValues["editedText"] = ""
    textExtractRecognition = TextExtractRecognition.Loading(sourceKey)
    textExtractCache.remove(sourceKey)
}

internal fun PresetImageFeatureSession.completeTextExtractRecognition(
    sourceKey: FileContentVersion,
    text: String,
) {
    // Caching first means a later restoreTextExtractSource for the same key gets this text back.
    textExtractCache[sourceKey] = text
    textValues["editedText"] = text
    textExtractRecognition = TextExtractRecognition.Result(sourceKey, null)
}

internal fun PresetImageFeatureSession.failTextExtractRecognition(
    sourceKey: FileContentVersion,
    message: String,
) {
    // The message becomes visible through textExtractRecognitionError, and the key will miss on
    // restore.
    textExtractCache.remove(sourceKey)
    textValues["editedText"] = ""
    textExtractRecognition = TextExtractRecognition.Result(sourceKey, message)
}

/**
 * An empty activeKeys set clears the whole cache.
 */
internal fun PresetImageFeatureSession.pruneTextExtractCache(activeKeys: Set<FileContentVersion>) {
    textExtractCache.keys.removeAll { it !in activeKeys }
}

/**
 * When a source is active, edits go through completeTextExtractRecognition. The cache then holds
 * the user's edited text rather than the raw OCR output, and any Loading or error state is
 * replaced by a clean Result.
 */
internal fun PresetImageFeatureSession.updateTextExtractEditableText(text: String) {
    val sourceKey = textExtractRecognition.sourceKey
    if (sourceKey == null) {
        textValues["editedText"] = text
    } else {
        completeTextExtractRecognition(sourceKey, text)
    }
}

/**
 * nanoTime gives a fresh token on each call, so even repeated requests for the same key change the
 * stored value.
 */
internal fun PresetImageFeatureSession.requestTextExtractRecognition(sourceKey: FileContentVersion) {
    textExtractCache.remove(sourceKey)
    transientValues["textExtractRetryRequest"] = System.nanoTime().toString()
}

/**
 * Runs on Dispatchers.IO because it blocks for up to OCR_TIMEOUT_SECONDS waiting on the child
 * process. On an unsupported platform it throws before any temp file is created.
 */
suspend fun File.recognizeTextBySystemOcr(): String = withContext(Dispatchers.IO) {
    val imagePath = absolutePath
    val command = when (DesktopPlatform.current) {
        DesktopPlatform.Windows -> listOf(
            "powershell.exe",
            "-NoProfile",
            "-NonInteractive",
            "-ExecutionPolicy",
            "Bypass",
            "-Command",
            WindowsOcrPowerShellScript,
        )
        DesktopPlatform.MacOs -> listOf(
            "/usr/bin/osascript",
            "-l",
            "JavaScript",
            "-e",
            MacOsOcrJavaScript,
        )
        DesktopPlatform.Unsupported -> error("当前系统暂不支持本地 OCR")
    }
    // Output goes to a file rather than a pipe. Otherwise a child writing more than the pipe
    // buffer holds could block while this thread sits in waitFor.
    val outputFile = Files.createTempFile("txgj-ocr-", ".txt")
    var process: Process? = null
    try {
        // The image path reaches the script through the environment, not the command line.
        process = ProcessBuilder(command).run {
            // Standard error is merged into the same file, so script errors end up in the output.
            // A non-zero exit still fails with the generic message below.
            redirectErrorStream(true)
            redirectOutput(outputFile.toFile())
            environment()["TXGJ_OCR_IMAGE_PATH"] = imagePath
            start()
        }
        // On timeout the process is killed. The short extra wait gives it up to 2 seconds to exit
        // before the error is raised.
        val finished = process.waitFor(OCR_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        if (!finished) {
            process.destroyForcibly()
            process.waitFor(2, TimeUnit.SECONDS)
            error("文字识别超时，请稍后重试")
        }
        // One byte past the limit is read so oversized output can be detected.
        val rawOutput = Files.newInputStream(outputFile).use { input ->
            input.readNBytes(OCR_MAX_OUTPUT_BYTES + 1)
        }
        // The size check comes before the exit-code check, so oversized output is reported as such
        // even when the script also failed.
        check(rawOutput.size <= OCR_MAX_OUTPUT_BYTES) { "文字识别结果超过 1 MiB 限制" }
        val output = rawOutput.toString(Charsets.UTF_8)
        check(process.exitValue() == 0) { "文字识别失败" }
        // Trims every line and drops blank ones. For example, " a \n\n b " becomes "a\nb".
        output.lineSequence()
            .mapNotNull { it.trim().ifEmpty { null } }
            .joinToString("\n")
    } finally {
        // This also runs when an exception is thrown after start, such as a failed read. If the
        // temp file can't be deleted now, it is left for deletion at JVM exit.
        if (process?.isAlive == true) {
            process.destroyForcibly()
        }
        runCatching {
            Files.deleteIfExists(outputFile)
        }.onFailure {
            outputFile.toFile().deleteOnExit()
        }
    }
}

/**
 * Blank or whitespace-only text throws IllegalArgumentException. The file persists until JVM exit,
 * so the revealed file stays available to the user. A reveal failure is rethrown, but the file is
 * still scheduled for deletion at exit.
 */
suspend fun String.prepareTextExtractShareFile(): File = withContext(Dispatchers.IO) {
    val text = trim()
    require(text.isNotEmpty()) { "暂无可分享文字" }
    val output = Files.createTempFile("txgj-text-extract-", ".txt").toFile()
    output.writeText(text, Charsets.UTF_8)
    output.deleteOnExit()
    DesktopFileManager.reveal(output).getOrThrow()
    output
}

/**
 * Trimming first keeps leading and trailing newlines from counting, while blank lines inside still
 * count. "a\n\nb\n" gives 3, and whitespace-only text gives 0.
 */
fun String.textExtractLineCount(): Int =
    trim().takeIf(String::isNotEmpty)?.lineSequence()?.count() ?: 0

/**
 * Only non-whitespace characters are counted, so "a b\n" gives 2.
 */
fun String.textExtractCharacterCount(): Int = count { !it.isWhitespace() }

private const val OCR_TIMEOUT_SECONDS = 30L
/**
 * 1024 * 1024 = 1,048,576 bytes.
 */
private const val OCR_MAX_OUTPUT_BYTES = 1024 * 1024

/**
 * ${'$'} puts a literal dollar sign into the Kotlin raw string. The script forces UTF-8 output
 * without a byte-order mark to match the Kotlin side's UTF-8 decoding, and it takes the image path
 * from TXGJ_OCR_IMAGE_PATH. It awaits WinRT operations through the generic AsTask overload and
 * throws when no OCR language from the user profile is available. Images whose longest edge
 * exceeds 2400 are scaled with their aspect ratio kept: 4800×3000 gets scale 0.5 and becomes
 * 2400×1500. Each recognized line is written on its own line.
 */
private const val WindowsOcrPowerShellScript = """${'$'}ErrorActionPreference = 'Stop'
[Console]::OutputEncoding = [System.Text.UTF8Encoding]::new(${'$'}false)
${'$'}OutputEncoding = [Console]::OutputEncoding
${'$'}Path = ${'$'}env:TXGJ_OCR_IMAGE_PATH
Add-Type -AssemblyName System.Runtime.WindowsRuntime
[Windows.Storage.StorageFile, Windows.Storage, ContentType = WindowsRuntime] | Out-Null
[Windows.Storage.Streams.IRandomAccessStreamWithContentType, Windows.Storage.Streams, ContentType = WindowsRuntime] | Out-Null
[Windows.Graphics.Imaging.BitmapDecoder, Windows.Graphics.Imaging, ContentType = WindowsRuntime] | Out-Null
[Windows.Graphics.Imaging.SoftwareBitmap, Windows.Graphics.Imaging, ContentType = WindowsRuntime] | Out-Null
[Windows.Graphics.Imaging.BitmapTransform, Windows.Graphics.Imaging, ContentType = WindowsRuntime] | Out-Null
[Windows.Graphics.Imaging.BitmapPixelFormat, Windows.Graphics.Imaging, ContentType = WindowsRuntime] | Out-Null
[Windows.Graphics.Imaging.BitmapAlphaMode, Windows.Graphics.Imaging, ContentType = WindowsRuntime] | Out-Null
[Windows.Graphics.Imaging.ExifOrientationMode, Windows.Graphics.Imaging, ContentType = WindowsRuntime] | Out-Null
[Windows.Graphics.Imaging.ColorManagementMode, Windows.Graphics.Imaging, ContentType = WindowsRuntime] | Out-Null
[Windows.Media.Ocr.OcrEngine, Windows.Foundation, ContentType = WindowsRuntime] | Out-Null
[Windows.Media.Ocr.OcrResult, Windows.Foundation, ContentType = WindowsRuntime] | Out-Null
${'$'}bindingFlags = [System.Reflection.BindingFlags] 'Public,Static'
${'$'}asTaskGeneric = [System.WindowsRuntimeSystemExtensions].GetMethods(${'$'}bindingFlags) |
    Where-Object { ${'$'}_.Name -eq 'AsTask' -and ${'$'}_.GetParameters().Length -eq 1 -and ${'$'}_.GetParameters()[0].ParameterType.Name -eq 'IAsyncOperation`1' } |
    Select-Object -First 1
function Await(${'$'}operation, [type]${'$'}resultType) {
    ${'$'}asTask = ${'$'}asTaskGeneric.MakeGenericMethod(${'$'}resultType)
    ${'$'}task = ${'$'}asTask.Invoke(${'$'}null, @(${'$'}operation))
    ${'$'}task.Wait()
    ${'$'}task.Result
}
${'$'}engine = [Windows.Media.Ocr.OcrEngine]::TryCreateFromUserProfileLanguages()
if (${'$'}null -eq ${'$'}engine) { throw '未找到可用 OCR 语言包' }
${'$'}file = Await ([Windows.Storage.StorageFile]::GetFileFromPathAsync(${'$'}Path)) ([Windows.Storage.StorageFile])
${'$'}stream = Await (${'$'}file.OpenReadAsync()) ([Windows.Storage.Streams.IRandomAccessStreamWithContentType])
try {
    ${'$'}decoder = Await ([Windows.Graphics.Imaging.BitmapDecoder]::CreateAsync(${'$'}stream)) ([Windows.Graphics.Imaging.BitmapDecoder])
    ${'$'}transform = [Windows.Graphics.Imaging.BitmapTransform]::new()
    ${'$'}width = [double]${'$'}decoder.PixelWidth
    ${'$'}height = [double]${'$'}decoder.PixelHeight
    ${'$'}longestEdge = [Math]::Max(${'$'}width, ${'$'}height)
    if (${'$'}longestEdge -gt 2400) {
        ${'$'}scale = 2400.0 / ${'$'}longestEdge
        ${'$'}transform.ScaledWidth = [uint32][Math]::Max(1, [Math]::Round(${'$'}width * ${'$'}scale))
        ${'$'}transform.ScaledHeight = [uint32][Math]::Max(1, [Math]::Round(${'$'}height * ${'$'}scale))
    }
    ${'$'}bitmapOperation = ${'$'}decoder.GetSoftwareBitmapAsync(
        [Windows.Graphics.Imaging.BitmapPixelFormat]::Bgra8,
        [Windows.Graphics.Imaging.BitmapAlphaMode]::Premultiplied,
        ${'$'}transform,
        [Windows.Graphics.Imaging.ExifOrientationMode]::RespectExifOrientation,
        [Windows.Graphics.Imaging.ColorManagementMode]::DoNotColorManage
    )
    ${'$'}bitmap = Await ${'$'}bitmapOperation ([Windows.Graphics.Imaging.SoftwareBitmap])
    ${'$'}result = Await (${'$'}engine.RecognizeAsync(${'$'}bitmap)) ([Windows.Media.Ocr.OcrResult])
    ${'$'}result.Lines | ForEach-Object { ${'$'}_.Text }
} finally {
    if (${'$'}stream) { ${'$'}stream.Dispose() }
}"""

/**
 * The script reads the path from the same environment variable and builds a thumbnail capped at
 * 2400 pixels that has the image's orientation transform applied. It runs accurate Vision text
 * recognition for Simplified Chinese, Traditional Chinese and US English, keeping the top
 * candidate per result. osascript prints the final expression, the lines joined by newlines, to
 * standard output.
 */
private const val MacOsOcrJavaScript = """ObjC.import("Foundation")
ObjC.import("ImageIO")
ObjC.import("Vision")
var environment = ${'$'}.NSProcessInfo.processInfo.environment
var imagePath = ObjC.unwrap(environment.objectForKey("TXGJ_OCR_IMAGE_PATH"))
var imageUrl = ${'$'}.NSURL.fileURLWithPath(imagePath)
var imageSource = ${'$'}.CGImageSourceCreateWithURL(imageUrl, null)
if (!imageSource) {
    throw new Error("图片读取失败")
}
var thumbnailOptions = ${'$'}.NSMutableDictionary.alloc.init
thumbnailOptions.setObjectForKey(
    ${'$'}.NSNumber.numberWithBool(true),
    "kCGImageSourceCreateThumbnailFromImageAlways"
)
thumbnailOptions.setObjectForKey(
    ${'$'}.NSNumber.numberWithBool(true),
    "kCGImageSourceCreateThumbnailWithTransform"
)
thumbnailOptions.setObjectForKey(
    ${'$'}.NSNumber.numberWithInteger(2400),
    "kCGImageSourceThumbnailMaxPixelSize"
)
var image = ${'$'}.CGImageSourceCreateThumbnailAtIndex(imageSource, 0, thumbnailOptions)
if (!image) {
    throw new Error("图片读取失败")
}
var request = ${'$'}.VNRecognizeTextRequest.alloc.init
request.recognitionLevel = ${'$'}.VNRequestTextRecognitionLevelAccurate
request.usesLanguageCorrection = true
request.recognitionLanguages = ${'$'}(["zh-Hans", "zh-Hant", "en-US"])
var handler = ${'$'}.VNImageRequestHandler.alloc.initWithCGImageOptions(image, ${'$'}({}))
var recognitionError = Ref()
var succeeded = handler.performRequestsError(${'$'}([request]), recognitionError)
if (!succeeded) {
    throw new Error(ObjC.unwrap(recognitionError[0].localizedDescription))
}
var output = []
var results = request.results
for (var index = 0; index < results.count; index++) {
    var candidates = results.objectAtIndex(index).topCandidates(1)
    if (candidates.count > 0) {
        output.push(ObjC.unwrap(candidates.objectAtIndex(0).string))
    }
}
output.join("\n")"""
