/*
 * Keeps UI settings in step with the server. syncSettings first pushes local settings with status
 * 1 or 2 in a single saveSettings call, marking them status 0 on success. It then pulls the
 * server's settings and stores them locally with status 0, except settings that still have a
 * pending local change. Pushing first means edits that were sent successfully are no longer
 * pending, so the pull then overwrites them with the server's values.
 */
package com.velberia.calendar.sync;

import android.content.Context;
import android.database.Cursor;

import com.google.android.collect.Lists;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendar.common.UISetting;
import com.velberia.calendar.common.UISettingsManager;
import com.velberia.calendar.model.Result;
import com.velberia.calendar.resultBean.model.SettingsResponse;
import com.velberia.calendar.service.CalendarApiClient;
import com.velberia.log.LogUtils;

import java.util.List;
import java.util.Map;

public class SettingsSyncHandler {
    private final Context context;

    private CalendarApiClient syncService;

    public SettingsSyncHandler(Context context, CalendarApiClient apiClient) {
        this.syncService = apiClient;
        this.context = context;
    }

    private void pushSettings() {
        boolean hasUpdated = false;
        Map<String, UISetting> uiSettings = UISettingsManager.getInstance(context).getAllSettings();
        List<UISetting> settingsToUpdate = Lists.newArrayList();

        UISetting setting;
        for (String s : uiSettings.keySet()) {
            setting = uiSettings.get(s);
            if (setting == null) {
                continue;
            }

            // Status 1 or 2 marks a pending local change; 0 means synced.
            if (setting.getStatus() == 1 ||
                    setting.getStatus() == 2) {
                settingsToUpdate.add(setting);
            }
        }

        if (!settingsToUpdate.isEmpty()) {
            Result result = syncService.saveSettings(null, settingsToUpdate);
            if (result != null) {
                // Only code 0 marks the sent settings as synced; on any failure they keep their
                // status and are sent again on the next push.
                if (result.getCode() == 0) {
                    hasUpdated = true;
                    for (UISetting uiSetting : settingsToUpdate) {
                        if (uiSetting != null) {
                            UISettingsManager.getInstance(context).markSynced(uiSetting.getId(), 0);
                        }
                    }
                } else {
                    LogUtils.error("SettingsSyncHandler", "saveOrUpdateSettings code is: " + result.getCode());
                }
            } else {
                LogUtils.error("SettingsSyncHandler", "saveOrUpdateSettings response is null");
            }

            if (hasUpdated) {
                // Queries the settings URI with no projection or selection and closes the cursor
                // without reading it.
                Cursor cursor = context.getContentResolver().query(CalendarContract2.Settings.contentUri, null,null,null,null);
                if(cursor!=null){
                    cursor.close();
                }
            }
        }
    }

    private void pullSettings() {
        SettingsResponse settingsResponse = syncService.getSettings(null);
        if (settingsResponse != null) {
            // Any non-zero code or null item list leaves every local setting unchanged.
            if (settingsResponse.getCode() == 0) {
                List<UISetting> settingsFromServer = settingsResponse.getItems();
                if (settingsFromServer != null) {
                    for (UISetting setting : settingsFromServer) {
                        // Server values overwrite local ones with status 0, except a local change
                        // not yet sent (status 1 or 2), which waits for the next push.
                        UISetting local = UISettingsManager.getInstance(context).getSetting(setting.getId());
                        if (local != null && (local.getStatus() == 1 || local.getStatus() == 2)) {
                            continue;
                        }
                        // Stores the server's value and etag and marks the setting as synced.
                        UISettingsManager.getInstance(context).updateSetting(setting.getId(), setting.getValue(), setting.getEtag(), 0);
                    }
                } else {
                    LogUtils.warn("SettingsSyncHandler", "getSettings return nothing!");
                }
            } else {
                LogUtils.error("SettingsSyncHandler", "getSettings code is: " + settingsResponse.getCode());
            }
        } else {
            LogUtils.error("SettingsSyncHandler", "getSettings response is null");
        }
    }

    public void syncSettings() {
        pushSettings();
        pullSettings();
    }
}
