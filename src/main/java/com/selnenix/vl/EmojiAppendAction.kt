/*
 * Click handler that passes its stored emoji string to onAppend when invoked.
 */
package com.selnenix.vl

public class EmojiAppendAction(private val onAppend: (String) -> Unit, private val emoji: String) : Function0<Unit> {
  public override fun invoke() {
                        onAppend(emoji)
  }
}
