// Stand-in for the Dropbox Android SDK 1.x, which no registry serves: see README.md, "Stand-ins".
package com.dropbox.client2.session;

public class AppKeyPair extends TokenPair {
    public AppKeyPair(String key, String secret) {
        super(key, secret);
    }
}
