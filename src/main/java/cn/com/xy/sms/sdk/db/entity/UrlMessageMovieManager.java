/*
 * Stores per-name movie data in tb_url_msg_movie through DBManager. saveMovie looks the name up
 * with queryByName, then updates the existing row or inserts a new one. queryByName also deletes
 * and hides any row whose date is more than 15 days old, so a lookup can change the table.
 * queryExpiredMovieName reports whether a name is due for refresh under a configurable cycle.
 * update and delete return -1 on a caught error, and insert returns -1 for empty input or an
 * error.
 */
package cn.com.xy.sms.sdk.db.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import cn.com.xy.sms.sdk.db.DBManager;
import cn.com.xy.sms.sdk.db.XyCursor;
import cn.com.xy.sms.sdk.dex.DexUtil;

public final class UrlMessageMovieManager {

    private static final String logTag = "UrlMessageMovieManager";
    private static String idColumn = "_id";
    private static String movieNameColumn = "movie_name";
    private static String dataColumn = "data";
    private static String hasDataColumn = "hasdata";
    private static String dateColumn = "date";
    private static String tableName = "tb_url_msg_movie";
    private static String dropTableSql = " DROP TABLE IF EXISTS "+tableName;
    public static String createTableSql = "create table  if not exists "+tableName+" ("+idColumn+" INTEGER PRIMARY KEY,"+movieNameColumn+" TEXT,"+hasDataColumn+" integer default 0,"+dateColumn+" integer default 0,"+dataColumn+" TEXT)";

    /**
     * 15 days in milliseconds: 15 * 24 * 3600 * 1000 = 1,296,000,000.
     */
    private static final long expireMillis = 15 * 24 * 3600 * 1000L;

    public static int update(ContentValues contentValues,String where,String[] whereArgs){
        int result  = 0;
        try {
            if(contentValues!=null&&contentValues.size()>0){
                result = DBManager.update(tableName, contentValues, where, whereArgs);
            }
        }catch(Throwable e){
            e.getMessage();
            result = -1;
        }
        return result;

    }

    private static int delete(String where,String[] whereArgs){
        int result  = 0;
        try {
            result = DBManager.delete(tableName, where, whereArgs);
        }catch(Throwable e){
            e.getMessage();
            result = -1;
        }
        return result;
    }

    public static long insert(ContentValues contentValues){
        long result  = -1;
        try {
            if(contentValues!=null&&contentValues.size()>0){
                result = DBManager.insert(tableName, contentValues);
            }
        }catch(Throwable e){
            e.getMessage();
        }
        return result;

    }

    /**
     * Passes a null projection and no ordering, so every column comes back in table order. Returns
     * null on failure, and the caller must close the cursor.
     */
    private static Cursor query(String[] columns, String selection,String[] selectionArgs, String orderBy){
        Cursor cursor  = null;
        try {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(tableName);
            cursor = builder.query(DBManager.getSQLiteDatabase(),null,selection,selectionArgs,null,null,null);

        }catch(Throwable e){
            e.getMessage();
        }
        return cursor;

    }

    public static UrlMessageMovie queryByName(String selection)
    {
        UrlMessageMovie movie = null;
        Cursor cursor = query(null, movieNameColumn + "=?", new String[]{selection}, null);
        if (cursor != null&&cursor.moveToFirst()) {
            movie = new UrlMessageMovie(cursor);
        }
        if(cursor!=null){
            cursor.close();
        }

        // A row dated t expires once now exceeds t + 1,296,000,000 ms. It is deleted here, so the
        // caller sees null and saveMovie inserts a fresh row.
        if ((movie != null) && ((System.currentTimeMillis() > (movie.getDate() + expireMillis)))) {
            // expired entries are removed and treated as missing
            delete(movieNameColumn + "=?", new String[]{selection});
            return null;
        }
        return movie;
    }

    private static String defaultValue(){
        return null;
    }

    /**
     * The given values are written as-is; if they lack a date, the column keeps its stored value
     * on update or gets its default of 0 on insert.
     */
    public static void saveMovie(String movieName, ContentValues contentValues){

        UrlMessageMovie movie = queryByName(movieName);
        if(movie!=null){
            update(contentValues, movieNameColumn+"=?", new String[]{movieName});
        }else{
            insert(contentValues);
        }
    }
    /**
     * Returns movieName when its row is older than the cycle or has a nonzero hasdata, otherwise
     * "". The cycle defaults to one day (86,400,000 ms) unless DexUtil supplies another for type
     * 45. For example, with a one-day cycle, a row dated two days ago with hasdata 0 matches and
     * the name is returned.
     */
    public static String queryExpiredMovieName(String movieName) {
        String resultData = "";
        XyCursor cursor = null;
        long result = 0l;
        long cycle = 24 * 60 * 60 * 1000L;

        cycle = DexUtil.getUpdateCycleByType(45,
                cycle);

        result = System.currentTimeMillis() - cycle;

        try {
            cursor = DBManager.query(tableName, new String[] { movieNameColumn },
                    movieNameColumn + " = ? and ( "+dateColumn +" < ? or "+hasDataColumn+" != ? ) ", new String[] {
                            movieName, result + "","0" });
            if (cursor != null && cursor.getCount() > 0) {
                int i = cursor.getColumnIndex(movieNameColumn);
                // On a fresh cursor, moveToNext lands on the first matching row.
                cursor.moveToNext();
                resultData = cursor.getString(i);
            }

        } catch (Throwable e) {
            StringBuilder sb  = new StringBuilder();
            sb.append("queryCheckTimeExpireData: ").append(e.getMessage());
        } finally {
            XyCursor.closeCursor(cursor, true);
        }
        return resultData;
    }
}
