/*
 * Shows a confirmation dialog listing phone-book entries and, once the user agrees, writes them
 * into the device contacts. The list comes from one of two places: a server form POST, used when
 * the intent's ShopAppFlg extra is false, whose JSON contact_list and other_contact_list arrays
 * are merged; or parallel string-array extras on the intent. Confirming stores flags in default
 * shared preferences and asks for READ_CONTACTS when needed. startAddToContact then calls
 * addToContact for each entry, reports one message by toast or result intent, notifies the server
 * and finishes. addToContact looks up each number and inserts only unmatched numbers, together
 * with the addresses, into a matched raw contact or a new one.
 */
package jp.ixveza.app.docomoshop;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddContactActivity extends AppCompatActivity {
    /**
     * Entries shown in the dialog and written by startAddToContact, filled by Initialize from the
     * server reply or from the intent extras.
     */
    private ContactObject[] mContact;
    /**
     * Holds the mContact reference while the runtime permission dialog is open.
     */
    private ContactObject[] mTempContact;
    /**
     * Identifier from IdGeneration.getID, sent as auth_id in the first request and as user_app_id
     * in the address-book update.
     */
    private String mAuthId;
    /**
     * Read from the Preference table row with id 1; it keeps its earlier value (null on first
     * creation) when that row is missing, and is then left out of the form.
     */
    private String mShopAppId;
    /**
     * Sent as appver; it stays at its previous value (0 initially) when the package lookup throws.
     */
    private int mVersionCode;
    private OkHttpClient mClient;
    private SharedPreferences sharedPref;
    /**
     * "1" when the server reply or the intent carried add_contact_flg; on confirm the preference
     * add_contact_flg is written as 1, on cancel as 2, and it is left untouched when this is "0".
     */
    private String mAddContactFlg;
    /**
     * Same as mAddContactFlg, but for the add_other_contact_flg input and the
     * add_contact_other_flg preference.
     */
    private String mAddOtherContactFlg;
    /**
     * Reused both to launch ErrorActivity on a failed request and to carry result_msg back to the
     * caller through setResult.
     */
    private Intent mIntent;
    /**
     * Static so that the static addToContact can query and write contacts; it is set in
     * Initialize, which must run before any write.
     */
    private static ContentResolver mCResolver;
    /**
     * True when the caller passed ShopAppFlg; entries then come from the intent extras, and each
     * outcome message goes back as the result_msg extra instead of a toast.
     */
    private static boolean mAppRetflg;
    // addToContact で書き込みに失敗した (startAddToContact が呼ぶ前に false に戻す)
    private static boolean mAddError;
    /**
     * Header and footer wrapped around the bullet list of names in the confirmation message.
     */
    private static String BASE_MESSAGE_HEADER = "電話帳に追加しておくと便利な\n以下の番号を登録します。\n";
    private static String BASE_MESSAGE_FOOTER = "\n※既に登録済みの番号は二重登録されません";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole setup runs from the launching intent; onNewIntent repeats it for a later
        // intent.
        Initialize(getIntent());
    }

    // Intentが渡された時
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent restarts everything: the flags are reset, the list is reloaded and a fresh
        // dialog is shown.
        Initialize(intent);
    }

    /**
     * Rebuilds all per-request state, then fills mContact and opens the confirmation dialog,
     * either after the network reply arrives or at once from the extras. mAuthId and mShopAppId
     * are read first because the form is built from them.
     */
    public void Initialize(Intent intent) {
        Window window = this.getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);

        // Reset so that flags from an earlier intent do not carry over; both paths below set them
        // again.
        mAddContactFlg = "0";
        mAddOtherContactFlg = "0";

        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        mCResolver = this.getContentResolver();
        mIntent = new Intent();

        // 自分のバージョンコード
        PackageManager packageManager;
        packageManager = this.getPackageManager();
        try {
            mVersionCode = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES ).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // 店舗IDを取得する
        DatabaseOpenHelper helper = new DatabaseOpenHelper(this);
        SQLiteDatabase db = helper.getReadableDatabase();
        // Only the first matching row is read; the cursor and database are closed right after.
        Cursor cursor = db.rawQuery("SELECT * FROM Preference WHERE id = 1",null);
        if( cursor.moveToFirst() ) {
            mShopAppId = cursor.getString(cursor.getColumnIndex("shop_app_id"));
        }
        cursor.close();
        db.close();

        //   ID取得
        IdGeneration mIdGeneration = new IdGeneration(this);
        mAuthId = mIdGeneration.getID();
        String authId2 = mIdGeneration.getID2();

        // Picks the data source below and decides how every later outcome is reported.
        mAppRetflg = intent.getBooleanExtra("ShopAppFlg", false);

        // Shared by both paths, so mContact must be set before the dialog can call it.
        popAlertDialog.ConfirmDialogCallback mConfirmCallback = new popAlertDialog.ConfirmDialogCallback() {
            public void onResultOk() {
                // Only flags that are "1" are written, as 1 on confirm. For example, a reply with
                // add_contact_flg but no add_other_contact_flg writes add_contact_flg=1 and leaves
                // add_contact_other_flg as it was.
                SharedPreferences.Editor editor = sharedPref.edit();
                if (mAddContactFlg.equals("1")) {
                    editor.putInt("add_contact_flg", 1);
                }
                if (mAddOtherContactFlg.equals("1")) {
                    editor.putInt("add_contact_other_flg", 1);
                }
                editor.apply();

                // Runtime permissions exist from API 23; if READ_CONTACTS is missing, the write
                // resumes in onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // 許可されていない場合には、許可を求めるダイアログを表示する
                    if (!RuntimePermissionUtils.hasSelfPermissions(AddContactActivity.this, Manifest.permission.READ_CONTACTS)) {
                        requestPermissions(DocomoShopAppActivity.PERMISSION_CONTACTS, DocomoShopAppActivity.CONTACTS_PERMISSION_REQUEST_CODE);
                        // Save the list so onRequestPermissionsResult can restore it into mContact
                        // before running startAddToContact; the request code must match the check
                        // there.
                        mTempContact = mContact;
                        return;
                    }
                }

                // Below API 23, or when the permission is already granted, the entries are written
                // at once.
                startAddToContact();

            }

            public void onResultCancel() {
                SharedPreferences.Editor editor = sharedPref.edit();

                if (mAddContactFlg.equals("1")) {
                    editor.putInt("add_contact_flg", 2);
                }
                if (mAddOtherContactFlg.equals("1")) {
                    editor.putInt("add_contact_other_flg", 2);
                }

                editor.apply();

                // A cancel is reported the same way as the other outcomes, and the activity
                // finishes in both cases.
                if (mAppRetflg) {
                    mIntent.putExtra("result_msg", "キャンセルしました。");
                    setResult(RESULT_OK, mIntent);

                } else {
                    Toast toast = Toast.makeText(AddContactActivity.this, "キャンセルしました。", Toast.LENGTH_SHORT);
                    toast.show();
                }
                finish();

            }
        };

        // Network path: the server decides which entries to offer.
        if (mAppRetflg == false) {
            // bf_relation_id is always sent empty, and shop_app_id is added only when the
            // Preference row supplied one.
            FormBody.Builder formBuilder = new FormBody.Builder()
                    .add("auth_id", mAuthId)
                    .add("auth_id2", authId2);
            if (mShopAppId != null) {
                formBuilder.add("shop_app_id", mShopAppId);
            }
            formBuilder.add("product", android.os.Build.PRODUCT)
                    .add("model", android.os.Build.MODEL)
                    .add("version", android.os.Build.VERSION.RELEASE)
                    .add("bf_relation_id", "")
                    .add("appver", String.valueOf(mVersionCode));
            final RequestBody body = formBuilder.build();

            // Form POST to the user_exists endpoint; the User-Agent is the system http.agent
            // property.
            final Request request = new Request.Builder()
                    .url("https://api.example/myshopapp/comm/user_exists.php")
                    .header("User-Agent", System.getProperty("http.agent"))
                    .post(body)
                    .build();

            // Create OkHttpClient Object
            mClient = new OkHttpClient();
            // OkHttp runs these callbacks on a background thread, so dialog and toast work is
            // posted to the main looper through mainHandler.
            mClient.newCall(request).enqueue(new Callback() {
                final Handler mainHandler = new Handler(Looper.getMainLooper());

                // Any connection error opens ErrorActivity with the connect error message and
                // closes this activity.
                public void onFailure(Call call, IOException e) {
                    mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                    mIntent.putExtra("error_message", getResources().getString(R.string.error_message_connect));
                    startActivity(mIntent);
                    finish();
                }

                public void onResponse(Call call, Response response) throws IOException {

                    Map<String, String> jsonData = new HashMap<>();
                    ContactObject[] scontact = null;
                    ContactObject[] ocontact = null;

                    // JSON OBJECT取得
                    try {
                        // The whole body is read as one JSON object; a parse error on it or on any
                        // entry falls into the catch below, which ends the same way as onFailure.
                        JSONObject jObject = new JSONObject(response.body().string());

                        // Create Hashmap from JSON Data
                        Iterator iterator = jObject.keys();
                        // The two list keys become ContactObject arrays, and every other key is
                        // kept as a string in jsonData for the flag checks below.
                        for (; iterator.hasNext(); ) {
                            String key = iterator.next().toString();

                            if (key.equals("contact_list")) {
                                // 連絡帳アドレス取得
                                JSONArray arrObject = new JSONArray(jObject.getString(key));
                                scontact = new ContactObject[arrObject.length()];
                                for (int j = 0; j < arrObject.length(); j++) {
                                    JSONObject jsonObject = arrObject.getJSONObject(j);

                                    scontact[j] = new ContactObject();
                                    scontact[j].setFamilyName(jsonObject.get("family_name").toString());
                                    scontact[j].setGivenName(jsonObject.get("given_name").toString());
                                    scontact[j].setPFamilyName(jsonObject.get("phonetic_family_name").toString());
                                    scontact[j].setPGivenName(jsonObject.get("phonetic_given_name").toString());
                                    scontact[j].setTel(jsonObject.get("tel").toString());
                                    scontact[j].setEmail(jsonObject.get("email").toString());
                                }
                            } else if (key.equals("other_contact_list")) {
                                // 連絡帳以外アドレス取得
                                JSONArray arrObject = new JSONArray(jObject.getString(key));
                                ocontact = new ContactObject[arrObject.length()];
                                for (int j = 0; j < arrObject.length(); j++) {
                                    JSONObject jsonObject = arrObject.getJSONObject(j);

                                    ocontact[j] = new ContactObject();
                                    ocontact[j].setFamilyName(jsonObject.get("family_name").toString());
                                    ocontact[j].setGivenName(jsonObject.get("given_name").toString());
                                    ocontact[j].setPFamilyName(jsonObject.get("phonetic_family_name").toString());
                                    ocontact[j].setPGivenName(jsonObject.get("phonetic_given_name").toString());
                                    ocontact[j].setTel(jsonObject.get("tel").toString());
                                    ocontact[j].setEmail(jsonObject.get("email").toString());
                                }
                            } else {
                                jsonData.put(key, jObject.getString(key));
                            }
                        }

                        // Only the presence of the key counts, not its value:
                        // "add_contact_flg":"0" still sets the flag to "1".
                        if (jsonData.get("add_contact_flg") != null) {
                            mAddContactFlg = "1";
                        } else {
                            mAddContactFlg = "0";
                        }

                        if (jsonData.get("add_other_contact_flg") != null) {
                            mAddOtherContactFlg = "1";
                        } else {
                            mAddOtherContactFlg = "0";
                        }

                    } catch (JSONException e) {
                        // error
                        e.printStackTrace();
                        mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                        mIntent.putExtra("error_message", getResources().getString(R.string.error_message_connect));
                        startActivity(mIntent);
                        finish();
                        return;
                    }

                    // contact_list entries come first, then other_contact_list entries. For
                    // example, 2 and 1 entries give a 3-slot mContact with indexes 0–1 from
                    // scontact and index 2 from ocontact; each is copied into a fresh object.
                    int index = 0;
                    int sCount = (scontact != null) ? scontact.length : 0;
                    int oCount = (ocontact != null) ? ocontact.length : 0;
                    int mCount = sCount + oCount;

                    if (mCount > 0) {
                        mContact = new ContactObject[mCount];
                        if (sCount > 0) {
                            for (int j = 0; j < sCount; j++) {
                                mContact[index] = new ContactObject();
                                mContact[index].setFamilyName(scontact[j].familyName);
                                mContact[index].setGivenName(scontact[j].givenName);
                                mContact[index].setPFamilyName(scontact[j].pfamilyName);
                                mContact[index].setPGivenName(scontact[j].pgivenName);
                                mContact[index].setTel(scontact[j].tel);
                                mContact[index].setEmail(scontact[j].email);
                                System.out.println("AddContactActivity mContact Scontact add " + scontact[j].familyName);
                                index++;
                            }
                        }
                        if (oCount > 0) {
                            for (int j = 0; j < oCount; j++) {
                                mContact[index] = new ContactObject();
                                mContact[index].setFamilyName(ocontact[j].familyName);
                                mContact[index].setGivenName(ocontact[j].givenName);
                                mContact[index].setPFamilyName(ocontact[j].pfamilyName);
                                mContact[index].setPGivenName(ocontact[j].pgivenName);
                                mContact[index].setTel(ocontact[j].tel);
                                mContact[index].setEmail(ocontact[j].email);
                                System.out.println("AddContactActivity mContact Ocontact add " + ocontact[j].familyName);
                                index++;
                            }
                        }
                    }
                    // mCount is fixed before this point, so the lambda sees the final total;
                    // mContact is assigned only when the total is above zero.
                    mainHandler.post(() -> {
                        // With no entries from either list, a toast tells the user and the
                        // activity ends without a dialog.
                        if (mCount < 1) {
                            Toast toast = Toast.makeText(AddContactActivity.this, "登録出来る連絡先がありませんでした。", Toast.LENGTH_SHORT);
                            toast.show();
                            finish();
                        } else {
                            StringBuilder message = new StringBuilder(BASE_MESSAGE_HEADER);
                            // One bullet line per entry, as family name, space, given name; the
                            // other fields are not shown.
                            for (ContactObject contact : mContact) {
                                message.append("・").append(contact.familyName).append(" ").append(contact.givenName).append("\n");
                            }
                            message.append(BASE_MESSAGE_FOOTER);
                            popAlertDialog.ShowConfirmMessage(AddContactActivity.this, "", message.toString(), mConfirmCallback);
                        }
                    });
                }
            });

        } else {

            // The arrays are parallel and indexed by position: the length of family_name sets the
            // entry count, so every other array must be at least that long.
            String[] familyNames = intent.getStringArrayExtra("family_name");
            String[] givenNames = intent.getStringArrayExtra("given_name");
            String[] phoneticFamilyNames = intent.getStringArrayExtra("phonetic_family_name");
            String[] phoneticGivenNames = intent.getStringArrayExtra("phonetic_given_name");
            String[] tels = intent.getStringArrayExtra("tel");
            String[] emails = intent.getStringArrayExtra("email");
            // Flags come as strings straight from the extras, so only the exact value "1" triggers
            // the preference writes.
            mAddContactFlg = intent.getStringExtra("add_contact_flg");
            mAddOtherContactFlg = intent.getStringExtra("add_other_contact_flg");

            if (familyNames.length >= 1) {
                mContact = new ContactObject[familyNames.length];
                for (int i = 0; i < familyNames.length; i++) {
                    mContact[i] = new ContactObject();
                    mContact[i].setFamilyName(familyNames[i]);
                    mContact[i].setGivenName(givenNames[i]);
                    mContact[i].setPFamilyName(phoneticFamilyNames[i]);
                    mContact[i].setPGivenName(phoneticGivenNames[i]);
                    mContact[i].setTel(tels[i]);
                    mContact[i].setEmail(emails[i]);
                }
            }
            // Same message layout as the network path.
            String message = BASE_MESSAGE_HEADER;
            for (int i = 0; i < mContact.length; i++) {
                message += "・" + mContact[i].familyName + " " + mContact[i].givenName + "\n";
            }
            message += BASE_MESSAGE_FOOTER;
            popAlertDialog.ShowConfirmMessage(AddContactActivity.this, "", message, mConfirmCallback);
        }
    }

    // 電話帳へ追加
    public void startAddToContact() {
        // Writes every entry through addToContact, then reduces all the results to one user
        // message.
        boolean result = false;
        boolean addedFlg = false;
        String msg = "";
        mAddError = false;
        // Entries with a null or empty tel are never passed to addToContact; they only mark msg as
        // a missing-number case.
        for (ContactObject contact : mContact) {
            if (contact.tel != null) {
                if (contact.tel.isEmpty()) {
                    msg = "番号取得不可";
                    continue;
                }
                result = AddContactActivity.addToContact(contact.familyName, contact.givenName, contact.pfamilyName, contact.pgivenName,contact.tel, contact.email);
                if (result) {
                    addedFlg = true;
                }
            } else {
                msg = "番号取得不可";
            }
        }
        // A successful write for any contact wins. Otherwise, a failed write gives the failure
        // message, a contact without a number gives the "could not get number" message, and in
        // any other case the entries are reported as already registered.
        if (addedFlg) {
            msg = "連絡先に追加しました。";
        } else if (mAddError) {
            msg = "連絡先に追加できませんでした。";
        } else {
            if (msg.equals("番号取得不可")) {
                msg = "電話番号が取得できませんでした。";
            } else {
                msg = "既に登録済みです。";
            }
        }

        // Delivered the same way as the cancel message, before the server update below.
        if (mAppRetflg) {
            mIntent.putExtra("result_msg", msg);
            setResult(RESULT_OK, mIntent);

        } else {
            Toast toast = Toast.makeText(AddContactActivity.this, msg, Toast.LENGTH_SHORT);
            toast.show();
        }

        // Sent after every write attempt, whatever the outcome; the response is only closed, and a
        // failure is ignored.
        final RequestBody body = new FormBody.Builder()
                .add("user_app_id", mAuthId)
                .add("addressbook_flg", "1")
                .build();
        final Request request = new Request.Builder()
                .url("https://api.example/myshopapp/comm/addressbook_update.php")
                .header("User-Agent", System.getProperty("http.agent"))
                .post(body)
                .build();

        // Create OkHttpClient Object
        mClient = new OkHttpClient();
        mClient.newCall(request).enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
            }

            public void onResponse(Call call, Response response) {
                response.close();
            }
        });

        // The activity ends at once while the update call runs on its own in the background.
        finish();

    }

    /**
     * Adds one contact's numbers and email addresses to the phone book. Returns true only when a
     * batch was applied. Returns false for a null or empty tel, when every number already exists,
     * or when applyBatch throws, which also sets mAddError. Uses the static mCResolver, so
     * Initialize must have run first.
     */
    public static boolean addToContact(String familyName, String givenName, String phoneticFamilyName, String phoneticGivenName, String tel, String email) {

        boolean newflg = false;
        if (tel != null) {
            if (tel.isEmpty()) {
                return false;
            }
        } else {
            return false;
        }

        // tel and email are comma-separated lists; a limit of 0 drops trailing empty parts, so
        // "03-1111-2222,090-3333-4444," gives two numbers. email is split without a null check, so
        // it must be non-null.
        String[] mobile = tel.split(",", 0);

        //アドレスも配列へ移動
        String[] emails = email.split(",", 0);

        String contactId = null;
        String rawContactId = null;

        // Each number is looked up in the phone book; a match records the contact and its raw
        // contact, then nulls the slot so that number is not inserted again.
        for (int i = 0; i < mobile.length; i++) {

            String[] CONTACT_PROJECTION = new String[]{
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, // そのラベル（タイプ）のデフォルトの表示名
                    ContactsContract.CommonDataKinds.Phone._ID // 連絡先ID
            };

            // ここで１回目の番号でチェック実行
            Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mobile[i]));
            Cursor cursor = mCResolver.query(contactUri, CONTACT_PROJECTION, null, null, null);
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(CONTACT_PROJECTION[1]);
                contactId = cursor.getString(index);
                // RAWCONTACT_IDを取得する
                Cursor cursor2 = mCResolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID}, ContactsContract.RawContacts.CONTACT_ID + "=?", new String[]{String.valueOf(contactId)}, null);
                if (cursor2.moveToFirst()) {
                    index = cursor2.getColumnIndexOrThrow(ContactsContract.RawContacts._ID);
                    rawContactId = cursor2.getString(index);
                }
                cursor2.close();
                mobile[i] = null;
            }

            // 番号に-が有る場合は削除して再チェック
            if (mobile[i] != null) {
                // A number with hyphens is tried again with them removed, so "03-1111-2222" is
                // also looked up as "0311112222".
                if (mobile[i].contains("-")) {
                    //-を削除
                    String[] mobilex = mobile[i].split("-", 0);

                    StringBuilder tempStr = new StringBuilder();
                    for(int z = 0; z < mobilex.length; z++) {
                        tempStr.append(mobilex[z]);
                    }

                    // ここで編集後の番号でチェック実行
                    contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(String.valueOf(tempStr)));
                    // The first cursor is closed before it is replaced; the close after this block
                    // then closes whichever cursor is current.
                    cursor.close();
                    cursor = mCResolver.query(contactUri, CONTACT_PROJECTION, null, null, null);
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndexOrThrow(CONTACT_PROJECTION[1]);
                        contactId = cursor.getString(index);
                        Cursor cursor2 = mCResolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID}, ContactsContract.RawContacts.CONTACT_ID + "=?", new String[]{String.valueOf(contactId)}, null);
                        if (cursor2.moveToFirst()) {
                            index = cursor2.getColumnIndexOrThrow(ContactsContract.RawContacts._ID);
                            rawContactId = cursor2.getString(index);
                        }
                        cursor2.close();

                        mobile[i] = null;
                    }
                }
            }
            cursor.close();

            // newflg becomes true as soon as one number is still unmatched after both lookups.
            if (mobile[i] != null) {
                newflg = true;
            }
        }

        // When every number is already present, nothing is written and mAddError stays false,
        // which startAddToContact reports as already registered.
        if (newflg == false) {
            return false;
        }
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

        //入っていなければ空白にする
        if (familyName == null) {
            familyName = "";
        }
        if (givenName == null) {
            givenName = "";
        }
        if (phoneticFamilyName == null) {
            phoneticFamilyName = "";
        }
        if (phoneticGivenName == null) {
            phoneticGivenName = "";
        }

        // rawContactId holds the raw contact of the last number that matched, so new numbers and addresses
        // are added to that existing entry. With no match, the batch starts with a new raw contact
        // insert, and the later operations point to it by back reference 0. That insert must stay
        // at index 0 of operationList.
        if (rawContactId != null) {

            //携帯番号を複数登録する場合
            for(int i = 0; i < mobile.length; i++) {

                //ブランク処理
                if (mobile[i] == null || mobile[i].equals("")){
                    // Slots nulled by a match are skipped, as are empty parts such as the middle
                    // one in "a,,b".
                    continue;
                }
                // One Data row per remaining number, typed TYPE_OTHER. rawContactId comes back from the
                // provider as a string, so it is parsed.
                operationList.add(
                        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, Integer.parseInt(rawContactId))
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mobile[i])
                                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
                                .build());
            }

            //アドレスを複数登録する場合
            for(int i = 0; i < emails.length; i++) {

                //ブランク処理
                if (emails[i] == null || emails[i].equals("")){
                    // Addresses are not looked up, so each non-empty address is inserted even if
                    // the phone book already has it.
                    continue;
                }
                // In this branch no name row is written; only the new numbers and the addresses
                // are added to the matched raw contact.
                operationList.add(
                        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, Integer.parseInt(rawContactId))
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, emails[i])
                                .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_OTHER)
                                .build());
            }

        } else {
            // ここで追加実行
            operationList.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build());

            // 姓名
            operationList.add(
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, familyName)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, givenName)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, phoneticFamilyName)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, phoneticGivenName)
                            .build());

            //携帯番号を複数登録する場合
            for(int i = 0; i < mobile.length; i++) {
                //ブランク処理
                if (mobile[i] == null || mobile[i].equals("")){
                    // Same skip of matched or blank numbers as in the existing-contact branch.
                    continue;
                }
                // Each number row takes its raw contact ID from the result of operation 0, the raw
                // contact insert.
                operationList.add(
                        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mobile[i])
                                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
                                .build());
            }

            //アドレスを複数登録する場合
            for(int i = 0; i < emails.length; i++) {

                //ブランク処理
                if (emails[i] == null || emails[i].equals("")){
                    continue;
                }
                // Address rows also point back to operation 0.
                operationList.add(
                        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, emails[i])
                                .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_OTHER)
                                .build());
            }
        }
        try {
            // All inserts go to the contacts provider in one batch call.
            mCResolver.applyBatch(ContactsContract.AUTHORITY, operationList);
        } catch (Exception e) {
            // Any exception from the batch sets the shared error flag, which makes
            // startAddToContact show the write-failure message unless another entry succeeded.
            mAddError = true;
            return false;
        }
        // True only when the batch was applied; startAddToContact then reports that contacts were
        // added.
        return true;
    }

    // 許可の結果を受け取る
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code are ignored.
        if (requestCode != DocomoShopAppActivity.CONTACTS_PERMISSION_REQUEST_CODE) {
            return;
        }
        // An empty result array leaves the list and the activity as they are.
        if (grantResults.length > 0) {
            if (!RuntimePermissionUtils.checkGrantResults(grantResults)) {
                // 許可されなかった時の処理
                // 権限チェック(READ_CONTACTS)
                boolean requestflag = RuntimePermissionUtils.shouldShowRequestPermissionRationale(this, DocomoShopAppActivity.PERMISSION_CONTACTS[0]);
                if (requestflag) {
                    if (mAppRetflg) {
                        mIntent.putExtra("result_msg", "連絡先への権限がない為登録できませんでした。");
                        setResult(RESULT_OK, mIntent);

                    } else {
                        Toast toast = Toast.makeText(this, "連絡先への権限がない為登録できませんでした。", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } else {
                    if (mAppRetflg) {
                        mIntent.putExtra("result_msg", "連絡先への権限がない為登録できませんでした。アプリ設定＞権限をチェックしてください。");
                        setResult(RESULT_OK, mIntent);

                    } else {
                        Toast toast = Toast.makeText(this, "連絡先への権限がない為登録できませんでした。アプリ設定＞権限をチェックしてください。", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }

                // After a denial, nothing is written and the activity finishes.
                finish();

            } else {
                // The list saved when the permission request was made is put back before the
                // entries are written.
                mContact = mTempContact;
                startAddToContact();
            }
        }
    }
}
