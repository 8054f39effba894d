/*
 * Content-type function that returns null for any item it receives.
 */
package com.selnenix.vl

public object FormattingRowNoContentType : Function1<Any?, Void?> {
  public override fun invoke(item: Any?): Nothing? = null
}
