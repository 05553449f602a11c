// Stand-in for Play Core 1.x in-app update constants (com.google.android.play:core is not served).
package com.google.android.play.core.install.model;

public final class AppUpdateType {
    public static final int FLEXIBLE = 0;
    public static final int IMMEDIATE = 1;
}
