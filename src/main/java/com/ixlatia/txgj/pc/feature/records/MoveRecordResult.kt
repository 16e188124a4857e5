/*
 * Renames a saved record file within its own folder and returns the new path, running every check
 * before the move on the IO dispatcher.
 */
package com.ixlatia.txgj.pc.feature.records

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

suspend fun moveRecordResult(
    source: Path,
    originals: List<Path>,
    target: Path,
): Path = withContext(Dispatchers.IO) {
    requireSavedRecordFile(source, originals)
    // A target such as a/b/x.png for source a/y.png fails here, because the parents differ.
    check(source.parent == target.parent) { "文件名不能包含路径" }
    // NOFOLLOW_LINKS makes even a dangling link with the target's name count as taken.
    check(!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) { "同名文件已存在，请换一个名称" }
    Files.move(source, target)
}
