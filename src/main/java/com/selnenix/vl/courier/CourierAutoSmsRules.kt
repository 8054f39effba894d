/*
 * Decides whether the automatic on-the-way SMS covers the courier's standard message and which
 * hints to show; status checks use one trimmed, lowercased form, and an onTheWay entry outranks
 * the enabled flag.
 */
package com.selnenix.vl.courier

import com.selnenix.vl.CourierAutoSmsDto

object CourierAutoSmsRules {
    private fun normalized(status: String?): String = status?.trim()?.lowercase().orEmpty()

    fun standardMessageHandledByKupol(
        status: String?,
        autoSms: CourierAutoSmsDto?,
    ): Boolean =
        when {
            autoSms == null -> false
            // Once onTheWay exists, its blocksManual alone decides, so enabled and status are
            // ignored.
            autoSms.onTheWay != null -> autoSms.onTheWay.blocksManual
            autoSms.enabled && normalized(status) == "picked_up" -> true
            else -> false
        }

    fun showPlannedHint(
        status: String?,
        autoSms: CourierAutoSmsDto?,
    ): Boolean =
        autoSms != null &&
            autoSms.enabled &&
            autoSms.onTheWay == null &&
            normalized(status) == "picked_up"

    fun showNotSentHint(
        canSendSms: Boolean,
        status: String?,
        autoSms: CourierAutoSmsDto?,
    ): Boolean =
        canSendSms && !standardMessageHandledByKupol(status, autoSms)

    /**
     * Unlike the status checks, states are compared exactly, without trimming or lowercasing; a
     * null record gives false.
     */
    fun pending(autoSms: CourierAutoSmsDto?): Boolean =
        autoSms?.onTheWay?.state == "pending" || autoSms?.reviewRequest?.state == "pending"
}
