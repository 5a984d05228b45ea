/*
 * Stores the paths of the given documents as one encrypted JSON string in private shared
 * preferences, together with the time of saving. The class only writes, and each save replaces the
 * previous value.
 */
package com.velberia.filemanager;

import android.content.Context;
import android.content.SharedPreferences;

import com.velberia.crypto.StringEncryptor;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocumentCache {

  private final Context context;

  public DocumentCache(Context context) {
    this.context = context;
  }

  public void saveFileList(List<FileItem> documents) {
    SharedPreferences prefs = context.getSharedPreferences("wps_all_documents", Context.MODE_PRIVATE);
    JSONObject jsonObject = new JSONObject();
    JSONArray jsonArray = new JSONArray();
    for (FileItem document : documents) {
      jsonArray.put(document.path);
    }
    try {
      jsonObject.put("cache_time", System.currentTimeMillis()).put("wps_list", jsonArray);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // The value goes under the same key as the preferences file name, shaped as {"cache_time":
    // millis, "wps_list": [paths]}. apply() writes it in the background.
    prefs.edit().putString("wps_all_documents", StringEncryptor.encrypt(jsonObject.toString())).apply();
  }
}
