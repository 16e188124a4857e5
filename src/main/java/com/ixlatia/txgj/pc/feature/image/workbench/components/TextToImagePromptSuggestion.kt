package com.ixlatia.txgj.pc.feature.image.workbench.components

/**
 * Pairs a label with its prompt text.
 */
internal data class TextToImagePromptSuggestion(val label: String, val prompt: String)
