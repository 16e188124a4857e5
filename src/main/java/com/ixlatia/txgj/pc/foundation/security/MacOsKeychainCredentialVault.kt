/*
 * Keeps one generic-password item in the macOS Keychain, identified by a fixed service and account
 * byte pair, with the encoded credentials as its password data. save looks the item up and deletes
 * any match before adding the new payload; read copies and decodes the stored bytes; clear deletes
 * the match. Status -25300 makes read return null and clear return without change. Payload copies
 * are zero-filled in finally blocks, and item references from lookups are released through
 * CFRelease.
 */
package com.ixlatia.txgj.pc.foundation.security

import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import com.ixlatia.txgj.pc.core.session.StoredCredentials
import java.nio.charset.StandardCharsets

/** Stores the session credentials as a generic password item in the macOS Keychain. */
internal class MacOsKeychainCredentialVault : CredentialVault {

    override fun save(credentials: StoredCredentials) {
        val payload = encodeSecurePayloadBytes(credentials)
        val existingItem = PointerByReference()
        try {
            // Null length and data pointers ask the lookup for the item reference only, not the
            // password bytes.
            val status = securityFramework.SecKeychainFindGenericPassword(
                /* keychainOrArray = */ null,
                /* serviceNameLength = */ KeychainServiceBytes.size,
                /* serviceName = */ KeychainServiceBytes,
                /* accountNameLength = */ KeychainAccountBytes.size,
                /* accountName = */ KeychainAccountBytes,
                /* passwordLength = */ null,
                /* passwordData = */ null,
                /* itemRef = */ existingItem,
            )
            when (status) {
                // errSecItemNotFound
                -25300 -> addPassword(payload)
                0 -> {
                    // A success status with no reference is turned into an exception, so neither
                    // the delete nor the add runs.
                    val oldItem = existingItem.value
                        ?: throw SecureCredentialStorageException("macOS 钥匙串未返回凭据项")
                    requireSecuritySuccess(securityFramework.SecKeychainItemDelete(oldItem), "删除旧 macOS 钥匙串凭据")
                    addPassword(payload)
                }

                else -> requireSecuritySuccess(status, "查找 macOS 钥匙串凭据")
            }
        } finally {
            // Runs on every path, including when the lookup, delete or add throws, so the encoded
            // credentials never stay in the array; the reference is released only if the lookup
            // set it.
            payload.fill(0)
            existingItem.value?.let { coreFoundation.CFRelease(it) }
        }
    }

    /**
     * A null itemRef means no reference comes back, so there is nothing here to release.
     */
    private fun addPassword(payload: ByteArray) {
        requireSecuritySuccess(
            status = securityFramework.SecKeychainAddGenericPassword(
                /* keychain = */ null,
                /* serviceNameLength = */ KeychainServiceBytes.size,
                /* serviceName = */ KeychainServiceBytes,
                /* accountNameLength = */ KeychainAccountBytes.size,
                /* accountName = */ KeychainAccountBytes,
                /* passwordLength = */ payload.size,
                /* passwordData = */ payload,
                /* itemRef = */ null,
            ),
            action = "写入 macOS 钥匙串",
        )
    }

    override fun read(): StoredCredentials? {
        val length = IntByReference()
        val buffer = PointerByReference()
        val status = securityFramework.SecKeychainFindGenericPassword(
            /* keychainOrArray = */ null,
            /* serviceNameLength = */ KeychainServiceBytes.size,
            /* serviceName = */ KeychainServiceBytes,
            /* accountNameLength = */ KeychainAccountBytes.size,
            /* accountName = */ KeychainAccountBytes,
            /* passwordLength = */ length,
            /* passwordData = */ buffer,
            /* itemRef = */ null,
        )
        // errSecItemNotFound
        if (status == -25300) {
            return null
        }
        requireSecuritySuccess(status, "读取 macOS 钥匙串")
        // From here the Keychain owns a native buffer that the finally block below must free.
        val data = buffer.value ?: throw SecureCredentialStorageException("macOS 钥匙串未返回凭据内容")
        var payload: ByteArray? = null
        return try {
            // For example, a count of 0 or 2,000,000 throws before any copy, while 1,048,576 is
            // accepted.
            val count = length.value
            // Payloads are limited to 1 MiB.
            if (count <= 0 || count > 1_048_576) {
                throw SecureCredentialStorageException("macOS 钥匙串中的登录凭据长度无效")
            }
            // Copies the native bytes into a JVM array so decoding works on heap memory and the
            // native buffer can be freed independently.
            payload = data.getByteArray(0, count)
            decodeSecurePayload(payload)
                ?: throw SecureCredentialStorageException("macOS 钥匙串中的登录凭据格式无效")
        } finally {
            // payload stays null when the length check throws, so only an actually copied array is
            // zeroed.
            payload?.fill(0)
            // Runs whether decoding succeeds, returns null or throws.
            requireSecuritySuccess(securityFramework.SecKeychainItemFreeContent(null, data), "释放 macOS 钥匙串凭据内存")
        }
    }

    override fun clear() {
        val item = PointerByReference()
        val findStatus = securityFramework.SecKeychainFindGenericPassword(
            /* keychainOrArray = */ null,
            /* serviceNameLength = */ KeychainServiceBytes.size,
            /* serviceName = */ KeychainServiceBytes,
            /* accountNameLength = */ KeychainAccountBytes.size,
            /* accountName = */ KeychainAccountBytes,
            /* passwordLength = */ null,
            /* passwordData = */ null,
            /* itemRef = */ item,
        )
        // errSecItemNotFound
        if (findStatus == -25300) return
        requireSecuritySuccess(findStatus, "查找待清理的 macOS 钥匙串凭据")
        val target = item.value ?: throw SecureCredentialStorageException("macOS 钥匙串未返回待清理凭据项")
        // The reference from the lookup is released in finally even when the delete status is a
        // failure.
        try {
            requireSecuritySuccess(securityFramework.SecKeychainItemDelete(target), "清理 macOS 钥匙串")
        } finally {
            coreFoundation.CFRelease(target)
        }
    }

    private companion object {
        /**
         * The same service and account bytes are used by save, read and clear, so all three
         * address the same Keychain item.
         */
        val KeychainServiceBytes: ByteArray =
            "com.ixlatia.txgj.pc.session".toByteArray(StandardCharsets.UTF_8)
        val KeychainAccountBytes: ByteArray =
            "current-user".toByteArray(StandardCharsets.UTF_8)
    }
}
