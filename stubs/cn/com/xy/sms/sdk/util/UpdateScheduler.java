// Stand-in for the SMS SDK's updater of its downloaded parse jars.
package cn.com.xy.sms.sdk.util;

import cn.com.xy.sms.sdk.Iservice.XyCallBack;
import cn.com.xy.sms.sdk.constant.Constant;
import cn.com.xy.sms.sdk.net.NetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the SDK server which parse jars are newer than the installed ones ("update" with the
 * installed names) and downloads the jars of the reply [{"name": ..., "url": ...}] into
 * Constant.getPARSE_PATH(). Without the server nothing changes.
 */
public class UpdateScheduler {

    public static void runUpdate(boolean force, boolean wifiOnly) {
        if (!NetUtil.checkAccessNetWork(wifiOnly ? 1 : 2) || Constant.getPARSE_PATH() == null) {
            return;
        }
        JSONArray installed = new JSONArray();
        List<File> jars = FileUtils.getFileList(Constant.getPARSE_PATH(), "PU", ".jar");
        for (File jar : jars) {
            installed.put(jar.getName());
        }
        NetUtil.executeServiceHttpRequest("update", installed.toString(), null, new XyCallBack() {
            @Override
            public void execute(Object... result) {
                if (result.length < 2 || !Integer.valueOf(3).equals(result[0])) {
                    return;
                }
                try {
                    JSONArray updates = new JSONArray((String) result[1]);
                    for (int i = 0; i < updates.length(); i++) {
                        JSONObject update = updates.getJSONObject(i);
                        download(update.getString("url"), new File(Constant.getPARSE_PATH(), update.getString("name")));
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    private static void download(String url, File target) throws Exception {
        target.getParentFile().mkdirs();
        InputStream in = new URL(url).openStream();
        FileOutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            FileUtils.close(out);
            FileUtils.close(in);
        }
    }
}
