/*
 * Reads and writes int values in the one "preferences" store. The Int-suffixed methods only
 * delegate, so a value set through either pair reads back through the other. It also reads the
 * app's version code and name from the package manager.
 */
package com.torbedex.linktoclouddrive.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * Int preferences in one store, so a value set under one pair of names reads back under the
 * other, and the app's version from the package manager.
 */
public class Utils {
	private static final String PREFERENCES_NAME = "preferences";
	
	public static int getPreferences(String key, Context context) {
		// A key that was never set reads as 0.
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getInt(key, 0);
	}
	
	public static void setPreferences(String key, int value, Context context) {
		SharedPreferences.Editor edit = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		edit.putInt(key, value);
		edit.commit();
	}
	
	public static int getPreferencesInt(String key, Context context) {
		return getPreferences(key, context);
	}
	
	public static void setPreferencesInt(String key, int value, Context context) {
		setPreferences(key, value, context);
	}
	
	public static int getCurrentVersionCode(Context context) {
		try {
			// If the package is not found, the stack trace is printed and 0 is returned instead of
			// throwing. getCurrentVersionName returns an empty name in the same case.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	public static String getCurrentVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}
}
