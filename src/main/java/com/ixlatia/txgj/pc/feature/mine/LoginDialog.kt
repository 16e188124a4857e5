/*
 * Shows a modal login dialog that puts the shared login panel state and content inside a
 * GlassDialog. LoginDialog keeps one panel state built from the given LoginService and passes it
 * to both LoginPanelEffects and LoginMethodContent. Both of them get onDismiss as their success
 * callback, so a successful login closes the dialog. The panel size is fitted from the available
 * space and layout tokens, and that size also picks compact or regular paddings. The dialog's
 * dismissEnabled flag and the header close button both follow `!state.phone.submitting`.
 */
package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp

import com.ixlatia.txgj.pc.core.session.LoginService
import com.ixlatia.txgj.pc.ui.components.GlassDialog
import com.ixlatia.txgj.pc.ui.components.GlassDialogPanelMotionSpec
import com.ixlatia.txgj.pc.ui.components.fitDialogDimension
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

@Composable
fun LoginDialog(
    visible: Boolean,
    loginService: LoginService,
    launchOrigin: Offset? = null,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The effects and the content below must share this one instance so that they see the same
    // login progress.
    val state = rememberLoginPanelState(loginService)

    // The effects are active only while the dialog is visible, and resetOnActivation asks them to
    // reset when they become active. onLoginSuccess is the same onDismiss that the content gets.
    LoginPanelEffects(
        state = state,
        active = visible,
        resetOnActivation = true,
        onLoginSuccess = onDismiss,
    )

    val layout = txgjPcTokens().layout
    // Dismissal is blocked while a phone login is being submitted.
    val canDismiss = !state.phone.submitting

    // panelModifier sets both a max size and an exact size from the same fitted values, so the
    // panel is pinned to that size. The preferred width is the login panel width plus the dialog
    // padding on both sides.
    GlassDialog(
        visible = visible,
        onDismissRequest = onDismiss,
        dismissEnabled = canDismiss,
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
        panelMotion = GlassDialogPanelMotionSpec.FromOrigin(launchOrigin),
        panelModifier = {
            val dialogWidth =
                maxWidth.fitDialogDimension(
                    layout.sectionGap,
                    320.dp,
                    layout.loginPanelWidth + layout.dialogPadding * 2,
                )
            val dialogHeight =
                maxHeight.fitDialogDimension(
                    layout.sectionGap,
                    360.dp,
                    layout.loginDialogMaxHeight,
                )
            Modifier
                .widthIn(max = dialogWidth)
                .heightIn(max = dialogHeight)
                .width(dialogWidth)
                .height(dialogHeight)
        },
    ) {
        // This repeats the panelModifier sizing against this scope's maxWidth and maxHeight to
        // decide compactness. Keep both copies in step if the tokens or the 320.dp and 360.dp
        // arguments change.
        val dialogWidth =
            maxWidth.fitDialogDimension(
                layout.sectionGap,
                320.dp,
                layout.loginPanelWidth + layout.dialogPadding * 2,
            )
        val dialogHeight =
            maxHeight.fitDialogDimension(
                layout.sectionGap,
                360.dp,
                layout.loginDialogMaxHeight,
            )
        // For example, a fitted size of 380×600 dp is compact because the width is under 400 dp.
        // That gives 18 dp body padding, 12 dp header padding and 16 dp content padding. A size of
        // 420×540 dp uses the regular values.
        val isCompact = dialogWidth < 400.dp || dialogHeight < 520.dp
        val bodyPadding = if (isCompact) 18.dp else layout.dialogPadding
        val headerVerticalPadding = if (isCompact) 12.dp else 16.dp
        val contentVerticalPadding = if (isCompact) 16.dp else 20.dp

        Column(
            modifier = Modifier.fillMaxSize(),
        ) {
            LoginDialogHeader(
                title = "登录图像工具",
                onDismiss = onDismiss,
                dismissEnabled = canDismiss,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = bodyPadding, vertical = headerVerticalPadding),
            )
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // weight(1f) gives the body all the height left under the header and divider, so only
            // the body scrolls and the close button stays reachable. The padding comes after
            // verticalScroll, so it scrolls with the content.
            Box(
                modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = bodyPadding, vertical = contentVerticalPadding),
                contentAlignment = Alignment.TopCenter,
            ) {
                // The content is capped at loginContentWidth and centred by the Box's TopCenter
                // alignment when the dialog is wider.
                LoginMethodContent(
                    state = state,
                    onLoginSuccess = onDismiss,
                    modifier =
                        Modifier
                            .widthIn(max = layout.loginContentWidth)
                            .fillMaxWidth(),
                )
            }
        }
    }
}

@Composable
private fun LoginDialogHeader(
    title: String,
    onDismiss: () -> Unit,
    dismissEnabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // The title's weight(1f) takes the remaining width and pushes the close button to the end. The
    // button is disabled, not hidden, when dismissEnabled is false.
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.weight(1f),
        )
        IconButton(
            onClick = onDismiss,
            enabled = dismissEnabled,
        ) {
            Icon(Icons.Filled.Close, contentDescription = "关闭")
        }
    }
}
