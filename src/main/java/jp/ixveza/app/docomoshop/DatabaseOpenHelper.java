/*
 * Creates and migrates the app's SQLite database: a one-row Preference table, a memo table, a
 * notification table and a notification log table. The constructor stores the context in a static
 * field and passes CommonConst.DB_NAME and DB_VERSION up. SQLiteOpenHelper then calls onCreate on
 * a fresh install, or onUpgrade when the stored version is lower. Table names and most column
 * names come from string resources through that static context, while the Preference columns come
 * from the constants at the bottom. onCreate must build the same schema that onUpgrade reaches
 * from any older version.
 */
package jp.ixveza.app.docomoshop;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseOpenHelper extends SQLiteOpenHelper {
	/**
	 * Static, so every instance shares it and the latest constructor call replaces it; onCreate
	 * and onUpgrade read it to resolve the resource names.
	 */
	private static Context mContext;

	public DatabaseOpenHelper(Context context) {
		super(context, CommonConst.DB_NAME, null, CommonConst.DB_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// テーブル作成
		String createSql = "CREATE TABLE " + mContext.getString(R.string.TABLE_PREFERENCE) + " (";
		// The Preference columns use the Java constants, but the table name comes from
		// R.string.TABLE_PREFERENCE, not from CommonConst.TABLE_PREFERENCE.
		createSql += PREFERENCE_ID_COL + " INTEGER PRIMARY KEY,";
		createSql += PREFERENCE_SHOP_APP_ID_COL + " TEXT,";
		createSql += PREFERENCE_USER_APP_ID_COL + " TEXT,";
		createSql += PREFERENCE_USER_APP_ID_COL2 + " TEXT,";
		// A fresh database gets both user_app_id columns here; databases created at older versions
		// get them from the ALTER TABLE steps in onUpgrade.
		createSql += PREFERENCE_INIT_FLG_COL + " SMALLINT)";
		database.execSQL(createSql);

		ContentValues value = new ContentValues();
		// Seeds one row with id 1, init_flg 0 and every text column null. The strings become
		// integers through SQLite's INTEGER affinity on these columns.
		value.put(PREFERENCE_ID_COL, "1");
		value.put(PREFERENCE_INIT_FLG_COL, "0");
		// insert consults the "null" nullColumnHack argument only when the values are empty, and
		// here they are not.
		database.insert(mContext.getString(R.string.TABLE_PREFERENCE), "null", value);

      //メモテーブル作成
		database.beginTransaction();
      // setTransactionSuccessful runs only after execSQL returns, so an exception skips it and
      // endTransaction in finally rolls this block back.
      try {
         String createMemoSql = "CREATE TABLE " + mContext.getString(R.string.TABLE_MEMO) + " (";
         // AUTOINCREMENT keeps memo keys from being reused after rows are deleted.
         createMemoSql += mContext.getString(R.string.MEMO_COLUMN_KEY) + " INTEGER PRIMARY KEY AUTOINCREMENT,";
         createMemoSql += mContext.getString(R.string.MEMO_COLUMN_TITLE) + " TEXT,";
         createMemoSql += mContext.getString(R.string.MEMO_COLUMN_BODY) + " TEXT,";
         createMemoSql += mContext.getString(R.string.MEMO_COLUMN_FLG) + " INTEGER,";
         createMemoSql += mContext.getString(R.string.MEMO_COLUMN_CREATE_DATE) + " TEXT,";
         createMemoSql += mContext.getString(R.string.MEMO_COLUMN_MODIFY_DATE) + " TEXT )";
         database.execSQL(createMemoSql);
         database.setTransactionSuccessful();
		} finally {
		    database.endTransaction();
		}

      //連携通知を受け取るテーブル作成
		database.beginTransaction();
      try {
    	  String createNotifySql = "CREATE TABLE " + mContext.getString(R.string.TABLE_NOTIFICATION) + " (";
    	  // The notification id is the primary key, so inserting an id that already exists
    	  // conflicts.
    	  createNotifySql += mContext.getString(R.string.NOTIFICATION_COLUMN_ID) + " INTEGER PRIMARY KEY,";
    	  createNotifySql += mContext.getString(R.string.NOTIFICATION_COLUMN_USER_ID) + " INTEGER,";
    	  createNotifySql += mContext.getString(R.string.NOTIFICATION_COLUMN_DATE) + " TEXT,";
    	  createNotifySql += mContext.getString(R.string.NOTIFICATION_COLUMN_TITLE) + " TEXT,";
    	  createNotifySql += mContext.getString(R.string.NOTIFICATION_COLUMN_MESSAGE) + " TEXT,";
    	  createNotifySql += mContext.getString(R.string.NOTIFICATION_COLUMN_MSG_ID) + " INTEGER,";
    	  createNotifySql += mContext.getString(R.string.NOTIFICATION_COLUMN_URL) + " TEXT,";
    	  createNotifySql += mContext.getString(R.string.NOTIFICATION_COLUMN_EXPIRATION_DATE) + " TEXT,";
    	  createNotifySql += mContext.getString(R.string.NOTIFICATION_COLUMN_STAMP) + " TEXT )";
    	  database.execSQL(createNotifySql);
         database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

      //連携通知表示記録テーブル作成
  		database.beginTransaction();
        try {
      	  // The log has no primary key; the UNIQUE pair below is its only constraint.
      	  String createNotifyLogSql = "CREATE TABLE " + mContext.getString(R.string.TABLE_NOTIFICATIONLOG) + " (";
      	  createNotifyLogSql += mContext.getString(R.string.NOTIFICATIONLOG_COLUMN_ID) + " INTEGER,";
      	  createNotifyLogSql += mContext.getString(R.string.NOTIFICATIONLOG_COLUMN_USER_ID) + " INTEGER,";
      	  createNotifyLogSql += mContext.getString(R.string.NOTIFICATIONLOG_COLUMN_DATE_TIME) + " TEXT,";
      	  createNotifyLogSql += mContext.getString(R.string.NOTIFICATIONLOG_COLUMN_TYPE) + " TEXT,";
      	  // UNIQUE(id, type) allows each id once per type: id 5 with two different types gives two
      	  // rows, but a second row with 5 and the same type is rejected.
      	  createNotifyLogSql += "UNIQUE(" + mContext.getString(R.string.NOTIFICATIONLOG_COLUMN_ID) + "," +  mContext.getString(R.string.NOTIFICATIONLOG_COLUMN_TYPE) + "))";
      	  database.execSQL(createNotifyLogSql);
           database.setTransactionSuccessful();
          } finally {
              database.endTransaction();
          }
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Each check below lists every older version that lacks a change, so one call applies all
		// needed steps in order. From version 1 all four blocks run; from 3 only the user_app_id2
		// column and the notification tables; from 4 only the tables.
		if (oldVersion < newVersion) {
			// Only version 1 lacks the memo table.
			if(oldVersion == 1){
		      //メモテーブル作成
		        database.beginTransaction();
		        try {
		        	String createMemoSql = "CREATE TABLE " + mContext.getString(R.string.TABLE_MEMO) + " (";
		           createMemoSql += mContext.getString(R.string.MEMO_COLUMN_KEY) + " INTEGER PRIMARY KEY AUTOINCREMENT,";
		           createMemoSql += mContext.getString(R.string.MEMO_COLUMN_TITLE) + " TEXT,";
		           createMemoSql += mContext.getString(R.string.MEMO_COLUMN_BODY) + " TEXT,";
		           createMemoSql += mContext.getString(R.string.MEMO_COLUMN_FLG) + " INTEGER,";
		           createMemoSql += mContext.getString(R.string.MEMO_COLUMN_CREATE_DATE) + " TEXT,";
		           createMemoSql += mContext.getString(R.string.MEMO_COLUMN_MODIFY_DATE) + " TEXT )";
		           database.execSQL(createMemoSql);
		           database.setTransactionSuccessful();
		           } finally {
		               database.endTransaction();
		           }
	        }

			if(oldVersion == 1 || oldVersion == 2){
				// ALTER TABLE appends the column, and existing rows hold null in it.
				database.execSQL("ALTER TABLE " + mContext.getString(R.string.TABLE_PREFERENCE) + " ADD " + PREFERENCE_USER_APP_ID_COL + " TEXT");
			}

			if(oldVersion == 1 || oldVersion == 2 || oldVersion == 3){
				database.execSQL("ALTER TABLE " + mContext.getString(R.string.TABLE_PREFERENCE) + " ADD " + PREFERENCE_USER_APP_ID_COL2 + " TEXT");
			}

		      //通知テーブル作成
			if(oldVersion == 1 || oldVersion == 2 || oldVersion == 3 || oldVersion == 4){
				 // Both notification tables share one transaction here, so an exception in either
				 // CREATE skips setTransactionSuccessful and rolls back both.
				 database.beginTransaction();
			        try {
			        	// This SQL repeats onCreate's text; the two copies must change together or
			        	// fresh and upgraded databases will differ.
			        	String createNotifySql = "CREATE TABLE " + mContext.getString(R.string.TABLE_NOTIFICATION) + " (";
			        	createNotifySql += mContext.getString(R.string.NOTIFICATION_COLUMN_ID) + " INTEGER PRIMARY KEY,";
			        	createNotifySql += mContext.getString(R.string.NOTIFICATION_COLUMN_USER_ID) + " INTEGER,";
			        	createNotifySql += mContext.getString(R.string.NOTIFICATION_COLUMN_DATE) + " TEXT,";
			        	createNotifySql += mContext.getString(R.string.NOTIFICATION_COLUMN_TITLE) + " TEXT,";
			        	createNotifySql += mContext.getString(R.string.NOTIFICATION_COLUMN_MESSAGE) + " TEXT,";
			        	createNotifySql += mContext.getString(R.string.NOTIFICATION_COLUMN_MSG_ID) + " INTEGER,";
			        	createNotifySql += mContext.getString(R.string.NOTIFICATION_COLUMN_URL) + " TEXT,";
			        	createNotifySql += mContext.getString(R.string.NOTIFICATION_COLUMN_EXPIRATION_DATE) + " TEXT,";
			        	createNotifySql += mContext.getString(R.string.NOTIFICATION_COLUMN_STAMP) + " TEXT )";
			        	database.execSQL(createNotifySql);

			        	String createNotifyLogSql = "CREATE TABLE " + mContext.getString(R.string.TABLE_NOTIFICATIONLOG) + " (";
			        	createNotifyLogSql += mContext.getString(R.string.NOTIFICATIONLOG_COLUMN_ID) + " INTEGER,";
			        	createNotifyLogSql += mContext.getString(R.string.NOTIFICATIONLOG_COLUMN_USER_ID) + " INTEGER,";
			        	createNotifyLogSql += mContext.getString(R.string.NOTIFICATIONLOG_COLUMN_DATE_TIME) + " TEXT,";
			        	createNotifyLogSql += mContext.getString(R.string.NOTIFICATIONLOG_COLUMN_TYPE) + " TEXT,";
			        	createNotifyLogSql += "UNIQUE(" + mContext.getString(R.string.NOTIFICATIONLOG_COLUMN_ID) + "," +  mContext.getString(R.string.NOTIFICATIONLOG_COLUMN_TYPE) + "))";
			        	database.execSQL(createNotifyLogSql);
			           database.setTransactionSuccessful();
			          } finally {
			              database.endTransaction();
			          }
			}
		}
	}

	//[Preferenceテーブル カラム] serial型
	static final String PREFERENCE_ID_COL = "id";

	//[Preferenceテーブル カラム] テキスト型
	static final String PREFERENCE_SHOP_APP_ID_COL = "shop_app_id";
	/**
	 * onUpgrade adds this column to databases older than version 3.
	 */
	static final String PREFERENCE_USER_APP_ID_COL = "user_app_id";
	/**
	 * onUpgrade adds this column to databases older than version 4.
	 */
	static final String PREFERENCE_USER_APP_ID_COL2 = "user_app_id2";

	//[Preferenceテーブル カラム] 数値型
	static final String PREFERENCE_INIT_FLG_COL = "init_flg";
}
