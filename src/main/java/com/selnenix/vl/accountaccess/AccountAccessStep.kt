/*
 * Steps of the account access flow; PHONE is the default step in the UI state.
 */
package com.selnenix.vl.accountaccess

enum class AccountAccessStep {
    PHONE,
    CODE,
    CALL,
    PROFILE,
    PASSWORD,
    ONBOARDING,
}
