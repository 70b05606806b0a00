package com.brilemex.pictoreo;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
}
