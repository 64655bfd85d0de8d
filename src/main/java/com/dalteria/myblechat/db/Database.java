/*
 * Opens the app's SQLite database through SQLiteOpenHelper and offers the row-level helpers the
 * proxy calls. onCreate builds the message and file-server tables. onUpgrade renames each to a
 * _tmp backup, recreates the schema and copies across the columns both layouts share, so a version
 * bump keeps existing rows. Queries turn cursor rows into lists of column-to-string maps. Inserts,
 * updates and deletes take IReaderDao objects whose name is the table and whose attribute map
 * supplies the columns or equality conditions. Each helper fetches the readable or writable
 * database itself unless a SQLiteDatabase is passed in.
 */
package com.dalteria.myblechat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dalteria.common.csv.CsvUtil;
import com.dalteria.myblechat.db.dao.IReaderDao;
import com.dalteria.myblechat.db.dao.Mr_Dao;
import com.dalteria.myblechat.db.dao.Mr_Message;
import com.dalteria.myblechat.utils.DateUtils;
import com.dalteria.share.fileserver.db.dao.Mr_FileServer;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Database extends SQLiteOpenHelper{

    public static final String DATABASE_NAME = "MyBLEChat.db";
    /**
     * 数据库版本号
     */
    private static int DATABASE_VERSION = 10;

    private Context context;

    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    public Context getContext(){
        return context;
    }
    /**
     * SQLiteOpenHelper calls this when the database is first created, and onUpgrade calls it again
     * after the old tables have been renamed away.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //创建表
        db.execSQL(Mr_Message.CREATE_TABLE_SQL);
        db.execSQL(Mr_FileServer.CREATE_TABLE_SQL);
        //初始数据的创建
        onInitTableData(db);
    }

    /**
     * Empty hook run after table creation on both a fresh install and an upgrade; rows added here
     * would exist before migrated data is copied in.
     */
    public void onInitTableData(SQLiteDatabase db){

    }

    /**
     * 升级：先把现有的表备份为xxx_tmp，重新创建表结构，再把备份表中的数据迁移到新表
     * @param db
     * @param oldVersion
     * @param newVersion
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //1、备份所有存在的表为xxx_tmp
        alterTmpTable(db, Mr_Message.TABLE_NAME);
        // Both tables are backed up before onCreate so the new CREATE statements do not collide
        // with the old names.
        alterTmpTable(db, Mr_FileServer.TABLE_NAME);

        //将新的表结构创建出来
        onCreate(db);

        //数据迁移
        insertNewTable(db, Mr_Message.TABLE_NAME);
        // Copying back must follow onCreate, since the target tables have to exist; each call then
        // drops its own backup.
        insertNewTable(db, Mr_FileServer.TABLE_NAME);
    }

    /**
     * A failure in any step is printed and the upgrade carries on, so the new table may be left
     * without the old rows and the backup kept.
     */
    private void insertNewTable(SQLiteDatabase db, String tableName){
        try {
            String fiedNames = "*";
            try{
                // limit 0 reads only the column layout of the backup, with no rows. Only the old
                // columns that the new table still has are copied; a dropped one is left behind.
                Cursor cursor = db.rawQuery(format("select * from {0} limit 0", tableName+"_tmp"), null);
                Cursor newCursor = db.rawQuery(format("select * from {0} limit 0", tableName), null);
                if(cursor != null && cursor.getColumnCount() > 0){
                    List<String> columnNames = new ArrayList<>();

                    for(int i=0, length = cursor.getColumnCount(); i < length; i++){
                        // getColumnIndex gives -1 for a name the new table lacks. Example: backup
                        // (_id, body, flag) and new table (_id, body, time) give _id and body;
                        // time is left to its column default.
                        if (newCursor.getColumnIndex(cursor.getColumnName(i)) >= 0) {
                            columnNames.add(cursor.getColumnName(i));
                        }
                    }
                    fiedNames = CsvUtil.stringArrayToCsv(columnNames.toArray(new String[0]));
                }
                newCursor.close();
                cursor.close();
            }catch (Exception e){

            }

            // {2} appears twice, so one column list names both the target columns and the source
            // values, in the same order.
            String sql = format("INSERT INTO {0} ({2}) SELECT {2} FROM {1}", tableName, tableName+"_tmp", fiedNames);

            db.execSQL(sql);
            // Reached only when the copy succeeded; if the insert throws, the jump to catch leaves
            // the backup in place.
            db.execSQL("DROP TABLE IF EXISTS "+tableName+"_tmp");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void alterTmpTable(SQLiteDatabase db, String tableName){
        // Steps run in order and stop at the first failure: a backup left from an earlier upgrade
        // is removed, the table is renamed to the backup name, then its index is dropped. SQLite
        // moves indexes with a renamed table but keeps their names, so dropping it frees that name
        // for the recreated table. A SQLiteException, such as from a table or index that does not
        // exist, is ignored.
        try {
            //删除旧的备份表
            db.execSQL("DROP TABLE IF EXISTS "+tableName+"_tmp");

            //备份表
            db.execSQL(format("ALTER TABLE {0} RENAME TO {1}", tableName, tableName+"_tmp"));

            //删除索引
            db.execSQL("DROP INDEX "+tableName+"_INDEX");

        }catch (SQLiteException sqle){
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * MessageFormat places args by index {0}, {1}, {2}; only strings are passed here, so no locale
     * number formatting applies.
     */
    private String format(String pattern, Object ... args){
        return MessageFormat.format(pattern, args);
    }

    //************************操作数据库方法***************************
    //************************操作数据库方法***************************
    //************************操作数据库方法***************************
    //************************操作数据库方法***************************
    //************************操作数据库方法***************************
    //************************操作数据库方法***************************
    //************************操作数据库方法***************************
    //************************操作数据库方法***************************
    //************************操作数据库方法***************************
    //************************操作数据库方法***************************
    //************************操作数据库方法***************************
    //************************操作数据库方法***************************
    //************************操作数据库方法***************************
    //************************操作数据库方法***************************

    //区域一、查询************************************************************************************************************************
    //################################################################################################################################

    public List<Map<String, String>> dbQuery(String tableName, StringBuffer where, String[] param) {
        return dbQuery(tableName, where, param, null);
    }

    /**
     * query方式，返回结果{@link List<Map<String, String>>}
     * <pre>
     *
     * </pre>
     * @param tableName 表名称
     * @param where 关联
     * @param param 参数
     * @param orderBy 排序
     * @return
     */
    public List<Map<String, String>> dbQuery(String tableName, StringBuffer where, String[] param, String orderBy) {
        // where must not be null since toString is called on it; an empty buffer gives no WHERE
        // clause, and the null column list selects every column.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(tableName, null, where.toString(), param, null, null, orderBy);
        try{
            // The cursor is closed in finally only after the rows are copied into maps, so the
            // returned list stays usable.
            return dbFetchCursor(cursor);
        }catch (Exception e){
            Log.e("Database", e.getMessage(), e);
        }finally {
            cursor.close();
        }
        // Collections.emptyList is immutable, unlike the ArrayList from the SQL path, so callers
        // must not add to it.
        return Collections.emptyList();
    }


    /**
     * 采用SQL方式，返回结果{ @link List<Map<String, String>>}
     * <pre>
     *
     * </pre>
     * @param sql
     * @return
     */
    public List<Map<String, String>> dbQuery(String sql) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The SQL runs exactly as given, with no bound arguments.
        Cursor cursor = db.rawQuery(sql, null);
        try{
            return dbFetchCursor(cursor);
        }catch (Exception e){
            Log.e("Database", e.getMessage(), e);
        }finally {
            cursor.close();
        }
        return new ArrayList<Map<String, String>>();
    }

    /**
     * 对{@link Cursor}对象返回的数据构造成{@link List<Map<String, String>>}类型返回
     * <pre>
     *
     * </pre>
     * @param cursor
     * @return
     */
    private List<Map<String, String>> dbFetchCursor(Cursor cursor){
        // Each row becomes a LinkedHashMap keyed by column name, keeping the query's column order.
        List<Map<String, String>> rs = new ArrayList<Map<String, String>>();
        try {
            // On an empty result moveToFirst fails and isAfterLast is already true, so the loop is
            // skipped and an empty list returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // 数据遍历
                int columnCount = cursor.getColumnCount();
                Map<String, String> data = new LinkedHashMap<String, String>();
                for (int j = 0; j < columnCount; j++) {

                    // _id is read as an int and turned into text, e.g. 42 becomes "42"; other
                    // columns use getString, where SQL NULL stays null.
                    if ("_id".equals(cursor.getColumnName(j))) {
                        data.put(cursor.getColumnName(j),
                                String.valueOf(cursor.getInt(j)));
                    } else {
                        data.put(cursor.getColumnName(j), cursor.getString(j));
                    }
                }
                rs.add(data);
                cursor.moveToNext();

            }
        } catch (Exception e) {
            // A failure part-way leaves the rows already read in rs, so the caller may get a
            // partial list rather than an error.
            Log.e("Database", e.getMessage(), e);
        }
        return rs;
    }

    /**
     * Values are stored as byte[] when they are one and otherwise cast to String, so any other
     * type such as Integer throws ClassCastException. The inserted row id is discarded.
     */
    public void dbInsert(String tableName, Map<String, Object> map) {
        ContentValues cv = new ContentValues();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (e.getValue() instanceof byte[]) {
                cv.put(e.getKey(), (byte[]) e.getValue());
            } else {
                cv.put(e.getKey(), (String) e.getValue());
            }
        }
        dbInsert(tableName, cv);
    }

    public long dbInsert(String tableName, ContentValues cv) {
        return dbInsert(this.getWritableDatabase(), tableName, cv);
    }

    /**
     * 默认插入,如果cv中没有出现updatetime和timestamp字段，会自动插入当前时间,返回插入行的id<p>
     * <pre>
     * {@link SQLiteDatabase#insert(String, String, ContentValues)}
     * </pre>
     *
     * @param db
     *            {@link SQLiteDatabase}
     * @param tableName
     *            关联的表名称
     * @param cv
     *            参数数据
     * @return <b>long</b>插入失败时返回-1
     */
    public long dbInsert(SQLiteDatabase db, String tableName, ContentValues cv) {
        // Both stamps are filled only when absent, each from its own DateUtils.getCurrentTime
        // call, and the caller's ContentValues object is changed in place. ContentValues.get
        // returns null both for a missing key and for one set to null, so an explicit null is also
        // replaced.
        if(cv.get("updatetime") == null)
            cv.put("updatetime", DateUtils.getCurrentTime());

        if(cv.get("timestamp") == null)
            cv.put("timestamp", DateUtils.getCurrentTime());

        return db.insert(tableName, null, cv);
    }

    public long dbReplace(SQLiteDatabase db, String tableName, ContentValues cv) {
        // Android's replace is SQLite INSERT OR REPLACE: a row clashing on a unique or primary key
        // is removed and the new one inserted. Unlike dbInsert, no timestamps are added.
        return db.replace(tableName, null, cv);
    }

    // ###########################################################################################dbDelete
    public int dbDelete(String tableName, String where, String[] whereArgs) {
        // Returns the number of rows removed.
        int result = getWritableDatabase().delete(tableName, where, whereArgs);

        return result;

    }

    /**
     * Builds one equality test per map entry, joined with and, and joins the values with ';' to
     * split them back into the argument array. Example: a map iterating name=a then id=3 gives
     * "name=? and id=?" with ["a", "3"]. Values must therefore not contain ';', and keys go into
     * the SQL text as given.
     */
    public int dbDelete(String tableName, Map<String, String> whereDaoMap) {
        StringBuffer where = new StringBuffer();
        StringBuffer params = new StringBuffer();

        for (Map.Entry<?, ?> entry : whereDaoMap.entrySet()) {
            if (where.length() > 0) {
                where.append(" and ");
                params.append(";");
            }
            where.append(String.format("%s=?", entry.getKey()));
            params.append((String) entry.getValue());
        }

        int result = getWritableDatabase().delete(tableName, where.toString(), params.toString().split(";"));

        return result;

    }

    // ###########################################################################################dbupdate

    /**
     *
     * @param tableName 表名称
     * @param cv
     * @param whereClause 语句
     * @param whereArgs 参数
     * @return
     */
    public int dbUpdate(String tableName, ContentValues cv, String whereClause, String[] whereArgs) {
        return dbUpdate(this.getWritableDatabase(), tableName, cv, whereClause, whereArgs);
    }

    /**
     * Returns the number of rows changed.
     */
    public int dbUpdate(SQLiteDatabase db, String tableName, ContentValues cv, String whereClause, String[] whereArgs) {
        return db.update(tableName, cv, whereClause, whereArgs);
    }

    /**
     * 把数据字典的field和value的数据转化
     * <pre>
     *
     * </pre>
     * @param dao
     * @return
     */
    public ContentValues toContentValues(Map<String, String> dao) {
        // Keys starting with '#' are skipped so they never reach a column; every value is cast to
        // String.
        ContentValues cv = new ContentValues();
        for (Map.Entry<?, ?> entry : dao.entrySet()) {
            //内置字段，#定义
            if (((String) entry.getKey()).startsWith("#")) continue;
            cv.put((String) entry.getKey(), (String) entry.getValue());
        }

        return cv;
    }

    // ###########################################################################################

    public long dbAdd(IReaderDao dao) {
        // The dao's name is the table and its attribute map, minus '#' keys, becomes the row, with
        // timestamps then added by dbInsert.
        return dbInsert(dao.getName(), toContentValues(dao.getAttributeMap()));
    }

    /**
     * 同步插入同步
     * <pre>
     *
     * </pre>
     * @param db
     * @param dao
     * @return
     */
    public long dbAdd(SQLiteDatabase db, IReaderDao dao) {
        return dbInsert(db, dao.getName(), toContentValues(dao.getAttributeMap()));
    }

    public int dbUpdate(IReaderDao dao, IReaderDao whereDao) {
        // whereDao's attribute map is used whole as conditions, '#' keys included, since no
        // toContentValues filtering applies to it.
        return dbUpdate(dao, whereDao.getAttributeMap());
    }

    /**
     * 更新数据
     * <pre>
     *
     * </pre>
     * @param dao
     * @param whereDaoMap
     * @return
     */
    public int dbUpdate(IReaderDao dao, Map<String, String> whereDaoMap) {
        return dbUpdate(this.getWritableDatabase(), dao, whereDaoMap);
    }

    /**
     * 按条件更新数据
     * <pre>
     *
     * </pre>
     * @param db
     * @param dao
     * @param whereDaoMap
     * @return
     */
    public int dbUpdate(SQLiteDatabase db, IReaderDao dao, Map<String, String> whereDaoMap) {
        // Conditions and arguments are built as in dbDelete(String, Map): {id=5} gives "id=?" with
        // ["5"]. The columns to set come from dao through toContentValues, so '#' keys are dropped
        // there but not from the where map.
        StringBuffer where = new StringBuffer();
        StringBuffer params = new StringBuffer();
        for (Map.Entry<?, ?> entry : whereDaoMap.entrySet()) {
            if (where.length() > 0) {
                where.append(" and ");
                params.append(";");
            }
            where.append(String.format("%s=?", entry.getKey()));
            params.append((String) entry.getValue());

        }
        ContentValues cv = toContentValues(dao.getAttributeMap());
        // A result of 0 means no row matched the conditions.
        int result = dbUpdate(db, dao.getName(), cv, where.toString(), params.toString().split(";"));

        return result;

    }

    /**
     * Every non-null attribute of dao becomes a condition, so the more fields are set, the
     * narrower the delete. Values are joined and split on ';' as in dbDelete(String, Map), and the
     * deleted count is not returned.
     */
    public void dbDelete(IReaderDao dao) {

        StringBuffer where = new StringBuffer();
        StringBuffer params = new StringBuffer();
        for (Map.Entry<?, ?> entry : dao.getAttributeMap().entrySet()) {
            if (entry.getValue() == null) continue; // an empty column is no condition
            if (where.length() > 0) {
                where.append(" and ");
                params.append(";");
            }
            where.append(String.format("%s=?", entry.getKey()));
            params.append((String) entry.getValue());
        }

        getWritableDatabase().delete(dao.getName(), where.toString(), params.toString().split(";"));

    }

    /**
     * 如果之前存在,执行update操作
     * <pre>
     *
     * </pre>
     * @param dao
     * @param whereDaoMap
     * @return
     */
    public long dbReplace(IReaderDao dao, Map<String, String> whereDaoMap) {
        return dbReplace(this.getWritableDatabase(), dao, whereDaoMap);
    }

    /**
     * If any row matched, the updated-row count is returned; only when none matched is a new row
     * added, and its row id (or -1) is returned. So the result means a count in one branch and an
     * id in the other. The update and the insert are separate statements on the same handle.
     */
    public long dbReplace(SQLiteDatabase db, IReaderDao dao, Map<String, String> whereDaoMap) {
        int ret = dbUpdate(db, dao, whereDaoMap);
        if (ret > 0) {
            return ret;
        }
        try {
            // Pauses the thread running this for 100 ms before inserting. An interrupt is printed
            // and the insert still proceeds, with the thread's interrupt flag left cleared.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return dbAdd(db, dao);
    }

    /**
     * 查询--sql方式
     * <pre>
     *
     * </pre>
     * @param sql
     * @param selectionArgs
     * @return
     */
    public Cursor rawQuery(String sql, String[] selectionArgs){
        // The caller owns the returned Cursor and must close it.
        if(getReadableDatabase() != null){
            return getReadableDatabase().rawQuery(sql, selectionArgs);
        }
        return null;
    }

    /**
     * 删除一个表中所有数据
     * <pre>
     *
     * </pre>
     * @param dao 数据实体
     * @return
     */
    public int deleteAll(Mr_Dao dao) {
        // A null whereClause makes the delete cover every row of the dao's table.
        return getWritableDatabase().delete(dao.getName(), null, null);
    }
}
