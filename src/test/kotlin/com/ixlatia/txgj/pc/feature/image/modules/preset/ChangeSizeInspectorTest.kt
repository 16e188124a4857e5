/*
 * Renders the change-size feature's inspector panel in a 360×800 scene and checks that its common
 * sizes get visible height. It then picks another size through the more-sizes dialog and checks
 * the process plan the definition builds. The session is remembered inside the composition and
 * captured, so buildProcessPlan reads the state that the clicks changed.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import com.ixlatia.txgj.image.drawImage
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchActions
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessPlan
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchInspectorHost
import com.ixlatia.txgj.pc.feature.records.clickText
import com.ixlatia.txgj.pc.feature.records.nodes
import com.ixlatia.txgj.pc.feature.records.settle
import com.ixlatia.txgj.pc.feature.records.text
import com.ixlatia.txgj.pc.feature.records.texts
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** The change size panel in the workbench's inspector, as the screen lays it out. */
class ChangeSizeInspectorTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Every workbench action does nothing; the test drives only the panel's own controls.
     */
    private val noActions = ImageWorkbenchActions(
        onSelectImages = {}, onReplaceImages = {}, onSelectFolder = {}, onSelectFile = {}, onPreviewFile = {},
        onRemoveFile = {}, onSwapFiles = { _, _ -> }, onStartEditing = {}, onStartProcessing = {}, onPrimaryCommand = {},
        onSaveResultToLocal = {}, onCancelOutput = {}, onOutputDirectoryPathChange = {}, onOutputNamePrefixChange = {},
        onOutputNameSuffixChange = {}, onChooseOutputDirectory = {}, onRotateLeft = {}, onRotateRight = {},
        onFlipHorizontal = {}, onReset = {},
    )

    @Test
    fun `the panel shows the common sizes and the more-sizes dialog picks another`() {
        // A 400×300 image, selected at its own size, is the panel's starting point.
        val photo = dir.drawImage("a.png", 400, 300).toFile()
        val context = workbenchContext(AppFeature.CHANGE_SIZE, listOf(photo), selectedSize = IntSize(400, 300))
        // lateinit because the session exists only once the scene has first composed.
        lateinit var session: ImageFeatureSession
        val scene = ImageComposeScene(360, 800) {
            MaterialTheme {
                session = ChangeSizeImageFeatureDefinition.rememberFeatureSession(context)
                ImageWorkbenchInspectorHost(
                    definition = ChangeSizeImageFeatureDefinition,
                    state = session,
                    context = context,
                    cropSession = ImageWorkbenchCropSession(listOf(photo)),
                    actions = noActions,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        try {
            scene.settle()
            // The panel scrolls by itself, so the host gives it the full height to show its sizes in.
            val oneInch = scene.nodes().first { it.text() == "一寸" }
            // A zero height would mean the host gave the panel no room.
            assertTrue(oneInch.boundsInRoot.height > 0f, oneInch.boundsInRoot.toString())

            scene.clickText("更多场景")
            // The dialog counts as open while its title text is present; picking 身份证 closes it.
            assertTrue("更多尺寸" in scene.texts())
            scene.clickText("身份证")
            assertTrue("更多尺寸" !in scene.texts())

            // assertIs fails unless the chosen size yields a crop followed by an image engine
            // step.
            val plan = assertIs<ImageWorkbenchProcessPlan.CropThenImageEnginePlan>(
                ChangeSizeImageFeatureDefinition.buildProcessPlan(session, context),
            )
            // The 身份证 choice becomes width 358, height 441 and dpi 350, all passed as strings.
            assertEquals(listOf("358", "441", "350"), listOf("width", "height", "dpi").map(plan.parameters::getValue))
        } finally {
            scene.close()
        }
    }
}
