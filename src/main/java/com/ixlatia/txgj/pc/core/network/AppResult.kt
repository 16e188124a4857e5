/*
 * Sealed outcome of a gateway call: Success holds data, Error holds a numeric code and message,
 * and the helpers read or transform either case.
 */
package com.ixlatia.txgj.pc.core.network

sealed interface AppResult<out T> {
    data class Success<T>(val data: T) : AppResult<T>
    data class Error(
        val code: Int,
        val message: String
    ) : AppResult<Nothing>

    /**
     * Blank error messages get a fixed fallback text; Success yields an empty string.
     */
    fun errorMessage(): String = when (this) {
        is Error -> message.ifBlank { "请求失败" }
        is Success -> ""
    }

    /**
     * Maps the data of a Success; an Error passes through unchanged.
     */
    fun <R> mapSuccess(transform: (T) -> R): AppResult<R> = when (this) {
        is Success -> Success(transform(data))
        is Error -> this
    }

    /**
     * Only an Error with code 4003 counts as an auth error.
     */
    val isAuthError: Boolean
        get() = this is Error && code == 4003

    companion object
}
