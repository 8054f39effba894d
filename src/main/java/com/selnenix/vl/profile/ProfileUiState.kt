/*
 * Profile screen state, which starts as Loading with the refresh and busy flags off.
 */
package com.selnenix.vl.profile

data class ProfileUiState(
    val screen: ProfileScreenContent = ProfileScreenContent.Loading,
    val isRefreshing: Boolean = false,
    val isBusy: Boolean = false,
)
