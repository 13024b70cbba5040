package com.AltaVio.Main;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
