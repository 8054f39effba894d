/*
 * Exception type with no message or cause, distinguishable only by its class.
 */
package com.selnenix.vl.courier.create

class ExternalCreateRejected : Exception()
