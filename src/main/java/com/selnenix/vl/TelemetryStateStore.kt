/*
 * Declares typed get and put pairs for string, boolean and long values.
 */
package com.selnenix.vl

/**
 * Минимальное key-value хранилище состояния телеметрии.
 */
interface TelemetryStateStore {
    fun getString(key: String): String?
    fun putString(key: String, value: String?)
    /**
     * Unlike getString, which may return null, boolean and long reads take a caller-supplied
     * fallback.
     */
    fun getBoolean(key: String, fallback: Boolean): Boolean
    fun putBoolean(key: String, value: Boolean)
    fun getLong(key: String, fallback: Long): Long
    fun putLong(key: String, value: Long)
}
