/*
 * Keeps per-day counts of how often a number was parsed with a given set of signs, in two SQLite
 * tables. tb_count_sign_info holds one row per data group, the hash of number, signs and date,
 * with its parse count and status; tb_sign_group holds each sign and its hash under a shared
 * sign-group key. recordSignCount builds both keys, looks the group up through the join in
 * queryGroups, and either inserts both parts in one transaction or bumps the count. cleanExpired
 * removes old count rows and then sign rows no count row still uses.
 */
package cn.com.xy.sms.sdk.db.entity.signcount;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import cn.com.xy.sms.sdk.db.DBManager;
import cn.com.xy.sms.sdk.db.XyCursor;
import cn.com.xy.sms.sdk.db.base.BaseManager;
import cn.com.xy.sms.sdk.db.entity.QueryHelper;
import cn.com.xy.sms.sdk.db.entity.UpdateTask;
import cn.com.xy.sms.sdk.util.DateUtils;
import cn.com.xy.sms.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SignCountDao {

	
	/**
	 * DDL for the count table. IF NOT EXISTS lets it run against a database that already has the
	 * table; num, data_group, sign_group_key and parse_date are NOT NULL text, and parse_count and
	 * status default to 0.
	 */
	public static final String createCountTableSql() {
		StringBuilder sql = new StringBuilder();

		sql.append("CREATE TABLE IF NOT EXISTS ");
		sql.append(tableCountSignInfo);

		sql.append(" (");

		sql.append(idColumn);
		sql.append(" INTEGER PRIMARY KEY");
		sql.append(",");

		sql.append(numColumn);
		sql.append(" TEXT");
		sql.append(" NOT NULL");
		sql.append(",");

		sql.append(dataGroupColumn);
		sql.append(" TEXT");
		sql.append(" NOT NULL");
		sql.append(",");
		
		sql.append(signGroupKeyColumn);
		sql.append(" TEXT");
		sql.append(" NOT NULL");
		sql.append(",");

		sql.append(parseDateColumn);
		sql.append(" TEXT");
		sql.append(" NOT NULL");
		sql.append(",");

		sql.append(parseCountColumn);
		sql.append(" INTEGER");
		sql.append(" DEFAULT 0");
		sql.append(",");

		sql.append(statusColumn);
		sql.append(" INTEGER");
		sql.append(" DEFAULT 0");

		sql.append(")");

		return sql.toString();
	}

	/**
	 * DDL for the sign table; with no IF NOT EXISTS it may run only when tb_sign_group is absent.
	 * The UNIQUE (sign_group_key, sign) pair is what the CONFLICT_REPLACE insert in
	 * insertCountAndSigns keys on, so storing a sign again under the same key replaces its row.
	 */
	public static final String createSignGroupTableSql() {
		StringBuilder sql = new StringBuilder();

		sql.append("CREATE TABLE ");
		sql.append(tableSignGroup);

		sql.append(" (");

		sql.append(idColumn);
		sql.append("  INTEGER");
		sql.append(",");

		sql.append(signGroupKeyColumn);
		sql.append("  TEXT");
		sql.append(",");

		sql.append(signColumn);
		sql.append("  TEXT");
		sql.append(" NOT NULL");
		sql.append(",");

		sql.append(codeColumn);
		sql.append("  TEXT");
		sql.append(" NOT NULL");
		sql.append(",");

		sql.append("PRIMARY KEY (");
		sql.append(idColumn);
		sql.append(" ASC");
		sql.append("),");

		sql.append("UNIQUE (");
		sql.append(signGroupKeyColumn);
		sql.append(" ASC, ");
		sql.append(signColumn);
		sql.append(" ASC");
		sql.append(")");

		sql.append(")");

		return sql.toString();
	}

	/* 更新记录的状态 */
	private static int updateStatus(String num, int status) {
		// Sets status on every count row of num, whatever its data group or date; returns
		// DBManager.update's result, or -1 when StringUtils.isNull rejects num or anything throws.
		try {
			if (StringUtils.isNull(num)) {
				return -1;
			} else {
				ContentValues updateContentValues = BaseManager.getContentValues(
						null, new String[] { statusColumn, String.valueOf(status) });
				return DBManager.update(tableCountSignInfo, updateContentValues, numColumn + " = ?", new String[] { num });
			}
		} catch (Throwable e) {
		}
		return -1;
	}

	
	/**
	 * Counts one parse of num with the given signs for today; returns the insert or update result,
	 * or -1 for a blank num, an empty array, no non-blank sign, or any exception.
	 */
	private static long recordSignCount(String num, String[] arrSign) {
		try {
			if (StringUtils.isNull(num) || arrSign == null || arrSign.length == 0) {
				return -1;
			} else {
				long retId = -1;

				// Example: num "12345" with signs {"A", null, "B"} joins to "A;B"; the sign-group
				// key is hash("A;B") and the data group is the hash of "12345_A;B_" plus today's
				// yyyyMMdd, so repeats on the same day land on one row.
				String sign = getSignFromArray(arrSign);
				if (StringUtils.isNull(sign)) {
					retId = -1;
				} else {
					String signGroupKey = getSignGroupKey(sign);
					String currDate = DateUtils.getTimeString(dateFormat, System.currentTimeMillis());
					String dataGroup = getDataGroup(num, sign, currDate);

					SignRecord dataGroupInfo = null;
					// The join gives one row per sign, ordered by sign_group_id, and queryGroups
					// folds them into one record, so the first entry is the whole group.
					List<SignRecord> dataGroups = queryGroups(dataGroupColumn + "=?", new String[] { dataGroup }, signGroupIdColumn);
					if (dataGroups != null && dataGroups.size() != 0) {
						dataGroupInfo = dataGroups.get(0);
					} else {
						dataGroupInfo = null;
					}

					if (dataGroupInfo == null) {
						retId = insertCountAndSigns(num, dataGroup, signGroupKey, currDate, defaultCount, 0,
								arrSign);
					} else {
						// A status-1 row restarts at defaultCount and returns to status 0; any
						// other status adds one. Example: status 0, count 3 becomes 4; status 1,
						// count 7 becomes 1 with status 0.
						if (dataGroupInfo.status == 1) {
							dataGroupInfo.parseCount = defaultCount;
							dataGroupInfo.status = 0;
						} else {
							dataGroupInfo.parseCount += 1;
						}
						ContentValues updateContentValues = BaseManager.getContentValues(null, new String[] { parseCountColumn,
								String.valueOf(dataGroupInfo.parseCount), statusColumn, String.valueOf(dataGroupInfo.status) });
						retId = DBManager.update(tableCountSignInfo, updateContentValues, dataGroupColumn + " = ? ",
								new String[] { dataGroup });
					}

					return retId;
				}
			}
			return -1;
		} catch (Throwable e) {
		}
		return -1;
	}

	/**
	 * Returns "" when any part is blank; otherwise the hash of num, sign and date joined by '_',
	 * so one number, one sign set and one day map to one key.
	 */
	private static String getDataGroup(String num, String sign, String currDate) {
		if (StringUtils.isNull(num) || StringUtils.isNull(sign) || StringUtils.isNull(currDate)) {
			return "";
		}
		String dataGroup = num + SignCountDao.underscore + sign + SignCountDao.underscore + currDate;
		dataGroup = cn.com.xy.sms.sdk.net.util.HashUtil.hash(dataGroup);
		return dataGroup;
	}

	/**
	 * Keeps the order of the non-blank entries, joins them with ';' and removes the single
	 * trailing separator. Example: {"A", "", "B"} gives "A;B", {"B", "A"} gives "B;A" and so a
	 * different key, and an all-blank array gives "".
	 */
	private static String getSignFromArray(String[] arr) {
		if (arr == null || arr.length == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();

		for (int n = 0; n < arr.length; n++) {
			String sign = arr[n];
			if (!StringUtils.isNull(sign)) {
				sb.append(sign).append(separator);
			}
		}
		return (sb.length() == 0 ? "" : sb.deleteCharAt(sb.length() - 1).toString());
	}

	/**
	 * The key depends on the joined signs alone, not on number or date, so every data group with
	 * the same signs in the same order shares one set of tb_sign_group rows.
	 */
	private static String getSignGroupKey(String sign) {
		if (StringUtils.isNull(sign)) {
			return "";
		}
		sign = cn.com.xy.sms.sdk.net.util.HashUtil.hash(sign);
		return sign;
	}

	/**
	 * Inserts the count row with parse_count 1 and status 0, then one sign row per array entry
	 * with its hash as code, in one transaction that commits only if every insert returned a
	 * positive id.
	 */
	private static long insertCountAndSigns(String num, String dataGroup, String signGroupKey, String currDate, int parseCount,
			int status, String[] arrSign) {
		SQLiteDatabase db = null;
		try {
			db = DBManager.getSQLiteDatabase();
			db.beginTransaction();

			long ret = 0;

			ContentValues updateContentValues = BaseManager.getContentValues(null, new String[] { numColumn, num, dataGroupColumn,
					dataGroup, signGroupKeyColumn, signGroupKey, parseDateColumn, currDate, parseCountColumn,
					"1", statusColumn, "0" });

			ret = db.insert(SignCountDao.tableCountSignInfo, null, updateContentValues);
			// Returning here still runs finally, which ends the transaction without it being
			// marked successful, so nothing is kept.
			if (ret < 1) {
				return -1;
			}
			for (int n = 0; n < arrSign.length; n++) {
				String sign = arrSign[n];

				String code = cn.com.xy.sms.sdk.net.util.HashUtil.hash(sign);

				updateContentValues = BaseManager.getContentValues(null, new String[] { signGroupKeyColumn, signGroupKey,
						signColumn, sign, codeColumn, code });

				ret = db.insertWithOnConflict(SignCountDao.tableSignGroup, null, updateContentValues,
						SQLiteDatabase.CONFLICT_REPLACE);
				// The first failed sign insert stops the loop with ret below 1, so the commit
				// below is skipped and the count row is rolled back too.
				if (ret < 1) {
					break;
				}
			}
			if (ret > 0) {
				db.setTransactionSuccessful();
			}

			// With a non-empty arrSign this is the id of the last sign row, not of the count row.
			return ret;
		} catch (Throwable e) {
			return -1;
		} finally {
			if (db != null) {
				try {
					if (db.inTransaction()) {
						db.endTransaction();
					}
				} catch (Throwable e) {
				}

				DBManager.close(db);
			}
		}
	}

	/**
	 * Selects the data groups of num, or with onlyNotProcessed only those with status 0, giving
	 * "num=? AND status=0". Sorting by sign_group_key, then data_group, keeps each group's join
	 * rows adjacent for the merge in queryGroups.
	 */
	private static List<SignRecord> queryByNum(String num, boolean onlyNotProcessed) {
		String whereClause = numColumn + "=?";
		String whereClausePrev = "";
		if (onlyNotProcessed) {
			whereClausePrev = statusColumn + "=0";
		}
		if (StringUtils.isNull(whereClausePrev)) {
			whereClausePrev = whereClause;
		} else {
			whereClausePrev = whereClause + " AND " + whereClausePrev;
		}

		return queryGroups(whereClausePrev, new String[] { num }, signGroupKeyColumn + "," + dataGroupColumn + "," + signGroupIdColumn);
	}

	/**
	 * Wraps a LEFT JOIN of tb_count_sign_info (cpi) and tb_sign_group (sg) on sign_group_key in a
	 * subquery, so the caller's where clause and order use bare column names and sg's id under the
	 * alias sign_group_id. Returns null when nothing matches or on any error, otherwise a list
	 * with at least one record.
	 */
	private static List<SignRecord> queryGroups(String whereClause, String[] selectionArgs, String orderBy) {

		XyCursor xyCursor = null;

		SignRecord lastDataGroup = null;
		StringBuilder lastSignGroup = new StringBuilder();

		List<SignRecord> ret = null;
		try {
			StringBuilder sb = new StringBuilder();

			sb.append("SELECT");
			sb.append(" *");
			sb.append(" FROM ");
			sb.append("(");

			sb.append("SELECT");
			sb.append(" cpi.").append(idColumn);
			sb.append(",");
			sb.append("cpi.").append(numColumn);
			sb.append(",");
			sb.append("cpi.").append(dataGroupColumn);
			sb.append(",");
			sb.append("cpi.").append(signGroupKeyColumn);
			sb.append(",");
			sb.append("cpi.").append(parseDateColumn);
			sb.append(",");
			sb.append("cpi.").append(parseCountColumn);
			sb.append(",");
			sb.append("cpi.").append(statusColumn);
			sb.append(",");

			sb.append("sg.").append(idColumn).append(" sign_group_id");

			sb.append(",");
			sb.append("sg.").append(signColumn);
			sb.append(",");
			sb.append("sg.").append(codeColumn);

			sb.append(" FROM ");
			sb.append(tableCountSignInfo).append(" cpi");
			sb.append(" LEFT JOIN ");
			sb.append(tableSignGroup).append(" sg");
			sb.append(" ON ");
			sb.append("sg.").append(signGroupKeyColumn).append("=").append("cpi.").append(signGroupKeyColumn);

			sb.append(")");

			if (!StringUtils.isNull(whereClause)) {
				sb.append(" WHERE ").append(whereClause);
			}
			// The merge below needs each data group's rows to be consecutive; this default order
			// and queryByNum's both sort by data_group ahead of sign_group_id, and the other
			// callers filter to one data group.
			if (!StringUtils.isNull(orderBy)) {
				sb.append(" ORDER BY ").append(orderBy);
			} else {
				sb.append(" ORDER BY ");
				sb.append(numColumn);
				sb.append(",");
				sb.append(dataGroupColumn);
				sb.append(",");
				sb.append(signGroupIdColumn);
			}

			xyCursor = DBManager.rawQuery(sb.toString(), selectionArgs);
			if (xyCursor != null && xyCursor.getCount() > 0) {
				ret = new ArrayList<SignRecord>();
			} else {
				return null;
			}

			int column_id = xyCursor.getColumnIndex(idColumn);
			int column_num = xyCursor.getColumnIndex(numColumn);
			int column_dataGroup = xyCursor.getColumnIndex(dataGroupColumn);
			int column_signGroupKey = xyCursor.getColumnIndex(signGroupKeyColumn);
			int column_parseDate = xyCursor.getColumnIndex(parseDateColumn);
			int column_parseCount = xyCursor.getColumnIndex(parseCountColumn);
			int column_status = xyCursor.getColumnIndex(statusColumn);
			int column_code = xyCursor.getColumnIndex(codeColumn);
			// consecutive rows with the same data group are merged into one record
			while (xyCursor.moveToNext()) {
				String dataGroup = xyCursor.getString(column_dataGroup);
				boolean nextGroup = false;
				if (lastDataGroup != null) {
					if (!lastDataGroup.dataGroup.equals(dataGroup)) {
						nextGroup = true;
					} else {
						nextGroup = false;
					}
				}

				if (nextGroup) {
					lastSignGroup.deleteCharAt(lastSignGroup.length() - 1);
					lastSignGroup.setLength(0);
				}

				// A record starts on the first row and at each change of data_group and takes only
				// dataGroup, parseCount and status; later rows of the same group add no record.
				// Example: rows G1, G1, G2 give two records, G1 then G2.
				if (lastDataGroup == null || nextGroup) {
					lastDataGroup = new SignRecord();

					long id = xyCursor.getLong(column_id);
					String num_ = xyCursor.getString(column_num);
					String signGroupKey_ = xyCursor.getString(column_signGroupKey);
					String parseDate_ = xyCursor.getString(column_parseDate);
					int parseCount_ = xyCursor.getInt(column_parseCount);
					int status_ = xyCursor.getInt(column_status);

					lastDataGroup.dataGroup = dataGroup;
					lastDataGroup.parseCount = parseCount_;
					lastDataGroup.status = status_;

					ret.add(lastDataGroup);
				}

				String code = xyCursor.getString(column_code);
				lastSignGroup.append(code).append(separator);
			}
			if (lastSignGroup.length() > 0) {
				lastSignGroup.deleteCharAt(lastSignGroup.length() - 1);
			}

		} catch (Throwable e) {
			ret = null;
		} finally {
			XyCursor.closeCursor(xyCursor, true);
		}
		return ret;
	}

	/**
	 * Collects every task's ';'-separated signCodes, then reads the distinct sign texts whose code
	 * is among them in one IN query with one bound argument per code. Example: "c1;c2" and "c2"
	 * bind c1, c2, c2 and return each matching sign once. Returns null for no codes, no match or
	 * an error.
	 */
	private static List<String> querySignsByCodes(List<UpdateTask> updateTasks) {
		List<String> ret = null;

		List<String> codes = null;
		if (updateTasks != null && updateTasks.size() > 0) {
			codes = new ArrayList<String>();
			for (UpdateTask updateTask : updateTasks) {
				if (updateTask != null && updateTask.signCodes != null) {
					codes.addAll(Arrays.asList(updateTask.signCodes.split(";")));
				}
			}
		}
		if (codes == null || codes.size() == 0) {
			return null;
		}

		XyCursor xyCursor = null;
		String tableName = null;
		try {
			tableName = SignCountDao.tableSignGroup;

			int size = codes.size();
			StringBuffer whereClause = new StringBuffer(codeColumn).append(" IN(").append(QueryHelper.placeholders(size)).append(")");
			String[] selectionArgs = codes.toArray(new String[size]);

			StringBuilder sql = new StringBuilder();
			sql.append("SELECT DISTINCT ");
			sql.append(signColumn);

			sql.append(" FROM ");
			sql.append(tableName);
			sql.append(" WHERE ");
			sql.append(whereClause);

			xyCursor = DBManager.rawQuery(sql.toString(), selectionArgs);
			if (xyCursor != null && xyCursor.getCount() > 0) {
				ret = new ArrayList<String>();
			} else {
				return null;
			}

			int column_sign = xyCursor.getColumnIndex(signColumn);
			while (xyCursor.moveToNext()) {

				String sign = xyCursor.getString(column_sign);
				ret.add(sign);

			}

		} catch (Throwable e) {
			ret = null;
		} finally {
			XyCursor.closeCursor(xyCursor, true);
		}
		return ret;
	}

	private static SignRecord queryFirstByDataGroup(String dataGroup) {
		List<SignRecord> dataGroups = queryGroups(dataGroupColumn + "=?", new String[] { dataGroup }, signGroupIdColumn);
		SignRecord ret = null;
		if (dataGroups != null && dataGroups.size() != 0) {
			ret = dataGroups.get(0);
		} else {
			ret = null;
		}
		return ret;
	}

	/**
	 * Flattens signCodes as querySignsByCodes does; null only for a null or empty task list, and
	 * an empty list when no task has signCodes.
	 */
	private static List<String> getCodes(List<UpdateTask> updateTasks) {
		if (updateTasks != null && updateTasks.size() > 0) {
			List<String> codes = new ArrayList<String>();
			for (UpdateTask updateTask : updateTasks) {
				if (updateTask != null && updateTask.signCodes != null) {
					codes.addAll(Arrays.asList(updateTask.signCodes.split(";")));
				}
			}
			return codes;
		}
		return null;
	}

	/**
	 * Deletes count rows whose parse_date is earlier than the yyyyMMdd date 2592000000 ms (30
	 * days) ago. The text comparison works because yyyyMMdd strings sort in date order; a row
	 * dated exactly on the cutoff day stays.
	 */
	private static void cleanExpired() {
		try {
			long current = System.currentTimeMillis();
			long expired = current - 2592000000L;

			String expiredDate = DateUtils.getTimeString(SignCountDao.dateFormat, expired);

			String whereClause = " " + SignCountDao.parseDateColumn + " < ? ";
			String[] selectionArgs = new String[] { expiredDate };
			DBManager.delete(SignCountDao.tableCountSignInfo, whereClause, selectionArgs);

			// Must follow the count delete: the LEFT JOIN with IS NULL finds keys left without a
			// count row, so a key shared by several data groups goes only when all of them are
			// gone. An exception in the first delete skips this one.
			StringBuilder sql = new StringBuilder();
			sql.append("DELETE");
			sql.append(" FROM ");
			sql.append(SignCountDao.tableSignGroup);
			sql.append(" WHERE ");
			sql.append(SignCountDao.signGroupKeyColumn).append(" IN");
			sql.append("(");
			sql.append("SELECT ");
			sql.append("sg.").append(SignCountDao.signGroupKeyColumn);

			sql.append(" FROM ");
			sql.append(SignCountDao.tableSignGroup).append(" sg");
			sql.append(" LEFT JOIN ");
			sql.append(SignCountDao.tableCountSignInfo).append(" cpi");
			sql.append(" ON ");
			sql.append("cpi.").append(SignCountDao.signGroupKeyColumn).append("=").append("sg.")
					.append(SignCountDao.signGroupKeyColumn);

			sql.append(" WHERE ");
			sql.append("cpi.").append(SignCountDao.signGroupKeyColumn).append(" IS NULL");

			sql.append(")");

			DBManager.execSQL(sql.toString());
		} catch (Throwable e) {
		}
	}

	/**
	 * The table names are compile-time constants referenced qualified, so these strings hold the
	 * real names though declared first; if either lost final, its DROP would read null.
	 */
	private static String dropCountSignInfoSql = " DROP TABLE IF EXISTS " + SignCountDao.tableCountSignInfo;
	private static String dropSignGroupSql = " DROP TABLE IF EXISTS " + SignCountDao.tableSignGroup;

	/**
	 * Column names shared by the DDL, the queries and the ContentValues; a rename here changes
	 * them all but not tables already created.
	 */
	private static String idColumn = "id";
	private static String numColumn = "num";
	private static String dataGroupColumn = "data_group";
	private static String signGroupKeyColumn = "sign_group_key";
	private static String parseDateColumn = "parse_date";
	private static String parseCountColumn = "parse_count";
	private static String statusColumn = "status";

	/**
	 * Not a stored column: the alias queryGroups gives tb_sign_group's id, usable only in that
	 * query's where and order.
	 */
	private static String signGroupIdColumn = "sign_group_id";
	private static String signColumn = "sign";
	private static String codeColumn = "code";

	private static final String tableCountSignInfo = "tb_count_sign_info";
	private static final String tableSignGroup = "tb_sign_group";

	/**
	 * Joins signs in getSignFromArray; the deleteCharAt calls that strip its trailing copy assume
	 * it is one character.
	 */
	private static String separator = ";";
	private static String underscore = "_";
	private static String pipe = "|";
	private static String dateFormat = "yyyyMMdd";
	private static String emptyValue = "EmPtY";
	private static String signKeyHash = "414688cd4e5886dafcc1594075f0c24074c20b23c8bc1bc13f6ccebe3acaa9d3";

	private static int queryLimit = 10;
	private static int firstScanCount;
	private static int defaultCount = 1;

}
