// Stand-in for the Dropbox Android SDK 1.x, which no registry serves: see README.md, "Stand-ins".
package com.dropbox.client2.session;

public class TokenPair {
    public final String key;
    public final String secret;

    public TokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
