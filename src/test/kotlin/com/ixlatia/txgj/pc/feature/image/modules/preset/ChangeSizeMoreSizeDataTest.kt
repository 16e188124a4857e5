/*
 * Checks how ChangeSizeMoreSizeDataSource loads more_photo_size.json: the shipped file's
 * categories, popular sizes and search, and the fallback to the common presets whenever a file
 * breaks a rule. loadWith swaps the thread's context class loader so that load finds a chosen file
 * in place of the shipped one.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import java.net.URLClassLoader
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

/** more_photo_size.json as the 更多场景 dialog loads it, and the rules that reject a bad file. */
class ChangeSizeMoreSizeDataTest {
    @TempDir
    lateinit var dir: Path

    private val fallbackCategories = listOf("全部", "热门", "寸照")

    @Test
    fun `the shipped sizes load with their categories and popular names`() {
        val data = ChangeSizeMoreSizeDataSource.load()
        assertEquals(listOf("全部", "热门", "寸照", "证件照"), data.categories)
        assertEquals(listOf("一寸", "二寸", "小一寸", "身份证"), data.filteredSizes("热门", "").map { it.name })
        val oneInch = data.filteredSizes("寸照", "").first { it.name == "一寸" }
        assertEquals(listOf(295, 413, 300), listOf(oneInch.widthPx, oneInch.heightPx, oneInch.dpi))
        assertEquals("2.5 x 3.5 cm / 300 dpi", oneInch.description)
        // A query searches every category, whatever category is open.
        assertEquals(listOf("一寸", "二寸", "小二寸"), data.filteredSizes("证件照", " 413 ").map { it.name })
    }

    @Test
    fun `a file breaking a rule falls back to the common sizes`() {
        fun item(name: String) = """{"name":"$name","widthPx":295,"heightPx":413,"widthCm":2.5,"heightCm":3.5,"dpi":300}"""
        // The cases are a category named 热门, a popular name 二寸 with no such item, 一寸 listed in two
        // categories, a width of 0, an empty category list, and an empty file.
        val broken = listOf(
            """{"categories":[{"name":"热门","items":[${item("一寸")}]}],"popularSizeNames":[]}""",
            """{"categories":[{"name":"寸照","items":[${item("一寸")}]}],"popularSizeNames":["二寸"]}""",
            """{"categories":[{"name":"寸照","items":[${item("一寸")}]},{"name":"证件","items":[${item("一寸")}]}],"popularSizeNames":[]}""",
            """{"categories":[{"name":"寸照","items":[${item("一寸").replace("295", "0")}]}],"popularSizeNames":[]}""",
            """{"categories":[]}""",
            "",
        )
        broken.forEachIndexed { index, json ->
            val data = loadWith(json, dir.resolve("case$index"))
            assertEquals(fallbackCategories, data.categories, json)
            // The fallback categories are 全部, 热门 and 寸照, and its popular list is the common
            // presets' titles, in order.
            assertEquals(changeSizeCommonPresets.map { it.title }, data.filteredSizes("热门", "").map { it.name }, json)
        }
        // The same item with a matching popular name loads, so each failure above comes from the
        // one rule that case breaks.
        val valid = loadWith("""{"categories":[{"name":"寸照","items":[${item("一寸")}]}],"popularSizeNames":["一寸"]}""", dir.resolve("valid"))
        assertEquals(listOf("一寸"), valid.filteredSizes("全部", "").map { it.name })
    }

    private fun loadWith(json: String, root: Path): ChangeSizeMoreSizeData {
        root.createDirectories().resolve("more_photo_size.json").writeText(json)
        val thread = Thread.currentThread()
        val previous = thread.contextClassLoader
        // With a null parent, resources resolve from root and not from the test classpath, so the
        // shipped file is not found.
        URLClassLoader(arrayOf(root.toUri().toURL()), null).use { loader ->
            thread.contextClassLoader = loader
            try {
                return ChangeSizeMoreSizeDataSource.load()
            } finally {
                // The previous loader is restored even if load throws, so later tests see the
                // normal classpath.
                thread.contextClassLoader = previous
            }
        }
    }
}
