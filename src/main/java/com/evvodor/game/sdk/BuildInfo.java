/*
 * Compile-time constants for this build: release type, debug off, package name.
 */
package com.evvodor.game.sdk;

public final class BuildInfo {
    public final static boolean isDebugBuild = false;
    public static final String packageName = "com.evvodor.game.sdk";
    public static final String buildType = "release";
}
