/*
 * Click handler that passes its stored image Uri to onRemove when invoked.
 */
package com.selnenix.vl

import android.net.Uri

public class RemoveImageAction(private val onRemove: (Uri) -> Unit, private val uri: Uri) : Function0<Unit> {
  public override fun invoke() {
                                    onRemove(uri)
  }
}
