/*
 * Defines a fixed catalog of features, each with a numeric product id, a string code, a category,
 * two point costs and PC v1 visibility and batch flags, plus lookups by id or by code. The
 * companion object builds an id map and a normalized-code map from every entry once, then its init
 * block checks the catalog and throws IllegalArgumentException from require during class
 * initialization if ids or codes are duplicated, ids fall outside their category's range, codes
 * are blank, or an old code collides with a current one. Code lookups try current codes first and
 * then fall back to a table of older codes that resolve through the product id. Per-user cost is
 * chosen by VIP state through requiredScoreForVipState.
 */
package com.ixlatia.txgj.pc.core.feature

import com.ixlatia.txgj.image.ImageFeatureOperation

/**
 * PC 业务功能注册表。
 *
 * 通过 [AppFeature.findByProductId] 或 [AppFeature.findByCode] 查询功能定义。
 */
enum class AppFeature(
    val productId: Int,
    val code: String,
    val defaultCategory: FeatureCategory,
    val requiredScore: Int = 1,
    val vipRequiredScore: Int = when (defaultCategory) {
        /**
         * Local features default to a VIP cost of 0, so VIP users pay nothing unless an entry
         * passes vipRequiredScore itself; for example CHANGE_SIZE costs 1 for others and 0 for
         * VIP.
         */
        FeatureCategory.LocalFeatures -> 0
        /**
         * AI features default to charging VIP users the same as everyone else; because
         * requiredScore is declared before this parameter, an entry that overrides requiredScore
         * also changes this default.
         */
        FeatureCategory.AiFeatures -> requiredScore
    },
    val visibleInPcV1: Boolean = true,
    val batchSupported: Boolean = true,
    ) {
    // Product ids must lie in 1..99 for AI features and 100..9999 for local features, as
    // validateFeatures enforces, so a new entry must pick an id in its category's range that no
    // other entry uses.
    CHANGE_BG(
        productId = 122,
        code = "change_bg_lite",
        defaultCategory = FeatureCategory.LocalFeatures,
        visibleInPcV1 = false,
        batchSupported = false,
    ),
    MATTING(
        productId = 123,
        code = "matting_lite",
        defaultCategory = FeatureCategory.LocalFeatures,
        visibleInPcV1 = false,
        batchSupported = false,
    ),
    AI_CHANGE_BG(
        productId = 3,
        code = "hds",
        defaultCategory = FeatureCategory.AiFeatures,
        batchSupported = true,
    ),
    FIX_PHOTO(
        productId = 42,
        code = "quality_restore",
        defaultCategory = FeatureCategory.AiFeatures,
        batchSupported = false,
    ),
    TEXT_TO_IMAGE(
        productId = 31,
        code = "text_to_image",
        defaultCategory = FeatureCategory.AiFeatures,
        batchSupported = false,
    ),
    AI_IMAGE_EDIT(
        productId = 32,
        code = "ai_image_edit",
        defaultCategory = FeatureCategory.AiFeatures,
        batchSupported = false,
    ),
    PORTRAIT_RETOUCH(
        productId = 33,
        code = "portrait_retouch",
        defaultCategory = FeatureCategory.AiFeatures,
        batchSupported = false,
    ),
    SEMANTIC_MATTING(
        productId = 34,
        code = "semantic_matting",
        defaultCategory = FeatureCategory.AiFeatures,
        visibleInPcV1 = false,
        batchSupported = false,
    ),
    OLD_PHOTO_RESTORE(
        productId = 35,
        code = "old_photo_restore",
        defaultCategory = FeatureCategory.AiFeatures,
        batchSupported = false,
    ),
    REMOVE_WATERMARK(
        productId = 36,
        code = "remove_watermark",
        defaultCategory = FeatureCategory.AiFeatures,
        batchSupported = false,
    ),
    FACE_SWAP(
        productId = 37,
        code = "face_swap",
        defaultCategory = FeatureCategory.AiFeatures,
        batchSupported = false,
    ),
    HEAD_SWAP(
        productId = 41,
        code = "head_swap",
        defaultCategory = FeatureCategory.AiFeatures,
        batchSupported = false,
    ),
    OUTFIT_CHANGE(
        productId = 38,
        code = "outfit_change",
        defaultCategory = FeatureCategory.AiFeatures,
        batchSupported = false,
    ),
    HD_RESTORE(
        productId = 39,
        code = "hd_restore",
        defaultCategory = FeatureCategory.AiFeatures,
        batchSupported = false,
    ),
    ONE_CLICK_MATTING(
        productId = 40,
        code = "one_click_matting",
        defaultCategory = FeatureCategory.AiFeatures,
        visibleInPcV1 = false,
        batchSupported = true,
    ),
    CHANGE_SIZE(
        productId = 101,
        code = ImageFeatureOperation.ChangeSize.featureId,
        defaultCategory = FeatureCategory.LocalFeatures,
    ),
    MODIFY_RESOLUTION(
        productId = 103,
        code = ImageFeatureOperation.ModifyResolution.featureId,
        defaultCategory = FeatureCategory.LocalFeatures,
    ),
    MODIFY_PIXEL(
        productId = 104,
        code = ImageFeatureOperation.ModifyPixel.featureId,
        defaultCategory = FeatureCategory.LocalFeatures,
    ),
    CHANGE_DPI(
        productId = 105,
        code = ImageFeatureOperation.ChangeDpi.featureId,
        defaultCategory = FeatureCategory.LocalFeatures,
    ),
    CHANGE_FILENAME(
        productId = 106,
        code = ImageFeatureOperation.ChangeFilename.featureId,
        defaultCategory = FeatureCategory.LocalFeatures,
    ),
    FORMAT_CONVERT(
        productId = 107,
        code = ImageFeatureOperation.FormatConvert.featureId,
        defaultCategory = FeatureCategory.LocalFeatures,
    ),
    COMPRESSION(
        productId = 108,
        code = ImageFeatureOperation.Compression.featureId,
        defaultCategory = FeatureCategory.LocalFeatures,
    ),
    PHOTO_SHEET(
        productId = 109,
        code = ImageFeatureOperation.PhotoSheet.featureId,
        defaultCategory = FeatureCategory.LocalFeatures,
    ),
    IMAGE_PRINT(
        productId = 124,
        code = ImageFeatureOperation.ImagePrint.featureId,
        defaultCategory = FeatureCategory.LocalFeatures,
        requiredScore = 0,
    ),
    IMAGE_CROP(
        productId = 110,
        code = ImageFeatureOperation.ImageCrop.featureId,
        defaultCategory = FeatureCategory.LocalFeatures,
    ),
    CIRCLE_IMAGE(
        productId = 117,
        code = ImageFeatureOperation.CircleImage.featureId,
        defaultCategory = FeatureCategory.LocalFeatures,
    ),
    IMAGE_COLLAGE(
        productId = 112,
        code = ImageFeatureOperation.ImageCollage.featureId,
        defaultCategory = FeatureCategory.LocalFeatures,
    ),
    IMAGE_FILTER(
        productId = 115,
        code = ImageFeatureOperation.ImageFilter.featureId,
        defaultCategory = FeatureCategory.LocalFeatures,
    ),
    IMAGE_ADJUSTMENT(
        productId = 118,
        code = "image_adjustment",
        defaultCategory = FeatureCategory.LocalFeatures,
        visibleInPcV1 = false,
        batchSupported = false,
    ),
    IMAGE_COLOR_PICKER(
        productId = 125,
        code = "image_color_picker",
        defaultCategory = FeatureCategory.LocalFeatures,
        requiredScore = 0,
    ),
    TEXT_EXTRACT(
        productId = 126,
        code = ImageFeatureOperation.TextExtract.featureId,
        defaultCategory = FeatureCategory.LocalFeatures,
        requiredScore = 0,
    ),
    IMAGE_REPAIR(
        productId = 120,
        code = "image_repair",
        defaultCategory = FeatureCategory.LocalFeatures,
        visibleInPcV1 = false,
        batchSupported = false,
    ),
    REMOVE_WATERMARK_LITE(
        productId = 127,
        code = "remove_watermark_lite",
        defaultCategory = FeatureCategory.LocalFeatures,
        visibleInPcV1 = false,
        batchSupported = false,
    ),
    IMAGE_WATERMARK(
        productId = 116,
        code = ImageFeatureOperation.ImageWatermark.featureId,
        defaultCategory = FeatureCategory.LocalFeatures,
    ),
    GIF_MAKER(
        productId = 121,
        code = ImageFeatureOperation.GifMaker.featureId,
        defaultCategory = FeatureCategory.LocalFeatures,
    ),
    IMAGE_EDITOR(
        productId = 119,
        code = "image_editor",
        defaultCategory = FeatureCategory.LocalFeatures,
        requiredScore = 0,
        visibleInPcV1 = true,
        batchSupported = false,
    ),
    IMAGE_TO_PDF(
        productId = 113,
        code = ImageFeatureOperation.ImageToPdf.featureId,
        defaultCategory = FeatureCategory.LocalFeatures,
    ),
    PDF_TO_IMAGE(
        productId = 114,
        code = ImageFeatureOperation.PdfToImage.featureId,
        defaultCategory = FeatureCategory.LocalFeatures,
    ),
    EXIF_INFO(
        productId = 111,
        code = ImageFeatureOperation.ExifInfo.featureId,
        defaultCategory = FeatureCategory.LocalFeatures,
        requiredScore = 0,
    );

    // Depends only on defaultCategory; there are just two categories, so false means a local
    // feature.
    val isAiFeature: Boolean
        get() = defaultCategory == FeatureCategory.AiFeatures

    fun requiredScoreForVipState(isVip: Boolean): Int {
        // Example: FIX_PHOTO is AI with requiredScore 1, so both branches return 1; IMAGE_PRINT is
        // local with requiredScore 0, so both return 0.
        return if (isVip) vipRequiredScore else requiredScore
    }

    companion object {
        /**
         * entries lists the constants in declaration order, which is the order the validation
         * messages use.
         */
        private val features = entries
        /**
         * associateBy keeps the last entry for a repeated key, but validateFeatures rejects
         * repeated ids, so each id maps to exactly one feature.
         */
        private val featuresByProductId = features.associateBy { it.productId }
        /**
         * Keys are stored normalized, so lookups ignore case and surrounding whitespace; codes
         * taken from ImageFeatureOperation are normalized the same way.
         */
        private val featuresByCode = features.associateBy { it.code.normalizeCode() }
        /**
         * Older codes map to a product id rather than to a constant, and none of them may equal a
         * current normalized code, which the init block checks.
         */
        private val legacyCodeToProductId = mapOf(
            "change_bg" to CHANGE_BG.productId,
            "matting" to MATTING.productId,
            "ai_change_bg" to AI_CHANGE_BG.productId,
            "fix_photo" to FIX_PHOTO.productId,
            "change_size2" to CHANGE_SIZE.productId,
        )

        /**
         * Zero and negative ids become null before the map is consulted; for example 0 returns
         * null and 123 returns MATTING.
         */
        fun findByProductId(productId: Int): AppFeature? =
            productId
                .takeIf { it > 0 }
                ?.let(featuresByProductId::get)

        fun findByCode(code: String): AppFeature? {
            // The query is normalized exactly as the stored keys were, so " HDS " matches
            // AI_CHANGE_BG.
            val normalizedCode = code.normalizeCode()
            // Example: "Change_Size2" normalizes to "change_size2", which the init check
            // guarantees is not a current code, so it resolves through the older-code table to 101
            // and then to CHANGE_SIZE; an unknown code returns null.
            return featuresByCode[normalizedCode]
                ?: legacyCodeToProductId[normalizedCode]?.let(featuresByProductId::get)
        }

        /**
         * Runs after the property initializers above it, since companion initialization follows
         * textual order, so both maps and the older-code table already exist here.
         */
        init {
            validateFeatures(features)

            // Compares the older keys against the normalized current codes; the older keys are
            // written lowercase with no spaces, so they match their own normalized form.
            require(
                legacyCodeToProductId.keys.none { it in featuresByCode },
            ) { "AppFeature 历史 code 与当前 code 重复" }
        }

        private fun validateFeatures(features: List<AppFeature>) {
            // Collects every product id claimed by more than one entry so the message can name all
            // of them at once.
            val duplicateProductIds = features
                .groupBy { it.productId }
                .filterValues { it.size > 1 }
            // Example: an AI entry with id 122 or a local entry with id 42 would land in this
            // list.
            val outOfRangeProductIds = features.filter { feature ->
                when (feature.defaultCategory) {
                    FeatureCategory.AiFeatures -> feature.productId !in 1..99
                    FeatureCategory.LocalFeatures -> feature.productId !in 100..9999
                }
            }
            // Codes are grouped after normalization, so "Hds" and "hds" count as duplicates even
            // though the raw strings differ.
            val duplicateCodes = features
                .groupBy { it.code.normalizeCode() }
                .filterValues { it.size > 1 }
            // Checks the raw code; a blank code would normalize to an empty key in the lookup map.
            val blankCodes = features.filter { it.code.isBlank() }

            // All four problem lists are built before any check, but only the first failing
            // require throws, so later problems surface only once earlier ones are gone.
            require(duplicateProductIds.isEmpty()) {
                duplicateProductIds.entries
                    .joinToString(prefix = "AppFeature productId重复: ") {
                        "${it.key}=${it.value.joinToString { feature -> feature.name }}"
                    }
            }
            // The message lists each offending entry as name=productId.
            require(outOfRangeProductIds.isEmpty()) {
                outOfRangeProductIds
                    .joinToString(prefix = "AppFeature productId区间错误: ") { feature ->
                        "${feature.name}=${feature.productId}"
                    }
            }
            // The message shows the normalized code followed by every entry sharing it.
            require(duplicateCodes.isEmpty()) {
                duplicateCodes.entries
                    .joinToString(prefix = "AppFeature code重复: ") {
                        "${it.key}=${it.value.joinToString { feature -> feature.name }}"
                    }
            }
            require(blankCodes.isEmpty()) {
                blankCodes.joinToString(prefix = "AppFeature code为空: ") { it.name }
            }
        }

        /**
         * Used for both the stored keys and incoming queries; trimming happens before lowercasing,
         * and the order does not change the result.
         */
        private fun String.normalizeCode(): String =
            trim().lowercase()
    }
}
