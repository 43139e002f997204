package com.obririo.powerinlock.common;

import android.app.Activity;
import android.view.inputmethod.InputMethodManager;

/**
 * Soft keyboard helpers for screens that have no handle on the focused view.
 */
public class KeyboardHelper {

    /**
     * Hides the soft keyboard from the activity's window, whichever view has the focus.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }
}
