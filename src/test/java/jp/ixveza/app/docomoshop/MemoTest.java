/*
 * Drives the memo list and memo editor screens under Robolectric. It checks the placeholder row on
 * an empty table, the save button that is live only while the body has text, insert-then-update on
 * repeated saves, editing a chosen row, copying one body line and confirmed deletion. Rows are
 * seeded and read back straight through DatabaseOpenHelper, so each assertion compares what the
 * screens show with what the memo table holds. The helpers idle the main looper after acting, so
 * reloads and dialog callbacks have run before the next assertion.
 */
package jp.ixveza.app.docomoshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MemoTest {

    @Test
    public void j14_newMemoSavesOnlyWithTextInsertsThenUpdatesAndIsListed() throws Exception {
        Host.boot();
        MemoActivity list = openList();
        ListView rows = list.findViewById(R.id.listView);
        // With an empty table the list holds a single placeholder row and no item click listener,
        // so the placeholder cannot open the editor.
        assertEquals(List.of("メモを登録して下さい。"), titles(rows));
        assertNull(rows.getOnItemClickListener());

        // The add button starts the editor with the shop name passed on and finishes the list,
        // which is why a fresh list is opened at the end to see the saved memo.
        list.findViewById(R.id.memo_add).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        assertEquals(MemoDetailActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("丸の内店", add.getStringExtra("shop_name"));
        assertTrue(list.isFinishing());

        MemoDetailActivity detail = Robolectric.buildActivity(MemoDetailActivity.class, add).setup().get();
        ImageView save = detail.findViewById(R.id.regist_button);
        EditText title = detail.findViewById(R.id.memoTitle);
        EditText body = detail.findViewById(R.id.memoBody);
        // Save follows only the body: it starts disabled, turns on after one character and turns
        // off again when cleared, while the title is still empty.
        assertSaveEnabled(save, false);
        body.setText("x");
        assertSaveEnabled(save, true);
        body.setText("");
        assertSaveEnabled(save, false);

        title.setText("来店");
        body.setText("機種変更\n10:00 予約");
        // The first save inserts and a second save on the same screen updates that row, so the
        // table ends with one memo holding the new title and the two-line body.
        save.performClick();
        assertEquals("登録しました。", ShadowToast.getTextOfLatestToast());
        title.setText("来店メモ");
        save.performClick();
        assertEquals("更新しました。", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("来店メモ|機種変更\n10:00 予約"), memos());

        assertEquals(List.of("来店メモ"), titles(openList().findViewById(R.id.listView)));
    }

    @Test
    public void memoRowOpensForEditCopiesALineAndDeletesOnlyAfterYes() throws Exception {
        Host.boot();
        insertMemo("一件目", "本文A");
        // insertMemo returns the row id from SQLiteDatabase.insert, and the edit intent must carry
        // that value as the int extra memo_key.
        long second = insertMemo("二件目", "行1\n行2");
        MemoActivity list = openList();
        ListView rows = list.findViewById(R.id.listView);
        assertEquals(List.of("一件目", "二件目"), titles(rows));

        // 編集: 行のタップでそのメモを開き、保存は同じ行を書き換える
        shadowOf(rows).performItemClick(1);
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(second, edit.getIntExtra("memo_key", 0));
        MemoDetailActivity detail = Robolectric.buildActivity(MemoDetailActivity.class, edit).setup().get();
        EditText title = detail.findViewById(R.id.memoTitle);
        assertEquals("二件目", title.getText().toString());
        assertEquals("行1\n行2", ((EditText) detail.findViewById(R.id.memoBody)).getText().toString());
        title.setText("二件目（済）");
        detail.findViewById(R.id.regist_button).performClick();
        // The edit rewrites the second row in place, so the first memo is untouched and the order
        // by memo_id is unchanged.
        assertEquals(List.of("一件目|本文A", "二件目（済）|行1\n行2"), memos());

        // コピー: 行メニュー → コピー → 本文の 2 行目 (編集しても作成日はそのまま)
        list = openList();
        rows = list.findViewById(R.id.listView);
        // The row's add_date still holds the seeded create timestamp after the edit.
        assertEquals("2024-01-01 10:00:00", ((Map<?, ?>) rows.getAdapter().getItem(1)).get("add_date"));
        rowMenu(rows, 1, "コピー");
        AlertDialog copy = ShadowAlertDialog.getLatestAlertDialog();
        ListView lines = (ListView) shadowOf(copy).getView();
        // The two-line body yields three entries in the copy dialog, and entry 2 is the second
        // body line, as the clipboard text and toast show.
        assertEquals(3, lines.getAdapter().getCount());
        shadowOf(lines).performItemClick(2);
        ClipboardManager cm = (ClipboardManager) list.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("行2", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("行2をコピーしました", ShadowToast.getTextOfLatestToast());

        // 削除: いいえでは残り、はいで消える。最後の 1 件が消えると案内行に戻る
        rowMenu(rows, 0, "削除");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("削除しますか？", shadowOf(ask).getTitle());
        // A negative answer leaves both rows, so the menu is opened again for the delete that
        // counts.
        tap(ask, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, memos().size());
        rowMenu(rows, 0, "削除");
        tap(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("二件目（済）|行1\n行2"), memos());
        assertEquals("削除しました。", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("二件目（済）"), titles(rows));
        // Removing the last memo brings back the placeholder row, with no click listener and a
        // long click that reports not handled.
        rowMenu(rows, 0, "削除");
        tap(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of(), memos());
        assertEquals(List.of("メモを登録して下さい。"), titles(rows));
        assertNull(rows.getOnItemClickListener());
        assertFalse(rows.getChildAt(0).performLongClick());
    }

    /**
     * Builds the list with a shop name extra and idles the main looper, so work posted during
     * setup has filled the adapter before callers read it.
     */
    private static MemoActivity openList() {
        Intent intent = new Intent().putExtra("shop_name", "丸の内店");
        MemoActivity list = Robolectric.buildActivity(MemoActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** 行のメニューボタンをタップし、開いたコンテキストメニューの項目を選ぶ */
    private static void rowMenu(ListView rows, int position, String item) {
        rows.getChildAt(position).findViewById(R.id.memo_row_menu).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Items are matched by their displayed label, and a label that is not found fails the test
        // instead of passing silently.
        for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++) {
            if (shadowOf(menu).getAdapter().getItem(i).toString().equals(item)) {
                shadowOf(menu).clickOnItem(i);
                // Idling lets the item's handler and any dialog it opens run before returning.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    /**
     * Clicks a dialog button and idles the looper, so follow-up work such as the delete and list
     * refresh finishes before assertions.
     */
    static void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Enabled means a click listener is attached and the drawable came from memo_registration,
     * while disabled means no listener and memo_notregistration.
     */
    private static void assertSaveEnabled(ImageView save, boolean enabled) {
        assertEquals(enabled, save.hasOnClickListeners());
        int image = enabled ? R.drawable.memo_registration : R.drawable.memo_notregistration;
        assertEquals(image, shadowOf(save.getDrawable()).getCreatedFromResId());
    }

    /**
     * Adapter items are maps, and the placeholder row also gives its text through the title key.
     */
    private static List<String> titles(ListView rows) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            titles.add((String) ((Map<?, ?>) rows.getAdapter().getItem(i)).get("title"));
        }
        return titles;
    }

    /**
     * Writes a row directly with one fixed timestamp for both dates and returns the new row id.
     */
    private static long insertMemo(String title, String body) {
        SQLiteDatabase db = new DatabaseOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("memo_title", title);
        values.put("memo_body", body);
        values.put("memo_create_date", "2024-01-01 10:00:00");
        values.put("memo_modify_date", "2024-01-01 10:00:00");
        return db.insert("memo", null, values);
    }

    /**
     * Returns every memo as title|body ordered by memo_id, so a whole table can be compared with
     * one list.
     */
    private static List<String> memos() {
        SQLiteDatabase db = new DatabaseOpenHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        List<String> memos = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT memo_title, memo_body FROM memo ORDER BY memo_id", null)) {
            while (c.moveToNext()) {
                memos.add(c.getString(0) + "|" + c.getString(1));
            }
        }
        return memos;
    }
}
