package com.bellanix.tcptool;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
