package com.selvavo.iqosneon.ui.components

/** Возвращает тип содержимого элемента списка по его индексу. */
class BleScannerItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Null elements reach contentType unchanged, and an out-of-range index throws before it runs.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
