package com.jalvevan.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalvevan.android";
  public static final String BUILD_TYPE = "release";

  public static final String ADMIN_DEVICE_ID = "";

  public static final boolean IS_GOD_MODE = false;

  public static final boolean IS_LOGGING = false;

  public static final boolean IS_TEST_BUILD = false;

  public static final String AUTH_BASE_URL = "https://prod.vpn-service.example";

  public static final String AUTH_FALLBACK_BASE_URL = "https://proxy.vpn-service.example:8443";

  public static final String AUTH_PRIMARY_BASE_URL = "https://prod.vpn-service.example";

  public static final String IPV4_DISCOVERY_URL = "https://proxy.vpn-service.example:8443/tg-miniapp/ipv4";

  public static final int VERSION_CODE = 15;

  public static final String VERSION_NAME = "2.10";
}
