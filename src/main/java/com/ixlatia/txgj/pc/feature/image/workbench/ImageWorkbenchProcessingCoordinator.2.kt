package com.ixlatia.txgj.pc.feature.image.workbench

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.foundation.platform.DesktopAppPaths
import java.io.File
import java.nio.file.Files
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

internal fun buildPerSourceProcessingConfiguration(
    files: List<File>,
    state: ImageFeatureSession,
    context: ImageWorkbenchContext,
    definition: ImageWorkbenchFeatureDefinition
): PerSourceProcessingConfiguration {
    // Keyed by absolute path, so if the same path appears twice the later entry wins. Each file
    // gets its own context copy, so the plan and crop frame are built for that file.
    val bySourcePath = files.associate { file ->
        val fileContext = context.copy(file = file)
        file.absolutePath to SourceProcessingConfiguration(
            definition.buildProcessPlan(state, fileContext),
            definition.cropFrameSpec(state, fileContext)
        )
    }
    return PerSourceProcessingConfiguration(bySourcePath)
}

internal suspend fun createWorkbenchResultDirectory(ownerUserId: Long): File =
    withContext(Dispatchers.IO) {
        // Creates the per-user session directory first if needed. Each call then gets a fresh
        // uniquely named "result-" subdirectory, so runs never share output.
        Files.createTempDirectory(
            Files.createDirectories(DesktopAppPaths.workbenchSessionDirectory(ownerUserId)),
            "result-"
        ).toFile()
    }

// Logs the elapsed time of the stage whether the block completes or throws.
suspend fun <T> measureWorkbenchOutputStage(
    feature: AppFeature,
    stage: String,
    fileCount: Int,
    block: suspend () -> T
): T {
    // A monotonic mark keeps elapsedMs unaffected by wall-clock changes.
    val startedAt = TimeSource.Monotonic.markNow()
    try {
        return block()
    } finally {
        WorkbenchOutputLogger.info(
            "Workbench output feature={} stage={} files={} elapsedMs={}",
            feature.code,
            stage,
            fileCount,
            startedAt.elapsedNow().inWholeMilliseconds
        )
    }
}

private val WorkbenchOutputLogger = LoggerFactory.getLogger("com.ixlatia.txgj.pc.workbench.output")
