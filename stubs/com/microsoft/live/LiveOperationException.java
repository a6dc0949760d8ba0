// Stand-in for the Live SDK for Android, which no registry serves: see README.md, "Stand-ins".
package com.microsoft.live;

public class LiveOperationException extends Exception {
    public LiveOperationException(String message) {
        super(message);
    }
}
