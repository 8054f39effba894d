package com.selnenix.vl.maxcustomer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens a max.ru link in the MAX app (or the browser); false when the link is refused or nothing opens it. */
object MaxLinkOpener {
    fun open(context: Context, url: String): Boolean {
        if (!MaxLoginPkce.isMaxUrl(url)) return false
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return runCatching { context.startActivity(intent) }.isSuccess
    }
}
