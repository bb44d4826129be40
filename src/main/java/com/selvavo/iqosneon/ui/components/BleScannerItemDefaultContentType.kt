package com.selvavo.iqosneon.ui.components

/** Тип содержимого по умолчанию для элементов списка: всегда `null`. */
object BleScannerItemDefaultContentType : (Any?) -> Nothing? {
    /**
     * The argument is ignored, so every item, including null ones, gets a null content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
