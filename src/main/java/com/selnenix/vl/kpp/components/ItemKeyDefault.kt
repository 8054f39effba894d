package com.selnenix.vl.kpp.components

// Ключ элемента по умолчанию: отсутствует
private val ItemKeyDefault: (Any?) -> Any? = { null }
