package com.dalrario.imozana;

public final class BuildConfig {
    /** Base URL of the website (terminated with "/"); the build sets it through the imozana.site.url property. */
    public static final String SITE_URL = System.getProperty("imozana.site.url", "https://site.example/");

    /** Site host. */
    public static final String SITE_HOST = System.getProperty("imozana.site.host", "site.example");

    /** Additional web hosts, comma-separated; empty by default. */
    public static final String EXTRA_HOSTS = System.getProperty("imozana.extra.hosts", "");

    /** Whether the "Share" button is shown. */
    public static final boolean SHOW_SHARE = true;

    public static final int SPLASH_MS = 1500;

    /** Default app language. */
    public static final String APP_LANGUAGE = "fr";

    public static final String APPLICATION_ID = "com.dalrario.imozana";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
}
