/*
 * Renders selectable plan cards and a checkout footer for choosing and buying a plan.
 * PurchasePlanCard holds no state: the caller keeps the current selection, updates it through
 * onClick and passes it back as selected, which only changes the card's colors and check mark.
 * PurchaseCheckout is generic over the plan type T; the caller passes the same selection as
 * selectedItem, along with its display name and amount, and the buy button hands that item back
 * through onPurchase. The footer picks a stacked or side-by-side layout from its measured width
 * and ends with an agreement line whose link calls onOpenAgreement.
 */
package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp

// 可选套餐卡，按单选按钮语义呈现，选中时高亮边框并在右侧显示勾选标记。
@Composable
fun PurchasePlanCard(
    title: String,
    price: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme

    // This Surface overload takes selected and onClick together, and the RadioButton role lets
    // accessibility services announce the cards as a group of single choices. Both the fill and
    // the 1dp border switch on selected, so the border width never changes between states.
    Surface(
        selected = selected,
        onClick = onClick,
        modifier = modifier.semantics { this.role = Role.RadioButton },
        shape = MaterialTheme.shapes.medium,
        color = if (selected) colors.surfaceContainerLow else colors.surface,
        contentColor = colors.onSurface,
        border = BorderStroke(
            width = 1.dp,
            color = if (selected) colors.primary else colors.outlineVariant,
        ),
    ) {
        // The 92dp minimum height keeps cards the same height when their titles are short.
        Column(
            modifier = Modifier
                .heightIn(min = 92.dp)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The fixed 18dp box takes up space even when empty, so the weighted title keeps
                // the same width whether or not the check mark is shown.
                Box(
                    modifier = Modifier.size(18.dp),
                    contentAlignment = androidx.compose.ui.Alignment.TopStart,
                ) {
                    if (selected) {
                        // The icon has no content description because the RadioButton role already
                        // reports the selected state.
                        Icon(
                            imageVector = Icons.Outlined.Check,
                            contentDescription = null,
                            tint = colors.primary,
                        )
                    }
                }
            }

            Text(
                text = price,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

// 结算区把付款说明、应付金额、购买按钮和协议放在同一层级。
@Composable
fun <T> PurchaseCheckout(
    selectedItem: T?,
    selectedName: String?,
    amount: String?,
    actionText: String,
    onPurchase: (T) -> Unit,
    agreementTitle: String,
    onOpenAgreement: () -> Unit,
) {
    // The color is read here, during composition, and then passed into the link style built below.
    val agreementColor = MaterialTheme.colorScheme.primary

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // The cutoff is strict: at 360dp the layout is compact and stacks the parts, while at
            // exactly 400dp or wider it uses the row layout.
            val isCompact = maxWidth < 400.dp
            // Both layouts reuse this lambda and actionContent, so the text and button are defined
            // once and only their arrangement differs.
            val summaryContent: @Composable () -> Unit = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // With no name, a placeholder prompt appears in its place; with a null amount,
                    // the amount line is left out entirely and no empty row is drawn.
                    Text(
                        text = selectedName ?: "请选择套餐",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    amount?.let {
                        Text(
                            text = "应付 $it",
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                }
            }
            val actionContent: @Composable () -> Unit = {
                Button(
                    onClick = { selectedItem?.let(onPurchase) },
                    enabled = selectedItem != null,
                    modifier = Modifier
                        .widthIn(min = 128.dp)
                        .heightIn(min = 40.dp),
                ) {
                    Text(actionText)
                }
            }

            if (isCompact) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    summaryContent()
                    // In compact mode, this wrapper row is aligned to End, which pushes the button
                    // to the right edge below the summary.
                    Row(
                        modifier = Modifier.align(androidx.compose.ui.Alignment.End),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = androidx.compose.ui.Alignment.Top,
                    ) {
                        actionContent()
                    }
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                ) {
                    // The weight makes the summary take all the width the button does not need, so
                    // the button stays at its natural width (at least 128dp) on the right.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                    ) {
                        summaryContent()
                    }
                    actionContent()
                }
            }
        }

        Text(
            text = buildAnnotatedString {
                append("购买即表示同意")
                // Only the bracketed title inside withLink is clickable and underlined. A tap
                // calls onOpenAgreement rather than opening a URL; the tag only labels the
                // annotation.
                withLink(
                    LinkAnnotation.Clickable(
                        tag = "vip_agreement",
                        styles = TextLinkStyles(
                            style = SpanStyle(
                                color = agreementColor,
                                textDecoration = TextDecoration.Underline,
                            ),
                        ),
                        linkInteractionListener = { onOpenAgreement() },
                    ),
                ) {
                    append("《$agreementTitle》")
                }
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
