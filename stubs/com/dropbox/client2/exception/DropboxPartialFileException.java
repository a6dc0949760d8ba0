// Stand-in for the Dropbox Android SDK 1.x, which no registry serves: see README.md, "Stand-ins".
package com.dropbox.client2.exception;

/** Thrown when a transfer stops before its end, as an aborted upload does. */
public class DropboxPartialFileException extends DropboxException {
    public final long bytesTransferred;

    public DropboxPartialFileException(long bytesTransferred) {
        super("Transfer stopped after " + bytesTransferred + " bytes");
        this.bytesTransferred = bytesTransferred;
    }
}
