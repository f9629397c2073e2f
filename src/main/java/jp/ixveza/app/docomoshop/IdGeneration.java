/*
 * Resolves two per-install identifiers, kept both in row id 1 of the Preference database table and
 * in the default SharedPreferences, with the database copy taking priority. The Context
 * constructor reads that row first. It then either copies the database values into preferences, or
 * takes the values from preferences (generating new ones when they are absent) and writes them
 * back to the row. genID turns the current mPhoneNo into a SHA-256 hex string and also stores that
 * string in mUserAppId. getID and getID2 just return whatever the constructor left in the fields.
 */
package jp.ixveza.app.docomoshop;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

public class IdGeneration {

    private String mPhoneNo;
    private String mUserAppId;
    private String mUserAppId2;

    Context context;


    /**
     * Leaves context and every id field null, so getID and getID2 return null.
     */
    public IdGeneration(){
    }

    //コンストラクタ
    public IdGeneration (Context c){

        context = c;

        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(c);



        // readDB returns an empty map when no row has id 1, so both lookups below give null and
        // the generation branch runs.
        HashMap<String,String> tableColm = readDB();




        // DBにuser_app_id2が無いとき
        if (tableColm.get("user_app_id2") == null || Objects.equals(tableColm.get("user_app_id2"), "")){
            // Preferenceからユーザ情報取得
            mUserAppId = mPreferences.getString("user_app_id", "");
            mUserAppId2 = mPreferences.getString("user_app_id2", "");

            // New ids are made only when preferences also lack user_app_id2; otherwise the
            // preference values are kept as they are and copied to the database row below.
            if (mUserAppId2.equals("")){
                // Preferenceにもuser_app_id2が無いときはIDを生成する
                mPhoneNo = mPreferences.getString("user_id", "");
                if (mPhoneNo.equals("")) {
                    // user_idが無い場合のみ、ランダムなUUIDを割り当て
                    mPhoneNo = UUID.randomUUID().toString();
                }

                // DBにuser_app_idがあればuser_app_id2として使い、無ければ生成
                if (tableColm.get("user_app_id") == null || Objects.equals(tableColm.get("user_app_id"), "")){
                    // genID hashes mPhoneNo before the "1" is appended and, as a side effect, sets
                    // mUserAppId; that value is replaced below by a hash of the longer string, so
                    // the two ids come from different inputs. Example: a 36-character UUID is
                    // split at 18 here, and the 37-character "UUID1" is also split at 18 later.
                    mUserAppId2 = genID();
                }else{
                    // A value already stored in the database as user_app_id survives as
                    // user_app_id2.
                    mUserAppId2 = tableColm.get("user_app_id");
                }

                // user_idの末尾に"1"を加える
                mPhoneNo = mPhoneNo + "1";
                // ユーザアプリ固有IDを生成
                mUserAppId = genID();


                // Preferenceにuser_idとユーザアプリ固有IDを書き込み
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putString("user_id", mPhoneNo);
                editor.putString("user_app_id", mUserAppId);
                editor.putString("user_app_id2", mUserAppId2);
                // apply writes asynchronously, but the values are already in the fields, so
                // writeDB does not depend on it finishing.
                editor.apply();

            }

            // Runs in both sub-cases, so ids taken from preferences above are also copied into the
            // database row.
            writeDB();

        }else{
            // DBにuser_app_id2があるとき
            mUserAppId = tableColm.get("user_app_id");
            mUserAppId2 = tableColm.get("user_app_id2");
            // Preferenceからユーザ情報取得
            String tmpAppId1 = mPreferences.getString("user_app_id", "");
            String tmpAppId2 = mPreferences.getString("user_app_id2", "");
            // preferenceとDBがちがうときはDBの値でpreferenceを書き換え
            if (!mUserAppId.equals(tmpAppId1) || !mUserAppId2.equals(tmpAppId2)){
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putString("user_app_id", mUserAppId);
                editor.putString("user_app_id2", mUserAppId2);
                editor.apply();
            }
        }
    }

    private HashMap<String, String> readDB(){
        HashMap<String, String> data = new HashMap<>();

        // DBヘルパー
        SQLiteOpenHelper helper = new DatabaseOpenHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();


        //SQLite の検索メソッド
        String sql = "SELECT * FROM Preference WHERE id = 1";
        // SQLiteのカーソル
        Cursor cursor = db.rawQuery(sql, null);

        // The break makes the body run at most once, so the loop acts as an if; with no matching
        // row the map stays empty.
        while (cursor.moveToFirst()){
            int index_user_app_id = cursor.getColumnIndex("user_app_id");
            int index_user_app_id2 = cursor.getColumnIndex("user_app_id2");

            data.put("user_app_id",cursor.getString(index_user_app_id));
            data.put("user_app_id2",cursor.getString(index_user_app_id2));
            break;
        }
        cursor.close();
        db.close();

        return data;
    }


    private void writeDB(){
        // DB読み書き
        SQLiteDatabase sqLiteDatabase;
        // Opens the file by path with OPEN_READWRITE and no create flag, so the database file must
        // already exist.
        sqLiteDatabase = SQLiteDatabase.openDatabase(context.getDatabasePath(CommonConst.DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);

        ContentValues values = new ContentValues();
        values.put("user_app_id", mUserAppId);
        values.put("user_app_id2", mUserAppId2);

        String where = "id=?";
        String[] whereArgs = {"1"};
        // ユーザアプリ固有IDカラムの更新実行
        sqLiteDatabase.update("Preference", values, where, whereArgs);

        sqLiteDatabase.close();
    }

    public String genID() {

        // For odd lengths the left half is the shorter one: a length of 37 gives 18 and 19
        // characters. The halves are interleaved with fixed strings before hashing.
        int index = mPhoneNo.length()/2;

        // 適当に加える文字列は意味のない文字
        String aPPSecretKey = "Filet-O-Fish";
        String aDividePhoneNo = mPhoneNo.substring(0, index);
        String bPhoneNo = "BigMac";
        String cDividePhoneNo = mPhoneNo.substring(index);
        String dPhoneNo = "EggMcMuffin";

        String hashInput = aPPSecretKey + aDividePhoneNo + bPhoneNo + cDividePhoneNo + dPhoneNo;

        MessageDigest md = null;
        StringBuilder sb = new StringBuilder();

        try {
            md = MessageDigest.getInstance("SHA-256");
            // getBytes uses the platform default charset.
            md.update(hashInput.getBytes());
            byte[] digest = md.digest();
            for (byte b : digest) {
                // Maps a signed byte to 0..255, so -1 becomes 255 and prints "ff". Values under 16
                // get a leading zero (5 prints "05"), so a digest always gives 64 hex characters.
                int unsignedByte = (b < 0) ? (b + 0x100) : b;
                if (unsignedByte < 0x10) sb.append('0');
                sb.append(Integer.toHexString(unsignedByte));
            }
        } catch (NoSuchAlgorithmException e) {
            // The empty string is returned without changing mUserAppId.
            return "";
        }

        // genID always overwrites mUserAppId, whichever field the caller then assigns the result
        // to.
        mUserAppId = sb.toString();

        return mUserAppId;
    }

    public String getID(){
            return mUserAppId;
    }
    public String getID2(){
        return mUserAppId2;
    }
}
