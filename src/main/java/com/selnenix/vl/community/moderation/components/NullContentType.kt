package com.selnenix.vl.community.moderation.components

/** Default content type for list items: always null. */
private object NullContentType : Function1<Any?, Nothing?> { override fun invoke(item: Any?) = null }
