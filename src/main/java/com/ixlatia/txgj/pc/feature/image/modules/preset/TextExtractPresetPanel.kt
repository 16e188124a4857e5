/*
 * Recognizes text in the selected workbench image with system OCR and lets the user edit, copy or
 * export the result. A keyed LaunchedEffect drives recognition for each source content version and
 * records start, completion or failure in the PresetImageFeatureSession. The composable then reads
 * loading, error and editable text back from that session to decide what to show. A second effect
 * prunes the session's cache down to the versions of the current source files. Copy and export run
 * from button callbacks, and their messages go through the app message host on a remembered
 * coroutine scope.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchImageLoadState
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchToolbarSection
import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import com.ixlatia.txgj.pc.foundation.image.contentVersion
import com.ixlatia.txgj.pc.ui.components.AppMessageType
import com.ixlatia.txgj.pc.ui.components.LocalAppMessageHost
import com.ixlatia.txgj.pc.ui.components.copyTextToSystemClipboard
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

import kotlinx.coroutines.launch

/**
 * Reads all recognition status from the session on each recomposition, so the UI follows whatever
 * the effect writes there. The modifier argument is applied only to the outer column.
 */
@Composable
internal fun TextExtractFeatureInspector(
    state: PresetImageFeatureSession,
    context: ImageWorkbenchContext,
    modifier: Modifier
) {
    val tokens = txgjPcTokens()
    val selectedFile = context.selectedFile
    // Null when nothing is selected. As an effect key, a new version restarts recognition and
    // cancels any run still in flight.
    val sourceVersion = selectedFile?.let { file -> file.contentVersion }
    val imageState = context.selectedImageState
    // This is part of the effect key, so a different returned value restarts recognition even when
    // the version stays the same.
    val request = state.textExtractRecognitionRequest()
    // Falls back to the selected file when the workbench has no source list, so pruning still
    // keeps that version. With neither, the set is empty. A linked set drops duplicate versions,
    // and a set with equal content does not restart the pruning effect.
    val queuedVersions = (context.sourceFiles.ifEmpty { listOfNotNull(selectedFile) })
        .mapTo(linkedSetOf()) { file -> file.contentVersion }
    val messageHost = LocalAppMessageHost.current
    val coroutineScope = rememberCoroutineScope()
    // Drops cached results for sources that are no longer in the workbench.
    LaunchedEffect(queuedVersions) {
        state.pruneTextExtractCache(queuedVersions)
    }

    // Compose cancels the previous run whenever any key changes, which is why cancellation has to
    // pass through the catch below untouched.
    LaunchedEffect(sourceVersion, request, imageState) {
        val version = sourceVersion
        if (version == null) {
            // With no selection, the session's selection is cleared rather than keeping the last
            // result on screen.
            state.clearTextExtractSelection()
            return@LaunchedEffect
        }
        when (imageState) {
            // Nothing is recorded while the image loads. Because imageState is a key, the effect
            // runs again once the state becomes Ready or Failed.
            ImageWorkbenchImageLoadState.Loading -> return@LaunchedEffect
            is ImageWorkbenchImageLoadState.Failed -> {
                val message = "图片读取失败，请选择清晰图片后再试"
                // The load failure is stored against this version and also shown as an error
                // message.
                state.failTextExtractRecognition(version, message)
                messageHost.showMessage(message, AppMessageType.Error)
                return@LaunchedEffect
            }

            is ImageWorkbenchImageLoadState.Ready -> Unit
        }
        // selectedFile was captured in the same composition as sourceVersion, so it is the file
        // whose version is being processed.
        val sourceFile = selectedFile ?: return@LaunchedEffect
        // When the session reports true for this version, its stored state is kept and OCR is
        // skipped.
        if (state.restoreTextExtractSource(version)) return@LaunchedEffect

        // Recorded before the suspending OCR call; completion or failure below is then recorded
        // against the same version.
        state.startTextExtractRecognition(version)
        try {
            val recognizedText = sourceFile.recognizeTextBySystemOcr()
            // The user may have switched to another source while recognition was running.
            if (!state.textExtractSourceIsActive(version)) return@LaunchedEffect
            state.completeTextExtractRecognition(version, recognizedText)
            // A blank result is still stored, which leaves the editor empty but usable for typing.
            // Only a warning is raised in that case.
            if (recognizedText.isBlank()) {
                messageHost.showMessage("未识别到文字，可换一张更清晰的图片", AppMessageType.Warning)
            }
        } catch (error: Exception) {
            // Catching Exception also catches the coroutine CancellationException thrown when a
            // key change cancels this run. That case is handed to this helper before any failure
            // is recorded.
            error.rethrowIfCancellation()
            if (!state.textExtractSourceIsActive(version)) return@LaunchedEffect
            // Uses the exception's localized message when it is present and non-blank, otherwise a
            // generic failure text.
            val message = error.localizedMessage?.takeIf(String::isNotBlank) ?: "文字识别失败"
            state.failTextExtractRecognition(version, message)
            messageHost.showMessage(message, AppMessageType.Error)
        }
    }

    val recognitionLoading = state.textExtractRecognitionLoading()
    val recognitionError = state.textExtractRecognitionError()
    val editableText = state.textExtractEditableText()
    val hasText = editableText.isNotBlank()
    // The summary is hidden while loading or when an error is shown. Otherwise it shows counts:
    // for text the helpers count as 3 lines and 42 characters, it reads "3 行 · 42 字". Empty text
    // gets a hint to retry or type instead.
    val resultSummary = when {
        recognitionLoading || !recognitionError.isNullOrBlank() -> null
        hasText -> buildString {
            append(editableText.textExtractLineCount())
            append(" 行 · ")
            append(editableText.textExtractCharacterCount())
            append(" 字")
        }

        else -> "未识别到文字，可重新识别或直接输入"
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(tokens.layout.editorInspectorSectionGap),
        horizontalAlignment = Alignment.Start
    ) {
        if (selectedFile == null) {
            Text(
                text = "选择图片后自动识别，支持中文和英文。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        } else {
            ImageWorkbenchToolbarSection(
                title = "识别结果",
                actions = {
                    if (!recognitionLoading) {
                        // The retry callback is remembered per version and session. It asks the
                        // session for a new request, and a changed request value restarts the
                        // recognition effect. The button is hidden while recognition runs.
                        TextButton(onClick = remember(sourceVersion, state) {
                            {
                                sourceVersion?.let { state.requestTextExtractRecognition(it) }
                            }
                        }) {
                            Icon(
                                imageVector = Icons.Outlined.Refresh,
                                contentDescription = null,
                                modifier = Modifier.size(tokens.layout.navigationIconSize)
                            )
                            Text("重新识别", modifier = Modifier.padding(start = 8.dp))
                        }
                    }
                }
            ) {
                // The polite live region lets screen readers announce summary changes without
                // interrupting.
                resultSummary?.let { summary ->
                    Text(
                        text = summary,
                        modifier = Modifier
                            .padding(bottom = tokens.layout.featureCardTitleGap)
                            .semantics { liveRegion = LiveRegionMode.Polite },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                if (recognitionLoading) {
                    TextExtractLoadingResult()
                } else {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardTitleGap)
                    ) {
                        // The error is shown above the editor rather than replacing it, so the
                        // user can still enter text by hand.
                        if (!recognitionError.isNullOrBlank()) {
                            TextExtractStatusResult(recognitionError)
                        }

                        // Every edit goes straight into the session, so the summary and the copy
                        // and export buttons follow the edited text. Height stays between 168 and
                        // 312 dp, showing 6 to 12 lines.
                        OutlinedTextField(
                            value = editableText,
                            onValueChange = remember(state) {
                                { value: String -> state.updateTextExtractEditableText(value) }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 168.dp, max = 312.dp),
                            textStyle = MaterialTheme.typography.bodyMedium.copy(
                                color = MaterialTheme.colorScheme.onSurface
                            ),
                            label = { Text("文字内容") },
                            placeholder = { Text("识别出的文字将显示在这里") },
                            maxLines = 12,
                            minLines = 6
                        )
                    }
                }
            }

            // Copy and export appear only when the text has non-whitespace content and no
            // recognition is running.
            if (hasText && !recognitionLoading) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(tokens.layout.featureCardTitleGap),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(
                        onClick = remember(editableText, coroutineScope, messageHost) {
                            {
                                // Copies the trimmed text at click time; only the result message
                                // is shown from a launched coroutine. The callback is keyed on
                                // editableText, so it always copies the current text.
                                val copyResult = copyTextToSystemClipboard(editableText.trim())
                                coroutineScope.launch {
                                    showTextCopyResultMessage(messageHost, copyResult)
                                }
                            }
                        },
                        modifier = Modifier.weight(1f)
                    ) {
                        Icon(Icons.Outlined.ContentCopy, null, Modifier.size(tokens.layout.navigationIconSize))
                        Text("复制文字", modifier = Modifier.padding(start = 8.dp))
                    }
                    OutlinedButton(
                        onClick = remember(coroutineScope, editableText, messageHost) {
                            {
                                coroutineScope.launch {
                                    // Export receives the text untrimmed, unlike copy. Any
                                    // messages are shown through the same host.
                                    exportTextExtractFile(editableText, messageHost)
                                }
                            }
                        },
                        modifier = Modifier.weight(1f)
                    ) {
                        Icon(Icons.Outlined.Description, null, Modifier.size(tokens.layout.navigationIconSize))
                        Text("文本文件", modifier = Modifier.padding(start = 8.dp))
                    }
                }
            }
        }
    }
}

/**
 * A placeholder shown during recognition. Its minimum height of 136 dp keeps the panel from
 * collapsing, and its live region announces the busy state.
 */
@Composable
private fun TextExtractLoadingResult() {
    val tokens = txgjPcTokens()
    val shape = MaterialTheme.shapes.medium

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 136.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        shape = shape,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = tokens.state.editorControlIdleContainerAlpha),
        border = BorderStroke(
            width = tokens.layout.editorCropperBorderWidth,
            color = MaterialTheme.colorScheme.primary.copy(alpha = tokens.state.hoverBorderAlpha)
        )
    ) {
        Column(
            modifier = Modifier.padding(all = tokens.layout.featureCardHorizontalPadding),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardTitleGap)
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(tokens.layout.featureCardIconSize)
            )
            Text(
                text = "正在识别文字",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * Shows a recognition or load error in an error-colored box. Its live region announces the message
 * when it appears.
 */
@Composable
private fun TextExtractStatusResult(message: String) {
    val tokens = txgjPcTokens()
    val shape = MaterialTheme.shapes.medium

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { liveRegion = LiveRegionMode.Polite },
        shape = shape,
        color = MaterialTheme.colorScheme.errorContainer.copy(alpha = tokens.state.editorControlIdleContainerAlpha),
        border = BorderStroke(
            width = tokens.layout.editorCropperBorderWidth,
            color = MaterialTheme.colorScheme.error.copy(alpha = tokens.state.hoverBorderAlpha)
        )
    ) {
        Text(
            text = message,
            modifier = Modifier.padding(all = tokens.layout.featureCardHorizontalPadding),
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
