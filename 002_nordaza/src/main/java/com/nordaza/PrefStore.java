/*
 * Stores boolean flags in one private SharedPreferences file. The file is opened through the
 * application context on first use and cached in a static field, so later calls ignore their
 * context argument. putBoolean uses commit, which writes synchronously.
 */
package com.nordaza;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefStore {

  private static SharedPreferences prefs = null;

  private static SharedPreferences getPrefs(Context context) {
    if (prefs == null)
      prefs =
          context.getApplicationContext().getSharedPreferences("suntengmodel",
              Context.MODE_PRIVATE);
    return prefs;
  }

  /**
   * get value from preference with key, if not exist, return default value
   */
  public static Boolean getBoolean(Context context, final String key,
      final Boolean defaultValue) {
    // The Boolean arguments are unboxed, so a null default or value throws NullPointerException.
    return getPrefs(context).getBoolean(key, defaultValue);
  }

  public static void putBoolean(Context context, final String key,
      final Boolean value) {
    getPrefs(context).edit().putBoolean(key, value).commit();
  }
}
