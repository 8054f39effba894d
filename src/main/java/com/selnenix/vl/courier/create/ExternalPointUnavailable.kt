/*
 * Exception with no message or cause; callers recognise it by its type.
 */
package com.selnenix.vl.courier.create

class ExternalPointUnavailable : Exception()
