package com.ixlatia.txgj.pc.feature.image.workbench

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ixlatia.txgj.image.ImageFeatureOperation
import com.ixlatia.txgj.image.KotlinImageEngine
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.modules.preset.ImageFilterFeatureDefinition
import com.ixlatia.txgj.pc.feature.image.workbench.export.ImageWorkbenchExecutionService
import com.ixlatia.txgj.pc.feature.mine.LoginDialogHostState
import com.ixlatia.txgj.pc.feature.mine.StandInAccount
import com.ixlatia.txgj.pc.feature.mine.awaitUntil
import com.ixlatia.txgj.pc.foundation.database.DesktopDatabaseFactory
import com.ixlatia.txgj.pc.foundation.database.record.DesktopRecordService
import com.ixlatia.txgj.pc.foundation.platform.DesktopAppPaths
import com.ixlatia.txgj.pc.foundation.platform.TemporaryAppHome
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppOverlayContent
import com.ixlatia.txgj.pc.ui.components.AppOverlayState
import com.ixlatia.txgj.stubs.StandInServer
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import javax.imageio.metadata.IIOMetadataNode
import kotlin.math.roundToInt
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * The save flow as the workbench screen joins it: screen coordinator, output coordinator,
 * processing and save coordinators, the execution service on the Kotlin image engine, the record
 * database and the account services talking to the stand-in server.
 */
class ImageWorkbenchSaveFlowTest {
    /**
     * Signed out, both actions stop at the login dialog, the phase never leaves Editing and
     * nothing reaches the output folder.
     */
    @Test
    fun `signed out, processing and saving end at the login prompt`() = workbench { bench ->
        bench.actions().onStartProcessing()
        assertTrue(bench.loginDialog.visible)
        // Dismissed so the next check shows that saving raises the dialog on its own.
        bench.loginDialog.dismiss()

        bench.actions().onSaveResultToLocal()
        assertTrue(bench.loginDialog.visible)
        assertEquals(ImageWorkbenchPhase.Editing, bench.state.phase)
        assertTrue(bench.outputDirectory.listFiles().isNullOrEmpty())
    }

    @Test
    fun `signed out, a charged tool that may process without login still asks for one`() = runBlocking {
        TemporaryAppHome.dataDirectory()
        StandInServer(port = 0).start().use { server ->
            StandInAccount(server.baseUrl).use { account ->
                // The filter saves as it processes, and the save is charged.
                Workbench(account, ImageFilterFeatureDefinition).use { bench ->
                    bench.actions().onStartProcessing()
                    // The prompt comes before any processing, so the phase is still Editing.
                    assertTrue(bench.loginDialog.visible)
                    assertEquals(ImageWorkbenchPhase.Editing, bench.state.phase)
                    // The short wait gives any late message time to be collected by the snackbar
                    // loop before checking that none holds the quoted text; a failure prints every
                    // collected message.
                    delay(100)
                    assertFalse(bench.messages.any { "登录状态已变化" in it }, bench.messages.toString())
                }
            }
        }
    }

    @Test
    fun `without score, saving ends at the insufficient-score prompt and the result stays pending for restore`() = workbench { bench ->
        bench.account.loginByQr()
        // Signed in without score, processing itself succeeds; only the charged save is refused.
        bench.process()

        bench.actions().onSaveResultToLocal()
        // The refused save shows the InsufficientScore overlay and returns to Reviewing. The
        // collected messages must contain the quoted text, and the output folder stays empty.
        awaitUntil("insufficient-score prompt") { bench.overlay.currentOverlay is AppOverlayContent.InsufficientScore }
        awaitUntil("back to review") { bench.state.phase == ImageWorkbenchPhase.Reviewing }
        assertTrue(bench.messages.any { "积分不足" in it })
        assertTrue(bench.outputDirectory.listFiles().isNullOrEmpty())
        // The processed result is still held by the store as Ready.
        assertIs<ImageWorkbenchPendingDeliveryLookup.Ready>(bench.findPending())

        // The tool opened again for this account brings the unsaved result back for saving.
        val sources = bench.state.activeSourceFiles
        // The second fixture builds new state and a new output coordinator but shares the account,
        // so the same owner and tool find the stored delivery. restorePending returns true and
        // puts the state back in Reviewing with the first fixture's sources.
        Workbench(bench.account).use { reopened ->
            assertTrue(reopened.restorePending())
            assertEquals(ImageWorkbenchPhase.Reviewing, reopened.state.phase)
            assertEquals(sources, reopened.state.activeSourceFiles)
            assertEquals(1, reopened.state.completionState!!.result.processedFiles.size)
        }
    }

    @Test
    fun `with score, saving copies the outputs under unique prefixed names, writes the record and clears the pending delivery`() =
        workbench { bench ->
            bench.account.loginByQr()
            // This id keys the score, the record lookup and the pending-delivery store.
            val userId = bench.account.sessionService.observeSession().value.ownerUserId
            bench.account.setScore(userId, 5)
            bench.state.dispatch(ImageWorkbenchIntent.ChangeOutputNamePrefix("前-"))
            bench.state.dispatch(ImageWorkbenchIntent.ChangeOutputNameSuffix("-后"))
            bench.process()
            // Processing alone leaves a pending delivery until a save succeeds.
            assertIs<ImageWorkbenchPendingDeliveryLookup.Ready>(bench.findPending())
            // A file already holding the name makes the save pick the next free one.
            val taken = File(bench.outputDirectory, "前-photo-后.png").apply { writeText("taken") }

            bench.actions().onSaveResultToLocal()
            awaitUntil("saved") { bench.state.phase == ImageWorkbenchPhase.Saved }

            val saved = bench.state.completionState!!.result.savedFiles.single()
            assertEquals(bench.outputDirectory.absoluteFile, saved.absoluteFile.parentFile)
            // The proposed name is prefix, stem and suffix, so 前-, photo and -后 give
            // 前-photo-后.png. That name is taken, so the save appends _1 before the extension.
            assertEquals("前-photo-后_1.png", saved.name)
            // The existing file keeps its text, so the save did not overwrite it.
            assertEquals("taken", taken.readText())
            // The plan's dpi value of 150 survives the copy into the output folder.
            assertEquals(150, dpiOf(saved))
            val recordId = assertNotNull(bench.state.completionState!!.result.recordId)
            assertNotNull(bench.records.getRecord(recordId, userId))
            // A completed save clears the pending delivery and marks the completion as saved to
            // local.
            assertEquals(ImageWorkbenchPendingDeliveryLookup.None, bench.findPending())
            assertTrue(bench.state.completionState!!.savedToLocal)
            assertFalse(bench.messages.any { "失败" in it }, bench.messages.toString())
        }

    /**
     * The first save is cancelled while its folder prompt cannot be cancelled. A second save then
     * starts, and only afterwards is the first allowed to end. The second save must still respond
     * to cancellation after that.
     */
    @Test
    fun `a save started while a cancelled one is still ending can be cancelled`() = workbench { bench ->
        bench.account.loginByQr()
        bench.process()
        // Counts folder prompts so the callback can tell the first save from the second.
        val asked = AtomicInteger()
        val firstMayEnd = CompletableDeferred<Unit>()
        val secondCancelled = CompletableDeferred<Unit>()
        // The first save ends only after the second has started; the second waits at the folder prompt.
        bench.confirmSaveLocation = {
            if (asked.incrementAndGet() == 1) withContext(NonCancellable) { firstMayEnd.await() }
            else try { awaitCancellation() } finally { secondCancelled.complete(Unit) }
            null
        }
        // The first save waits in its prompt inside NonCancellable, so cancelling it cannot end it
        // yet.
        bench.actions().onSaveResultToLocal()
        awaitUntil("first folder prompt") { asked.get() == 1 }
        bench.actions().onCancelOutput()
        // This save starts while the first one is still running.
        bench.actions().onSaveResultToLocal()
        awaitUntil("second folder prompt") { asked.get() == 2 }
        // Only now can the first save end; the delay gives its ending time to run.
        firstMayEnd.complete(Unit)
        delay(100)

        // The second prompt ends only through cancellation, so the two-second timeout fails unless
        // this cancel reaches it.
        bench.actions().onCancelOutput()
        withTimeout(2_000) { secondCancelled.await() }
    }

    /**
     * Reads the standard metadata tree of the first image and turns HorizontalPixelSize, in
     * millimetres per pixel, into dots per inch: 25.4 / 0.16933 rounds to 150.
     */
    private fun dpiOf(file: File): Int {
        // Takes the first ImageIO reader for the file's extension; next throws if there is none.
        val reader = ImageIO.getImageReadersBySuffix(file.extension).next()
        ImageIO.createImageInputStream(file).use { input ->
            reader.input = input
            // The format-neutral tree lets the same lookup work for any reader.
            val root = reader.getImageMetadata(0).getAsTree("javax_imageio_1.0") as IIOMetadataNode
            val millimetresPerPixel = (root.getElementsByTagName("HorizontalPixelSize").item(0) as IIOMetadataNode)
                .getAttribute("value").toDouble()
            return (25.4 / millimetresPerPixel).roundToInt()
        }
    }

    private fun workbench(block: suspend (Workbench) -> Unit) = runBlocking {
        TemporaryAppHome.dataDirectory()
        StandInServer(port = 0).start().use { server ->
            StandInAccount(server.baseUrl).use { account ->
                Workbench(account).use { block(it) }
            }
        }
    }

    /** A change-DPI tool that reviews its result before saving. */
    private object ChangeDpiDefinition : ImageWorkbenchFeatureDefinition {
        override val key = AppFeature.CHANGE_DPI
        override val primaryActionText = "开始处理"
        override val capabilities = ImageFeatureCapabilities()
        override val primaryActionMode = ImageWorkbenchPrimaryActionMode.Execute

        @Composable
        override fun rememberFeatureSession(context: ImageWorkbenchContext): ImageFeatureSession = Session

        @Composable
        override fun Inspector(
            state: ImageFeatureSession,
            context: ImageWorkbenchContext,
            cropSession: ImageWorkbenchCropSession,
            actions: ImageWorkbenchActions,
            modifier: Modifier,
        ) = Unit

        /**
         * Every run is the engine's ChangeDpi operation with dpi 150, the value that dpiOf reads
         * back from the saved file.
         */
        override fun buildProcessPlan(state: ImageFeatureSession, context: ImageWorkbenchContext) =
            ImageWorkbenchProcessPlan.CropThenImageEnginePlan(ImageFeatureOperation.ChangeDpi, mapOf("dpi" to "150"))

        object Session : ImageFeatureSession
    }

    /**
     * Wires one workbench around a single source image in a temporary folder, and close tears it
     * down. The definition defaults to ChangeDpiDefinition.
     */
    private class Workbench(
        val account: StandInAccount,
        val definition: ImageWorkbenchFeatureDefinition = ChangeDpiDefinition,
    ) : AutoCloseable {
        private val folder = Files.createTempDirectory("workbench-").toFile()
        /**
         * A new TYPE_INT_RGB image is all zero, so the source is a plain black 40 by 30 PNG.
         */
        private val source = File(folder, "photo.png").also { file ->
            ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file)
        }
        val outputDirectory = File(folder, "out").apply { mkdirs() }
        /**
         * Accepts the out folder by default; a test may replace it before a save.
         */
        var confirmSaveLocation: suspend (File) -> File? = { outputDirectory }
        private val database = DesktopDatabaseFactory.openDatabase()
        /**
         * Records are owned by whichever user the session holds at the time of each call.
         */
        val records = DesktopRecordService(
            database.database,
            ownerUserIdProvider = { account.sessionService.observeSession().value.ownerUserId },
        )
        /**
         * SupervisorJob keeps one failed child from cancelling the rest. Dispatchers.Default runs
         * the work off the test thread, which is why tests wait with awaitUntil.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        private val snackbar = SnackbarHostState()
        val messages = mutableListOf<String>()
        val state = ImageWorkbenchState(listOf(source))
        private val cropSession = ImageWorkbenchCropSession(listOf(source))
        val overlay = AppOverlayState()
        val loginDialog = LoginDialogHostState()
        /**
         * The confirmSaveLocation lambda passed here reads the property at call time, so a
         * replacement made by a test is used by later saves.
         */
        private val outputCoordinator = ImageWorkbenchOutputCoordinator(
            feature = definition.key,
            definition = definition,
            workbenchState = state,
            cropSession = cropSession,
            executionService = ImageWorkbenchExecutionService(
                imageEngine = KotlinImageEngine(),
                recordService = records,
                cloudImageTaskGateway = account.gateways,
                fileTransferGateway = account.gateways,
            ),
            scoreService = account.scoreService,
            sessionService = account.sessionService,
            messageHost = AppMessageHostState(snackbar),
            // The user accepts the proposed folder after choosing the test's one.
            confirmSaveLocation = { confirmSaveLocation(it) },
            scope = scope,
        )

        init {
            // Messages are read and dismissed as the snackbar would show and hide them.
            scope.launch {
                while (true) {
                    // Dismissing ends the shown snackbar so the next queued message can appear.
                    // The loop polls every 10 ms until close cancels the scope.
                    snackbar.currentSnackbarData?.let { messages += it.visuals.message; it.dismiss() }
                    delay(10)
                }
            }
        }

        /**
         * Builds a new screen coordinator on each call from the current session and state, with
         * no-op callbacks for picking files and opening purchase pages. It returns that
         * coordinator's actions for a binding over the snapshot.
         */
        fun actions(): ImageWorkbenchActions {
            val session = account.sessionService.observeSession().value
            val coordinator = ImageWorkbenchScreenCoordinator(
                feature = definition.key,
                definition = definition,
                workbenchState = state,
                cropSession = cropSession,
                outputCoordinator = outputCoordinator,
                scoreService = account.scoreService,
                messageHost = AppMessageHostState(snackbar),
                appOverlay = overlay,
                loginDialogHost = loginDialog,
                scope = scope,
                onSelectImages = {},
                onReplaceImages = {},
                onSelectFolder = {},
                onSourceFilesChange = {},
                onOpenScorePurchase = {},
                onOpenMemberPurchase = {},
            )
            // The snapshot reports a billing unit and a total of 1 and no completion info.
            val context = ImageWorkbenchContext(
                feature = definition.key,
                sourceFiles = state.activeSourceFiles,
                selectedFile = state.selectedFile,
                selectedImageState = state.selectedImageState,
                phase = state.phase,
                completionInfo = null,
                exportProgress = state.exportProgress,
                isExecuting = state.isExecutingFeature,
                billingUnitScore = 1,
                billingTotalScore = 1,
                outputDirectory = state.selectedOutputDirectory,
                outputNamePrefix = state.outputNamePrefix,
                outputNameSuffix = state.outputNameSuffix,
                savesDirectlyAfterProcessing = definition.savesDirectlyAfterProcessing,
            )
            return coordinator.createActions(ImageWorkbenchScreenBinding(session, ChangeDpiDefinition.Session, context))
        }

        /**
         * Waits for Reviewing, so it suits only definitions that review before saving. It then
         * checks for exactly one processed file.
         */
        suspend fun process() {
            actions().onStartProcessing()
            awaitUntil("processed") { state.phase == ImageWorkbenchPhase.Reviewing }
            assertEquals(1, state.completionState!!.result.processedFiles.size)
        }

        /**
         * Returns restorePendingDelivery's result for the current owner.
         */
        suspend fun restorePending() =
            outputCoordinator.restorePendingDelivery(account.sessionService.observeSession().value.ownerUserId)

        /**
         * The empty trailing lambda is the store's check.
         */
        suspend fun findPending() = ImageWorkbenchPendingDeliveryStore.find(
            account.sessionService.observeSession().value.ownerUserId,
            definition.key,
        ) {}

        /**
         * Cancelling first stops the snackbar loop and any running save before the database closes
         * and the folders are deleted.
         */
        override fun close() {
            scope.cancel()
            database.close()
            folder.deleteRecursively()
            // The stand-in numbers its users afresh, so results left here would meet the next test.
            DesktopAppPaths.workbenchResultsDirectory().toFile().deleteRecursively()
        }
    }
}
