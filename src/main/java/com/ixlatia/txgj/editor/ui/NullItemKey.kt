/*
 * Key function that answers null for every item; Nothing? admits only null.
 */
package com.ixlatia.txgj.editor.ui

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
