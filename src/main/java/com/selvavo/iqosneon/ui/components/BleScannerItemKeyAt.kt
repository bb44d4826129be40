package com.selvavo.iqosneon.ui.components

/** Возвращает ключ элемента списка по его индексу. */
class BleScannerItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException before key is ever called.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
