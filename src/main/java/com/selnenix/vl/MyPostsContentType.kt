/*
 * Maps a lazy-list index to contentType applied to the post at that index.
 */
package com.selnenix.vl

public class MyPostsContentType(private val contentType: (Any?) -> Any?, private val items: List<CommunityMyPostUi>) : Function1<Int, Any?> {
  public override fun invoke(index: Int): Any? = contentType(items[index])
}
