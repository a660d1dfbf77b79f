package com.weldemex.uimsdk;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
