package com.obririo.powerinlock.common;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * A button with an icon left of its text. The layout may give a first icon with
 * android:drawableLeft; setIcon changes it.
 */
public class IconButton extends AppCompatButton {

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIcon(@DrawableRes int iconResId) {
        setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
    }
}
