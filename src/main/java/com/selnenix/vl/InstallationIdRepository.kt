package com.selnenix.vl

import java.util.UUID

/**
 * The installation id through the given storage: the stored id when there is a non-blank one,
 * otherwise a new random UUID that is written first.
 */
class InstallationIdRepository(
    private val read: () -> String?,
    private val write: (String) -> Unit,
) {
    fun getOrCreate(): String =
        read()?.trim()?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString().also(write)
}
