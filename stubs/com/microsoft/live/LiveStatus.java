// Stand-in for the Live SDK for Android, which no registry serves: see README.md, "Stand-ins".
package com.microsoft.live;

public enum LiveStatus { UNKNOWN, CONNECTED, NOT_CONNECTED }
