/*
 * Declares a DrawableResource for each drawable file that the app ships, each reached as an
 * extension property on Res.drawable, so UI code can hand it to the Compose resource loaders. All
 * entries follow one pattern. The id is "drawable:" followed by the property name, and a single
 * ResourceItem points at the packaged file under
 * composeResources/renvirex.apps.pc.generated.resources/drawable. The file-level opt-in is needed
 * because the DrawableResource and ResourceItem constructors are marked InternalResourceApi, which
 * the compiler otherwise reports. Nothing is read from disk here; file bytes are loaded only when
 * a caller renders the resource.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package renvirex.apps.pc.generated.resources

import org.jetbrains.compose.resources.DrawableResource

/**
 * The lazy delegate builds the DrawableResource on first read and returns that same instance on
 * every later read. Kotlin's default lazy mode is synchronized, so concurrent first reads from
 * different threads still produce only one object.
 */
public val Res.drawable.ic_ai_change_bg: DrawableResource by lazy {
      // The empty qualifier set makes this single item match every locale, theme and density. The
      // offset and size of -1 tell the library to read the whole file rather than a byte range
      // inside a packed archive.
      DrawableResource("drawable:ic_ai_change_bg", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_ai_change_bg.xml", -1, -1),
      ))
    }

/**
 * The path is built as "composeResources/", then the package directory, then "/drawable/", then
 * the file name: here that gives .../drawable/ic_ai_image_edit.xml. If the file is renamed and
 * this string is not, the code still compiles, and the failure only shows up when the resource is
 * first loaded.
 */
public val Res.drawable.ic_ai_image_edit: DrawableResource by lazy {
      DrawableResource("drawable:ic_ai_image_edit", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_ai_image_edit.xml", -1, -1),
      ))
    }

/**
 * The .xml extension makes painterResource parse the file as a vector drawable rather than decode
 * it as a bitmap. This holds for every entry here except txgj_logo, whose path ends in .png.
 */
public val Res.drawable.ic_change_bg: DrawableResource by lazy {
      DrawableResource("drawable:ic_change_bg", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_change_bg.xml", -1, -1),
      ))
    }

/**
 * Only one ResourceItem exists in this set, so resource selection always returns it. To support a
 * density-specific or theme-specific file, add another ResourceItem with its qualifiers to this
 * same set, keeping the same id.
 */
public val Res.drawable.ic_change_dpi: DrawableResource by lazy {
      DrawableResource("drawable:ic_change_dpi", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_change_dpi.xml", -1, -1),
      ))
    }

public val Res.drawable.ic_change_filename: DrawableResource by lazy {
      DrawableResource("drawable:ic_change_filename", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_change_filename.xml", -1, -1),
      ))
    }

public val Res.drawable.ic_change_size: DrawableResource by lazy {
      DrawableResource("drawable:ic_change_size", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_change_size.xml", -1, -1),
      ))
    }

public val Res.drawable.ic_circle_image: DrawableResource by lazy {
      DrawableResource("drawable:ic_circle_image", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_circle_image.xml", -1, -1),
      ))
    }

/**
 * Each property has its own lazy holder, so an icon that is never read never gets its
 * DrawableResource built. Accessors that no screen uses cost nothing at run time beyond the
 * delegate itself.
 */
public val Res.drawable.ic_compression: DrawableResource by lazy {
      DrawableResource("drawable:ic_compression", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_compression.xml", -1, -1),
      ))
    }

public val Res.drawable.ic_exif_info: DrawableResource by lazy {
      DrawableResource("drawable:ic_exif_info", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_exif_info.xml", -1, -1),
      ))
    }

public val Res.drawable.ic_face_swap: DrawableResource by lazy {
      DrawableResource("drawable:ic_face_swap", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_face_swap.xml", -1, -1),
      ))
    }

public val Res.drawable.ic_fix_photo: DrawableResource by lazy {
      DrawableResource("drawable:ic_fix_photo", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_fix_photo.xml", -1, -1),
      ))
    }

/**
 * The id, property name and file name are all the same lowercase, underscore-separated name. That
 * form is a legal Kotlin identifier and a legal file name at once, so keep all three equal when
 * adding or renaming an entry.
 */
public val Res.drawable.ic_format_convert: DrawableResource by lazy {
      DrawableResource("drawable:ic_format_convert", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_format_convert.xml", -1, -1),
      ))
    }

public val Res.drawable.ic_gif_maker: DrawableResource by lazy {
      DrawableResource("drawable:ic_gif_maker", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_gif_maker.xml", -1, -1),
      ))
    }

public val Res.drawable.ic_hd_restore: DrawableResource by lazy {
      DrawableResource("drawable:ic_hd_restore", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_hd_restore.xml", -1, -1),
      ))
    }

public val Res.drawable.ic_head_swap: DrawableResource by lazy {
      DrawableResource("drawable:ic_head_swap", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_head_swap.xml", -1, -1),
      ))
    }

public val Res.drawable.ic_image_adjustment: DrawableResource by lazy {
      DrawableResource("drawable:ic_image_adjustment", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_image_adjustment.xml", -1, -1),
      ))
    }

public val Res.drawable.ic_image_collage: DrawableResource by lazy {
      DrawableResource("drawable:ic_image_collage", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_image_collage.xml", -1, -1),
      ))
    }

public val Res.drawable.ic_image_color_picker: DrawableResource by lazy {
      DrawableResource("drawable:ic_image_color_picker", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_image_color_picker.xml", -1, -1),
      ))
    }

/**
 * Equal ids in two entries would make two accessors describe the same resource. Each id here is
 * distinct, so keep any new name unique among the drawables.
 */
public val Res.drawable.ic_image_crop: DrawableResource by lazy {
      DrawableResource("drawable:ic_image_crop", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_image_crop.xml", -1, -1),
      ))
    }

public val Res.drawable.ic_image_editor: DrawableResource by lazy {
      DrawableResource("drawable:ic_image_editor", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_image_editor.xml", -1, -1),
      ))
    }

public val Res.drawable.ic_image_filter: DrawableResource by lazy {
      DrawableResource("drawable:ic_image_filter", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_image_filter.xml", -1, -1),
      ))
    }

public val Res.drawable.ic_image_print: DrawableResource by lazy {
      DrawableResource("drawable:ic_image_print", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_image_print.xml", -1, -1),
      ))
    }

public val Res.drawable.ic_image_repair: DrawableResource by lazy {
      DrawableResource("drawable:ic_image_repair", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_image_repair.xml", -1, -1),
      ))
    }

public val Res.drawable.ic_image_to_pdf: DrawableResource by lazy {
      DrawableResource("drawable:ic_image_to_pdf", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_image_to_pdf.xml", -1, -1),
      ))
    }

public val Res.drawable.ic_image_watermark: DrawableResource by lazy {
      DrawableResource("drawable:ic_image_watermark", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_image_watermark.xml", -1, -1),
      ))
    }

private val Res.drawable.ic_lock_aspect_ratio: DrawableResource by lazy {
      DrawableResource("drawable:ic_lock_aspect_ratio", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_lock_aspect_ratio.xml", -1, -1),
      ))
    }

/**
 * This entry, ic_one_click_matting and ic_semantic_matting are three separate resources with
 * separate ids and files. Changing one file does not affect the others.
 */
public val Res.drawable.ic_matting: DrawableResource by lazy {
      DrawableResource("drawable:ic_matting", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_matting.xml", -1, -1),
      ))
    }

public val Res.drawable.ic_modify_pixel: DrawableResource by lazy {
      DrawableResource("drawable:ic_modify_pixel", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_modify_pixel.xml", -1, -1),
      ))
    }

public val Res.drawable.ic_modify_resolution: DrawableResource by lazy {
      DrawableResource("drawable:ic_modify_resolution", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_modify_resolution.xml", -1, -1),
      ))
    }

public val Res.drawable.ic_old_photo_restore: DrawableResource by lazy {
      DrawableResource("drawable:ic_old_photo_restore", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_old_photo_restore.xml", -1, -1),
      ))
    }

public val Res.drawable.ic_one_click_matting: DrawableResource by lazy {
      DrawableResource("drawable:ic_one_click_matting", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_one_click_matting.xml", -1, -1),
      ))
    }

public val Res.drawable.ic_outfit_change: DrawableResource by lazy {
      DrawableResource("drawable:ic_outfit_change", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_outfit_change.xml", -1, -1),
      ))
    }

/**
 * The trailing comma inside setOf is legal Kotlin and changes nothing. New ResourceItem variants
 * can be appended after it without editing this line.
 */
public val Res.drawable.ic_pdf_to_image: DrawableResource by lazy {
      DrawableResource("drawable:ic_pdf_to_image", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_pdf_to_image.xml", -1, -1),
      ))
    }

public val Res.drawable.ic_photo_sheet: DrawableResource by lazy {
      DrawableResource("drawable:ic_photo_sheet", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_photo_sheet.xml", -1, -1),
      ))
    }

public val Res.drawable.ic_portrait_retouch: DrawableResource by lazy {
      DrawableResource("drawable:ic_portrait_retouch", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_portrait_retouch.xml", -1, -1),
      ))
    }

public val Res.drawable.ic_remove_watermark: DrawableResource by lazy {
      DrawableResource("drawable:ic_remove_watermark", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_remove_watermark.xml", -1, -1),
      ))
    }

public val Res.drawable.ic_semantic_matting: DrawableResource by lazy {
      DrawableResource("drawable:ic_semantic_matting", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_semantic_matting.xml", -1, -1),
      ))
    }

public val Res.drawable.ic_text_extract: DrawableResource by lazy {
      DrawableResource("drawable:ic_text_extract", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_text_extract.xml", -1, -1),
      ))
    }

public val Res.drawable.ic_text_to_image: DrawableResource by lazy {
      DrawableResource("drawable:ic_text_to_image", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_text_to_image.xml", -1, -1),
      ))
    }

/**
 * The constructor call has no side effects and does not check that the file exists. A wrong path
 * here surfaces as a missing-resource error at render time, not when the property is first read.
 */
public val Res.drawable.ic_unit_switch: DrawableResource by lazy {
      DrawableResource("drawable:ic_unit_switch", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/ic_unit_switch.xml", -1, -1),
      ))
    }

/**
 * txgj_logo is the only raster entry in this file. Its .png path makes the loader decode pixel
 * data into a bitmap, so unlike the .xml vectors it loses sharpness when drawn larger than its
 * stored pixel size.
 */
public val Res.drawable.txgj_logo: DrawableResource by lazy {
      // The path keeps the same package directory as the vector icons, so the .png must sit in the
      // same drawable folder to be found.
      DrawableResource("drawable:txgj_logo", setOf(org.jetbrains.compose.resources.ResourceItem( setOf(), "composeResources/renvirex.apps.pc.generated.resources/drawable/txgj_logo.png", -1, -1),
      ))
    }
