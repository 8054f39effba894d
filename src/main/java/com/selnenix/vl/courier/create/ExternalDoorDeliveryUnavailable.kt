/*
 * Exception with no message or cause, told apart only by its type.
 */
package com.selnenix.vl.courier.create

class ExternalDoorDeliveryUnavailable : Exception()
