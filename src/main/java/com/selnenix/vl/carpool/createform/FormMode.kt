/*
 * Form mode: RIDE is the default and allows four seats, REQUEST three.
 */
package com.selnenix.vl.carpool.createform

enum class FormMode { RIDE, REQUEST }
