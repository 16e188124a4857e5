/*
 * Builds each cloud AI tool's process plan from a fresh session over a 64×64 selection and checks
 * what reaches the plan. The plan helper creates a workbench context, opens the definition's
 * session, lets the test mutate the preset session, then asks the definition for its plan, so
 * every edit lands between session creation and buildProcessPlan. Passing cases assert a
 * CloudAiTaskPlan whose kind and fields mirror the settings. Blocked cases compare against an
 * UnsupportedPlan carrying the message the tool reports.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.ui.unit.IntSize
import com.ixlatia.txgj.image.drawImage
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCloudAiTaskKind
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchFeatureDefinition
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessPlan
import java.io.File
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import org.junit.jupiter.api.io.TempDir

/** The cloud task plan each AI tool builds, and the checks that stop it before upload. */
class CloudAiPlanTest {
    /**
     * JUnit injects a fresh temporary directory for each test, so images drawn in one case are not
     * seen by another.
     */
    @TempDir
    lateinit var dir: Path

    private fun plan(
        definition: ImageWorkbenchFeatureDefinition,
        sources: List<File>,
        edit: PresetImageFeatureSession.() -> Unit = {},
    ): ImageWorkbenchProcessPlan {
        // The selected size matches the 64×64 images the tests draw.
        val context = workbenchContext(definition.key, sources, selectedSize = IntSize(64, 64))
        val session = definition.session(context)
        // The edit block runs on the same session object that is then handed to buildProcessPlan,
        // so its writes to textValues and selectedValues are what the plan reads.
        session.requirePresetImageFeatureSession().edit()
        return definition.buildProcessPlan(session, context)
    }

    @Test
    fun `AI tools carry their settings into the cloud task`() {
        val photo = dir.drawImage("photo.png", 64, 64).toFile()
        // With no edits the background tool defaults to a solid fill of #FFFFFF.
        val background = assertIs<ImageWorkbenchProcessPlan.CloudAiTaskPlan>(plan(AiChangeBackgroundFeatureDefinition, listOf(photo)))
        assertEquals(ImageWorkbenchCloudAiTaskKind.ChangeBackgroundColor, background.kind)
        assertEquals("solid" to "#FFFFFF", background.backgroundType to background.color1)

        val gradient = assertIs<ImageWorkbenchProcessPlan.CloudAiTaskPlan>(
            plan(AiChangeBackgroundFeatureDefinition, listOf(photo)) {
                // Only the gradient start colour is set: the short form #abc arrives expanded and
                // upper-cased as #AABBCC, while the end colour and direction keep their defaults.
                selectBackgroundMode("gradient")
                setBackgroundColor(AiBackgroundColorTarget.GradientStart, "#abc")
            },
        )
        assertEquals(listOf("gradient", "#AABBCC", "#4A90E2", "vertical"), listOf(gradient.backgroundType, gradient.color1, gradient.color2, gradient.gradientDirection))

        // Quality restore with untouched settings asks for the 2x scale.
        val restore = assertIs<ImageWorkbenchProcessPlan.CloudAiTaskPlan>(plan(QualityRestoreFeatureDefinition, listOf(photo)))
        assertEquals("2x", restore.scale)

        val text = assertIs<ImageWorkbenchProcessPlan.CloudAiTaskPlan>(
            plan(TextToImageFeatureDefinition, emptyList()) {
                textValues["prompt"] = "海边日落"
                selectedValues["aspectRatio"] = "16:9"
            },
        )
        assertEquals(listOf("海边日落", "16:9"), listOf(text.prompt, text.aspectRatio))
    }

    @Test
    fun `missing prompt, reference or valid colour stop the task`() {
        val photo = dir.drawImage("photo.png", 64, 64).toFile()
        // With no edits, AI edit has no prompt and face swap has no source face, so each stops
        // with its message instead of producing a cloud task.
        assertEquals(ImageWorkbenchProcessPlan.UnsupportedPlan("请输入提示词"), plan(AiImageEditFeatureDefinition, listOf(photo)))
        assertEquals(ImageWorkbenchProcessPlan.UnsupportedPlan("请选择来源脸图片"), plan(FaceSwapFeatureDefinition, listOf(photo)))
        val missingReference = plan(OutfitChangeFeatureDefinition, listOf(photo)) {
            // The reference points at a file in the temp directory that is never written, so
            // reading it fails.
            textValues["referenceImagePath"] = dir.resolve("gone.png").toString()
        }
        assertEquals(ImageWorkbenchProcessPlan.UnsupportedPlan("服装参考图片读取失败，请重新选择"), missingReference)
        val badColour = plan(AiChangeBackgroundFeatureDefinition, listOf(photo)) {
            selectedValues["backgroundColor"] = "custom"
            // "#12" is not accepted as a colour, unlike the three-digit "#abc" in the gradient
            // case above.
            textValues["customColor"] = "#12"
        }
        assertEquals(ImageWorkbenchProcessPlan.UnsupportedPlan("请输入有效色值"), badColour)
    }
}
