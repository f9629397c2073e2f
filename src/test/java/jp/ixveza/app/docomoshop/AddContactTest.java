/*
 * Robolectric tests cover the contact-adding screen: its confirmation dialog, writing shop
 * contacts into the contacts provider while skipping numbers already present, the add_contact
 * flags it stores, the result_msg it returns to the main screen, and the permission request when
 * contacts access is missing. contacts() flattens the provider into comparable strings. updatesFor
 * counts addressbook_update.php posts from StubServer.posts, so the server notice can be checked.
 */
package jp.ixveza.app.docomoshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddContactTest {
    /**
     * Granting both contacts permissions up front lets the yes path write without first asking.
     */
    private static final String[] CONTACTS = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};

    @Test
    public void j20_shopContactsFromServerAreWrittenOnYesSkippingExistingNumbers() throws Exception {
        Application app = Host.boot();
        shadowOf(app).grantPermissions(CONTACTS);
        String userAppId = Host.register("100000002");
        // 予約窓口 0120-000-222 は区切りなしで登録済み (ハイフンを外した再照会で見つかる)
        ContentValues account = new ContentValues();
        // A null account type inserts a local raw contact. Its generated id, taken from the last
        // segment of the returned URI, links the phone row below.
        account.putNull(ContactsContract.RawContacts.ACCOUNT_TYPE);
        Uri raw = app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, account);
        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.Data.RAW_CONTACT_ID, Long.parseLong(raw.getLastPathSegment()));
        phone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "0120000222");
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);
        // The baseline is taken before the activity starts, so the later check expects exactly one
        // new matching post.
        int updates = updatesFor(userAppId);

        // Started without extras, the confirmation lists both shop contacts, each on its own
        // bulleted line.
        AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class).setup().get();
        AlertDialog confirm = confirmDialog();
        String message = shadowOf(confirm).getMessage().toString();
        assertTrue(message, message.contains("・ドコモショップ 梅田店\n・ドコモショップ 梅田店予約\n"));
        // Yes writes only the contact whose number is not yet stored. The seeded row keeps its
        // empty name, and the new row gets all four name parts, a phone number and an email.
        MemoTest.tap(confirm, AlertDialog.BUTTON_POSITIVE);

        assertEquals("連絡先に追加しました。", ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Both flags read 1 after yes; the cancel test expects 2 after no.
        assertEquals(1, prefs.getInt("add_contact_flg", 0));
        assertEquals(1, prefs.getInt("add_contact_other_flg", 0));
        // The seeded contact has no StructuredName row, which is why its entry begins with empty
        // brackets.
        assertEquals(List.of("[]|0120000222", "[ドコモショップ, 梅田店, ドコモショップ, ウメダテン]|06-1234-5678|umeda@shop.example"),
                contacts(app));
        // Exactly one more post with addressbook_flg "1" for this user.
        Host.until(() -> updatesFor(userAppId) == updates + 1);

        // 2 回目: どちらの番号も登録済み → 何も書かない
        Robolectric.buildActivity(AddContactActivity.class).setup();
        MemoTest.tap(confirmDialog(), AlertDialog.BUTTON_POSITIVE);
        // The toast differs from the first run, which is how a skip is told apart from a write.
        assertEquals("既に登録済みです。", ShadowToast.getTextOfLatestToast());
        assertEquals(2, contacts(app).size());
    }

    @Test
    public void contactsOfferedByMainReturnResultMsgAndCancelMarksFlags2() throws Exception {
        Application app = Host.boot();
        Host.register("100000002");
        seenAutoRevokeNotice(app);
        DocomoShopAppActivity main = Robolectric.buildActivity(DocomoShopAppActivity.class).setup().get();
        ShadowActivity.IntentForResult[] offer = new ShadowActivity.IntentForResult[1];
        // The one-element array lets the lambda keep the intent it pulled. Each call takes one
        // started-for-result intent, so screens started earlier are passed over until
        // AddContactActivity appears.
        Host.until(() -> (offer[0] = shadowOf(main).getNextStartedActivityForResult()) != null
                && offer[0].intent.getComponent().getClassName().equals(AddContactActivity.class.getName()));
        Intent intent = offer[0].intent;
        assertTrue(intent.getBooleanExtra("ShopAppFlg", false));

        // いいえ → フラグ 2、呼び出し元に result_msg、メインはスナックバーで出す
        AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class, intent).setup().get();
        MemoTest.tap(confirmDialog(), AlertDialog.BUTTON_NEGATIVE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(2, prefs.getInt("add_contact_flg", 0));
        assertEquals(2, prefs.getInt("add_contact_other_flg", 0));
        // No contacts permission was granted here, and no writes nothing; RESULT_OK still carries
        // result_msg back to the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        Intent result = shadowOf(add).getResultIntent();
        assertEquals("キャンセルしました。", result.getStringExtra("result_msg"));
        assertEquals(List.of(), contacts(app));
        // receiveResult hands the result to the main screen as the framework would, and the main
        // screen shows result_msg in a Snackbar.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, result);
        Host.until(() -> main.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        TextView snack = main.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("キャンセルしました。", snack.getText().toString());

        // はい → 連絡先の権限を求め、端末が許可すると書き込む
        add = Robolectric.buildActivity(AddContactActivity.class, intent).setup().get();
        MemoTest.tap(confirmDialog(), AlertDialog.BUTTON_POSITIVE);
        // Without the permissions, yes asks for them with request code 3 instead of writing at
        // once.
        ShadowActivity.PermissionsRequest asked = shadowOf(add).getLastRequestedPermission();
        assertEquals(3, asked.requestCode);
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // The shadow grants the permissions first so later checks pass, then the callback receives
        // all-granted results.
        add.onRequestPermissionsResult(3, asked.requestedPermissions, granted(asked.requestedPermissions.length));
        assertEquals("連絡先に追加しました。", shadowOf(add).getResultIntent().getStringExtra("result_msg"));
        // The provider was empty before, so both offered contacts are written.
        assertEquals(2, contacts(app).size());
    }

    @Test
    public void j20_contactWithoutNumberIsSkipped() throws Exception {
        Application app = Host.boot();
        shadowOf(app).grantPermissions(CONTACTS);
        String[] names = {"番号なし", "本店"};
        // The extras are parallel arrays indexed by contact, and each name field reuses the same
        // two-element array. Entry 0 has an empty tel; entry 1 has a number.
        Intent intent = new Intent(app, AddContactActivity.class).putExtra("ShopAppFlg", true)
                .putExtra("add_contact_flg", "0").putExtra("add_other_contact_flg", "0")
                .putExtra("family_name", names).putExtra("given_name", names)
                .putExtra("phonetic_family_name", names).putExtra("phonetic_given_name", names)
                .putExtra("tel", new String[]{"", "0311112222"}).putExtra("email", new String[]{"", ""});
        AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class, intent).setup().get();
        MemoTest.tap(confirmDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("連絡先に追加しました。", shadowOf(add).getResultIntent().getStringExtra("result_msg"));
        assertTrue(add.isFinishing());
        // Only index 1 is written. Its empty email adds no row, so the string ends right after the
        // number.
        assertEquals(List.of("[本店, 本店, 本店, 本店]|0311112222"), contacts(app));
    }

    /** J31 の案内は表示済み (メインが同じ Intent を使い回してその画面を開かないように) */
    static void seenAutoRevokeNotice(Application app) {
        // commit writes synchronously, so the flag is in place before the main screen reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("isAutoRevoke_flg", 1).commit();
    }

    private static AlertDialog confirmDialog() throws Exception {
        // The dialog must be showing, not merely created, before any button is tapped.
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Builds n PERMISSION_GRANTED entries, one for each requested permission.
     */
    private static int[] granted(int n) {
        int[] results = new int[n];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        return results;
    }

    /**
     * Matches user_app_id and addressbook_flg "1". JSON errors are rethrown unchecked so the
     * helper can be called inside lambdas.
     */
    private static int updatesFor(String userAppId) {
        try {
            JSONArray posts = StubServer.posts("addressbook_update.php");
            int n = 0;
            for (int i = 0; i < posts.length(); i++) {
                if (userAppId.equals(posts.getJSONObject(i).optString("user_app_id"))
                        && "1".equals(posts.getJSONObject(i).optString("addressbook_flg"))) {
                    n++;
                }
            }
            return n;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** 連絡先ごとに "[姓, 名, 姓よみ, 名よみ]|番号|メール" (並びは raw contact 順) */
    private static List<String> contacts(Application app) {
        // Walks raw contacts by _id, then each contact's data rows by _id. A StructuredName row
        // contributes data3, data2, data9 and data7, in that order; any other row appends its
        // data1 after a '|'. Example: the seeded contact has one phone row and no name row, which
        // gives "[]|0120000222".
        List<String> out = new ArrayList<>();
        try (Cursor raws = app.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{"_id"}, null, null, "_id")) {
            while (raws.moveToNext()) {
                List<String> name = new ArrayList<>();
                StringBuilder rest = new StringBuilder();
                try (Cursor data = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        new String[]{"mimetype", "data1", "data2", "data3", "data7", "data9"},
                        "raw_contact_id = ?", new String[]{raws.getString(0)}, "_id")) {
                    while (data.moveToNext()) {
                        if (data.getString(0).equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                            name.addAll(List.of(data.getString(3), data.getString(2), data.getString(5), data.getString(4)));
                        } else {
                            rest.append('|').append(data.getString(1));
                        }
                    }
                }
                // List.toString prints the bracketed, comma-separated name parts, and an empty
                // list prints as [].
                out.add(name + rest.toString());
            }
        }
        return out;
    }
}
