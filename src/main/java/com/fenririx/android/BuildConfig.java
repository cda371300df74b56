package com.fenririx.android;

/**
 * Automatic build config for release builds.
 *
 * <p>Provides API base URL and build metadata for release builds.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.fenririx.android";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 7;
    public static final String VERSION_NAME = "0.1.0";

    /** Backend API base URL; the JVM system property fenririx.apiBaseUrl points it elsewhere. */
    public static final String API_BASE_URL = System.getProperty("fenririx.apiBaseUrl", "https://backend.example");
}
