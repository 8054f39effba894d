/*
 * Names the five steps the recovery flow can be in.
 */
package com.selnenix.vl.password

enum class PasswordRecoveryStep { PHONE, CODE, PASSWORD, SUCCESS, PROTECTED }
