package com.selnenix.vl.courier.rental

import android.net.Uri

/**
 * A photo taken by the courier inside the capture flow: the [uri] it was captured to and its
 * [bytes].
 */
data class CapturedPhoto(val uri: Uri, val bytes: ByteArray)
