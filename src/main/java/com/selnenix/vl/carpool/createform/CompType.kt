/*
 * Compensation kinds for a carpool form; NONE is the form default.
 */
package com.selnenix.vl.carpool.createform

enum class CompType { NONE, FUEL, COFFEE }
