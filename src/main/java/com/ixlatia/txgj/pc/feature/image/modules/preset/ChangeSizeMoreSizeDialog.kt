/*
 * Shows a modal dialog for picking a preset image size from a list that can be searched and
 * filtered by category tabs. The entry composable loads the preset data, keeps the chosen category
 * and the search text as local state, and reruns the filter only when one of them changes. The
 * header shows how many sizes passed the filter. The search field and the tab row write back into
 * that state, and the list draws the result. Selection is not stored here: the caller passes the
 * selected id and gets the clicked entry through a callback.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.ixlatia.txgj.pc.ui.theme.txgjPcInteractiveSurfaceColors
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

@Composable
fun ChangeSizeMoreSizeDialog(
    selectedSizeId: String,
    onDismiss: () -> Unit,
    onSizeSelected: (ChangeSizeMoreSizeInfo) -> Unit,
) {
    // The remember call has no keys, so the load runs once while this dialog stays in composition,
    // and every recomposition reuses the same data.
    val data = remember { ChangeSizeMoreSizeDataSource.load() }
    // The tab row finds the highlighted tab by this label's position in data.categories, so the
    // starting label has to appear in that list for a tab to show as selected.
    var selectedCategory by remember { mutableStateOf("全部") }
    var searchQuery by remember { mutableStateOf("") }
    // The filter is keyed on the data, the category and the query. Typing a character reruns it,
    // while recompositions caused by hover or other state reuse the cached list.
    val filteredSizes = remember(data, selectedCategory, searchQuery) {
        data.filteredSizes(selectedCategory, searchQuery)
    }

    // Dismiss requests from the dialog window and the header's close button both go to the
    // caller's callback. Nothing here hides the dialog by itself.
    Dialog(onDismissRequest = onDismiss) {
        // The width is fixed and the height may vary between 420 and 620 dp, so a short result
        // list does not collapse the dialog below its minimum.
        Surface(
            modifier = Modifier
                .width(560.dp)
                .heightIn(min = 420.dp, max = 620.dp),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface,
            tonalElevation = 3.dp,
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
            ) {
                // The count comes from the filtered list, not the full data set, so it drops to 0
                // at the same time the list shows its empty message.
                ChangeSizeMoreSizeDialogHeader(
                    resultCount = filteredSizes.size,
                    onDismiss = onDismiss,
                )
                ChangeSizeMoreSizeSearchField(
                    query = searchQuery,
                    onQueryChange = { searchQuery = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp),
                )
                // Picking a tab also clears the query, so the new tab shows its full list rather
                // than the earlier query's matches within it.
                ChangeSizeMoreSizeCategoryRow(
                    categories = data.categories,
                    selectedCategory = selectedCategory,
                    onCategorySelected = {
                        selectedCategory = it
                        searchQuery = ""
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The weight gives the list whatever height is left after the header, search field
                // and tabs, and the list scrolls inside that space.
                ChangeSizeMoreSizeList(
                    sizes = filteredSizes,
                    selectedSizeId = selectedSizeId,
                    onSizeSelected = onSizeSelected,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                )
            }
        }
    }
}

/**
 * The title takes all free width through its weight, which keeps the count and the close button at
 * the end of the row, and a long title is cut off with an ellipsis.
 */
@Composable
private fun ChangeSizeMoreSizeDialogHeader(
    resultCount: Int,
    onDismiss: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 16.dp, end = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "更多尺寸",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = "$resultCount 个尺寸",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
        )
        Spacer(Modifier.width(8.dp))
        IconButton(onClick = onDismiss) {
            Icon(
                imageVector = Icons.Outlined.Close,
                contentDescription = null,
            )
        }
    }
}

/**
 * The field is fully controlled: it shows the query passed in, and each edit only reaches the
 * screen after the caller writes it back through onQueryChange.
 */
@Composable
private fun ChangeSizeMoreSizeSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    modifier: Modifier,
) {
    val colorScheme = MaterialTheme.colorScheme
    // The theme token sets the background transparency while the field is unfocused. When focused,
    // the field uses the plain surface color with a primary-colored border.
    val idleContainerAlpha = txgjPcTokens().state.editorControlIdleContainerAlpha
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier
            .height(52.dp)
            .semantics { contentDescription = "搜索场景尺寸" },
        singleLine = true,
        textStyle = MaterialTheme.typography.bodyMedium,
        placeholder = { Text(text = "搜索场景尺寸") },
        leadingIcon = {
            Icon(
                imageVector = Icons.Outlined.Search,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colorScheme.onSurfaceVariant,
            )
        },
        // The clear button only exists while there is text to clear.
        trailingIcon = if (query.isNotEmpty()) {
            {
                // Clearing sends an empty string through the same callback as typing. In the
                // dialog this resets the query, and the filtered list follows.
                IconButton(onClick = { onQueryChange("") }) {
                    Icon(
                        imageVector = Icons.Outlined.Close,
                        contentDescription = "清除搜索",
                        modifier = Modifier.size(18.dp),
                        tint = colorScheme.onSurfaceVariant,
                    )
                }
            }
        } else {
            null
        },
        shape = MaterialTheme.shapes.medium,
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = colorScheme.surface,
            unfocusedContainerColor = colorScheme.surfaceVariant.copy(alpha = idleContainerAlpha),
            focusedBorderColor = colorScheme.primary,
            unfocusedBorderColor = colorScheme.outlineVariant,
        ),
    )
}

/**
 * Draws one tab per category in the given order, and a click reports that category's label rather
 * than its index.
 */
@Composable
private fun ChangeSizeMoreSizeCategoryRow(
    categories: List<String>,
    selectedCategory: String,
    onCategorySelected: (String) -> Unit,
    modifier: Modifier,
) {
    // The indicator index comes from the label's first position in the list. Each Tab's own
    // highlight is decided by comparing strings, so a repeated label would mark every copy as
    // selected.
    PrimaryScrollableTabRow(
        selectedTabIndex = categories.indexOf(selectedCategory),
        modifier = modifier.padding(top = 12.dp),
        containerColor = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.primary,
        edgePadding = 20.dp,
    ) {
        categories.forEach { category ->
            Tab(
                selected = selectedCategory == category,
                onClick = { onCategorySelected(category) },
                text = {
                    Text(
                        text = category,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
            )
        }
    }
}

/**
 * An empty list shows a centered message and returns early, so no scroll state or scrollbar is
 * created in that case.
 */
@Composable
private fun ChangeSizeMoreSizeList(
    sizes: List<ChangeSizeMoreSizeInfo>,
    selectedSizeId: String,
    onSizeSelected: (ChangeSizeMoreSizeInfo) -> Unit,
    modifier: Modifier,
) {
    if (sizes.isEmpty()) {
        Box(
            modifier = modifier.padding(horizontal = 24.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "暂无匹配的尺寸",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "换个关键词，或切换分类再试",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
        }
        return
    }

    // This state is remembered only on the non-empty path. When the filter goes from empty back to
    // having results, a fresh state is created and the list starts at the top. The same state is
    // shared with the scrollbar adapter, so the scrollbar both follows and drives the list's
    // scrolling.
    val listState = rememberLazyListState()
    Box(modifier = modifier) {
        // The end padding is 8 dp wider than the start padding, which leaves room for the
        // scrollbar laid over the right edge.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(start = 20.dp, top = 4.dp, end = 28.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Items are keyed by id, so ids must be unique within the filtered list, because
            // LazyColumn rejects duplicate keys. An item is marked selected when its id equals
            // selectedSizeId.
            items(sizes, key = { it.id }) { size ->
                ChangeSizeMoreSizeListItem(
                    size = size,
                    selected = size.id == selectedSizeId,
                    onClick = { onSizeSelected(size) },
                )
            }
        }
        VerticalScrollbar(
            adapter = rememberScrollbarAdapter(listState),
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(end = 4.dp),
        )
    }
}

/**
 * Shows one size as a clickable card. Its colors come from the shared interactive-surface helper,
 * based on whether the pointer is over the card and whether it is the selected size.
 */
@Composable
private fun ChangeSizeMoreSizeListItem(
    size: ChangeSizeMoreSizeInfo,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val tokens = txgjPcTokens()
    // The source is remembered so it survives recomposition, and it is passed to the Surface so
    // that the Surface's hover events feed the hovered flag read below. Creating a new one on each
    // recomposition would lose the hover state.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val cardColors = txgjPcInteractiveSurfaceColors(
        hovered = hovered,
        selected = selected,
    )

    // The border width comes from a layout token and its color from the same state-dependent
    // palette as the background, so hover and selection change the outline as well as the fill.
    Surface(
        selected = selected,
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .pointerHoverIcon(PointerIcon.Hand),
        shape = MaterialTheme.shapes.medium,
        color = cardColors.container,
        border = BorderStroke(tokens.layout.editorCropperBorderWidth, cardColors.border),
        interactionSource = interactionSource,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    text = size.name,
                    style = MaterialTheme.typography.bodyLarge,
                    color = cardColors.content,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = size.description,
                    style = MaterialTheme.typography.bodySmall,
                    color = cardColors.secondaryContent,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // For example, a widthPx of 1080 and a heightPx of 1920 display as "1080 x 1920". The
            // minimum width keeps short dimension strings lined up across rows.
            Text(
                text = "${size.widthPx} x ${size.heightPx}",
                modifier = Modifier.widthIn(min = 92.dp),
                style = MaterialTheme.typography.labelMedium,
                color = cardColors.content,
                maxLines = 1,
            )
        }
    }
}
