/*
 * Renders the home page as one scrolling list: an optional favorites block, then an advanced and a
 * basic section of feature icon grids. Favorites editing works on a local draft list. While a
 * draft exists, clicking a feature icon adds or removes it from the favorites instead of
 * requesting an image source. The draft reaches onFavoriteFeatureCodesChange only when Done is
 * pressed. Every code list is filtered against the features currently shown, so unknown or
 * repeated codes never reach the grids or the map lookups. Escape cancels editing through a key
 * handler on the outer box.
 */
package com.ixlatia.txgj.pc.feature.home

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import com.ixlatia.txgj.pc.ui.theme.txgjPcWeakBorder

/**
 * Gap between a section header and its content; used both as the spacing inside HomeSection and as
 * a spacer below the favorites header.
 */
private val HomeSectionTitleGap = 10.dp
/**
 * Top padding inside the favorites block. It is subtracted from the list's top padding and from
 * the gap after favorites, so the favorites block lines up with the other sections.
 */
private val HomeFavoritesHeaderPadding = 12.dp
/**
 * Spacing between sections. After favorites, the gap item plus the block's own bottom padding add
 * up to this value: 30 - 12 = 18, plus 12, gives 30dp.
 */
private val HomeSectionVerticalGap = 30.dp
/**
 * Public, unlike the other spacing constants here; caps the width of the content column.
 */
val HomeContentMaxWidth = 1080.dp

/**
 * The favorites edit state lives here, not in a view model, so leaving the composition discards
 * any unsaved draft. Favorite codes come in through favoriteFeatureCodes and go out only through
 * onFavoriteFeatureCodesChange.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HomeScreen(
    localFeatures: List<AppFeature>,
    aiFeatures: List<AppFeature>,
    showFavoriteFeatures: Boolean,
    favoritesReady: Boolean,
    favoriteFeatureCodes: List<String>,
    onFavoriteFeatureCodesChange: (List<String>) -> Unit,
    onRequestImageSource: (AppFeature, Offset) -> Unit,
    listState: LazyListState,
) {
    val tokens = txgjPcTokens()
    // A null value means not editing; a non-null value holds the unsaved favorite order, which may
    // be empty.
    var favoriteDraft by remember { mutableStateOf<List<String>?>(null) }
    var saveError by remember { mutableStateOf<String?>(null) }
    // Measured height of the favorites block in pixels. It stays 0 until the first layout pass,
    // and it decides whether the block can be pinned.
    var favoritesHeightPx by remember { mutableStateOf(0) }
    // Handed to the Cancel button, which requests focus when the edit actions appear.
    val cancelFocus = remember { FocusRequester() }
    // All three conditions are needed. A draft left behind while favorites are hidden or not yet
    // ready is ignored rather than shown.
    val editingFavorites = favoritesReady && favoriteDraft != null && showFavoriteFeatures
    // Recomputed only when a new list instance arrives, not on every recomposition.
    val visibleLocalFeatures = remember(localFeatures) { sortByHomeOrder(localFeatures) }
    val visibleAiFeatures = remember(aiFeatures) { sortByHomeOrder(aiFeatures) }
    // Maps each code to its feature. If the same code appears in both lists, associateBy keeps the
    // last entry, which is the AI feature.
    val featureByCode = remember(visibleLocalFeatures, visibleAiFeatures) {
        (visibleLocalFeatures + visibleAiFeatures).associateBy { it.code }
    }
    // Saved codes, limited to features present on this screen and with duplicates removed.
    val savedFavoriteCodes = remember(favoriteFeatureCodes, featureByCode) {
        favoriteFeatureCodes.retainAvailableFeatures(featureByCode)
    }
    // Filtered again because featureByCode may have changed since the draft was written. This
    // guarantees that getValue on the next lines never meets a missing key.
    val favoriteCodes = (favoriteDraft ?: savedFavoriteCodes).retainAvailableFeatures(featureByCode)
    val favoriteCodeSet = favoriteCodes.toSet()
    val favoriteFeatures = favoriteCodes.map { code -> featureByCode.getValue(code) }
    // Compact empty state: favorites are ready, not being edited, and nothing is left to show. The
    // header then shows an add icon, and the grid and its spacer are skipped.
    val showCompactEmptyFavorites = favoritesReady && !editingFavorites && favoriteFeatures.isEmpty()

    // Every draft change also clears a previous save error.
    fun updateDraft(codes: List<String>) {
        favoriteDraft = codes.retainAvailableFeatures(featureByCode)
        saveError = null
    }

    // Dropping the draft leaves edit mode and discards unsaved changes; also called after a
    // successful save.
    fun cancelEditing() {
        favoriteDraft = null
        saveError = null
    }

    // The lambda reads favoriteDraft state at click time, so it sees the current draft even though
    // it is only remembered again when its keys change. For example, with draft [a, b], clicking b
    // gives [a] and clicking c gives [a, b, c]. updateDraft returns Unit, which is not null, so
    // the elvis branch runs only when there is no draft or favorites are hidden.
    val handleFeatureClick = remember(showFavoriteFeatures, featureByCode, onRequestImageSource) {
        { feature: AppFeature, origin: Offset ->
            favoriteDraft?.takeIf { showFavoriteFeatures }?.let { draft ->
                val codes = draft.retainAvailableFeatures(featureByCode)
                val next = if (feature.code in codes) {
                    codes.filterNot { it == feature.code }
                } else {
                    codes + feature.code
                }
                updateDraft(next)
            } ?: onRequestImageSource(feature, origin)
        }
    }
    // Keyed on editingFavorites so the handler sees the current mode. It consumes only an Escape
    // key-down while editing; returning false lets every other event continue to the focused
    // element.
    val handleKeyEvent = remember(editingFavorites) {
        { event: KeyEvent ->
            if (editingFavorites && event.key == Key.Escape && event.type == KeyEventType.KeyDown) {
                cancelEditing()
                true
            } else {
                false
            }
        }
    }
    // Gives maxWidth for the scroll indicator padding and maxHeight for the pinning check.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .onPreviewKeyEvent(handleKeyEvent),
        contentAlignment = Alignment.TopCenter,
    ) {
        val scrollIndicatorEndPadding = homeVerticalScrollIndicatorEndPadding(maxWidth)
        // The larger bottom padding while editing separates the sticky editor from the list
        // scrolling underneath.
        val favoritesHeaderBottomPadding = if (editingFavorites) {
            24.dp
        } else {
            HomeFavoritesHeaderPadding
        }
        // The favorites header sticks to the top only while editing and only if it fits in the viewport.
        val favoritesPinned = editingFavorites &&
            favoritesHeightPx > 0 &&
            favoritesHeightPx < with(LocalDensity.current) { maxHeight.toPx() }
        // Width is capped at HomeContentMaxWidth and centered by the box's TopCenter alignment.
        // The box itself still spans the full width, so the scroll indicator can sit at the window
        // edge.
        Column(
            modifier = Modifier
                .widthIn(max = HomeContentMaxWidth)
                .fillMaxSize(),
        ) {
            // When favorites are shown, the top padding shrinks by HomeFavoritesHeaderPadding
            // because the favorites block adds that padding itself. For example, a 24dp page
            // padding becomes 12dp plus 12dp. The result is clamped at 0 if the page padding is
            // under 12dp.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(
                    start = tokens.layout.pagePadding,
                    top = if (showFavoriteFeatures) {
                        (tokens.layout.pagePadding - HomeFavoritesHeaderPadding).coerceAtLeast(0.dp)
                    } else {
                        tokens.layout.pagePadding
                    },
                    end = tokens.layout.pagePadding,
                    bottom = tokens.layout.pageBottomPadding,
                ),
            ) {
                if (showFavoriteFeatures) {
                    // One lambda serves both the sticky and the regular item, so switching the pin
                    // state does not duplicate the favorites UI.
                    val favoritesContent: @Composable () -> Unit = {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .onSizeChanged { size -> favoritesHeightPx = size.height }
                                .background(MaterialTheme.colorScheme.background)
                                .padding(
                                    top = HomeFavoritesHeaderPadding,
                                    bottom = favoritesHeaderBottomPadding,
                                ),
                        ) {
                            // The title starts editing only when favorites are ready and not
                            // already being edited; passing null removes the clickable modifier.
                            HomeSectionHeader(
                                title = "我的收藏",
                                leadingIcon = Icons.Outlined.StarBorder,
                                compact = showCompactEmptyFavorites,
                                onTitleClick = if (favoritesReady && !editingFavorites) {
                                    {
                                        updateDraft(savedFavoriteCodes)
                                    }
                                } else {
                                    null
                                },
                            ) {
                                if (editingFavorites) {
                                    HomeFavoritesActions(
                                        cancelFocus = cancelFocus,
                                        onCancel = ::cancelEditing,
                                        onDone = {
                                            try {
                                                if (favoriteCodes != savedFavoriteCodes) {
                                                    onFavoriteFeatureCodesChange(favoriteCodes)
                                                }
                                                cancelEditing()
                                            } catch (e: Exception) {
                                                saveError = "保存失败，请重试"
                                            }
                                        },
                                    )
                                } else if (showCompactEmptyFavorites) {
                                    // Starts editing from the saved codes, which are empty in this
                                    // state.
                                    HomeAddFavoriteButton {
                                        updateDraft(savedFavoriteCodes)
                                    }
                                } else {
                                    // Disabled until favorites are ready, so no draft can start
                                    // from a list that has not loaded.
                                    TextButton(
                                        onClick = {
                                            updateDraft(savedFavoriteCodes)
                                        },
                                        modifier = Modifier.height(tokens.layout.sectionTitleHeight),
                                        enabled = favoritesReady,
                                        colors = ButtonDefaults.textButtonColors(
                                            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                        ),
                                    ) {
                                        Text("管理收藏")
                                    }
                                }
                            }
                            // Marked as a polite live region so screen readers announce the error
                            // without interrupting.
                            saveError?.let { error ->
                                Text(
                                    text = error,
                                    color = MaterialTheme.colorScheme.error,
                                    style = MaterialTheme.typography.bodySmall,
                                    modifier = Modifier.semantics {
                                        liveRegion = LiveRegionMode.Polite
                                    },
                                )
                            }
                            if (!showCompactEmptyFavorites) {
                                Spacer(Modifier.height(HomeSectionTitleGap))
                            }
                            if (editingFavorites) {
                                // Moves are applied to the filtered list. An unknown code or an
                                // out-of-range target does nothing. For example, moving a to 2 in
                                // [a, b, c]: removeAt(0) leaves [b, c], and add(2, a) gives [b, c,
                                // a]. Adding at the shrunken list's size is allowed and appends.
                                HomeFavoritesEditor(
                                    features = favoriteFeatures,
                                    onMoveTo = { code, target ->
                                        favoriteCodes.indexOf(code).takeIf { it >= 0 }?.let { current ->
                                            if (target in favoriteCodes.indices) {
                                                favoriteCodes.toMutableList().apply {
                                                    add(target, removeAt(current))
                                                }.also { codes ->
                                                    updateDraft(codes)
                                                }
                                            }
                                        }
                                    },
                                    onRemove = { code ->
                                        updateDraft(favoriteCodes.filterNot { it == code })
                                    },
                                )
                            } else if (!showCompactEmptyFavorites) {
                                // Outside edit mode, clicks go straight to onRequestImageSource
                                // rather than toggling favorites. The grid shows its loading state
                                // until favorites are ready.
                                FavoriteFeatureGrid(
                                    features = favoriteFeatures,
                                    isLoading = !favoritesReady,
                                    onFeatureClick = onRequestImageSource,
                                )
                            }
                        }
                    }
                    // Both branches use the key "favorites", so the list keeps the item's identity
                    // when pinning turns on or off.
                    if (favoritesPinned) {
                        stickyHeader(key = "favorites") {
                            favoritesContent()
                        }
                    } else {
                        item(key = "favorites") {
                            favoritesContent()
                        }
                    }
                    // Compact mode uses a fixed 6dp gap in place of the section-gap calculation.
                    item(key = "favorites-gap") {
                        Spacer(
                            Modifier.height(
                                if (showCompactEmptyFavorites) {
                                    6.dp
                                } else {
                                    HomeSectionVerticalGap - HomeFavoritesHeaderPadding
                                },
                            ),
                        )
                    }
                }
                // favoriteCodeSet is passed only while editing so the grid can mark selected
                // icons; null means no selection display.
                item(key = "advanced") {
                    HomeSection(title = "高级功能", leadingIcon = Icons.Outlined.AutoAwesome) {
                        FeatureIconGrid(
                            features = visibleAiFeatures,
                            favoriteSelectionCodes = if (editingFavorites) favoriteCodeSet else null,
                            onFeatureClick = handleFeatureClick,
                        )
                    }
                    Spacer(Modifier.height(HomeSectionVerticalGap))
                }
                item(key = "basic") {
                    HomeSection(title = "基础功能", leadingIcon = Icons.Outlined.Tune) {
                        FeatureIconGrid(
                            features = visibleLocalFeatures,
                            favoriteSelectionCodes = if (editingFavorites) favoriteCodeSet else null,
                            onFeatureClick = handleFeatureClick,
                        )
                    }
                }
            }
        }
        // Drawn over the list at the box's end edge, outside the width-capped column.
        HomeVerticalScrollIndicator(
            listState = listState,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = scrollIndicatorEndPadding),
        )
    }
}

/**
 * Icon-only button sized to the section title height, with a tooltip shown below it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HomeAddFavoriteButton(onClick: () -> Unit) {
    val tooltipText = "添加收藏"
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Below),
        tooltip = { PlainTooltip { Text(tooltipText) } },
        state = rememberTooltipState(),
    ) {
        IconButton(
            onClick = onClick,
            modifier = Modifier.size(txgjPcTokens().layout.sectionTitleHeight),
            colors = IconButtonDefaults.iconButtonColors(
                contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
            ),
        ) {
            Icon(
                imageVector = Icons.Outlined.Add,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
        }
    }
}

/**
 * Cancel and Done buttons shown in the favorites header while editing.
 */
@Composable
private fun HomeFavoritesActions(
    cancelFocus: FocusRequester,
    onCancel: () -> Unit,
    onDone: () -> Unit,
) {
    val tokens = txgjPcTokens()
    // Keyed on a requester that stays the same across recompositions, so focus moves to Cancel
    // once each time these actions enter the composition.
    LaunchedEffect(cancelFocus) { cancelFocus.requestFocus() }
    // Shared by both buttons so they fit within the section title height.
    val compactButtonPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedButton(
            onClick = onCancel,
            modifier = Modifier
                .height(tokens.layout.sectionTitleHeight)
                .focusRequester(cancelFocus),
            shape = MaterialTheme.shapes.small,
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
            ),
            border = txgjPcWeakBorder(),
            contentPadding = compactButtonPadding,
        ) { Text("取消") }
        Button(
            onClick = onDone,
            modifier = Modifier.height(tokens.layout.sectionTitleHeight),
            shape = MaterialTheme.shapes.small,
            contentPadding = compactButtonPadding,
        ) { Text("完成") }
    }
}

/**
 * Keeps the original order, drops codes with no feature, and keeps only the first of any
 * duplicates. For example, [x, a, b, a] with x unknown becomes [a, b]; an empty list stays empty.
 */
private fun List<String>.retainAvailableFeatures(featureByCode: Map<String, AppFeature>): List<String> =
    filter(featureByCode::containsKey).distinct()

/**
 * A header followed by its content, separated by HomeSectionTitleGap.
 */
@Composable
private fun HomeSection(
    title: String,
    leadingIcon: ImageVector,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(HomeSectionTitleGap),
        horizontalAlignment = Alignment.Start,
    ) {
        HomeSectionHeader(title = title, leadingIcon = leadingIcon)
        content()
    }
}

/**
 * Fixed-height header row. The icon and title become one clickable button only when onTitleClick
 * is given.
 */
@Composable
private fun HomeSectionHeader(
    title: String,
    leadingIcon: ImageVector,
    compact: Boolean = false,
    onTitleClick: (() -> Unit)? = null,
    trailingContent: (@Composable () -> Unit)? = null,
) {
    val tokens = txgjPcTokens()
    Row(
        Modifier
            .fillMaxWidth()
            .height(tokens.layout.sectionTitleHeight),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Row(
            modifier = Modifier
                .height(tokens.layout.sectionTitleHeight)
                .then(
                    if (onTitleClick == null) {
                        Modifier
                    } else {
                        Modifier.clickable(
                            onClickLabel = "管理收藏",
                            role = Role.Button,
                            onClick = onTitleClick,
                        )
                    },
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(
                imageVector = leadingIcon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.semantics { heading() },
            )
        }
        // Compact mode places trailing content 8dp after the title; otherwise the weighted spacer
        // pushes it to the far end.
        if (compact) {
            Spacer(Modifier.width(8.dp))
        } else {
            Spacer(Modifier.weight(1f))
        }
        trailingContent?.invoke()
    }
}
