/*
 * Maps a lazy-list index to the key derived from the post there.
 */
package com.selnenix.vl

public class MyPostsKey(private val key: (Any?) -> Any, private val items: List<CommunityMyPostUi>) : Function1<Int, Any> {
  public override fun invoke(index: Int): Any = key(items[index])
}
