/*
 * Encrypts credentials with Windows DPAPI by piping them through the system PowerShell and keeps
 * the Base64 ciphertext in the given Preferences. Saving stages the ciphertext under a pending
 * key, flushes it, decrypts it back to compare, then moves the same ciphertext to the committed
 * key and verifies again through read. Both protect and unprotect build a fixed command for
 * powershell.exe under the system root and pass data only over standard input.
 */
package com.ixlatia.txgj.pc.foundation.security

import com.ixlatia.txgj.pc.core.session.StoredCredentials
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.prefs.BackingStoreException
import java.util.prefs.Preferences

/**
 * 使用 Windows Data Protection API（当前用户范围）保存凭据。
 *
 * 凭据通过标准输入传给 PowerShell，不进入命令参数；同一 Windows 用户会话中的其他进程
 * 仍可作为当前用户通过 DPAPI 解密。
 */
internal class WindowsDpapiCredentialVault(private val preferences: Preferences) : CredentialVault {
    override fun save(credentials: StoredCredentials) {
        val encryptedCredentials = protect(credentials)
        preferences.put("credentials_dpapi_pending_v1", encryptedCredentials)
        preferences.flush()
        // Reads the value back from Preferences rather than reusing the in-memory string, so the
        // stored value and DPAPI decryption are both checked against the original credentials.
        val pendingCredentials = preferences.get("credentials_dpapi_pending_v1", null)
            ?.let(::unprotect)
        if (pendingCredentials != credentials) {
            throw SecureCredentialStorageException("Windows DPAPI 暂存凭据校验失败")
        }

        // Commits the ciphertext that was just verified instead of encrypting again.
        preferences.put("credentials_dpapi_v1", encryptedCredentials)
        preferences.remove("credentials_dpapi_pending_v1")
        preferences.flush()
        // Decrypts the committed key once more, so an overwrite or failed flush shows up as an
        // exception rather than a silent mismatch.
        if (read() != credentials) {
            throw SecureCredentialStorageException("Windows DPAPI 凭据提交后校验失败")
        }
    }

    /**
     * A missing or blank committed value means no credentials; a value that cannot be decoded
     * throws instead of returning null.
     */
    override fun read(): StoredCredentials? {
        val encrypted = preferences.get("credentials_dpapi_v1", null)
            ?.takeIf(String::isNotBlank)
            ?: return null
        return unprotect(encrypted)
    }

    @Throws(BackingStoreException::class)
    override fun clear() {
        // Also drops the pending key, so no staged ciphertext is left behind; flush may throw
        // BackingStoreException.
        preferences.remove("credentials_dpapi_pending_v1")
        preferences.remove("credentials_dpapi_v1")
        preferences.flush()
    }

    private fun protect(credentials: StoredCredentials): String {
        val result = runNativeCommand(
            command = powerShellCommand(ProtectScript),
            standardInput = credentials.encodeSecurePayload()
        )
        result.requireSuccess("使用 Windows DPAPI 保护登录凭据")
        // Output is trimmed, and an empty result counts as a failure.
        return result.standardOutput.trim().takeIf(String::isNotEmpty)
            ?: throw SecureCredentialStorageException("Windows DPAPI 未返回加密凭据")
    }

    private fun unprotect(encryptedCredentials: String): StoredCredentials {
        val result = runNativeCommand(
            command = powerShellCommand(UnprotectScript),
            standardInput = encryptedCredentials
        )
        result.requireSuccess("使用 Windows DPAPI 读取登录凭据")
        return decodeSecurePayload(result.standardOutput)
            ?: throw SecureCredentialStorageException("Windows DPAPI 登录凭据格式无效")
    }

    private fun powerShellCommand(script: String): List<String> = listOf(
        windowsPowerShellExecutable(),
        "-NoLogo",
        "-NoProfile",
        "-NonInteractive",
        "-Command",
        script
    )

    /**
     * Uses SystemRoot, then WINDIR, instead of a PATH lookup; for example, SystemRoot=C:\Windows
     * gives C:\Windows\System32\WindowsPowerShell\v1.0\powershell.exe.
     */
    private fun windowsPowerShellExecutable(): String {
        val systemRoot = System.getenv("SystemRoot")?.trim()?.takeIf(String::isNotEmpty)
            ?: System.getenv("WINDIR")?.trim()?.takeIf(String::isNotEmpty)
            ?: throw SecureCredentialStorageException("无法确定 Windows 系统目录")
        val executable = try {
            Path.of(systemRoot)
                .resolve("System32")
                .resolve("WindowsPowerShell")
                .resolve("v1.0")
                .resolve("powershell.exe")
                .toAbsolutePath()
                .normalize()
        } catch (error: Exception) {
            throw SecureCredentialStorageException("Windows PowerShell 路径无效", error)
        }
        // NOFOLLOW_LINKS means a symbolic link at that path is rejected rather than followed.
        if (!Files.isRegularFile(executable, LinkOption.NOFOLLOW_LINKS)) {
            throw SecureCredentialStorageException("Windows 系统 PowerShell 不可用")
        }
        return executable.toString()
    }

    private companion object {
        /**
         * Reads all of standard input, encodes it as UTF-8, protects it for the current user with
         * no extra entropy, and writes Base64 with no trailing newline.
         */
        val ProtectScript = """
            ${'$'}ErrorActionPreference = 'Stop'
            Add-Type -AssemblyName System.Security
            ${'$'}plain = [Console]::In.ReadToEnd()
            ${'$'}bytes = [Text.Encoding]::UTF8.GetBytes(${'$'}plain)
            ${'$'}protected = [System.Security.Cryptography.ProtectedData]::Protect(
                ${'$'}bytes,
                ${'$'}null,
                [System.Security.Cryptography.DataProtectionScope]::CurrentUser
            )
            [Console]::Out.Write([Convert]::ToBase64String(${'$'}protected))
        """.trimIndent()

        /**
         * Reverses ProtectScript; Write adds no newline, so the decoded payload comes back
         * unchanged.
         */
        val UnprotectScript = """
            ${'$'}ErrorActionPreference = 'Stop'
            Add-Type -AssemblyName System.Security
            ${'$'}encoded = [Console]::In.ReadToEnd().Trim()
            ${'$'}protected = [Convert]::FromBase64String(${'$'}encoded)
            ${'$'}bytes = [System.Security.Cryptography.ProtectedData]::Unprotect(
                ${'$'}protected,
                ${'$'}null,
                [System.Security.Cryptography.DataProtectionScope]::CurrentUser
            )
            [Console]::Out.Write([Text.Encoding]::UTF8.GetString(${'$'}bytes))
        """.trimIndent()
    }
}
