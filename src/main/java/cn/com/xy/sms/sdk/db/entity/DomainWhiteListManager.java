/*
 * Keeps a SQLite table that maps a pub_id to its domain names and a version, filled in two ways.
 * loadFromAssets reads a GBK text asset whose first line must be "PVER:<version>". When that
 * version sorts after the one kept in system params, it empties and rebuilds the table in one
 * transaction, joining consecutive lines that share a pub_id with ";". saveDomains upserts rows
 * one at a time from DomainInfo objects, and getDomainName and getVersionMap read the table back.
 * Errors are swallowed throughout, so they show up only as null, empty or partial results.
 */
package cn.com.xy.sms.sdk.db.entity;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.com.xy.sms.sdk.constant.Constant;
import cn.com.xy.sms.sdk.db.XyCursor;
import cn.com.xy.sms.sdk.db.base.DbHelper;
import cn.com.xy.sms.sdk.service.domain.DomainInfo;
import cn.com.xy.sms.sdk.util.FileUtils;
import cn.com.xy.sms.sdk.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DomainWhiteListManager {

    private String name;

    /**
     * Lazily created singleton; getInstance creates it under the class lock, so concurrent first
     * calls still get one instance.
     */
    private static DomainWhiteListManager instance = null;

    private static final String tableName = "tb_domain_white_list";
    private static final String idColumn = "_id";
    private static final String domainNameColumn = "domain_name";
    private static final String versionColumn = "version";
    private static final String pubIdColumn = "pub_id";
    private static String dropTableSql = " DROP TABLE IF EXISTS " + tableName;
    public static String createTableSql = "create table  if not exists "
            + tableName + " (" + idColumn
            + " INTEGER PRIMARY KEY," + domainNameColumn + " TEXT ,"
            + pubIdColumn + " VARCHAR ," + versionColumn + " VARCHAR)";

    private DomainWhiteListManager() {
    }

    public static DomainWhiteListManager getInstance() {
        synchronized (DomainWhiteListManager.class) {
            if (instance == null) {
                instance = new DomainWhiteListManager();
            }
        }
        return instance;
    }

    /**
     * Returns domain_name from the first row matching pubId, which may be a ";"-joined list after
     * an asset import. Returns null when there is no row or the query fails.
     */
    public static String getDomainName(String pubId) {
        String domainName = null;
        XyCursor cursor = null;
        try {
            cursor = DbHelper.query(tableName,
                    new String[] { domainNameColumn }, "pub_id =?", new String[] {pubId});
            if (cursor != null && cursor.moveToFirst()) {
                domainName = cursor.getString(cursor.getColumnIndex(domainNameColumn));
            }
        } catch (Throwable throwable) {
        } finally {
            XyCursor.closeCursor(cursor, true);
        }
        return domainName;

    }
    /**
     * System-param key holding the version of the last imported asset list, compared against each
     * new header.
     */
    private static String localVersionKey = "local_domain_white_list_version";

    /**
     * The reader must start with the header line; a first line not starting with "PVER:" stops the
     * loop before the database is opened, so nothing is imported. Data lines are "pubId,domain"
     * and are grouped only while the same pubId repeats on consecutive lines. For example "a,x",
     * "a,y", "b,z" yields rows (a, "x;y") and (b, "z"), where the last group is written after the
     * loop.
     */
    private static void importDomainList(BufferedReader br)  {
        SQLiteDatabase database = null;
        SQLiteStatement sqLiteStatement = null;
        String versionValue = null;
        String localVersionValue = null;
        String domainName = null;
        String linePubId = null;
        String pubId = null;
        boolean isFirstLine = true;
        try {
            while (true) {
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                if (!isFirstLine) {
                    // A line without a comma makes strArr[1] throw; the outer catch ends the
                    // import, but rows inserted before that line are still committed below.
                    String[] strArr = line.split(",");
                    linePubId = strArr[0];
                    String lineDomainName = strArr[1];
                    if (StringUtils.isNull(pubId)) {
                        pubId = linePubId;
                        domainName = lineDomainName;
                    } else {
                        // A pubId that reappears later, after a different one, starts a new group
                        // and is inserted as a second row.
                        if (linePubId.equals(pubId)) {
                            domainName = domainName + ";"
                                    + lineDomainName;
                        } else {
                            sqLiteStatement
                                    .bindString(1,pubId);
                            sqLiteStatement.bindString(2, domainName);
                            sqLiteStatement.bindString(3, versionValue);
                            sqLiteStatement.executeInsert();
                            pubId = linePubId;
                            domainName = lineDomainName;
                        }
                    }
                    continue;
                } else {
                    if (line.startsWith("PVER:")) {
                        versionValue = line.substring(
                                5, line.length());
                        localVersionValue = SysParamEntityManager
                                .getStringParam(Constant.getContext(),
                                        localVersionKey);
                        if (!StringUtils.isNull(localVersionValue)) {
                            // Versions are compared as strings, not numbers: "10".compareTo("2")
                            // is negative, so "10" counts as older than "2". An equal or older
                            // header ends the import with the database still null, leaving the
                            // table untouched.
                            if (versionValue.compareTo(localVersionValue) <= 0) {
                                break;
                            }
                        }
                        isFirstLine = false;
                        // The transaction opens only after the header passes, and the DELETE runs
                        // inside it, so the old rows and the new ones commit together.
                        database = DbHelper.getSQLiteDatabase();
                        database.beginTransaction();
                        sqLiteStatement = database
                                .compileStatement("INSERT INTO tb_domain_white_list(pub_id,domain_name,version)VALUES(?,?,?)");
                        // a newer list replaces the whole table
                        database.compileStatement("DELETE FROM "+tableName).executeUpdateDelete();
                        continue;
                    } else {
                        break;
                    }
                }
            }
            // Flushes the final group, which the loop never writes because no later pubId change
            // triggers it.
            if (!StringUtils.isNull(domainName)
                    && !StringUtils.isNull(pubId)) {
                sqLiteStatement
                        .bindString(1, pubId);
                sqLiteStatement.bindString(2, domainName);
                sqLiteStatement.bindString(3, versionValue);
                sqLiteStatement.executeInsert();
            }
            // The stored version only moves forward, and only after the rows above are written.
            if (StringUtils.isNull(localVersionValue)
                    || versionValue
                            .compareTo(localVersionValue) > 0) {
                SysParamEntityManager.setParam(
                        localVersionKey, versionValue);
            }

        } catch (Throwable e) {

        }
        // Runs after the catch too, so a failure partway through still commits whatever was
        // already deleted and inserted.
        if (database != null && database.inTransaction()) {
            database.setTransactionSuccessful();
            database.endTransaction();
        }
        DbHelper.close(database);
    }

    /**
     * Updates every row with this pub_id and inserts one only when no row matched. Any failure is
     * dropped.
     */
    private static void upsertDomain(String pubId, ContentValues values) {
        try {
            int count = DbHelper.update(tableName, values,
                    "pub_id =?", new String[] {pubId});
            if (count <= 0) {
                DbHelper.insert(tableName, values);
            }
        } catch (Throwable ex) {
        }
    }
    /**
     * Maps each pub_id to its version; with duplicate pub_id rows the last one read wins. Returns
     * an empty map when the table is empty or the query fails.
     */
    public static Map<String, String> getVersionMap() {
        XyCursor cursor = null;
        Map<String, String> versionMap = new HashMap<String, String>();
        try {
            cursor = DbHelper.query(tableName, new String[] { pubIdColumn, versionColumn }, null, null);
            if (cursor != null) {
                int pubIdIndex = cursor.getColumnIndex(pubIdColumn);
                int versionIndex = cursor.getColumnIndex(versionColumn);
                while (cursor.moveToNext()) {
                    String pubId = cursor.getString(pubIdIndex);
                    String version = cursor.getString(versionIndex);
                    versionMap.put(pubId, version);
                }
            }
        } catch (Throwable e) {
        } finally {
            XyCursor.closeCursor(cursor, true);
        }
        return versionMap;
    }

    /**
     * One upsert per entry with no shared transaction, so a failed entry doesn't stop the rest. A
     * null list throws NullPointerException.
     */
    public final void saveDomains(final List<DomainInfo> domains) {
        for (DomainInfo domain : domains) {
            ContentValues values = new ContentValues();
            values.put(pubIdColumn, domain.getPubId());
            values.put(versionColumn, domain.getVersion());
            values.put(domainNameColumn, domain.getData());
            upsertDomain(domain.getPubId(), values);
        }
    }

    /**
     * Synchronized on the singleton so two loads can't interleave their delete-and-insert
     * transactions. Readers are closed outermost first.
     */
    public final synchronized void loadFromAssets() {
        InputStream is = null;
        Reader r = null;
        BufferedReader br = null;
        try {
            is = Constant.getContext().getAssets().open("duoqu_domain_white_list.txt");
            r = new InputStreamReader(is, "gbk");
            br = new BufferedReader(r);
            importDomainList(br);
        } catch (Throwable e) {
        } finally {
            FileUtils.close(br);
            FileUtils.close(r);
            FileUtils.close(is);
        }
    }

}
