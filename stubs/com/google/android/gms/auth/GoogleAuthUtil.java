// Stand-in for Google Play services sign-in, which is not rebuilt: see README.md, "Stand-ins".
// Any account that the app names gets a token; the local Drive server does not check it.
package com.google.android.gms.auth;

import android.content.Context;

public class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("No account selected");
        }
        return "stand-in-token:" + accountName;
    }

    public static void clearToken(Context context, String token) {
    }
}
