// Stand-in for the Live SDK for Android, which no registry serves: see README.md, "Stand-ins".
package com.microsoft.live;

public interface LiveAuthListener {
    void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState);

    void onAuthError(LiveAuthException exception, Object userState);
}
