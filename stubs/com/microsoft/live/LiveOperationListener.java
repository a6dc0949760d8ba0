// Stand-in for the Live SDK for Android, which no registry serves: see README.md, "Stand-ins".
package com.microsoft.live;

public interface LiveOperationListener {
    void onComplete(LiveOperation operation);

    void onError(LiveOperationException exception, LiveOperation operation);
}
