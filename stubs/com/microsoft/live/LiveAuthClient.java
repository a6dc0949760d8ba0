// Stand-in for the Live SDK for Android, which no registry serves: see README.md, "Stand-ins".
// Sign-in is not rebuilt: login always succeeds, and the session is kept in the app's preferences
// until logout. Results are reported on the main thread after the call returns, as the SDK does.
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class LiveAuthClient {
    private final SharedPreferences session;

    public LiveAuthClient(Context context, String clientId) {
        session = context.getSharedPreferences("live_sdk_session", Context.MODE_PRIVATE);
    }

    public void initialize(LiveAuthListener listener) {
        report(listener, session.getBoolean("signedIn", false));
    }

    public void login(Activity activity, Iterable<String> scopes, LiveAuthListener listener) {
        session.edit().putBoolean("signedIn", true).commit();
        report(listener, true);
    }

    public void logout(LiveAuthListener listener) {
        session.edit().clear().commit();
        report(listener, false);
    }

    private static void report(final LiveAuthListener listener, final boolean connected) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAuthComplete(connected ? LiveStatus.CONNECTED : LiveStatus.NOT_CONNECTED,
                connected ? new LiveConnectSession() : null, null));
    }
}
