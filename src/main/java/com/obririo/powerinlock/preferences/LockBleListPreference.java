/*
 * A list preference that turns persistence off from every constructor. Choosing an entry changes
 * the value in memory only and nothing is written to SharedPreferences, so callers must read the
 * new value and store it themselves.
 */
package com.obririo.powerinlock.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v7.preference.ListPreference;
import android.util.AttributeSet;

/**
 * Custom ListPreference that is not persisted.
 */
public class LockBleListPreference extends ListPreference {
   /**
    * TargetApi(21) only silences lint's API-level check for this constructor. It adds no runtime
    * guard.
    */
   @TargetApi(21)
   public LockBleListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      super(context, attrs, defStyleAttr, defStyleRes);
      initialize();
   }

   @TargetApi(21)
   public LockBleListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      initialize();
   }

   public LockBleListPreference(Context context, AttributeSet attrs) {
      super(context, attrs);
      initialize();
   }

   public LockBleListPreference(Context context) {
      super(context);
      initialize();
   }

   /**
    * Runs after super in each constructor, so it overrides any persistent attribute the superclass
    * read from XML.
    */
   private void initialize() {
      setPersistent(false);
   }
}
