package com.obrolio.launchersupport;

import com.obrolio.utils.Preferences;

/**
 * The one place the server URLs come from: each base URL is a setting (preference), with the
 * system property "obrolio.server" as the value for a setting that was never written.
 */
public class ServerEndpoints {

    public static final String PREF_KEY_API_SERVER = "PREF_KEY_API_SERVER";
    public static final String PREF_KEY_SSO_SERVER = "PREF_KEY_SSO_SERVER";
    public static final String PREF_KEY_GEO_SERVER = "PREF_KEY_GEO_SERVER";

    /** AG/API server: user, install, configuration, APK info. */
    public static ServerConfig getServerConfigForPath(String pathWithQuery) {
        return new ServerConfig(baseUrl(PREF_KEY_API_SERVER), pathWithQuery);
    }

    /** SSO server: sign-up, login, user.json, save_eula.json ...; null while no server is set. */
    public static String getSsoUrl(String key) {
        String base = baseUrl(PREF_KEY_SSO_SERVER);
        return base == null ? null : base + key;
    }

    /** Geocoding and routing server. */
    public static String getGeoUrl(String pathWithQuery) {
        String base = baseUrl(PREF_KEY_GEO_SERVER);
        return base == null ? null : base + pathWithQuery;
    }

    private static String baseUrl(String prefKey) {
        String url = Preferences.getString(prefKey, System.getProperty("obrolio.server", ""));
        if (url == null || url.isEmpty()) return null;
        return url.endsWith("/") ? url : url + "/";
    }

    public static class ServerConfig {
        private final String url;

        ServerConfig(String baseUrl, String pathWithQuery) {
            this.url = baseUrl == null ? null : baseUrl + pathWithQuery;
        }

        public String getUrl() {
            return url;
        }
    }
}
