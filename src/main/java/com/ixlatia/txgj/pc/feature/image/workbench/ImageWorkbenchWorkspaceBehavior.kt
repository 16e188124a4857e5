/*
 * Describes, as an immutable value, how an image workbench sets up its canvas and crop controls:
 * the canvas role, adaptive or required cropping, crop toggle and tool visibility, quiet preview,
 * and printable image focus. Each preset in the companion object changes only a few defaults, and
 * both derived flags are recomputed from those fields on every read.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

data class ImageWorkbenchWorkspaceBehavior(
    val canvasRole: ImageWorkbenchCanvasRole = ImageWorkbenchCanvasRole.Default,
    val adaptiveCrop: ImageWorkbenchAdaptiveCrop = ImageWorkbenchAdaptiveCrop.None,
    val quietPreview: Boolean = false,
    val cropRequired: Boolean = false,
    val cropToggleVisible: Boolean = false,
    val directCropToolsVisible: Boolean = false,
    val cropToolVisible: Boolean = true,
    val supportsPrintableImageFocus: Boolean = false
) {
    val gifPreview: Boolean
        get() = canvasRole == ImageWorkbenchCanvasRole.Gif

    /**
     * True only for the Default role when the crop tool shows or adaptive crop is on: AdaptiveCrop
     * qualifies despite hiding the tool, NoCropTool does not.
     */
    val usesBatchCropPreview: Boolean
        get() = canvasRole == ImageWorkbenchCanvasRole.Default &&
            (cropToolVisible || adaptiveCrop != ImageWorkbenchAdaptiveCrop.None)

    companion object {
        val Default: ImageWorkbenchWorkspaceBehavior = ImageWorkbenchWorkspaceBehavior()

        val RequiredDirectCrop = ImageWorkbenchWorkspaceBehavior(
            cropRequired = true,
            cropToggleVisible = true,
            directCropToolsVisible = true
        )

        val NoCropTool = ImageWorkbenchWorkspaceBehavior(
            cropToolVisible = false
        )

        val AdaptiveCrop = ImageWorkbenchWorkspaceBehavior(
            adaptiveCrop = ImageWorkbenchAdaptiveCrop.WhenRequired,
            cropToolVisible = false
        )

        val PhotoSheet = ImageWorkbenchWorkspaceBehavior(
            canvasRole = ImageWorkbenchCanvasRole.PhotoSheet,
            cropToggleVisible = true
        )

        val Collage = ImageWorkbenchWorkspaceBehavior(
            canvasRole = ImageWorkbenchCanvasRole.Collage,
            cropToggleVisible = true
        )

        // Print's non-Default role alone keeps usesBatchCropPreview false.
        val Print = ImageWorkbenchWorkspaceBehavior(
            canvasRole = ImageWorkbenchCanvasRole.Print,
            cropToolVisible = false,
            supportsPrintableImageFocus = true
        )

        val ImageToPdf = ImageWorkbenchWorkspaceBehavior(
            canvasRole = ImageWorkbenchCanvasRole.ImageToPdf,
            cropToggleVisible = true,
            supportsPrintableImageFocus = true
        )

        // Changing only the canvas role is what makes gifPreview true.
        val Gif = ImageWorkbenchWorkspaceBehavior(
            canvasRole = ImageWorkbenchCanvasRole.Gif
        )

        val QuietPreview = ImageWorkbenchWorkspaceBehavior(
            quietPreview = true
        )

        val Watermark = ImageWorkbenchWorkspaceBehavior(
            cropToggleVisible = true
        )
    }
}
