// Stand-in for Google Play services sign-in, which is not rebuilt: see README.md, "Stand-ins".
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
