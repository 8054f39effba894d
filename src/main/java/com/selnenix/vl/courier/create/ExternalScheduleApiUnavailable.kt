/*
 * Exception type with no message, cause or extra fields.
 */
package com.selnenix.vl.courier.create

class ExternalScheduleApiUnavailable : Exception()
