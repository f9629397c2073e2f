/*
 * Checks, under Robolectric, how IdGeneration derives and stores the two app IDs and how
 * DatabaseOpenHelper creates and upgrades the SQLite schema. The ID tests seed SharedPreferences
 * and the single Preference row (id 1) through the private helpers, construct a new IdGeneration,
 * then compare its getters against both stores. Each scenario inside a test builds on the state
 * left by the previous setDbIds call or prefs edit, so their order matters. The schema tests read
 * sqlite_master and insert into notification_log, and the upgrade test builds each older schema by
 * hand and lets the helper bring it to version 5.
 */
package jp.ixveza.app.docomoshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J27 アプリ固有ID、J28 データベース */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    // SHA-256("Filet-O-Fish" + 前半 + "BigMac" + 後半 + "EggMcMuffin") の 16 進 (python3 hashlib で算出)
    private static final String ID2_OF_09012345678 = "79d430ca8273e172c79e9cf21dcf58eb33511c8eb15fc52128343753f6f19f7b";
    /**
     * Expected getID value once user_id has become 090123456781; the constant above is the
     * expected getID2 for the same setup.
     */
    private static final String ID_OF_090123456781 = "d975c75495f0fa153431d7627214d9c4431ecab138427184f8f2041e400ccfcf";

    /**
     * Starting from a phone number in user_id, the IDs must stay the same across constructions and
     * be mirrored into both prefs and the DB row; after both stores are cleared, IdGeneration must
     * invent a user_id and still yield two distinct 64-character lowercase hex IDs.
     */
    @Test
    public void j27_idsFollowSha256RuleAndAreKeptInPrefsAndDb() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit() writes synchronously, so the value is in place before the next line constructs
        // IdGeneration.
        prefs.edit().putString("user_id", "09012345678").commit();

        IdGeneration ids = new IdGeneration(app);
        assertEquals(ID_OF_090123456781, ids.getID());
        assertEquals(ID2_OF_09012345678, ids.getID2());
        // Constructing IdGeneration rewrites user_id by appending "1", so 09012345678 becomes
        // 090123456781.
        assertEquals("090123456781", prefs.getString("user_id", ""));
        assertEquals(Arrays.asList(ID_OF_090123456781, ID2_OF_09012345678), prefIds(prefs));
        assertEquals(Arrays.asList(ID_OF_090123456781, ID2_OF_09012345678), dbIds(app));
        // 2 回目は同じ ID のまま
        assertEquals(ID_OF_090123456781, new IdGeneration(app).getID());

        // user_id が無ければ UUID + "1" を元に作る
        prefs.edit().clear().commit();
        // The DB ID columns are nulled as well as the prefs; otherwise the DB copy would be found
        // and written back into the cleared prefs, as the reconcile test shows.
        setDbIds(app, null, null);
        IdGeneration fresh = new IdGeneration(app);
        // 37 characters: a 36-character UUID string plus the appended "1".
        assertEquals(37, prefs.getString("user_id", "").length());
        assertTrue(fresh.getID().matches("[0-9a-f]{64}") && fresh.getID2().matches("[0-9a-f]{64}"));
        // Both IDs match the hex pattern, so only this check proves they are not the same value.
        assertNotEquals(fresh.getID(), fresh.getID2());
        assertEquals(Arrays.asList(fresh.getID(), fresh.getID2()), dbIds(app));
    }

    /**
     * Covers three ways the prefs and the DB row can disagree, checking which store wins and that
     * the other one is overwritten to match.
     */
    @Test
    public void j27_prefsAndDbAreReconciled() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        // DB に旧 user_app_id だけ: それが user_app_id2 になり、user_app_id は作り直す
        setDbIds(app, "OLD", null);
        prefs.edit().putString("user_id", "09012345678").commit();
        // ids() reads the getters and dbIds() the stored row; both must agree for the case to
        // pass.
        assertEquals(Arrays.asList(ID_OF_090123456781, "OLD"), ids(new IdGeneration(app)));
        assertEquals(Arrays.asList(ID_OF_090123456781, "OLD"), dbIds(app));

        // Preference (設定) にだけ ID: DB へ写す
        setDbIds(app, null, null);
        // clear() in the same edit drops user_id and the IDs written by the first case, leaving P1
        // and P2 as the only source.
        prefs.edit().clear().putString("user_app_id", "P1").putString("user_app_id2", "P2").commit();
        assertEquals(Arrays.asList("P1", "P2"), ids(new IdGeneration(app)));
        assertEquals(Arrays.asList("P1", "P2"), dbIds(app));

        // DB に user_app_id2 があれば DB が勝ち、設定を書き換える
        setDbIds(app, "D1", "D2");
        // Prefs are not reset before this case and still hold P1 and P2, so the prefIds check
        // proves they were replaced by the DB values.
        assertEquals(Arrays.asList("D1", "D2"), ids(new IdGeneration(app)));
        assertEquals(Arrays.asList("D1", "D2"), prefIds(prefs));
    }

    /**
     * A fresh database must be at version 5 with the four tables and exactly one seed Preference
     * row (id 1, init_flg 0, all three ID columns null).
     */
    @Test
    public void j28_createsTablesWithSeedRow() {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new DatabaseOpenHelper(app).getWritableDatabase();
        assertEquals(5, db.getVersion());
        assertTrue(tables(db).containsAll(Arrays.asList("Preference", "memo", "notification", "notification_log")));
        try (Cursor c = db.rawQuery("SELECT id, init_flg, shop_app_id, user_app_id, user_app_id2 FROM Preference", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
            assertEquals(0, c.getInt(1));
            assertTrue(c.isNull(2) && c.isNull(3) && c.isNull(4));
        }
        // 通知ログは (id, type) の組で一意
        assertTrue(db.insert("notification_log", null, log(7, "popup")) != -1);
        // SQLiteDatabase.insert returns -1 on a constraint failure instead of throwing, so the
        // duplicate pair is detected through the return value.
        assertEquals(-1, db.insert("notification_log", null, log(7, "popup")));
        assertTrue(db.insert("notification_log", null, log(7, "dialog")) != -1);
        db.close();
    }

    /**
     * For each starting version from 1 to 4, recreates the database file with that version's
     * schema and one registered Preference row, then opens it through DatabaseOpenHelper and
     * checks that it reaches version 5 with the later tables and columns and without losing the
     * row.
     */
    @Test
    public void j28_upgradesFromEachOldVersion() {
        Application app = RuntimeEnvironment.getApplication();
        for (int version = 1; version <= 4; version++) {
            // Deleting the file first keeps each pass independent of the schema upgraded in the
            // previous one.
            app.deleteDatabase(CommonConst.DB_NAME);
            // onUpgrade の分岐が示す旧スキーマ: 2 で memo、3 で user_app_id、4 で user_app_id2、5 で通知テーブル
            SQLiteDatabase old = app.openOrCreateDatabase(CommonConst.DB_NAME, 0, null);
            // The column list grows with the version: at 2 there is no ID column yet, at 3
            // user_app_id appears, at 4 both ID columns are present.
            old.execSQL("CREATE TABLE Preference (id INTEGER PRIMARY KEY, shop_app_id TEXT,"
                    + (version >= 3 ? " user_app_id TEXT," : "") + (version >= 4 ? " user_app_id2 TEXT," : "") + " init_flg SMALLINT)");
            if (version >= 2) {
                old.execSQL("CREATE TABLE memo (memo_id INTEGER PRIMARY KEY AUTOINCREMENT, memo_title TEXT, memo_body TEXT,"
                        + " memo_flg INTEGER, memo_create_date TEXT, memo_modify_date TEXT )");
            }
            // A shop ID and init_flg 1 stand for a registered user, so the reads below show that
            // the upgrade kept existing data.
            old.execSQL("INSERT INTO Preference (id, shop_app_id, init_flg) VALUES (?, ?, ?)", new Object[]{1, "100000001", 1});
            old.setVersion(version);
            old.close();

            SQLiteDatabase db = new DatabaseOpenHelper(app).getWritableDatabase();
            assertEquals("from " + version, 5, db.getVersion());
            assertTrue("from " + version, tables(db).containsAll(Arrays.asList("Preference", "memo", "notification", "notification_log")));
            ContentValues values = new ContentValues();
            values.put("user_app_id", "A");
            values.put("user_app_id2", "B");
            // Returns 1 only if row 1 survived; if either ID column were missing the update would
            // throw instead.
            assertEquals(1, db.update("Preference", values, "id=?", new String[]{"1"}));
            try (Cursor c = db.rawQuery("SELECT shop_app_id, init_flg FROM Preference WHERE id = ?", new String[]{"1"})) {
                c.moveToFirst();
                assertEquals("100000001", c.getString(0));
                assertEquals(1, c.getInt(1));
            }
            // This insert succeeds only if the upgrade created notification_log.
            assertTrue(db.insert("notification_log", null, log(1, "popup")) != -1);
            db.close();
        }
    }

    private static List<String> ids(IdGeneration ids) {
        return Arrays.asList(ids.getID(), ids.getID2());
    }

    /**
     * Missing keys come back as null, so an ID never written compares equal to null in the list.
     */
    private static List<String> prefIds(SharedPreferences prefs) {
        return Arrays.asList(prefs.getString("user_app_id", null), prefs.getString("user_app_id2", null));
    }

    /**
     * Reads user_app_id and user_app_id2 of row 1 through a fresh helper and closes it in finally,
     * even if the query throws.
     */
    private static List<String> dbIds(Application app) {
        SQLiteDatabase db = new DatabaseOpenHelper(app).getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT user_app_id, user_app_id2 FROM Preference WHERE id = ?", new String[]{"1"})) {
            c.moveToFirst();
            return Arrays.asList(c.getString(0), c.getString(1));
        } finally {
            db.close();
        }
    }

    /**
     * ContentValues.put with null stores SQL NULL, so passing null clears a column rather than
     * leaving it unchanged.
     */
    private static void setDbIds(Application app, String id, String id2) {
        SQLiteDatabase db = new DatabaseOpenHelper(app).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("user_app_id", id);
        values.put("user_app_id2", id2);
        db.update("Preference", values, "id=?", new String[]{"1"});
        db.close();
    }

    /**
     * Returns every table in sqlite_master, including SQLite's and Android's own, so callers
     * compare with containsAll rather than equality.
     */
    private static List<String> tables(SQLiteDatabase db) {
        List<String> names = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[]{"table"})) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }

    private static ContentValues log(int id, String type) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("type", type);
        return values;
    }
}
