// Stand-in for the Dropbox Android SDK 1.x, which no registry serves: see README.md, "Stand-ins".
package com.dropbox.client2.exception;

public class DropboxParseException extends DropboxException {
    public DropboxParseException(Throwable cause) {
        super(cause);
    }
}
