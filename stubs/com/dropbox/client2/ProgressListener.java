// Stand-in for the Dropbox Android SDK 1.x, which no registry serves: see README.md, "Stand-ins".
package com.dropbox.client2;

public abstract class ProgressListener {
    /** The least time in milliseconds between two progress reports. */
    public long progressInterval() {
        return 500;
    }

    public abstract void onProgress(long bytes, long total);
}
