package com.selnenix.vl.courier.dispatch.components

/** Компилируется в статический класс без захвата состояния. */
object PhotoCheckListNullKey : (Any?) -> Any? {
    /**
     * Ignores its argument and returns null for every item, including null.
     */
    override fun invoke(item: Any?): Any? = null
}
