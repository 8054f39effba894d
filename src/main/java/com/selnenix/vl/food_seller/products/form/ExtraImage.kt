package com.selnenix.vl.food_seller.products.form

import android.net.Uri

/** Extra image of the product form, held as a [Uri] or as a URL string. */
data class ExtraImage(val uri: Uri? = null, val url: String = "")
