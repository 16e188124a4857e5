/*
 * Binds every AppFeature constant to one FeaturePresentation holding its Chinese display name,
 * tagline, description, drawable icon and keyword list, and exposes that binding through a lookup
 * and an extension property. The table is built once, when FeaturePresentationCatalog is first
 * touched. A completeness check runs right after the table is built, so a missing constant stops
 * initialization instead of surfacing later at some call site. Callers go through
 * AppFeature.presentation or FeaturePresentationCatalog.get. Both reach the same private map, and
 * neither can fail for any constant once initialization has succeeded, so adding an enum constant
 * requires adding an entry here in the same change.
 */
package com.ixlatia.txgj.pc.ui.feature

import com.ixlatia.txgj.pc.core.feature.AppFeature
import renvirex.apps.pc.generated.resources.Res
import renvirex.apps.pc.generated.resources.ic_ai_change_bg
import renvirex.apps.pc.generated.resources.ic_ai_image_edit
import renvirex.apps.pc.generated.resources.ic_change_bg
import renvirex.apps.pc.generated.resources.ic_change_dpi
import renvirex.apps.pc.generated.resources.ic_change_filename
import renvirex.apps.pc.generated.resources.ic_change_size
import renvirex.apps.pc.generated.resources.ic_circle_image
import renvirex.apps.pc.generated.resources.ic_compression
import renvirex.apps.pc.generated.resources.ic_exif_info
import renvirex.apps.pc.generated.resources.ic_face_swap
import renvirex.apps.pc.generated.resources.ic_fix_photo
import renvirex.apps.pc.generated.resources.ic_format_convert
import renvirex.apps.pc.generated.resources.ic_gif_maker
import renvirex.apps.pc.generated.resources.ic_hd_restore
import renvirex.apps.pc.generated.resources.ic_head_swap
import renvirex.apps.pc.generated.resources.ic_image_adjustment
import renvirex.apps.pc.generated.resources.ic_image_collage
import renvirex.apps.pc.generated.resources.ic_image_color_picker
import renvirex.apps.pc.generated.resources.ic_image_crop
import renvirex.apps.pc.generated.resources.ic_image_editor
import renvirex.apps.pc.generated.resources.ic_image_filter
import renvirex.apps.pc.generated.resources.ic_image_print
import renvirex.apps.pc.generated.resources.ic_image_repair
import renvirex.apps.pc.generated.resources.ic_image_to_pdf
import renvirex.apps.pc.generated.resources.ic_image_watermark
import renvirex.apps.pc.generated.resources.ic_matting
import renvirex.apps.pc.generated.resources.ic_modify_pixel
import renvirex.apps.pc.generated.resources.ic_modify_resolution
import renvirex.apps.pc.generated.resources.ic_old_photo_restore
import renvirex.apps.pc.generated.resources.ic_one_click_matting
import renvirex.apps.pc.generated.resources.ic_outfit_change
import renvirex.apps.pc.generated.resources.ic_pdf_to_image
import renvirex.apps.pc.generated.resources.ic_photo_sheet
import renvirex.apps.pc.generated.resources.ic_portrait_retouch
import renvirex.apps.pc.generated.resources.ic_remove_watermark
import renvirex.apps.pc.generated.resources.ic_semantic_matting
import renvirex.apps.pc.generated.resources.ic_text_extract
import renvirex.apps.pc.generated.resources.ic_text_to_image

/**
 * As a Kotlin object this is a single lazily initialized instance, so the map and its check are
 * built on first access to any member, not at application start. If the require below fails, that
 * first access throws ExceptionInInitializerError wrapping the IllegalArgumentException, and later
 * accesses on the JVM throw NoClassDefFoundError. The catalog is then unusable as a whole rather
 * than partly populated. The object is internal, but the public extension property at the bottom
 * reaches it indirectly.
 */
internal object FeaturePresentationCatalog {
    /**
     * mapOf keeps insertion order but gives no duplicate-key protection. If the same AppFeature
     * appeared twice, the later pair would silently replace the earlier one and the coverage check
     * would still pass, so a copy-pasted key hides the entry it overwrote; all 39 keys here are
     * distinct. Values may be shared: REMOVE_WATERMARK and REMOVE_WATERMARK_LITE use the same
     * ic_remove_watermark icon, and keywords such as 换底色 or 抠图 appear in several lists. Nothing in
     * this class treats an icon or keyword as a unique identifier.
     */
    private val presentations: Map<AppFeature, FeaturePresentation> = mapOf(
        AppFeature.CHANGE_BG to FeaturePresentation(
            displayName = "换底色·基础版",
            tagline = "本地替换证件照底色",
            description = "替换证件照或人像的纯色背景，适合背景干净的照片。",
            iconRes = Res.drawable.ic_change_bg,
            searchKeywords = listOf("换底色·基础版", "换底色", "背景", "换背景", "底色", "背景色", "人像", "本地", "基础版")
        ),
        AppFeature.MATTING to FeaturePresentation(
            displayName = "抠图·基础版",
            tagline = "抠出人像生成透明图片",
            description = "去除人像照片背景，导出透明图片，适合背景干净的照片。",
            iconRes = Res.drawable.ic_matting,
            searchKeywords = listOf("抠图·基础版", "抠图", "去背景", "去背", "背景移除", "人像", "本地", "基础版")
        ),
        AppFeature.AI_CHANGE_BG to FeaturePresentation(
            displayName = "换底色",
            tagline = "替换证件照或人像背景",
            description = "智能识别人像，替换为白色、蓝色、红色或自定义背景色。",
            iconRes = Res.drawable.ic_ai_change_bg,
            searchKeywords = listOf("换底色", "背景", "换背景", "底色", "背景色", "人像", "AI", "人工智能")
        ),
        AppFeature.FIX_PHOTO to FeaturePresentation(
            displayName = "画质增强",
            tagline = "放大图片，保留原图细节",
            description = "支持 2 倍、4 倍放大，保留原图内容，不额外生成细节。",
            iconRes = Res.drawable.ic_fix_photo,
            searchKeywords = listOf("画质修复", "修复", "清晰", "去模糊", "增强", "AI", "人工智能")
        ),
        AppFeature.TEXT_TO_IMAGE to FeaturePresentation(
            displayName = "文生图",
            tagline = "输入文字生成创意图片",
            description = "描述想要的画面，选择比例和尺寸，生成图片。",
            iconRes = Res.drawable.ic_text_to_image,
            searchKeywords = listOf("文生图", "文生图像", "AI绘画", "生成图片", "提示词", "AI")
        ),
        AppFeature.AI_IMAGE_EDIT to FeaturePresentation(
            displayName = "智能修图",
            tagline = "一句话描述修改图片",
            description = "描述修改要求，调整图片背景、画面元素或整体风格。",
            iconRes = Res.drawable.ic_ai_image_edit,
            searchKeywords = listOf(
                "AI修图", "智能修图", "智能编辑", "AI图编辑", "AI改图",
                "单图编辑", "风格迁移", "图像编辑", "AI"
            )
        ),
        AppFeature.PORTRAIT_RETOUCH to FeaturePresentation(
            displayName = "人像精修",
            tagline = "优化肤质与人像细节",
            description = "优化肤质、五官和画面细节，让人像更自然清晰。",
            iconRes = Res.drawable.ic_portrait_retouch,
            searchKeywords = listOf("人像精修", "精修", "人像", "美颜", "肤质", "AI")
        ),
        AppFeature.SEMANTIC_MATTING to FeaturePresentation(
            displayName = "语义抠图",
            tagline = "按文字描述抠出指定主体",
            description = "描述要保留的对象，从多主体图片中提取指定内容。",
            iconRes = Res.drawable.ic_semantic_matting,
            searchKeywords = listOf("语义抠图", "抠图", "指定对象", "多主体", "去背景", "AI")
        ),
        AppFeature.OLD_PHOTO_RESTORE to FeaturePresentation(
            displayName = "老照片修复",
            tagline = "修复旧照划痕与模糊",
            description = "修复老照片中的划痕、噪点和模糊，改善画面清晰度。",
            iconRes = Res.drawable.ic_old_photo_restore,
            searchKeywords = listOf("老照片修复", "旧照", "划痕", "修复", "AI")
        ),
        AppFeature.REMOVE_WATERMARK to FeaturePresentation(
            displayName = "去水印",
            tagline = "去除水印并修补画面",
            description = "去除图片水印并补全周围画面。请仅处理拥有相应使用权的图片。",
            iconRes = Res.drawable.ic_remove_watermark,
            searchKeywords = listOf("去水印", "水印", "去除水印", "AI")
        ),
        AppFeature.FACE_SWAP to FeaturePresentation(
            displayName = "换脸",
            tagline = "参考人脸替换人物面部",
            description = "选择人物照片和参考人脸图，替换目标人物面部。请确保拥有图片使用授权。",
            iconRes = Res.drawable.ic_face_swap,
            searchKeywords = listOf("换脸", "人脸", "参考脸", "AI")
        ),
        AppFeature.HEAD_SWAP to FeaturePresentation(
            displayName = "换头",
            tagline = "参考头部替换人物头部",
            description = "选择人物照片和头部参考图，替换目标人物头部。请确保拥有图片使用授权。",
            iconRes = Res.drawable.ic_head_swap,
            searchKeywords = listOf("换头", "头部", "参考图", "AI")
        ),
        AppFeature.OUTFIT_CHANGE to FeaturePresentation(
            displayName = "换装",
            tagline = "参考服装生成换装效果",
            description = "选择人物照片和服装参考图，生成穿搭效果。",
            iconRes = Res.drawable.ic_outfit_change,
            searchKeywords = listOf("换装", "服装", "衣服", "参考图", "AI")
        ),
        AppFeature.HD_RESTORE to FeaturePresentation(
            displayName = "高清修复",
            tagline = "补充细节，修复模糊照片",
            description = "适合严重模糊的图片，通过补充纹理与细节，改善画面清晰度。",
            iconRes = Res.drawable.ic_hd_restore,
            searchKeywords = listOf("高清修复", "清晰", "画质", "增强", "AI")
        ),
        AppFeature.ONE_CLICK_MATTING to FeaturePresentation(
            displayName = "一键抠图",
            tagline = "自动识别主体去除背景",
            description = "自动识别图片主体并去除背景，支持透明或白色背景。",
            iconRes = Res.drawable.ic_one_click_matting,
            searchKeywords = listOf("一键抠图", "抠图", "去背景", "透明背景", "AI")
        ),
        AppFeature.CHANGE_SIZE to FeaturePresentation(
            displayName = "改尺寸",
            tagline = "按证件照规格调整尺寸",
            description = "选择一寸、二寸等证件照规格，或自定义厘米、像素和 DPI。",
            iconRes = Res.drawable.ic_change_size,
            searchKeywords = listOf("改尺寸", "尺寸", "一寸", "二寸", "证件照", "自定义", "厘米", "像素", "DPI", "本地")
        ),
        AppFeature.MODIFY_RESOLUTION to FeaturePresentation(
            displayName = "改分辨率",
            tagline = "同时设置像素与 DPI",
            description = "设置图片宽高像素和 DPI，满足指定分辨率要求。",
            iconRes = Res.drawable.ic_modify_resolution,
            searchKeywords = listOf("分辨率", "改分辨率", "修改分辨率", "像素", "本地", "dpi")
        ),
        AppFeature.MODIFY_PIXEL to FeaturePresentation(
            displayName = "改像素",
            tagline = "按指定宽高像素输出",
            description = "设置目标宽高像素，输出指定尺寸的图片。",
            iconRes = Res.drawable.ic_modify_pixel,
            searchKeywords = listOf("像素", "改像素", "修改像素", "分辨率", "本地")
        ),
        AppFeature.CHANGE_DPI to FeaturePresentation(
            displayName = "改DPI",
            tagline = "设置图片打印 DPI",
            description = "修改图片 DPI，保留原有宽高像素。",
            iconRes = Res.drawable.ic_change_dpi,
            searchKeywords = listOf("DPI", "dpi", "打印", "分辨率", "打印分辨率", "本地")
        ),
        AppFeature.CHANGE_FILENAME to FeaturePresentation(
            displayName = "改文件名",
            tagline = "批量重命名图片文件",
            description = "设置图片文件名，保留原有图片内容、格式和后缀。",
            iconRes = Res.drawable.ic_change_filename,
            searchKeywords = listOf("文件名", "改文件名", "修改文件名", "重命名", "本地")
        ),
        AppFeature.FORMAT_CONVERT to FeaturePresentation(
            displayName = "格式转换",
            tagline = "JPG、PNG、WebP 格式互转",
            description = "将图片转换为 JPG、PNG 或 WebP，适配不同平台的格式要求。",
            iconRes = Res.drawable.ic_format_convert,
            searchKeywords = listOf("格式", "转换", "格式转换", "PNG", "JPG", "JPEG", "WEBP", "本地")
        ),
        AppFeature.COMPRESSION to FeaturePresentation(
            displayName = "图片压缩",
            tagline = "压缩图片满足上传要求",
            description = "调整质量和尺寸，减小图片体积，便于上传与分享。",
            iconRes = Res.drawable.ic_compression,
            searchKeywords = listOf("压缩", "图片压缩", "减小", "体积", "文件大小", "本地")
        ),
        AppFeature.PHOTO_SHEET to FeaturePresentation(
            displayName = "证件照排版",
            tagline = "证件照排版适配常用相纸",
            description = "将证件照排版到五寸、六寸或 A4 相纸，方便冲印。",
            iconRes = Res.drawable.ic_photo_sheet,
            searchKeywords = listOf("证件照", "排版", "五寸", "六寸", "A4", "相纸", "打印", "本地")
        ),
        AppFeature.IMAGE_PRINT to FeaturePresentation(
            displayName = "图片打印",
            tagline = "连接打印机打印图片",
            description = "选择图片，设置纸张和份数，通过系统打印面板完成打印。",
            iconRes = Res.drawable.ic_image_print,
            searchKeywords = listOf("图片打印", "打印", "打印机", "照片打印", "系统打印", "本地")
        ),
        AppFeature.IMAGE_CROP to FeaturePresentation(
            displayName = "图片裁剪",
            tagline = "自由或按比例裁剪图片",
            description = "自由裁剪或使用固定比例，保留需要的画面。",
            iconRes = Res.drawable.ic_image_crop,
            searchKeywords = listOf("裁剪", "图片裁剪", "切割", "裁切", "自由裁剪", "本地")
        ),
        AppFeature.CIRCLE_IMAGE to FeaturePresentation(
            displayName = "圆形图制作",
            tagline = "制作圆形头像与透明图片",
            description = "将图片裁成圆形，支持透明 PNG 或自定义底色。",
            iconRes = Res.drawable.ic_circle_image,
            searchKeywords = listOf("圆形图", "圆形裁剪", "透明PNG", "底色JPG", "头像", "本地")
        ),
        AppFeature.IMAGE_COLLAGE to FeaturePresentation(
            displayName = "图片拼图",
            tagline = "多张照片拼成长图或宫格",
            description = "将 2\u20139 张图片拼成长图或宫格，支持横向、纵向拼接。",
            iconRes = Res.drawable.ic_image_collage,
            searchKeywords = listOf("拼图", "图片拼图", "宫格", "九宫格", "长图", "拼接", "本地")
        ),
        AppFeature.IMAGE_FILTER to FeaturePresentation(
            displayName = "图片加滤镜",
            tagline = "预设滤镜与自定义调色",
            description = "套用清透、胶片等风格滤镜，或自定义亮度、对比度、饱和度和色温。",
            iconRes = Res.drawable.ic_image_filter,
            searchKeywords = listOf("图片加滤镜", "加滤镜", "滤镜", "清透", "奶油", "日系", "元气", "港风", "黑金", "冷白", "胶片", "调色", "本地")
        ),
        AppFeature.IMAGE_ADJUSTMENT to FeaturePresentation(
            displayName = "图片调节",
            tagline = "调节亮度、色彩与锐度",
            description = "调整亮度、对比度、饱和度、色温、色调和锐度。",
            iconRes = Res.drawable.ic_image_adjustment,
            searchKeywords = listOf("图片调节", "调节", "调色", "亮度", "对比度", "饱和度", "色温", "色调", "RGB", "锐度", "本地")
        ),
        AppFeature.IMAGE_COLOR_PICKER to FeaturePresentation(
            displayName = "图片取色",
            tagline = "选取图片颜色并复制色值",
            description = "点选图片任意位置，查看并复制 HEX、RGB 色值。",
            iconRes = Res.drawable.ic_image_color_picker,
            searchKeywords = listOf("图片取色", "取色", "颜色", "色值", "HEX", "RGB", "本地")
        ),
        AppFeature.TEXT_EXTRACT to FeaturePresentation(
            displayName = "文字提取",
            tagline = "识别图片文字并复制",
            description = "识别截图或照片中的文字，支持编辑、复制和保存，图片无需上传。",
            iconRes = Res.drawable.ic_text_extract,
            searchKeywords = listOf("文字提取", "图片转文字", "OCR", "识别文字", "扫描", "截图文字", "本地")
        ),
        AppFeature.IMAGE_REPAIR to FeaturePresentation(
            displayName = "画质修复·基础版",
            tagline = "提升图片清晰度与细节",
            description = "增强图片细节，改善画面清晰度。",
            iconRes = Res.drawable.ic_image_repair,
            searchKeywords = listOf(
                "图片修复", "画质修复", "清晰", "增强", "超分", "本地", "AI"
            )
        ),
        AppFeature.REMOVE_WATERMARK_LITE to FeaturePresentation(
            displayName = "去水印·基础版",
            tagline = "涂抹水印快速修补",
            description = "涂抹水印区域并修补画面，适合简单背景和小面积水印。",
            iconRes = Res.drawable.ic_remove_watermark,
            searchKeywords = listOf(
                "去水印·基础版", "去水印", "水印", "涂抹", "本地", "基础版"
            )
        ),
        AppFeature.IMAGE_WATERMARK to FeaturePresentation(
            displayName = "图片加水印",
            tagline = "添加文字或图片水印",
            description = "为图片添加文字或图片水印，支持位置、透明度和样式设置。",
            iconRes = Res.drawable.ic_image_watermark,
            searchKeywords = listOf(
                "图片加水印", "加水印", "水印", "文字水印", "图片水印", "平铺水印", "版权", "本地"
            )
        ),
        AppFeature.GIF_MAKER to FeaturePresentation(
            displayName = "GIF制作",
            tagline = "图片或视频制作 GIF",
            description = "将多张图片或视频片段制作成 GIF，调整尺寸、帧率和播放方式。",
            iconRes = Res.drawable.ic_gif_maker,
            searchKeywords = listOf("GIF制作", "GIF", "动图", "图片转GIF", "视频转GIF", "表情包", "本地")
        ),
        AppFeature.IMAGE_EDITOR to FeaturePresentation(
            displayName = "图片编辑",
            tagline = "简易 Photoshop 版",
            description = "集修图、画笔、文字和图层编辑于一体，支持多图编辑与 PSD 文件打开、保存。",
            iconRes = Res.drawable.ic_image_editor,
            searchKeywords = listOf(
                "图片编辑", "Photoshop", "PS", "编辑", "涂鸦", "画笔", "橡皮", "文字", "图层", "PSD", "多图", "免费", "撤销", "重做", "本地"
            )
        ),
        AppFeature.IMAGE_TO_PDF to FeaturePresentation(
            displayName = "图片转PDF",
            tagline = "多张图片合成 PDF",
            description = "将多张图片按顺序合成为 PDF，方便整理文档与扫描件。",
            iconRes = Res.drawable.ic_image_to_pdf,
            searchKeywords = listOf("图片转PDF", "PDF", "pdf", "转PDF", "图片合并", "扫描件", "本地")
        ),
        AppFeature.PDF_TO_IMAGE to FeaturePresentation(
            displayName = "PDF转图片",
            tagline = "将 PDF 页面导出为图片",
            description = "将 PDF 页面导出为 JPG 或 PNG，支持批量保存。",
            iconRes = Res.drawable.ic_pdf_to_image,
            searchKeywords = listOf("PDF转图片", "pdf转图片", "PDF", "转图片", "PDF拆页", "本地")
        ),
        AppFeature.EXIF_INFO to FeaturePresentation(
            displayName = "图片元信息",
            tagline = "查看图片参数与拍摄信息",
            description = "查看图片尺寸、格式、文件大小、拍摄时间、相机参数和 EXIF 信息。",
            iconRes = Res.drawable.ic_exif_info,
            searchKeywords = listOf("元信息", "EXIF", "信息", "详情", "图片信息", "本地")
        )
    ).also { catalog ->
        // Every AppFeature must have a presentation entry.
        val missingFeatures = AppFeature.entries.filterNot(catalog::containsKey)
        // This runs inside also, after the whole map exists and before it is stored in
        // presentations, so the property is never seen unchecked. AppFeature.entries lists the
        // constants in declaration order, and filterNot keeps the ones the map lacks, so
        // missingFeatures is empty exactly when coverage is complete. The check tests presence
        // only. It cannot tell whether an entry's text or icon belongs to its key, so a swapped
        // icon or description still passes.
        require(missingFeatures.isEmpty()) {
            // The message lambda runs only on failure. joinToString writes its prefix once, then
            // the missing names joined with the default ", " separator in the enum's declaration
            // order. For two missing constants X and Y declared in that order, the message is the
            // prefix followed by "X, Y". The enum name is used rather than display text because a
            // missing constant has no presentation to read from.
            missingFeatures.joinToString(
                prefix = "功能展示目录必须完整覆盖 AppFeature，缺少：",
            ) { it.name }
        }
    }

    /**
     * Returns the one FeaturePresentation stored for feature. get builds nothing, so repeated
     * calls hand back that same instance and not a copy, and two lookups of the same feature are
     * equal under both == and ===. Because FeaturePresentation is a data class, == between
     * different features compares field values. This is the only non-private member, so it is the
     * single path into the map.
     */
    fun get(feature: AppFeature): FeaturePresentation {
        // getValue throws NoSuchElementException for an absent key. The initializer's require has
        // already proved that every AppFeature is present before this method can run, so the call
        // returns normally for any constant, and the non-null result needs no fallback value.
        return presentations.getValue(feature)
    }
}

/**
 * This public extension lets callers write feature.presentation. It has no backing field and
 * delegates to FeaturePresentationCatalog.get on every read, which costs one map lookup. The first
 * read anywhere triggers the catalog's initialization and its coverage check, so a failure from a
 * missing entry surfaces at that first read. Because the object itself is internal, this getter
 * gives code outside the module a route to the presentations.
 */
val AppFeature.presentation: FeaturePresentation
    get() = FeaturePresentationCatalog.get(this)
