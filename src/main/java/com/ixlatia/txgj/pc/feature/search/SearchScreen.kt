/*
 * Builds the global search results by matching the query against the given features, the records
 * observed from RecordService, and every SettingsMenu entry. Features and menus match only when
 * each whitespace-separated word of the query appears, ignoring case, in at least one of their
 * texts; records use matchesSearchQuery. Each group is remembered against the query and its source
 * list, so a recomposition filters again only when one of those changes. Each non-empty group
 * appears under its own header in one LazyColumn, and a click on a row goes to that group's
 * callback; when all groups are empty, one message replaces the list.
 */
package com.ixlatia.txgj.pc.feature.search

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.core.record.RecordService
import com.ixlatia.txgj.pc.feature.records.featureTitle
import com.ixlatia.txgj.pc.feature.records.matchesSearchQuery
import com.ixlatia.txgj.pc.feature.settings.SettingsMenu
import com.ixlatia.txgj.pc.ui.feature.presentation

import org.jetbrains.compose.resources.painterResource

/**
 * Results of the global search: the features, records and settings menus that match the query.
 * Choosing one hands it to the matching callback; the caller closes the overlay and opens it.
 */
@Composable
internal fun SearchScreen(
    query: String,
    features: List<AppFeature>,
    recordService: RecordService,
    onFeatureSelected: (AppFeature) -> Unit,
    onRecordSelected: (Long) -> Unit,
    onSettingsSelected: (SettingsMenu) -> Unit,
    modifier: Modifier = Modifier,
) {
    // collectAsState with no initial value works on a StateFlow and starts from its current value,
    // so newly saved or deleted records refresh the results even while the query stays the same.
    val records by recordService.observeRecords().collectAsState()
    val matchedFeatures = remember(query, features) { searchFeatures(query, features) }
    // Batch items are reached through their batch, so only top-level records are listed.
    val matchedRecords = remember(query, records) {
        // The filter runs before take, so the 20 rows kept are the first 20 matches in the flow's
        // order, not a match check over the first 20 records.
        records.filter { it.parentBatchId == null && it.matchesSearchQuery(query) }.take(MaxRecordResults)
    }
    // The menus come from a fixed enum, so the query is the only key.
    val matchedMenus = remember(query) { searchSettingsMenus(query) }

    // Features and menus never match a blank query. The message shows the trimmed query, so "  cat
    // " appears as "cat".
    if (matchedFeatures.isEmpty() && matchedRecords.isEmpty() && matchedMenus.isEmpty()) {
        Box(modifier.fillMaxWidth().padding(vertical = 24.dp, horizontal = 12.dp)) {
            Text(
                text = "没有找到与“${query.trim()}”相关的功能、记录或设置",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The early return means no LazyColumn is composed when there are no results.
        return
    }
    LazyColumn(modifier = modifier) {
        if (matchedFeatures.isNotEmpty()) {
            // A LazyColumn key must be unique across the whole list, so each group prefixes its
            // keys; a feature and a record with the same number cannot collide. Stable keys also
            // let the list keep item state when the results change.
            item(key = "features-header") { SearchSectionHeader("功能") }
            items(matchedFeatures, key = { "feature-${it.code}" }) { feature ->
                SearchResultRow(
                    title = feature.presentation.displayName,
                    subtitle = feature.presentation.tagline,
                    leading = {
                        Image(
                            painter = painterResource(feature.presentation.iconRes),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                        )
                    },
                    onClick = { onFeatureSelected(feature) },
                )
            }
        }
        if (matchedRecords.isNotEmpty()) {
            item(key = "records-header") { SearchSectionHeader("记录") }
            // The subtitle is the original file's name if there is one, otherwise the processed
            // file's name. When both are absent it is empty, and SearchResultRow then leaves out
            // the second line.
            items(matchedRecords, key = { "record-${it.id}" }) { record ->
                SearchResultRow(
                    title = record.featureTitle,
                    subtitle = (record.originalFilePath ?: record.processedFilePath)?.fileName?.toString().orEmpty(),
                    leading = { Icon(Icons.Outlined.History, contentDescription = null, modifier = Modifier.size(24.dp)) },
                    onClick = { onRecordSelected(record.id) },
                )
            }
        }
        if (matchedMenus.isNotEmpty()) {
            item(key = "settings-header") { SearchSectionHeader("设置") }
            items(matchedMenus, key = { "settings-${it.name}" }) { menu ->
                SearchResultRow(
                    title = menu.title,
                    subtitle = menu.subtitle,
                    leading = { Icon(menu.icon, contentDescription = null, modifier = Modifier.size(24.dp)) },
                    onClick = { onSettingsSelected(menu) },
                )
            }
        }
    }
}

/**
 * Limits only the record group; features and menus are not capped.
 */
private const val MaxRecordResults = 20

/** The query's words, split on whitespace; each word must appear in one of the texts. */
private fun String.searchWords(): List<String> = trim().split(Regex("\\s+")).filter(String::isNotEmpty)

/**
 * words.isNotEmpty() is required because all() on an empty list is true, and without it a blank
 * query would match everything. Words may match different texts: for "blur photo", a feature
 * matches when "blur" is in its name and "photo" is in its keywords.
 */
private fun matchesWords(words: List<String>, texts: List<String>): Boolean =
    words.isNotEmpty() && words.all { word -> texts.any { it.contains(word, ignoreCase = true) } }

/** Features whose name, tagline, description or keywords hold every word of the query, in list order. */
internal fun searchFeatures(query: String, features: List<AppFeature>): List<AppFeature> {
    // The query is split once per call, not once per feature.
    val words = query.searchWords()
    return features.filter { feature ->
        val presentation = feature.presentation
        // The search keywords are appended after the three fixed texts, and they count just the
        // same toward a match.
        matchesWords(
            words,
            listOf(presentation.displayName, presentation.tagline, presentation.description) + presentation.searchKeywords,
        )
    }
}

internal fun searchSettingsMenus(query: String): List<SettingsMenu> {
    // SettingsMenu.entries keeps declaration order, so matching menus appear in enum order.
    val words = query.searchWords()
    return SettingsMenu.entries.filter { menu ->
        matchesWords(words, listOf(menu.title, menu.subtitle, menu.sectionDescription))
    }
}

@Composable
private fun SearchSectionHeader(title: String) {
    Text(
        text = title,
        modifier = Modifier.padding(start = 12.dp, top = 8.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
    )
}

@Composable
private fun SearchResultRow(
    title: String,
    subtitle: String,
    leading: @Composable () -> Unit,
    onClick: () -> Unit,
) {
    // When the subtitle is blank, supportingContent is null and ListItem lays out a one-line item.
    // The transparent container lets the surrounding surface show through, and clickable placed
    // after fillMaxWidth makes the full row width the click target.
    ListItem(
        headlineContent = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        supportingContent = subtitle.takeIf(String::isNotBlank)?.let { text ->
            { Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall) }
        },
        leadingContent = leading,
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
    )
}
