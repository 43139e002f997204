/*
 * Returns a 19-character device id, created on the first call and stored in the "PowerInLockPrefs"
 * shared preferences so later calls return the same value. When ANDROID_ID is available, the id is
 * derived from its Sha256Helper hash; otherwise it comes from a random UUID with the hyphens
 * removed.
 */
package com.obririo.powerinlock.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.obririo.powerinlock.PowerInLockApplication;
import com.obririo.powerinlock.common.Sha256Helper;

import java.util.UUID;

public class MobileDeviceService {
   public static String getMobileDeviceId() {
      SharedPreferences preferences = PowerInLockApplication.getContext().getSharedPreferences("PowerInLockPrefs", Context.MODE_PRIVATE);
      String deviceId = preferences.getString("DeviceId", "");

      // An empty stored value counts as missing, since empty is also the default passed to
      // getString.
      if(deviceId.equals("")) {
         String androidId = Settings.Secure.getString(PowerInLockApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

         if (androidId != null && !androidId.equals("")) {
            // substring(0, 19) needs at least 19 characters. A UUID without hyphens has 32.
            deviceId = Sha256Helper.sha256String(androidId).substring(0, 19).toLowerCase();
         } else {
            deviceId = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 19).toLowerCase();
         }

         // apply writes to disk asynchronously, but the value is already in the in-memory
         // preferences for the next call.
         preferences.edit().putString("DeviceId", deviceId).apply();
      }
      return deviceId;
   }

}
