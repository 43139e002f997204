package com.obririo.powerinlock.services;

import java.util.HashMap;

/**
 * Service used to cache values in memory. Will be cleared on application restart.
 */
public class CacheService {
   /**
    * Static, so entries are shared across the process and live until it ends; there is no removal
    * or expiry.
    */
   private static final HashMap cache = new HashMap();

   /**
    * Get a cache value by key.
    * @param key Key value to get
    * @return Null if not found, else value.
    */
   public static String getValue(String key) {
      // Values only enter through setValue, so the cast to String holds.
      return (String)cache.get(key);
   }

   /**
    * Set a cache value.
    * @param key Key value to set.
    * @param value Value to set.
    */
   public static void setValue(String key, String value) {
      cache.put(key, value);
   }

   /**
    * Case sensitive cache key names.
    */
   public static class CacheKeys {
      public static String LAST_TAC_TOKEN = "LastTacToken";
      public static String TAC_TOKEN_ATTEMPT = "TacTokenAttempt";
   }
}
