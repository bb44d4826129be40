package com.selvavo.iqosneon.ui.components

/** Ключ по умолчанию для элементов списка: всегда `null`. */
object BleScannerItemDefaultKey : (Any?) -> Nothing? {
    /**
     * The argument is ignored, so every item, including null ones, gets a null key.
     */
    override fun invoke(it: Any?): Nothing? = null
}
