/*
 * Builds Dropbox AndroidAuthSessions and saves or wipes the access token pair in the
 * "dropbox_prefs" preferences. All three static methods read the Context that the constructor
 * stores in a static field. A PegaDbx must therefore be constructed before any of them is called,
 * or mContext is still null. storeKeys writes the pair that buildSession later reads, and
 * clearKeys removes it.
 */
package com.torbedex.linktoclouddrive.dbx;

import android.content.Context;
import android.content.SharedPreferences;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session.AccessType;

/**
 * Dropbox app keys and the access token pair kept in preferences. The constructor keeps the
 * context that the static methods use.
 */
public class PegaDbx {
	private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	private static final AccessType ACCESS_TYPE = AccessType.DROPBOX;
	
	private static final String ACCOUNT_PREFS_NAME = "dropbox_prefs";
	private static final String ACCESS_KEY_NAME = "ACCESS_KEY";
	private static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";
	
	/**
	 * This is shared by every instance, so the most recently constructed PegaDbx decides which
	 * context is used.
	 */
	private static Context mContext;
	
	public PegaDbx(Context context) {
		mContext = context;
	}
	
	/**
	 * With a stored token pair the session is linked at once; without one it must authenticate.
	 */
	public static AndroidAuthSession buildSession() {
		AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
		SharedPreferences prefs = mContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		String key = prefs.getString(ACCESS_KEY_NAME, null);
		String secret = prefs.getString(ACCESS_SECRET_NAME, null);
		// Both halves must be present. If only one is stored, the session is built as unlinked.
		if (key != null && secret != null) {
			return new AndroidAuthSession(appKeyPair, ACCESS_TYPE, new AccessTokenPair(key, secret));
		}
		return new AndroidAuthSession(appKeyPair, ACCESS_TYPE);
	}
	
	public static void storeKeys(String key, String secret) {
		SharedPreferences.Editor edit = mContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE).edit();
		edit.putString(ACCESS_KEY_NAME, key);
		edit.putString(ACCESS_SECRET_NAME, secret);
		// commit writes synchronously, so a buildSession call right afterwards sees the new pair.
		edit.commit();
	}
	
	public static void clearKeys() {
		SharedPreferences.Editor edit = mContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE).edit();
		// clear removes every entry in "dropbox_prefs", not only the two token keys.
		edit.clear();
		edit.commit();
	}
}
