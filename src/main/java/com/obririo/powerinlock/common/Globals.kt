/*
 * Holds a single compile-time string constant in a singleton object.
 */
package com.obririo.powerinlock.common

object Globals {
    const val searchString : String = "mjst_"
}
