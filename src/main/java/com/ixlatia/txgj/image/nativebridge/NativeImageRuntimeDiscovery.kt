/*
 * Finds the native image library and the command-line executable on disk. Lookup is a lazy,
 * ordered sequence of candidate paths: the packaged application resources directory first, then
 * build outputs under every ancestor directory that looks like the repository root. existingFile
 * walks such a sequence and stops at the first regular file, so later candidates are never touched
 * once one matches. configuredPath reads an optional path from the two environment variables
 * exposed here. Operating system and CPU are read from system properties on each call, and they
 * choose both the file names and the build folder names.
 */
package com.ixlatia.txgj.image.nativebridge

import java.nio.file.Files
import java.nio.file.Path

internal object NativeImageRuntimeDiscovery {
    /**
     * Names of environment variables whose values configuredPath can read as a path to the library
     * or to the CLI executable.
     */
    const val LibraryEnvironmentVariable: String = "TXGJ_IMAGE_NATIVE_LIBRARY"
    const val CliEnvironmentVariable: String = "TXGJ_IMAGE_NATIVE_CLI"

    /**
     * Compared against the lowercased os.arch value, so "AArch64" also matches.
     */
    private val Arm64ArchitectureNames = setOf("aarch64", "arm64")
    private const val ComposeApplicationResourcesDirectoryProperty =
        "compose.application.resources.dir"

    /**
     * Trims whitespace and then surrounding double quotes, so `  "C:\x\a.dll" ` becomes
     * C:\x\a.dll. An unset or blank value gives null, and so does text that Path.of rejects,
     * instead of an exception. The file is not checked for existence.
     */
    fun configuredPath(environmentVariable: String): Path? {
        val rawValue = System.getenv(environmentVariable)
            ?.trim()
            ?.trim('"')
            ?.takeIf { it.isNotBlank() }
            ?: return null
        return runCatching { Path.of(rawValue) }.getOrNull()
    }

    /**
     * Normalizes each candidate and drops repeats, so one file reached from two roots is checked
     * only once. It returns the first regular file in sequence order, skipping directories and
     * missing paths, and returns null for an empty or fully missing sequence.
     */
    fun existingFile(paths: Sequence<Path>): Path? {
        return paths
            .map { it.toAbsolutePath().normalize() }
            .distinctBy { it.toAbsolutePath().toString() }
            .firstOrNull(Files::isRegularFile)
    }

    /**
     * Order is packaged resources, then, for each project root, the preset build directories,
     * Release, Debug, the bare build folder, and finally the prebuilt copy under
     * native/<platform>/.
     */
    fun libraryCandidates(): Sequence<Path> {
        val nativeLibraryFileName = libraryFileName()
        return packagedRuntimeCandidates(nativeLibraryFileName) +
            projectRoots().flatMap { root ->
                nativeBuildCandidates(root, nativeLibraryFileName) +
                    sequenceOf(
                        root.resolve(
                            "packages/txgj-image-native/native/" +
                                "${platformResourceDirectory()}/" +
                                nativeLibraryFileName,
                        ),
                    )
            }
    }

    /**
     * Same search as for the library, but with no prebuilt fallback under the native package
     * folder.
     */
    fun cliCandidates(): Sequence<Path> {
        val nativeCliFileName = cliFileName()
        return packagedRuntimeCandidates(nativeCliFileName) +
            projectRoots().flatMap { root ->
                nativeBuildCandidates(root, nativeCliFileName)
            }
    }

    /**
     * The native subfolder is tried before the resources directory itself. When the property is
     * unset, nothing is yielded.
     */
    private fun packagedRuntimeCandidates(fileName: String): Sequence<Path> {
        val resourcesDirectory = packagedResourcesDirectory() ?: return emptySequence()
        return sequenceOf(
            resourcesDirectory.resolve("native").resolve(fileName),
            resourcesDirectory.resolve(fileName),
        )
    }

    private fun packagedResourcesDirectory(): Path? {
        val rawValue = System.getProperty(ComposeApplicationResourcesDirectoryProperty)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: return null
        return runCatching { Path.of(rawValue) }.getOrNull()
    }

    /**
     * Preset-named folders come first, then generic Release and Debug folders, then the build
     * folder itself.
     */
    private fun nativeBuildCandidates(root: Path, fileName: String): Sequence<Path> {
        val nativeBuildRoot = root.resolve("packages/txgj-image-native/build/native")
        return presetBuildDirectories(nativeBuildRoot).map { it.resolve(fileName) } +
            sequenceOf(
                nativeBuildRoot.resolve("Release").resolve(fileName),
                nativeBuildRoot.resolve("Debug").resolve(fileName),
                nativeBuildRoot.resolve(fileName),
            )
    }

    // Walks up from the working directories to find the repository root containing the native package.
    private fun projectRoots(): Sequence<Path> {
        // Both starting points usually name the same directory, and distinctBy keeps each ancestor
        // once. Every ancestor up to the filesystem root is tested, so nested matches can yield
        // several roots, nearest first.
        return sequenceOf(
            Path.of("").toAbsolutePath(),
            Path.of(System.getProperty("user.dir", ".")).toAbsolutePath(),
        )
            .flatMap { start -> pathAndParents(start) }
            .distinctBy { it.toAbsolutePath().toString() }
            .filter { candidate ->
                Files.isRegularFile(candidate.resolve("settings.gradle.kts")) &&
                    Files.isDirectory(candidate.resolve("packages/txgj-image-native"))
            }
    }

    /**
     * Stops when parent becomes null at the filesystem root. For example, /a/b yields /a/b, /a and
     * /.
     */
    internal fun pathAndParents(start: Path): Sequence<Path> {
        return generateSequence(start.toAbsolutePath().normalize()) { current ->
            current.parent
        }
    }

    /**
     * Any os.name that matches neither Windows nor mac falls through to the .so name.
     */
    private fun libraryFileName(): String {
        return when {
            isWindows() -> "txgj-image-native.dll"
            isMac() -> "libtxgj-image-native.dylib"
            else -> "libtxgj-image-native.so"
        }
    }

    private fun cliFileName(): String {
        return if (isWindows()) "txgj-image-native-cli.exe" else "txgj-image-native-cli"
    }

    /**
     * Windows presets nest a configuration folder inside the preset folder. On mac, only the
     * release preset depends on the CPU, and the generic macos-release and macos-debug folders
     * come after it.
     */
    private fun presetBuildDirectories(nativeBuildRoot: Path): Sequence<Path> {
        return when {
            isWindows() -> sequenceOf(
                nativeBuildRoot.resolve("windows-msvc-release").resolve("Release"),
                nativeBuildRoot.resolve("windows-msvc-debug").resolve("Debug"),
            )

            isMac() -> sequenceOf(
                nativeBuildRoot.resolve(
                    if (isArm64()) {
                        "macos-arm64-release"
                    } else {
                        "macos-x64-release"
                    },
                ),
                nativeBuildRoot.resolve("macos-release"),
                nativeBuildRoot.resolve("macos-debug"),
            )

            else -> sequenceOf(
                nativeBuildRoot.resolve("linux-release"),
                nativeBuildRoot.resolve("linux-debug"),
            )
        }
    }

    /**
     * Windows and Linux always map to x64, whatever os.arch says.
     */
    private fun platformResourceDirectory(): String {
        return when {
            isWindows() -> "windows-x64"
            isMac() && isArm64() -> "macos-arm64"
            isMac() -> "macos-x64"
            else -> "linux-x64"
        }
    }

    /**
     * A missing os.name becomes an empty string and counts as not Windows. The same holds for
     * isMac.
     */
    private fun isWindows(): Boolean {
        return System.getProperty("os.name")
            .orEmpty()
            .contains("windows", ignoreCase = true)
    }

    private fun isMac(): Boolean {
        return System.getProperty("os.name")
            .orEmpty()
            .contains("mac", ignoreCase = true)
    }

    /**
     * An unknown or missing architecture gives false, which selects the x64 names.
     */
    private fun isArm64(): Boolean {
        return System.getProperty("os.arch")
            .orEmpty()
            .lowercase() in Arm64ArchitectureNames
    }
}
