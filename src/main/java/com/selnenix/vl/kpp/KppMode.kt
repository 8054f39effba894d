/*
 * Switches the screen between the application list and one application's detail.
 */
package com.selnenix.vl.kpp

enum class KppMode { LIST, DETAIL }
