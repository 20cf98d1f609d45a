package com.brivaza.bfandroid;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.brivaza.miaa";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "android";
    public static final int VERSION_CODE = 310301171;
    public static final String VERSION_NAME = "3.1.17";
    public static final String BuildNumber = "3";
    public static final String GitBranch = "HEAD";
    public static final String GitHash = "052fef18";
    public static final String SDKGitBranch = "HEAD";
    public static final String SDKGitHash = "0386361";
}
