// Stand-in for the Live SDK for Android, which no registry serves: see README.md, "Stand-ins".
package com.microsoft.live;

import org.json.JSONObject;

public class LiveOperation {
    JSONObject result;
    volatile boolean cancelled;

    LiveOperation(JSONObject result) {
        this.result = result;
    }

    public JSONObject getResult() {
        return result;
    }

    /** Stops an async operation; its listener hears nothing more. */
    public void cancel() {
        cancelled = true;
    }
}
