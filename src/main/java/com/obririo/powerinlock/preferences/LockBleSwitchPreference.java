/*
 * A compat switch preference that turns persistence off from every constructor. Toggling it
 * changes only the in-memory checked state, and the value is not stored in SharedPreferences under
 * its key.
 */
package com.obririo.powerinlock.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.util.AttributeSet;

public class LockBleSwitchPreference extends SwitchPreferenceCompat {
   public LockBleSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      initialize();
   }

   @TargetApi(21)
   public LockBleSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      super(context, attrs, defStyleAttr, defStyleRes);
      initialize();
   }

   public LockBleSwitchPreference(Context context, AttributeSet attrs) {
      super(context, attrs);
      initialize();
   }

   public LockBleSwitchPreference(Context context) {
      super(context);
      initialize();
   }

   /**
    * Called after the superclass constructor has read the XML attributes, so persistence ends up
    * off even if the layout sets android:persistent to true.
    */
   private void initialize() {
      setPersistent(false);
   }
}
