/*
 * Wraps java.nio file operations and java.awt.Desktop for the app's local file handling. The
 * file-changing methods throw their IOExceptions to the caller; the tree operations walk with
 * Files.walkFileTree; and open and reveal return a Result, so a missing file or an unsupported
 * action becomes a failure instead of an exception.
 */
package com.ixlatia.txgj.pc.foundation.platform

import java.awt.Desktop
import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes

/** 本地文件操作与系统文件管理器。 */
object DesktopFileManager {
    /** Moves source over target in one rename, so readers see the old or the new file, never a mix. */
    fun replaceFileAtomically(source: Path, target: Path) {
        // With ATOMIC_MOVE, Files.move throws AtomicMoveNotSupportedException when the rename
        // cannot be atomic, for example across file stores, so source must sit on the same file
        // store as target.
        Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

    /** Deletes a file or directory tree; symbolic links are removed themselves, never followed. */
    fun deleteTreeIfExists(path: Path) {
        // NOFOLLOW_LINKS makes a dangling symbolic link count as existing, so it is still deleted.
        if (Files.notExists(path, LinkOption.NOFOLLOW_LINKS)) return
        Files.walkFileTree(path, object : SimpleFileVisitor<Path>() {
            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                Files.deleteIfExists(file)
                return FileVisitResult.CONTINUE
            }

            override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
                // A directory that could not be fully listed is rethrown instead of being deleted.
                // Its files were already removed in visitFile, so the directory is empty by the
                // time deleteIfExists runs here.
                if (exc != null) throw exc
                Files.deleteIfExists(dir)
                return FileVisitResult.CONTINUE
            }
        })
    }

    fun copyDirectory(source: Path, target: Path) {
        // Without REPLACE_EXISTING, a file already present in target makes Files.copy throw
        // FileAlreadyExistsException. Directories that already exist are fine, because
        // createDirectories accepts them.
        Files.walkFileTree(source, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                // The first directory visited is source itself, whose relative path is empty, so
                // target gets created here.
                Files.createDirectories(target.resolve(source.relativize(dir).toString()))
                return FileVisitResult.CONTINUE
            }

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                // The relative path goes through toString so it can be resolved on target even
                // when target is on a different file system.
                Files.copy(file, target.resolve(source.relativize(file).toString()))
                return FileVisitResult.CONTINUE
            }
        })
    }

    /** Returns directory/fileName, or the first free "name_1.ext", "name_2.ext"… beside it. */
    fun nextAvailablePath(directory: Path, fileName: String): Path {
        val path = directory.resolve(fileName)
        if (Files.notExists(path, LinkOption.NOFOLLOW_LINKS)) return path
        // With lastIndexOf greater than 0, a leading dot counts as part of the stem. So
        // "photo.png" becomes "photo_1.png", "a.tar.gz" becomes "a.tar_1.gz", and ".env" becomes
        // ".env_1".
        val extensionStart = fileName.lastIndexOf('.')
        val stem = if (extensionStart > 0) fileName.substring(0, extensionStart) else fileName
        val extension = if (extensionStart > 0) fileName.substring(extensionStart) else ""
        var index = 1
        // Only existence is checked and nothing is created, so the index climbs until the first
        // name that is not taken.
        while (true) {
            val candidate = directory.resolve("${stem}_$index$extension")
            if (Files.notExists(candidate, LinkOption.NOFOLLOW_LINKS)) return candidate
            index += 1
        }
    }

    fun open(file: File): Result<Unit> = runCatching {
        require(file.exists()) { "文件不存在或已被移动" }
        requireDesktopAction(Desktop.Action.OPEN, "当前系统不支持打开文件").open(file)
    }

    /** Shows the file selected in the system file manager, or opens its folder where that is not possible. */
    fun reveal(file: File): Result<Unit> = runCatching {
        require(file.exists()) { "文件不存在或已被移动" }
        // Desktop.getDesktop throws on systems without desktop support, which is why the check
        // comes first.
        val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
        when {
            desktop?.isSupported(Desktop.Action.BROWSE_FILE_DIR) == true -> desktop.browseFileDirectory(file)
            // Used when browseFileDirectory is unavailable. The started process is not awaited, so
            // only a failure to launch it becomes a Result failure. On other systems the parent
            // folder is opened instead, and its failure is rethrown into this Result.
            DesktopPlatform.current == DesktopPlatform.MacOs ->
                ProcessBuilder("open", "-R", file.absolutePath).start()
            DesktopPlatform.current == DesktopPlatform.Windows ->
                ProcessBuilder("explorer", "/select,${file.absolutePath}").start()
            else -> open(file.absoluteFile.parentFile ?: file).getOrThrow()
        }
    }
}
