/*
 * Shared fixtures for the export tests: a harness that opens the record database and builds the
 * execution service on it, a request builder for local runs, a two-colour picture generator and an
 * image reader. A test opens one harness, makes sources with drawPicture, sends localRequest or
 * its own request to harness.service and reads outputs back with readPicture.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import com.ixlatia.txgj.image.ImageEngine
import com.ixlatia.txgj.image.ImageOutputNamingPolicy
import com.ixlatia.txgj.image.NativeImageEngine
import com.ixlatia.txgj.image.withImageDpiMetadata
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.foundation.database.DesktopDatabaseFactory
import com.ixlatia.txgj.pc.foundation.database.DesktopDatabaseHandle
import com.ixlatia.txgj.pc.foundation.database.record.DesktopRecordService
import com.ixlatia.txgj.pc.foundation.network.KtorGatewayBundle
import com.ixlatia.txgj.pc.foundation.platform.TemporaryAppHome
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessPlan
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessRequest
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

/**
 * The program's record store in a temporary app home and the execution service built on it, the
 * way the app container joins them; the gateways reach the server set by txgj.server.* (local
 * tests never call them).
 */
internal class WorkbenchExportHarness(
    tokenProvider: () -> String? = { null },
    var ownerUserId: Long = LocalOwnerUserId,
    imageEngine: ImageEngine = NativeImageEngine(ImageOutputNamingPolicy()),
) : AutoCloseable {
    // Declared before the properties, so it runs before openDatabase; Kotlin runs init blocks and
    // property initializers in declaration order.
    init {
        TemporaryAppHome.dataDirectory()
    }

    private val database: DesktopDatabaseHandle = DesktopDatabaseFactory.openDatabase()
    private val gateways = KtorGatewayBundle(tokenProvider = tokenProvider)
    // The owner id is read through a lambda, so changing ownerUserId affects later record calls.
    val recordService = DesktopRecordService(database.database, ownerUserIdProvider = { ownerUserId })
    // One gateway bundle fills both the cloud task and the file transfer roles.
    val service = ImageWorkbenchExecutionService(
        imageEngine = imageEngine,
        recordService = recordService,
        cloudImageTaskGateway = gateways,
        fileTransferGateway = gateways,
    )

    // Gateways close first, then the database.
    override fun close() {
        gateways.close()
        database.close()
    }
}

/**
 * Builds a request with cropping switched off and a crop session over the same sources; prefix and
 * suffix default to empty.
 */
internal fun localRequest(
    feature: AppFeature,
    sources: List<File>,
    outputDirectory: File,
    plan: ImageWorkbenchProcessPlan,
    prefix: String = "",
    suffix: String = "",
) = ImageWorkbenchProcessRequest(
    feature = feature,
    sourceFiles = sources,
    cropSession = ImageWorkbenchCropSession(sources),
    outputDirectory = outputDirectory,
    outputNamePrefix = prefix,
    outputNameSuffix = suffix,
    plan = plan,
    cropEnabled = false,
)

/** A two-colour picture: the left half red, the right half blue. */
internal fun drawPicture(file: File, width: Int = 40, height: Int = 30, format: String = "png", dpi: Double? = null): File {
    // TYPE_INT_RGB has no alpha channel, so every drawn source is opaque.
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val graphics = image.createGraphics()
    graphics.color = Color.RED
    graphics.fillRect(0, 0, width / 2, height)
    graphics.color = Color.BLUE
    // The blue half starts at width / 2 and takes the remaining columns, so an odd width such as
    // 41 gives 20 red and 21 blue.
    graphics.fillRect(width / 2, 0, width - width / 2, height)
    graphics.dispose()
    // Encoded in memory first so the DPI metadata can be added to the bytes before they are
    // written.
    val bytes = ByteArrayOutputStream().also { ImageIO.write(image, format, it) }.toByteArray()
    // Creates the parent folders the tests name, such as in/ and work/, on demand.
    file.parentFile.mkdirs()
    file.writeBytes(if (dpi != null) bytes.withImageDpiMetadata(format, dpi) else bytes)
    return file
}

/**
 * ImageIO.read returns null when no reader accepts the file; checkNotNull turns that into an
 * IllegalStateException naming the file.
 */
internal fun File.readPicture(): BufferedImage = checkNotNull(ImageIO.read(this)) { "not an image: $this" }

/** A signed-in owner; records of owner 0 (signed out) are not stored. */
internal const val LocalOwnerUserId = 7L
