// Stand-in for the SMS SDK's queue of public-info tasks sent to the SDK's server (the SDK's own part, not in the app).
package cn.com.xy.sms.sdk.db.entity;

import cn.com.xy.sms.sdk.db.DBManager;
import cn.com.xy.sms.sdk.db.XyCursor;
import cn.com.xy.sms.sdk.net.NetUtil;
import cn.com.xy.sms.sdk.util.ExecutorPools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The pending tasks of each PubinfoTaskType in tb_update_task, sent to the SDK server one
 * UPDATE_PUBINFO task or one batch of another type at a time; the callback of each send deletes
 * the sent rows and runs the next. Without a network the queue waits.
 */
public class PubinfoTaskHelper {

    private static final String TABLE = "tb_update_task";
    private static final String createTableSql = "create table if not exists " + TABLE
            + " (id INTEGER PRIMARY KEY, type TEXT, sign_codes TEXT)";
    private static final int BATCH_SIZE = 20;

    public static void runTasks(final PubinfoTaskType type) {
        ExecutorPools.backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                sendNext(type);
            }
        });
    }

    private static void sendNext(PubinfoTaskType type) {
        if (!NetUtil.checkAccessNetWork(2)) {
            return;
        }
        DBManager.execSQL(createTableSql);
        List<UpdateTask> tasks = new ArrayList<UpdateTask>();
        XyCursor cursor = null;
        try {
            cursor = DBManager.query(TABLE, new String[]{"id", "sign_codes"}, "type = ?",
                    new String[]{type.toString()}, null, null, "id",
                    String.valueOf(type == PubinfoTaskType.UPDATE_PUBINFO ? 1 : BATCH_SIZE));
            while (cursor.moveToNext()) {
                UpdateTask task = new UpdateTask();
                task.id = cursor.getLong(0);
                task.signCodes = cursor.getString(1);
                tasks.add(task);
            }
        } finally {
            XyCursor.closeCursor(cursor, true);
        }
        if (tasks.isEmpty()) {
            return;
        }
        JSONArray signCodes = new JSONArray();
        List<Long> ids = new ArrayList<Long>();
        for (UpdateTask task : tasks) {
            signCodes.put(task.signCodes);
            ids.add(task.id);
        }
        NetUtil.executeServiceHttpRequest("pubinfoTask", signCodes.toString(),
                NetUtil.getServiceHeaderConfig(type.toString()),
                type == PubinfoTaskType.UPDATE_PUBINFO ? new DeleteUpdateTaskCallback(tasks.get(0))
                        : new DeleteUpdateTasksCallback(ids, type));
    }

    /** The ids joined with "," for an IN list. */
    static String joinIds(List ids) {
        StringBuilder builder = new StringBuilder();
        for (Object id : ids) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(id);
        }
        return builder.toString();
    }
}
