// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.api.forms;

import com.enaikoon.ag.storage.api.entity.Localized;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One app the user may use, as the server lists it in "applications": its id ({@code name}),
 * package file ("&lt;appId&gt;.zip"), decimal version, whether it ships as an APK, display names
 * by language, the lowest launcher version code it runs on and the roles allowed to use it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgAppAndroid {
    private String name;
    private String filename;
    private String version;
    private boolean apk;
    private boolean isInstalled;
    private String minLauncherVersion;
    private Map<String, String> displayNameI18n = new HashMap<>();
    private List<String> roles = new ArrayList<>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getFilename() { return filename; }
    public void setFilename(String filename) { this.filename = filename; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public boolean isApk() { return apk; }
    public void setApk(boolean apk) { this.apk = apk; }
    public boolean getIsInstalled() { return isInstalled; }
    public void setIsInstalled(boolean isInstalled) { this.isInstalled = isInstalled; }
    public String getMinLauncherVersion() { return minLauncherVersion; }
    public void setMinLauncherVersion(String minLauncherVersion) { this.minLauncherVersion = minLauncherVersion; }
    public Map getDisplayNameI18n() { return displayNameI18n; }
    public void setDisplayNameI18n(Map<String, String> displayNameI18n) { this.displayNameI18n = displayNameI18n == null ? new HashMap<>() : displayNameI18n; }
    public List<String> getRoles() { return roles; }
    public void setRoles(List<String> roles) { this.roles = roles == null ? new ArrayList<>() : roles; }

    /** The display name in the given language, else the app id. */
    public String getDisplayNameByLocale(String localeCode) {
        return Localized.pick(displayNameI18n, localeCode, name);
    }

    /** Two entries are the same app when their app ids match. */
    @Override
    public boolean equals(Object o) {
        return o instanceof AgAppAndroid && Objects.equals(name, ((AgAppAndroid) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
