/*
 * Builds a localized description of an image file and can export it as plain text. A composable
 * state holder runs loadWorkbenchImageInfo on the IO dispatcher and turns its outcome into a
 * Loading, Empty, Ready or Failed state. The loader reads the pixel size and the
 * metadata-extractor directories, drops empty or meaningless values, translates directory, tag and
 * value names through the private lookup tables, and regroups the tags into display sections. The
 * resulting WorkbenchImageInfo feeds toPlainTextExport, and writeWorkbenchImageInfoExport writes
 * that text to disk in UTF-8.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState

import com.drew.imaging.ImageMetadataReader
import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import com.ixlatia.txgj.pc.foundation.image.contentVersion
import com.ixlatia.txgj.pc.foundation.image.readImagePixelSize
import com.ixlatia.txgj.pc.ui.components.formatReadableFileSize

import java.io.File
import java.text.NumberFormat
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The producer is keyed only on the file's contentVersion. A different version, or a change
 * between null and non-null, cancels the running load and starts a new one; an unchanged version
 * keeps the last state across recompositions.
 */
@Composable
internal fun rememberWorkbenchImageInfoLoadState(file: File?): ImageInfoLoadState {
    val version = file?.contentVersion
    return produceState<ImageInfoLoadState>(initialValue = ImageInfoLoadState.Loading, version) {
        // A null file gives Empty rather than Failed, and no IO work starts.
        if (file == null) {
            value = ImageInfoLoadState.Empty
            return@produceState
        }

        // Resetting to Loading matters when the key changes: without it, the previous file's Ready
        // or Failed state would stay visible while the new load runs.
        value = ImageInfoLoadState.Loading
        val nextState = withContext(Dispatchers.IO) {
            val result = try {
                Result.success(file.loadWorkbenchImageInfo())
            } catch (error: Exception) {
                // Catching Exception would also catch coroutine cancellation, so that is rethrown
                // first; only real read errors become Failed.
                error.rethrowIfCancellation()
                Result.failure(error)
            }
            // The fold runs inside withContext, so the final state is built off the main thread,
            // and any error is reduced to one of two fixed messages.
            result.fold(
                onSuccess = { info -> ImageInfoLoadState.Ready(info) },
                onFailure = { error -> ImageInfoLoadState.Failed(error.toSafeImageInfoErrorMessage()) },
            )
        }
        value = nextState
    }.value
}

/**
 * Blocking work, which is why the state holder calls it on Dispatchers.IO. It throws
 * IllegalArgumentException through require when the pixel size can't be read, and
 * IllegalStateException when metadata reading fails.
 */
internal fun File.loadWorkbenchImageInfo(): WorkbenchImageInfo {
    // Any exception from readImagePixelSize becomes null, so a throw and a null return both end at
    // the same require.
    val size = runCatching { readImagePixelSize() }.getOrNull()
    require(size != null) { "无法读取图片信息，可能不是支持的图片格式或文件已损坏" }
    val metadata = runCatching { ImageMetadataReader.readMetadata(this) }
        .getOrNull()
        ?: throw IllegalStateException("加载EXIF信息失败")

    // Each kept tag first becomes a one-row section titled by the two-argument section mapping,
    // and sections with equal titles are then merged. Because JPEG, JFIF and Huffman all map to
    // one title, this merge is what joins them. groupBy keeps titles in order of first appearance,
    // and distinct drops rows that are equal by ImageWorkbenchInfoRow's equals. The File directory
    // is skipped here; basicRows carries the file name and size instead.
    val sections = metadata.directories
        .filterNot { it.name == "File" }
        .flatMap { directory ->
            // JFIF resolution values are hidden when the JFIF resolution unit is unknown.
            val jfifHasNoResolutionUnit = directory.name == "JFIF" &&
                directory.tags.any { tag ->
                    tag.tagName == "Resolution Units" &&
                        runCatching { tag.description }.getOrNull()?.isUnknownImageInfoValue() == true
                }
            // The tag description is preferred. If it throws or is null, toString is tried, and a
            // tag that yields neither is dropped.
            directory.tags.mapNotNull { tag ->
                val value = runCatching { tag.description }.getOrNull()
                    ?: runCatching { tag.toString() }.getOrNull()
                    ?: return@mapNotNull null
                if (!value.isDisplayableImageInfoValue(tag.tagName, jfifHasNoResolutionUnit)) {
                    return@mapNotNull null
                }
                ImageInfoSectionData(
                    title = directory.name.localizedImageInfoSectionName(tag.tagName),
                    rows = listOf(
                        ImageWorkbenchInfoRow(
                            label = tag.tagName.localizedImageInfoTagName(),
                            value = value.localizedImageInfoTagValue(),
                        ),
                    ),
                )
            }
        }
        .groupBy { it.title }
        .map { (title, groupedSections) ->
            ImageInfoSectionData(
                title = title,
                rows = groupedSections.flatMap { it.rows }.distinct(),
            )
        }

    // Only a directory that reports errors adds a warning, one per directory. Its name goes
    // through the plain directory mapping, without the tag-based regrouping.
    val warnings = metadata.directories.flatMap { directory ->
        when {
            directory.hasErrors() -> listOf("${directory.name.localizedImageInfoSectionName()}：部分字段读取失败")
            else -> emptyList()
        }
    }

    // Each NumberFormat uses the default locale's grouping. For example, a 4000 by 3000 image in
    // an English locale gives "4,000 × 3,000 px" and a pixel total of 12,000,000. The product is
    // computed in Long because 50000 × 50000 would overflow Int.
    val sizeRows = listOf(
        ImageWorkbenchInfoRow("图片尺寸", "${NumberFormat.getIntegerInstance(Locale.getDefault()).format(size.width)} × ${NumberFormat.getIntegerInstance(Locale.getDefault()).format(size.height)} px"),
        ImageWorkbenchInfoRow("宽度", "${NumberFormat.getIntegerInstance(Locale.getDefault()).format(size.width)} px"),
        ImageWorkbenchInfoRow("高度", "${NumberFormat.getIntegerInstance(Locale.getDefault()).format(size.height)} px"),
        ImageWorkbenchInfoRow("像素总数", NumberFormat.getIntegerInstance(Locale.getDefault()).format(size.width.toLong() * size.height.toLong())),
        ImageWorkbenchInfoRow("DPI", readDisplayDpiText()),
    )

    // The format comes from the File Type directory's detected name unless it is missing or reads
    // as unknown. It then falls back to the extension, or to a fixed unknown text when the
    // extension is blank. JPEG in any letter case becomes JPG and anything else is upper-cased, so
    // an extension of png gives PNG.
    val fileRows = listOf(
        ImageWorkbenchInfoRow("文件名", name),
        ImageWorkbenchInfoRow(
            "格式",
            (metadata.directories.firstOrNull { it.name == "File Type" }
                ?.tags
                ?.firstOrNull { it.tagName == "Detected File Type Name" }
                ?.let { tag -> runCatching { tag.description }.getOrNull() }
                ?.takeUnless { it.isUnknownImageInfoValue() }
                ?: extension.ifBlank { "未知" }).let { format ->
                    if (format.equals("JPEG", ignoreCase = true)) "JPG" else format.uppercase(Locale.getDefault())
                },
        ),
        ImageWorkbenchInfoRow("文件大小", length().formatReadableFileSize()),
        ImageWorkbenchInfoRow("文件来源", "本地文件"),
    )

    // File rows become basicRows and size rows become imageRows; toPlainTextExport prints these
    // two under their fixed titles.
    return WorkbenchImageInfo(
        basicRows = fileRows,
        imageRows = sizeRows,
        metadataSections = sections,
        warnings = warnings,
    )
}

/**
 * Only the pixel-size message passes through unchanged. Every other failure, including a null
 * localizedMessage, shows the generic metadata-load text, so exception text from libraries never
 * reaches the UI.
 */
private fun Throwable.toSafeImageInfoErrorMessage(): String {
    return when (val message = localizedMessage) {
        "无法读取图片信息，可能不是支持的图片格式或文件已损坏" -> message
        else -> "加载EXIF信息失败"
    }
}

/**
 * Returns false for placeholder values and for Thumbnail tags whose value is numerically zero (" 0
 * " trims to 0.0). It also returns false for the three resolution tags when the flag is set, and
 * the caller sets that flag only for a JFIF directory with an unknown unit.
 */
private fun String.isDisplayableImageInfoValue(tagName: String, jfifHasNoResolutionUnit: Boolean): Boolean {
    return when {
        isUnknownImageInfoValue() -> false
        tagName.startsWith("Thumbnail ") && trim().toDoubleOrNull() == 0.0 -> false
        jfifHasNoResolutionUnit && tagName in setOf("Resolution Units", "X Resolution", "Y Resolution") -> false
        else -> true
    }
}

/**
 * The check ignores case and surrounding whitespace, so " N/A " and "Unknown (3)" both count as
 * unknown.
 */
private fun String.isUnknownImageInfoValue(): Boolean {
    val normalized = trim().lowercase()
    return normalized in setOf("", "-", "--", "none", "null", "n/a") ||
        normalized.startsWith("unknown") ||
        normalized.startsWith("undefined") ||
        normalized.startsWith("not defined")
}

/**
 * Unmapped directory names are shown as they are.
 */
private fun String.localizedImageInfoSectionName(): String = ImageInfoSectionNameMap[this] ?: this

/**
 * Exif SubIFD and Exif IFD0 tags are split by tag name before the directory-wide mapping applies.
 * For example, Lens Model in Exif SubIFD goes to the lens section rather than the shooting
 * section. The checks run top to bottom, so the first match wins.
 */
private fun String.localizedImageInfoSectionName(tagName: String): String {
    return when {
        this == "Exif SubIFD" && tagName in ImageInfoLensTagNames -> "镜头信息"
        this == "Exif SubIFD" && tagName in ImageInfoQualityTagNames -> "图像质量"
        this == "Exif SubIFD" && tagName in ImageInfoSensorTagNames -> "图像与传感器"
        this == "Exif IFD0" && tagName in ImageInfoOtherTagNames -> "其他信息"
        this in ImageInfoAdvancedDirectoryNames -> "高级标签"
        else -> localizedImageInfoSectionName()
    }
}

/**
 * Unmapped tag names are shown untranslated.
 */
private fun String.localizedImageInfoTagName(): String = ImageInfoTagNameMap[this] ?: this

/**
 * Exact matches are translated whole. Otherwise, anchored regexes rewrite values made only of a
 * number and an English unit, so "72 dots per inch" becomes "72 点/英寸". The final plain
 * replacements then rewrite fragments of JPEG component descriptions anywhere in the string.
 */
private fun String.localizedImageInfoTagValue(): String {
    return when (this) {
        "Meters" -> "米"
        "Metres" -> "米"
        "Auto exposure" -> "自动曝光"
        "Flash did not fire" -> "闪光灯未触发"
        "Baseline" -> "基线编码"
        "Adaptive" -> "自适应"
        "Aperture priority" -> "光圈优先"
        "Deflate" -> "Deflate 压缩"
        "meters" -> "米"
        "metres" -> "米"
        "True Color" -> "真彩色"
        "True Color with Alpha" -> "真彩色（含透明通道）"
        "True direction" -> "真北方向"
        "Low" -> "低"
        "Inch" -> "英寸"
        "inch" -> "英寸"
        "Top, left side (Horizontal / normal)" -> "顶部、左侧（水平/正常）"
        "No Interlace" -> "不交错"
        "Portable Network Graphics" -> "便携式网络图形（PNG）"
        "Joint Photographic Experts Group" -> "联合图像专家组（JPEG）"
        "Perceptual" -> "感知"
        "Multi-segment" -> "多区测光"
        "centimeter" -> "厘米"
        "centimetre" -> "厘米"
        "Standard" -> "标准"
        "Sea level" -> "海平面"
        "Auto white balance" -> "自动白平衡"
        else -> {
            // Each regex is anchored with ^ and $, and their suffixes differ, so a value is
            // rewritten by at most one of them. The " sec" rule accepts any prefix, such as "1/125
            // sec".
            this
                .replace(Regex("^(\\d+) pixels$")) { match -> "${match.groupValues[1]} 像素" }
                .replace(Regex("^(\\d+) bits$")) { match -> "${match.groupValues[1]} 位" }
                .replace(Regex("^(\\d+) dots$")) { match -> "${match.groupValues[1]} 点" }
                .replace(Regex("^(\\d+(?:\\.\\d+)?) dots per inch$")) { match -> "${match.groupValues[1]} 点/英寸" }
                .replace(Regex("^(\\d+(?:\\.\\d+)?) (?:metres|meters)$")) { match -> "${match.groupValues[1]} 米" }
                .replace(Regex("^(\\d+(?:\\.\\d+)?) degrees$")) { match -> "${match.groupValues[1]} 度" }
                .replace(Regex("^(.+) sec$")) { match -> "${match.groupValues[1]} 秒" }
                .replace(Regex("^(\\d+) Huffman tables$")) { match -> "${match.groupValues[1]} 个霍夫曼表" }
                .replace(" component: Quantization table ", " 分量：量化表 ")
                .replace(", Sampling factors ", "，采样因子 ")
                .replace(" horiz/", " 横向/")
                .replace(" vert", " 纵向")
        }
    }
}

/**
 * Keys are metadata-extractor directory names. Several keys share a title, and that shared title
 * lets the grouping step merge their tags into one section.
 */
private val ImageInfoSectionNameMap = mapOf(
    "PNG-IHDR" to "PNG 基础头信息",
    "PNG-pHYs" to "PNG 物理像素信息",
    "PNG-tIME" to "PNG 修改时间",
    "PNG-gAMA" to "PNG 伽马信息",
    "PNG-sRGB" to "PNG 色彩空间",
    "PNG-tEXt" to "PNG 文本信息",
    "PNG-zTXt" to "PNG 压缩文本信息",
    "PNG-iTXt" to "PNG 国际文本信息",
    "JPEG" to "图像质量",
    "JFIF" to "图像质量",
    "Huffman" to "图像质量",
    "Exif IFD0" to "设备信息",
    "Exif SubIFD" to "拍摄信息",
    "Exif Thumbnail" to "其他信息",
    "GPS" to "位置信息",
    "File Type" to "其他信息",
    "File" to "文件信息",
    "XMP" to "高级标签",
    "ICC Profile" to "高级标签",
    "IPTC" to "高级标签",
    "Photoshop" to "高级标签",
    "Adobe JPEG" to "高级标签",
)

/**
 * The lens, quality and sensor sets are checked only for Exif SubIFD tags, and the other-info set
 * only for Exif IFD0 tags, by the two-argument section mapping.
 */
private val ImageInfoLensTagNames = setOf(
    "Lens Make",
    "Lens Model",
    "Lens Serial Number",
    "Lens Specification",
)

private val ImageInfoQualityTagNames = setOf(
    "Compressed Bits Per Pixel",
    "Custom Rendered",
    "Exposure Mode",
    "White Balance Mode",
    "Digital Zoom Ratio",
    "Scene Capture Type",
    "Gain Control",
    "Contrast",
    "Saturation",
    "Sharpness",
)

private val ImageInfoSensorTagNames = setOf(
    "Exif Image Width",
    "Exif Image Height",
    "Color Space",
    "Focal Plane X Resolution",
    "Focal Plane Y Resolution",
    "Focal Plane Resolution Unit",
    "Sensing Method",
    "File Source",
    "Scene Type",
    "CFA Pattern",
)

private val ImageInfoOtherTagNames = setOf(
    "Image Description",
    "Artist",
    "Copyright",
)

/**
 * Every directory listed here goes to the advanced section, whatever the tag.
 */
private val ImageInfoAdvancedDirectoryNames = setOf(
    "XMP",
    "ICC Profile",
    "IPTC",
    "Photoshop",
    "Adobe JPEG",
)

private val ImageInfoTagNameMap = mapOf(
    "Image Width" to "图像宽度",
    "Image Height" to "图像高度",
    "Data Precision" to "数据精度",
    "Number of Components" to "颜色分量",
    "Component 1" to "分量 1",
    "Component 2" to "分量 2",
    "Component 3" to "分量 3",
    "Version" to "版本",
    "Number of Tables" to "表数量",
    "Bits Per Sample" to "每通道位深",
    "Color Type" to "颜色类型",
    "Compression Type" to "压缩方式",
    "Filter Method" to "滤波方式",
    "Interlace Method" to "交错方式",
    "Pixels Per Unit X" to "水平单位像素",
    "Pixels Per Unit Y" to "垂直单位像素",
    "Unit Specifier" to "单位类型",
    "File Name" to "文件名",
    "File Size" to "文件大小",
    "File Modified Date" to "最后修改",
    "Detected File Type Name" to "识别格式",
    "Detected File Type Long Name" to "格式全称",
    "Detected MIME Type" to "MIME 类型",
    "Expected File Name Extension" to "推荐扩展名",
    "X Resolution" to "水平分辨率",
    "Y Resolution" to "垂直分辨率",
    "Resolution Unit" to "分辨率单位",
    "Resolution Units" to "分辨率单位",
    "Color Space" to "色彩空间",
    "Orientation" to "方向",
    "Image Description" to "图片描述",
    "Artist" to "作者",
    "Copyright" to "版权",
    "Make" to "设备厂商",
    "Model" to "设备型号",
    "Software" to "软件",
    "Camera Owner Name" to "相机所有者",
    "Date/Time" to "修改时间",
    "Date/Time Original" to "拍摄时间",
    "Date/Time Digitized" to "数字化时间",
    "Exposure Time" to "曝光时间",
    "F-Number" to "光圈",
    "ISO Speed Ratings" to "ISO",
    "Exposure Program" to "曝光模式",
    "Metering Mode" to "测光模式",
    "Flash" to "闪光灯",
    "White Balance Mode" to "白平衡",
    "Light Source" to "光源",
    "Subject Distance" to "主体距离",
    "Scene Type" to "场景类型",
    "Contrast" to "对比度",
    "Saturation" to "饱和度",
    "Sharpness" to "锐度",
    "Focal Length" to "焦距",
    "Focal Length 35" to "35mm 等效焦距",
    "Digital Zoom Ratio" to "数码变焦",
    "Exposure Bias Value" to "曝光补偿",
    "Exposure Mode" to "曝光模式",
    "Max Aperture Value" to "最大光圈",
    "Lens Specification" to "镜头规格",
    "Lens Make" to "镜头厂商",
    "Lens Model" to "镜头型号",
    "Lens Serial Number" to "镜头序列号",
    "Body Serial Number" to "机身序列号",
    "Compressed Bits Per Pixel" to "每像素压缩位数",
    "Custom Rendered" to "自定义渲染",
    "Scene Capture Type" to "场景拍摄类型",
    "Gain Control" to "增益控制",
    "Focal Plane X Resolution" to "焦平面水平分辨率",
    "Focal Plane Y Resolution" to "焦平面垂直分辨率",
    "Focal Plane Resolution Unit" to "焦平面分辨率单位",
    "Sensing Method" to "感光方式",
    "File Source" to "文件来源类型",
    "CFA Pattern" to "色彩滤镜阵列",
    "GPS Latitude" to "纬度",
    "GPS Latitude Ref" to "纬度基准",
    "GPS Longitude" to "经度",
    "GPS Longitude Ref" to "经度基准",
    "GPS Altitude" to "海拔",
    "GPS Altitude Ref" to "海拔基准",
    "GPS Speed" to "速度",
    "GPS Speed Ref" to "速度单位",
    "GPS Img Direction" to "图像方向",
    "GPS Img Direction Ref" to "图像方向基准",
    "GPS Date Stamp" to "GPS 日期",
    "GPS Time-Stamp" to "GPS 时间",
    "GPS Processing Method" to "GPS 处理方法",
    "Exif Image Width" to "Exif 图像宽度",
    "Exif Image Height" to "Exif 图像高度",
    "sRGB Rendering Intent" to "sRGB 渲染意图",
    "User Comment" to "用户备注",
    "Image Unique ID" to "图像唯一 ID",
)

/**
 * One section per block, a blank line between blocks; rows read "label：value".
 */
internal fun WorkbenchImageInfo.toPlainTextExport(): String = buildString {
    // Output order is fixed: file rows, image rows, metadata sections in grouping order, then
    // warnings.
    appendImageInfoSection(ImageInfoBasicSectionTitle, basicRows)
    appendImageInfoSection(ImageInfoImageSectionTitle, imageRows)
    metadataSections.forEach { section -> appendImageInfoSection(section.title, section.rows) }
    if (warnings.isNotEmpty()) {
        // The separating blank line is added only when text already precedes it, so warnings alone
        // start at the top.
        if (isNotEmpty()) appendLine()
        appendLine("读取提示")
        warnings.forEach { warning -> appendLine(warning) }
    }
}.trimEnd()

/**
 * Writes the plain text, headed by the source file name, and returns the file written.
 */
internal fun writeWorkbenchImageInfoExport(
    info: WorkbenchImageInfo,
    sourceFileName: String,
    targetFile: File,
): File {
    // Overwrites targetFile. The final newline is needed because trimEnd removed the last one from
    // the export text.
    targetFile.writeText("图片信息：$sourceFileName\n\n${info.toPlainTextExport()}\n", Charsets.UTF_8)
    return targetFile
}

private fun StringBuilder.appendImageInfoSection(title: String, rows: List<ImageWorkbenchInfoRow>) {
    // A section without rows leaves no title behind.
    if (rows.isEmpty()) return
    // A blank line goes only between sections, never before the first one.
    if (isNotEmpty()) appendLine()
    appendLine(title)
    rows.forEach { row -> appendLine("${row.label}：${row.value}") }
}

/**
 * Heads basicRows. It matches the File directory's mapped title, but that directory never shows
 * because the loader filters it out.
 */
internal const val ImageInfoBasicSectionTitle = "文件信息"
internal const val ImageInfoImageSectionTitle = "图像信息"
