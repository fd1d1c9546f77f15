package com.pelbedex.shared.repository

/**
 * Generic wrapper for operation results
 */
sealed class Result<out T> {
    /**
     * Covariant out T lets Error, typed Result<Nothing>, stand in for any Result<T>.
     */
    data class Success<T>(val data: T) : Result<T>()
    data class Error(val message: String) : Result<Nothing>()
}
