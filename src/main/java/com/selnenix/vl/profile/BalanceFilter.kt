/*
 * Time ranges for filtering balance: today, week, month, or a custom range.
 */
package com.selnenix.vl.profile

enum class BalanceFilter { TODAY, WEEK, MONTH, CUSTOM }
