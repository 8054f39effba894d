/*
 * Content-type function that returns null for every post, whatever the argument.
 */
package com.selnenix.vl

public object MyPostsNoContentType : Function1<Any?, Void?> {
  public override fun invoke(item: Any?): Nothing? = null
}
