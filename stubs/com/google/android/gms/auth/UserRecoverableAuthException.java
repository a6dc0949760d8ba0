// Stand-in for Google Play services sign-in, which is not rebuilt: see README.md, "Stand-ins".
package com.google.android.gms.auth;

import android.content.Intent;

/** Carries the screen that lets the user recover, such as a consent screen. */
public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
