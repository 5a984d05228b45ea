/*
 * Keeps link previews in one SQLite table through DBManager, one column each for url, stored time
 * and data. Lookups by url treat rows older than fifteen days as gone and delete them, and
 * saveOrUpdate uses that lookup to choose update or insert. A separate check reports whether a
 * url's row is older than a configurable cycle. Database errors are caught, so callers get -1,
 * null or an empty string instead.
 */
package cn.com.xy.sms.sdk.db.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import cn.com.xy.sms.sdk.db.DBManager;
import cn.com.xy.sms.sdk.db.XyCursor;
import cn.com.xy.sms.sdk.dex.DexUtil;

import org.json.JSONArray;

public final class UrlPreviewDao {
	private static final String logTag = "UrlPreviewManager";
	// 15 days
	private static final long expireDuration = 15 * 24 * 60 * 60 * 1000L;
	private static String tableName = "tb_url\uff3fpreview";
	private static String idColumn = "_id";
	private static String urlColumn = "url";
	private static String dateColumn = "date";
	private static String dataColumn = "data";

	public static String createTableSql = "create table  if not exists "
			+ tableName + " ("
			+ idColumn + " INTEGER PRIMARY KEY," + urlColumn + " TEXT,"
			+ dateColumn + " integer default 0," + dataColumn + " TEXT)";
	private static String dropTableSql = " DROP TABLE IF EXISTS " + tableName;

	/**
	 * Returns 0 without touching the database for null or empty values, -1 if the update throws,
	 * otherwise the count DBManager reports.
	 */
	public static int update(ContentValues values, String whereClause,
			String[] whereArgs) {

		int effectCount = -1;
		try {
			if (values != null && values.size() > 0) {
				effectCount = DBManager.update(tableName, values, whereClause,
						whereArgs);
			} else {
				return 0;
			}
		} catch (Throwable e) {
			e.getMessage();
		}
		return effectCount;
	}

	@SuppressWarnings("unused")
	private static int delete(String whereClause, String[] whereArgs) {
		int effectCount = -1;
		try {
			effectCount = DBManager.delete(tableName, whereClause, whereArgs);
		} catch (Throwable e) {
			e.getMessage();
		}
		return effectCount;
	}

	/**
	 * Returns -1 for null or empty values or when the insert throws, otherwise DBManager's result.
	 */
	public static long insert(ContentValues values) {
		long effectCount = -1;
		try {
			if (values == null || values.size() <= 0) {
				return effectCount;
			}
			effectCount = DBManager.insert(tableName, values);
		} catch (Throwable e) {
			e.getMessage();
		}
		return effectCount;
	}

	/**
	 * Returns null if the query throws; the caller must close any cursor it gets.
	 */
	@SuppressWarnings("unused")
	private static Cursor query(String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		try {
			SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
			qBuilder.setTables(tableName);
			cursor = qBuilder.query(DBManager.getSQLiteDatabase(), null,
					selection, selectionArgs, null, null, null);

		} catch (Throwable e) {
			e.getMessage();
		}
		return cursor;
	}

	/**
	 * Reads only the first matching row and closes the cursor before checking age. Example: a row
	 * stored at time T is returned at T plus 14 days, but at T plus 16 days every row for that url
	 * is deleted and null comes back.
	 */
	public static UrlPreview getByUrl(String url) {
		UrlPreview preview = null;
		Cursor cursor = query(null, urlColumn + "=?",
				new String[] { url }, null);
		if (cursor != null && cursor.moveToFirst()) {
			preview = new UrlPreview(cursor);
		}
		if (cursor != null) {
			cursor.close();
		}
		if (preview == null) {
			return null;
		}
		if (System.currentTimeMillis() > preview.getDate() + expireDuration) {
			delete(urlColumn + "=?", new String[] { url });
			return null;
		}
		return preview;
	}

	/**
	 * Since getByUrl deletes expired rows, an expired url gets a fresh insert instead of an
	 * update; contentValues should include the url column or later lookups cannot find the row.
	 */
	public static void saveOrUpdate(String url, ContentValues contentValues) {

		UrlPreview urlPreview = getByUrl(url);
		if (urlPreview != null) {
			update(contentValues, urlColumn + "=?", new String[] { url });
		} else {
			insert(contentValues);
		}

	}
	
	/**
	 * Returns the url when its first matching row is older than now minus the update cycle for
	 * type 45 (one day if unset), otherwise an empty string, also on error.
	 */
	public static String queryExpiredUrl(String url){
		JSONArray expiredArray = new JSONArray();
		String expiredUrl = "";
		long updateCycleMillis = DexUtil.getUpdateCycleByType(45, 24*60*60*1000l);
		long timeExpireBaseLine = System.currentTimeMillis() - updateCycleMillis;
		String whereClause = null;
		XyCursor MxyCursor = null;
        whereClause = urlColumn + " = ? and "
                + dateColumn + " < ? ";
        try {
            MxyCursor = DBManager.query(tableName, new String[]{urlColumn},
                    whereClause,
                    new String[]{url,
                            String.valueOf(timeExpireBaseLine)});
            if (MxyCursor != null && MxyCursor.getCount() > 0) {
                int urlIndex = MxyCursor.getColumnIndex(urlColumn);
                MxyCursor.moveToNext();
                expiredUrl = MxyCursor.getString(urlIndex);
            }
        } catch (Throwable e) {
            StringBuilder msg = new StringBuilder();
            msg.append("queryCheckTimeExpireData: ").append(e.getMessage());
        } finally {
            XyCursor.closeCursor(MxyCursor,true);
        }
        return expiredUrl;
		
	}

}
