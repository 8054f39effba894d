package com.selnenix.vl

/** Значение по умолчанию для элемента списка: всегда null. */
private object NullItemLambda : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item maps to null.
     */
    override fun invoke(post: Any?): Any? = null
}
