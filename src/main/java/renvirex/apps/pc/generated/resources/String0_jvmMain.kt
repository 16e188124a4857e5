/*
 * Declares string resource accessors on Res.string that are built lazily. Each one points, through
 * cvrString, at one byte range of the shared strings file.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package renvirex.apps.pc.generated.resources

import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Each accessor reads one record of values/strings.commonMain.cvr ("string|key|base64 value"),
 * located by its byte offset and size in that file.
 */
private fun cvrString(key: String, offset: Long, size: Long): StringResource = StringResource(
    "string:$key", key,
    setOf(ResourceItem(setOf(), "composeResources/renvirex.apps.pc.generated.resources/values/strings.commonMain.cvr", offset, size)),
)

/**
 * Offsets run back to back with one byte between records: 0 + 29 + 1 gives 30 for action_confirm,
 * 30 + 30 + 1 gives 61, and 61 + 41 + 1 gives 103. A changed record size shifts every later
 * offset.
 */
public val Res.string.action_cancel: StringResource by lazy { cvrString("action_cancel", 0, 29) }

public val Res.string.action_confirm: StringResource by lazy { cvrString("action_confirm", 30, 30) }

public val Res.string.action_export_jpg: StringResource by lazy { cvrString("action_export_jpg", 61, 41) }

public val Res.string.action_export_png: StringResource by lazy { cvrString("action_export_png", 103, 41) }
