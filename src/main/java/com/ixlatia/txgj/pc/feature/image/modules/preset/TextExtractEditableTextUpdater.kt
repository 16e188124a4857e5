package com.ixlatia.txgj.pc.feature.image.modules.preset

/** Writes edited text back into the given session. */
private class TextExtractEditableTextUpdater(
    private val session: PresetImageFeatureSession,
) : (String) -> Unit {
    /**
     * Each call replaces the session text that saving later trims and checks.
     */
    override fun invoke(text: String) {
        session.updateTextExtractEditableText(text)
    }
}
