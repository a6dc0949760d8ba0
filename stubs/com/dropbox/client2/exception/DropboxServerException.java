// Stand-in for the Dropbox Android SDK 1.x, which no registry serves: see README.md, "Stand-ins".
package com.dropbox.client2.exception;

/** An error status from the server, with the server's error text in body. */
public class DropboxServerException extends DropboxException {
    public static final int _304_NOT_MODIFIED = 304;
    public static final int _401_UNAUTHORIZED = 401;
    public static final int _403_FORBIDDEN = 403;
    public static final int _404_NOT_FOUND = 404;
    public static final int _406_NOT_ACCEPTABLE = 406;
    public static final int _415_UNSUPPORTED_MEDIA = 415;
    public static final int _507_INSUFFICIENT_STORAGE = 507;

    public static class Error {
        public String error;
        public String userError;
    }

    public final int error;
    public final Error body = new Error();

    public DropboxServerException(int error, String message) {
        super(error + " " + message);
        this.error = error;
        this.body.error = message;
    }
}
