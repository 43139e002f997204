package com.obririo.powerinlock.common;

import android.content.Context;

/**
 * The lists' row divider: the support library's divider, drawn with the theme's
 * android:listDivider.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    /**
     * orientation is LinearLayoutManager.VERTICAL (1) or HORIZONTAL (0).
     */
    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
