/*
 * Converts a nullable Boolean to a View visibility for data binding: only true gives VISIBLE,
 * while false and null both give GONE.
 */
package com.obririo.powerinlock.binding

import android.databinding.BindingConversion
import android.view.View

object GeneralBindingAdapters {
    @JvmStatic
    @BindingConversion
    fun convertBooleanToVisibility(visible: Boolean?): Int {
        return when (visible == true) {
            true -> View.VISIBLE
            false -> View.GONE
        }
    }
}
