package com.ixlatia.txgj.pc.feature.image.workbench.components

/**
 * Private to this file; pairs a label with its prompt text.
 */
private data class TextToImagePromptSuggestion(val label: String, val prompt: String)
