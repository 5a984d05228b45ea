package com.velberia.upgradelibrary;

import org.json.JSONObject;

/**
 * A published version of the app as the server announces it: name, code, download url and what
 * is new.
 */
public class UpgradeInfo {
    private String versionName;
    private int versionCode;
    private String url;
    private String description;

    /**
     * The opt readers give "" and 0 for missing keys. The {} answer therefore has code 0 and an
     * empty url, and handleUpgrade shows no dialog for it.
     */
    public static UpgradeInfo fromJson(JSONObject json) {
        UpgradeInfo info = new UpgradeInfo();
        info.versionName = json.optString("version_name");
        info.versionCode = json.optInt("version_code");
        info.url = json.optString("url");
        info.description = json.optString("description");
        return info;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }
}
