/*
 * Content-type function that returns null for every selected-image item passed in.
 */
package com.selnenix.vl

public object SelectedImagesNoContentType : Function1<Any?, Void?> {
  public override fun invoke(item: Any?): Nothing? = null
}
