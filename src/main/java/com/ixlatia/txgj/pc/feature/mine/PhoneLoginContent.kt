/*
 * Renders a phone-number login and registration form as a stateless Compose section. Field values,
 * loading flags, the captcha, the chosen mode and the error text all come in as parameters, and
 * every edit or action goes back out through a callback, so the caller owns the state and must
 * feed changes back in. PhoneLoginSection picks the fields to show from authMode and works out
 * whether submit is allowed. Each text field goes through PhoneAuthOutlinedTextField for shared
 * sizing and theme-token colors. The only local state is whether the password is shown, and while
 * loading is true every field, button and the captcha preview gets enabled = false.
 */
package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.ixlatia.txgj.pc.core.network.PhoneRegisterCaptchaBean
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

/**
 * Layout sizes shared by the form: the title, the field column and the action column are capped at
 * this width and fill the width below it.
 */
private val PhoneAuthFormMaxWidth = 330.dp
private val PhoneAuthFieldHeight = 56.dp
private val PhoneAuthSectionGap = 16.dp
private val PhoneAuthFieldGap = 14.dp
private val PhoneAuthActionGap = 12.dp
private val PhoneAuthIconSize = 16.dp
/**
 * Anchored to the whole string, so it needs exactly 11 digits: a 1, then a digit from 3 to 9, then
 * nine more. "13800138000" matches, while "12345678901" fails on its second digit, and a leading
 * "+" or any space also fails.
 */
private val PhoneAuthPhoneRegex = Regex("^1[3-9]\\d{9}$")
/**
 * Inclusive on both ends, so passwords of 6 and 20 characters pass and 5 or 21 fail. This applies
 * only in Register mode.
 */
private val PhoneRegisterPasswordLengthRange = 6..20

@Composable
internal fun PhoneLoginSection(
    authMode: PhoneAuthMode,
    phone: String,
    password: String,
    captcha: PhoneRegisterCaptchaBean?,
    captchaCode: String,
    errorMessage: String?,
    loading: Boolean,
    captchaLoading: Boolean,
    onAuthModeChange: (PhoneAuthMode) -> Unit,
    onPhoneChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onCaptchaCodeChange: (String) -> Unit,
    onRefreshCaptcha: () -> Unit,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on authMode, so switching between login and register hides the password again.
    var passwordVisible by remember(authMode) { mutableStateOf(false) }
    // Gates the submit button. Login needs a matching phone and a non-blank password. Register
    // needs the length check, a captcha whose isUsable() is true (a null captcha gives false) and
    // a non-blank code. Register checks only length, not blankness, so six spaces pass there.
    // Example: Register with a valid phone, "abc12" and a usable captcha gives false, because the
    // length is 5.
    val formReady = PhoneAuthPhoneRegex.matches(phone) && when (authMode) {
        PhoneAuthMode.Login -> password.isNotBlank()
        PhoneAuthMode.Register -> password.length in PhoneRegisterPasswordLengthRange &&
            captcha?.isUsable() == true &&
            captchaCode.isNotBlank()
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(PhoneAuthSectionGap),
    ) {
        // One modifier object is used by all three blocks so that their edges line up at the same
        // capped width.
        val formModifier = Modifier
            .widthIn(max = PhoneAuthFormMaxWidth)
            .fillMaxWidth()
        // The title appears only in Register mode. Login mode starts directly with the fields.
        if (authMode == PhoneAuthMode.Register) {
            Text(
                text = "注册账号",
                modifier = formModifier,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        Column(
            modifier = formModifier,
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(PhoneAuthFieldGap),
        ) {
            // isError is tied to any non-null errorMessage, so one message marks every field as an
            // error, not only the field that caused it.
            PhoneAuthOutlinedTextField(
                value = phone,
                onValueChange = onPhoneChange,
                label = "手机号",
                icon = Icons.Outlined.AccountCircle,
                enabled = !loading,
                isError = errorMessage != null,
                modifier = Modifier.fillMaxWidth(),
            )
            // The visual transformation only changes how the text is drawn. onPasswordChange still
            // receives the raw characters.
            PhoneAuthOutlinedTextField(
                value = password,
                onValueChange = onPasswordChange,
                label = if (authMode == PhoneAuthMode.Register) "设置密码" else "密码",
                icon = Icons.Outlined.Lock,
                enabled = !loading,
                isError = errorMessage != null,
                visualTransformation = if (passwordVisible) {
                    VisualTransformation.None
                } else {
                    PasswordVisualTransformation()
                },
                trailingIcon = {
                    IconButton(
                        onClick = { passwordVisible = !passwordVisible },
                        enabled = !loading,
                        modifier = Modifier.size(40.dp),
                    ) {
                        // The icon shows the action a click will take: VisibilityOff while the
                        // text is shown, Visibility while it is masked. The content description
                        // follows the same rule.
                        Icon(
                            imageVector = if (passwordVisible) {
                                Icons.Outlined.VisibilityOff
                            } else {
                                Icons.Outlined.Visibility
                            },
                            contentDescription = if (passwordVisible) "隐藏密码" else "查看密码",
                            modifier = Modifier.size(18.dp),
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                supportingText = if (authMode == PhoneAuthMode.Register) {
                    { Text(text = "6-20位") }
                } else {
                    // The length hint is shown only in Register mode, where the 6..20 rule
                    // applies.
                    null
                },
            )
            if (authMode == PhoneAuthMode.Register) {
                // The code field takes weight(1f), the width left after the fixed 108 dp preview.
                // The preview's height equals the fields' minimum height, so the two line up.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(PhoneAuthFieldGap),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PhoneAuthOutlinedTextField(
                        value = captchaCode,
                        onValueChange = onCaptchaCodeChange,
                        label = "图形验证码",
                        icon = Icons.Outlined.QrCode2,
                        enabled = !loading,
                        isError = errorMessage != null,
                        modifier = Modifier.weight(1f),
                    )
                    // captchaLoading is passed apart from loading, so a captcha refresh in
                    // progress does not disable the form, and a submit in progress does not show
                    // as a captcha load.
                    PhoneCaptchaPreview(
                        captcha = captcha,
                        loading = captchaLoading,
                        enabled = !loading,
                        onRefresh = onRefreshCaptcha,
                        modifier = Modifier
                            .width(108.dp)
                            .height(PhoneAuthFieldHeight),
                    )
                }
            }
            // The polite live region lets accessibility services announce the message when it
            // appears or changes, without cutting off what they are already reading.
            if (errorMessage != null) {
                Text(
                    text = errorMessage,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { liveRegion = LiveRegionMode.Polite },
                )
            }
        }
        Column(
            modifier = formModifier,
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(PhoneAuthActionGap),
        ) {
            // onSubmit takes no arguments, so the caller must submit from its own copies of phone,
            // password and captcha code.
            Button(
                onClick = onSubmit,
                enabled = !loading && formReady,
                shape = MaterialTheme.shapes.medium,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = PhoneAuthFieldHeight),
            ) {
                // The spinner takes the icon's place at the same 18 dp, so the label does not
                // shift when loading starts.
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Icon(
                        imageVector = Icons.Outlined.Smartphone,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                }
                Spacer(modifier = Modifier.width(8.dp))
                // loading is checked before mode, so Register while loading shows the in-progress
                // register text rather than the register-and-login text.
                Text(
                    text = when {
                        loading && authMode == PhoneAuthMode.Register -> "注册中"
                        loading -> "登录中"
                        authMode == PhoneAuthMode.Register -> "注册并登录"
                        else -> "登录"
                    },
                )
            }
            // Only asks the caller for the opposite mode. Nothing changes until the caller passes
            // the new authMode back, which also resets password visibility through the remember
            // key.
            TextButton(
                onClick = {
                    onAuthModeChange(
                        if (authMode == PhoneAuthMode.Login) PhoneAuthMode.Register else PhoneAuthMode.Login,
                    )
                },
                enabled = !loading,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
            ) {
                Text(
                    if (authMode == PhoneAuthMode.Login) "没有账号？注册账号" else "已有账号？返回登录",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Wraps OutlinedTextField with the form's common settings: single line, a minimum height, a
 * decorative leading icon (no content description) and state-dependent colors. Callers supply only
 * value, label, icon, error and enabled state, plus an optional transformation, trailing icon and
 * supporting text.
 */
@Composable
private fun PhoneAuthOutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    icon: ImageVector,
    enabled: Boolean,
    isError: Boolean,
    modifier: Modifier = Modifier,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: (@Composable () -> Unit)? = null,
    supportingText: (@Composable () -> Unit)? = null,
) {
    // Reads the theme's state tokens once per composition. Their alpha values set the container,
    // border, icon and label colors for the idle and disabled states.
    val tokens = txgjPcTokens()
    // heightIn sets only a minimum, so a field can grow past 56 dp, for example when supporting
    // text is shown. Focused fields use the primary color for the border, icon and label, while
    // unfocused and disabled fields use muted colors with token alphas.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(text = label, style = MaterialTheme.typography.bodyMedium) },
        enabled = enabled,
        singleLine = true,
        isError = isError,
        visualTransformation = visualTransformation,
        textStyle = MaterialTheme.typography.bodyMedium,
        shape = MaterialTheme.shapes.medium,
        modifier = modifier.heightIn(min = PhoneAuthFieldHeight),
        leadingIcon = {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(PhoneAuthIconSize),
            )
        },
        trailingIcon = trailingIcon,
        supportingText = supportingText,
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = MaterialTheme.colorScheme.surface,
            unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(
                alpha = tokens.state.editorControlIdleContainerAlpha,
            ),
            disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(
                alpha = tokens.state.editorControlDisabledContainerAlpha,
            ),
            focusedBorderColor = MaterialTheme.colorScheme.primary,
            unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant.copy(
                alpha = tokens.state.weakBorderAlpha,
            ),
            disabledBorderColor = MaterialTheme.colorScheme.outlineVariant.copy(
                alpha = tokens.state.disabledContentAlpha,
            ),
            focusedLeadingIconColor = MaterialTheme.colorScheme.primary,
            unfocusedLeadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
            disabledLeadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(
                alpha = tokens.state.disabledContentAlpha,
            ),
            focusedLabelColor = MaterialTheme.colorScheme.primary,
            unfocusedLabelColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(
                alpha = tokens.state.placeholderAlpha,
            ),
            disabledLabelColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(
                alpha = tokens.state.disabledContentAlpha,
            ),
        ),
    )
}
