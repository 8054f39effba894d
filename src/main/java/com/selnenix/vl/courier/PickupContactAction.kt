/*
 * Three pickup contact actions: dial, chat, or unavailable when neither applies.
 */
package com.selnenix.vl.courier

enum class PickupContactAction { Dial, Chat, Unavailable }
