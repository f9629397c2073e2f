/*
 * Shows one memo for editing and saves it to the memo table through DatabaseOpenHelper. onCreate
 * reads the shop name and memo key from the launching intent. A nonzero key loads that row into
 * the title and body fields, while 0 marks a memo that is not stored yet. Two TextWatcherCustom
 * instances share mTextInputStatus with the activity and switch the register button between two
 * states: an inactive image with no listener, and an active image whose listener copies both
 * fields and calls writeMemoRec. The list icon and the back key return to MemoActivity with the
 * shop name, and the shop name and home icon return to DocomoShopAppActivity.
 */
package jp.ixveza.app.docomoshop;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

public class MemoDetailActivity extends Activity {
    /**
     * Created in onCreate before any read or write; readMemoRec and writeMemoRec open the database
     * through it on each call.
     */
    SQLiteOpenHelper mHelper;
    private ImageView mButton;
    private EditText mEditTitle;
    private EditText mEditBody;
    private Intent mIntent;

    private String mOfficialShopName;
    private String mMemoTitle;
    private String mMemoBody;
    /**
     * Row key of the memo shown. 0 means there is no stored row, so writeMemoRec inserts; after an
     * insert it holds the new row id, so later taps update that row.
     */
    private int mMemoKey;

    /**
     * Records whether the register button currently has its active image and click listener;
     * changeInputButtonState reads it so the button is switched only on a real change.
     */
    private boolean mTextInputStatus = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.memo_detail);

        Intent intent = getIntent();
        mOfficialShopName = intent.getStringExtra("shop_name");
        // A missing extra yields 0, which is handled as a new memo.
        mMemoKey = intent.getIntExtra("memo_key", 0);

        mHelper = new DatabaseOpenHelper(this);

        //リスト画面ヘッダのリストアイコンをタップした時
        ImageView mListIcon = findViewById(R.id.memo_top);
        mListIcon.setClickable(true);
        mListIcon.setOnClickListener(v -> {
            mIntent = new Intent();
            mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.MemoActivity");
            mIntent.putExtra("shop_name", mOfficialShopName);
            startActivity(mIntent);
            finish();
        });

        //登録ボタンが押されたときの処理 -- タイトルもしくは本文の入力があったことを条件に活性化 -> 活性化中に処理が実行される
        mButton = findViewById(R.id.regist_button);
        // At this point in onCreate the flag still holds its initial false, so the button starts
        // with the inactive image; the watchers registered below enable it once either field has
        // text.
        if (!mTextInputStatus) {
            mButton.setImageResource(R.drawable.memo_notregistration);
        } else {
            mButton.setImageResource(R.drawable.memo_registration);
            mButton.setOnClickListener(v -> {
                EditText memoTitle = findViewById(R.id.memoTitle); //タイトルに入力されたテキストデータを取得
                EditText memoBody = findViewById(R.id.memoBody); //本文に入力されたテキストデータを取得
                mMemoTitle = memoTitle.getText().toString();
                mMemoBody = memoBody.getText().toString();
                writeMemoRec(); //データテーブルに書き込む
            });
        }

        //タイトルと本文の入力欄に対してイベントリスナーを登録
        mEditTitle = findViewById(R.id.memoTitle);
        mEditBody = findViewById(R.id.memoBody);
        //本文の入力欄テキストを折り返さない
        mEditBody.setHorizontallyScrolling(true);
        // Each watcher is given the id of the field it observes, so afterTextChanged knows which
        // field the Editable belongs to and reads the other field directly.
        mEditTitle.addTextChangedListener(new TextWatcherCustom(findViewById(R.id.memoTitle), R.id.memoTitle));
        mEditBody.addTextChangedListener(new TextWatcherCustom(findViewById(R.id.memoBody), R.id.memoBody));

        //メモデータを読み出す
        if (mMemoKey != 0) {
            readMemoRec();
            //読み出したデータをセット
            mEditTitle.setText(mMemoTitle);
            mEditBody.setText(mMemoBody);
            mTextInputStatus = true;
        }


        //画面上部アプリ名表示欄にイベントリスナー登録（何も処理しない）
        ImageView appNameImage = findViewById(R.id.main_app_shop);
        appNameImage.setClickable(true);
        appNameImage.setOnClickListener(v -> {
            //何も処理しない
        });

        //画面上部ショップ名表示欄にイベントリスナー登録
        TextView mainShopName = findViewById(R.id.main_shop_name);
        //ショップ名設定
        if (mOfficialShopName != null && !mOfficialShopName.equals("")) {
            // Without a usable name the view keeps its layout text and colour.
            mainShopName.setText(mOfficialShopName);
            mainShopName.setTextColor(Color.WHITE);
        }
        mainShopName.setClickable(true);
        mainShopName.setOnClickListener(v -> {
            mIntent = new Intent();
            mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.DocomoShopAppActivity");
            // CLEAR_TOP brings an existing DocomoShopAppActivity to the front and removes the
            // activities above it in its task, and finish also closes this screen.
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mIntent);
            finish();
        });

        //画面上部homeアイコン押下時処理
        ImageView home = findViewById(R.id.main_app_home);
        home.setClickable(true);
        home.setOnClickListener(v -> {
            mIntent = new Intent();
            mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.DocomoShopAppActivity");
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mIntent);
            finish();
        });
    }

    //キーが押された時の処理
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //Backキーが押された時の処理
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mIntent = new Intent();
            mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.MemoActivity");
            mIntent.putExtra("shop_name", mOfficialShopName);
            startActivity(mIntent);
            finish();
        }
        // After the explicit navigation the key event still goes on to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    //メモの読み出し
    private void readMemoRec() {
        // If no row matches the key, mMemoTitle and mMemoBody keep their current values, and the
        // fields are then set from those.
        SQLiteDatabase selectDB = mHelper.getReadableDatabase(); //データベースをオープン

        //キーに一致するメモのタイトルと本文を読み出す
        String sql = "SELECT * FROM " + getString(R.string.TABLE_MEMO)
                + " WHERE " + getString(R.string.MEMO_COLUMN_KEY) + "= " + mMemoKey;

        // try-with-resources closes the cursor even if a column lookup throws.
        try (Cursor cursor = selectDB.rawQuery(sql, null)) {
            if (cursor.moveToFirst()) {
                // getColumnIndex returns -1 for an unknown column name, so the column name
                // resources must match the table definition.
                mMemoTitle = cursor.getString(cursor.getColumnIndex(getString(R.string.MEMO_COLUMN_TITLE)));
                mMemoBody = cursor.getString(cursor.getColumnIndex(getString(R.string.MEMO_COLUMN_BODY)));
            }
        }
    }

    //メモの書き込み
    private void writeMemoRec() {
        SQLiteDatabase writableDatabase = mHelper.getWritableDatabase(); //データベースをオープン

        // For example, a memo opened from the list with key 5 is updated, while a new memo with
        // key 0 is inserted once and then updated on later taps.
        if (mMemoKey == 0) {
            insertMemoRec(writableDatabase);
        } else {
            updateMemoRec(writableDatabase);
        }
    }

    private void insertMemoRec(SQLiteDatabase db) {
        //現在日付時刻を取得
        String now = (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", Calendar.getInstance());
        //登録するデータをセット
        ContentValues cv = new ContentValues();
        cv.put(getString(R.string.MEMO_COLUMN_TITLE), mMemoTitle);
        cv.put(getString(R.string.MEMO_COLUMN_BODY), mMemoBody);
        cv.put(getString(R.string.MEMO_COLUMN_CREATE_DATE), now);
        cv.put(getString(R.string.MEMO_COLUMN_MODIFY_DATE), now);
        db.beginTransaction();
        try {
            //データを挿入、登録
            db.insert(getString(R.string.TABLE_MEMO), null, cv);
            db.setTransactionSuccessful();

            // LAST_INSERT_ROWID is tracked per connection, so it is queried on the same db right
            // after the insert to get the new row's key.
            Cursor cursor = db.rawQuery("SELECT LAST_INSERT_ROWID()", null);
            if (cursor != null && cursor.moveToFirst()) {
                // Storing the id here makes the next writeMemoRec call take the update path
                // instead of adding a second row.
                mMemoKey = cursor.getInt(0);
            }
            if (cursor != null) {
                cursor.close();
            }
        } finally {
            // endTransaction commits because setTransactionSuccessful was called, while an
            // exception thrown before that call rolls the insert back.
            db.endTransaction();
        }
        Toast.makeText(this, "登録しました。", Toast.LENGTH_LONG).show();
    }

    private void updateMemoRec(SQLiteDatabase db) {
        //現在日付時刻を取得
        String now = (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", Calendar.getInstance());

        //登録するデータをセット
        ContentValues cv = new ContentValues();
        cv.put(getString(R.string.MEMO_COLUMN_TITLE), mMemoTitle);
        cv.put(getString(R.string.MEMO_COLUMN_BODY), mMemoBody);
        cv.put(getString(R.string.MEMO_COLUMN_MODIFY_DATE), now);

        //データを更新
        db.beginTransaction();
        try {
            // Only the row whose key column equals mMemoKey is changed.
            db.update(getString(R.string.TABLE_MEMO), cv, getString(R.string.MEMO_COLUMN_KEY) + " = " + mMemoKey, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        Toast.makeText(this, "更新しました。", Toast.LENGTH_LONG).show();
    }

    /**
     * メモ書き込み時状態通知
     */
    class TextWatcherCustom implements TextWatcher {
        /**
         * Tells afterTextChanged whether the Editable it receives is the title or the body.
         */
        private final int mResource;
        /**
         * True when either field holds at least one character after the latest change.
         */
        private boolean mHasInput;

        /**
         * コンストラクタ
         * リソースIDをインスタンスに保存
         *
         * @param editText ：テキスト編集に割り当てられたEditTextインスタンス
         * @param res      ：R.id.memoTitle or R.id.memoBody
         */
        public TextWatcherCustom(EditText editText, int res) {
            mResource = res;
        }

        /**
         * テキスト変更時処理
         * テキストが変更された結果、入力があれば
         * 登録ボタンを活性状態にする
         *
         * @param text : 変更された文字列
         */
        @Override
        public void afterTextChanged(Editable text) {
            String title;
            String body;

            // Example: typing "a" into an empty title while the body is empty gives lengths 1 and
            // 0, so mHasInput becomes true; deleting it again makes both lengths 0 and mHasInput
            // false.
            if (mResource == R.id.memoTitle) {
                title = text.toString();
                body = mEditBody.getText().toString();
                mHasInput = title.length() != 0 || body.length() != 0;
            } else {
                title = mEditTitle.getText().toString();
                body = text.toString();
                mHasInput = body.length() != 0 || title.length() != 0;
            }

            changeInputButtonState();
        }

        /**
         * 入力の有無に従い
         * 登録ボタンの活性／非活性を切り替える
         * 状態が変わった時のみ切り替える。（２重設定を防止）
         */
        private void changeInputButtonState() {

            if (mHasInput) {
                // Only a change from false to true installs the active image and listener, so
                // repeated keystrokes do not install them again.
                if (!mTextInputStatus) {

                    mButton.setImageResource(R.drawable.memo_registration);
                    // The listener reads both fields at tap time, not when it is installed, so the
                    // saved memo matches what is on screen.
                    mButton.setOnClickListener(v -> {
                        EditText memoTitle = findViewById(R.id.memoTitle); //タイトルに入力されたテキストデータを取得
                        EditText memoBody = findViewById(R.id.memoBody); //本文に入力されたテキストデータを取得
                        mMemoTitle = memoTitle.getText().toString();
                        mMemoBody = memoBody.getText().toString();
                        writeMemoRec(); //データテーブルに書き込む
                    });
                    mTextInputStatus = true;
                }
            } else {
                //入力がなければ
                if (mTextInputStatus) {
                    mButton.setImageResource(R.drawable.memo_notregistration);
                    // With the listener cleared, a tap on the inactive button saves nothing.
                    mButton.setOnClickListener(null);
                    mTextInputStatus = false;
                }
            }
        }

        /**
         * ここでは何もしない
         */
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Do nothing
        }

        /**
         * ここでは何もしない
         */
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Do nothing
        }
    }
}
