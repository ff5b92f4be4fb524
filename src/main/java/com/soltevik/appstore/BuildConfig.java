package com.soltevik.appstore;

/** Build-time configuration values for the Runic AppStore client. */
public final class BuildConfig {
    /** Whether this is a debug build. */
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    /** The application package identifier. */
    public static final String APPLICATION_ID = "com.soltevik.appstore";
    /** The build type, which is "debug" for a debug build. */
    public static final String BUILD_TYPE = "debug";
    /** The application version code. */
    public static final int VERSION_CODE = 1;
    /** The semantic version name of this client. */
    public static final String VERSION_NAME = "0.1.0";
    /** Catalog endpoint. */
    public static final String CATALOG_URL = "https://store.example/api/catalog.json";
    /** Operator account name. */
    public static final String COMPANY_ACCOUNT = "ExampleOperator";
    /** HTTPS URL for the application's public store policy. */
    public static final String POLICY_URL =
            "https://store.example/policy/store/";

    /** HTTPS URL for the application's privacy policy. */
    public static final String PRIVACY_URL =
            "https://store.example/policy/privacy/";

    /** HTTPS URL for the application's terms of use. */
    public static final String TERMS_URL =
            "https://store.example/policy/terms/";
}
