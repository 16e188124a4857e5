/*
 * Reads and updates the prompt text and aspect ratio kept in an image feature session, both as
 * strings.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

internal interface ImageWorkbenchTextPromptDelegate {
    fun prompt(state: ImageFeatureSession): String
    fun aspectRatio(state: ImageFeatureSession): String
    fun updatePrompt(state: ImageFeatureSession, value: String)
    fun updateAspectRatio(state: ImageFeatureSession, value: String)
}
