package com.ixlatia.txgj.pc.feature.editor

import com.ixlatia.txgj.editor.EditorSession
import com.ixlatia.txgj.pc.appshell.RecordsDependencies
import com.ixlatia.txgj.pc.appshell.WorkbenchDependencies
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.core.record.RecordStatus
import com.ixlatia.txgj.pc.feature.image.workbench.export.WorkbenchExportHarness
import com.ixlatia.txgj.pc.feature.image.workbench.export.drawPicture
import com.ixlatia.txgj.pc.feature.mine.StandInAccount
import com.ixlatia.txgj.stubs.StandInServer
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

/** HD restore from the editor, through the workbench's cloud task and the records it keeps. */
class EditorAiEnhancementTest {
    @TempDir
    lateinit var temp: File

    @Test
    fun `HD restore waits for the cloud result and returns it for the document`() = runBlocking {
        StandInServer(port = 0).start().use { server ->
            StandInAccount(server.baseUrl).use { account ->
                account.loginByQr()
                val user = account.sessionService.observeSession().value.currentUser!!
                // The user's score is set to 10 before the task starts, through the same score
                // service the workbench dependencies use.
                account.setScore(user.userId, 10)
                WorkbenchExportHarness(tokenProvider = { user.token }, ownerUserId = user.userId).use { harness ->
                    val session = EditorSession()
                    try {
                        session.open(drawPicture(File(temp, "photo.png")))
                        // The timeout makes a cloud task that never finishes fail the test instead
                        // of hanging it.
                        val prepared = withTimeout(30_000) {
                            prepareEditorAiEnhancement(
                                session,
                                WorkbenchDependencies(harness.service, account.sessionService, account.scoreService),
                                RecordsDependencies(harness.recordService, account.sessionService, account.gateways, account.gateways),
                            ) {}
                        }

                        // The stand-in's result is the uploaded picture in grey, at the document's size.
                        val pixels = prepared.result.pixels
                        assertEquals(40 to 30, pixels.width to pixels.height)
                        // Masking with 0xff reads the first pixel's first three bytes as values
                        // from 0 to 255; grey means all three are equal.
                        val rgba = (0 until 3).map { pixels.rgba[it].toInt() and 0xff }
                        assertTrue(rgba.distinct().size == 1, "grey: $rgba")
                        // refresh reloads the records, so the finished task's record is present
                        // before observeRecords is read.
                        harness.recordService.refresh()
                        // single fails if there is no HD restore record, or more than one.
                        val record = harness.recordService.observeRecords().value.single { it.featureId == AppFeature.HD_RESTORE.code }
                        assertEquals(RecordStatus.Success, record.status)
                        // The record's original file path must end in editor-source.png, the name
                        // given to the image the editor supplies.
                        assertTrue(assertNotNull(record.originalFilePath).endsWith("editor-source.png"))
                    } finally {
                        // The session is disposed even when an assertion fails, before the
                        // harness, account and server close.
                        session.dispose()
                    }
                }
            }
        }
    }
}
