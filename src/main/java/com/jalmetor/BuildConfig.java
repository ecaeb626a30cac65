package com.jalmetor;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
