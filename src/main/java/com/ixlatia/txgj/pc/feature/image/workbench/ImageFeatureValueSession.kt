/*
 * Adds three string-keyed stores of nullable strings: selected, text and transient values.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

interface ImageFeatureValueSession : ImageFeatureSession {
    fun selectedValue(key: String): String?

    fun updateSelectedValue(key: String, value: String?)

    fun textValue(key: String): String?

    fun updateTextValue(key: String, value: String?)

    /**
     * This interface offers only reading and removal for transient values, with no setter.
     */
    fun transientValue(key: String): String?

    fun removeTransientValue(key: String)
}
