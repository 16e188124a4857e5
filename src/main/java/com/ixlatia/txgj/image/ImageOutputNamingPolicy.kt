package com.ixlatia.txgj.image

import java.nio.file.Path
import java.time.Clock
import java.time.format.DateTimeFormatter
import java.util.UUID

class ImageOutputNamingPolicy(
  private val clock: Clock = Clock.systemDefaultZone(),
) {
  fun resolveOutputFile(
    outputDirectory: Path,
    sourceFile: Path,
    featureId: String,
    extensionOverride: String?,
  ): Path {
    val originalFileName = sourceFile.fileName.toString()
    val dotIndex = originalFileName.lastIndexOf('.')
    // Requiring dotIndex > 0 keeps a dotfile name like ".png" whole as the base name, which then
    // gets the .jpg default.
    val baseName = if (dotIndex > 0) originalFileName.substring(0, dotIndex) else originalFileName
    val sourceExtension = if (dotIndex > 0) originalFileName.substring(dotIndex) else ".jpg"
    val extension = normalizeExtension(extensionOverride ?: sourceExtension)
    val timestamp = TimestampFormatter.withZone(clock.zone).format(clock.instant())
    val safeFeatureId = sanitizeImageFileName(featureId)
    val fileName = "${sanitizeImageFileName(baseName)}_txgj-$safeFeatureId-$timestamp-${uniqueToken()}$extension"
    val initialPath = outputDirectory.resolve(fileName)
    return uniqueImageFilePath(initialPath)
  }

  private fun normalizeExtension(value: String): String {
    val extension = value.trim().removePrefix(".").lowercase()
    // Anything other than 1 to 10 lowercase letters or digits, including an empty override, falls
    // back to jpg.
    val safeExtension = extension.takeIf { it.matches(ValidExtension) } ?: "jpg"
    return ".$safeExtension"
  }

  private fun uniqueToken(): String {
    // The first UUID group is eight hex characters.
    return UUID.randomUUID().toString().substringBefore('-')
  }

  private companion object {
    private val ValidExtension = Regex("^[a-z0-9]{1,10}$")
    private val TimestampFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
  }
}
