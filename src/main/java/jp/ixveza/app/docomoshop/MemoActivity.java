/*
 * Shows the saved memos as a list read from the memo table, with header links back to the main
 * screen and buttons that open MemoDetailActivity for a new memo. mMemoList holds the rows in the
 * same order as the adapter rows, so positions from taps, long presses and each row's menu button
 * index it directly. Long presses offer edit, delete and copy: delete removes the row, rereads the
 * table and rebuilds the adapter, while copy lists the title and body lines for the clipboard.
 * Every navigation out of this screen also finishes it.
 */
package jp.ixveza.app.docomoshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemoActivity extends Activity {

    private String mOfficialShopName;
    SQLiteOpenHelper mHelper;
    private Intent mIntent;
    private ListView mListView;
    private ArrayList<MemoObject> mMemoList;
    // クリップボードコピー用ポップアップ
    private AlertDialog mCopyDialog = null;


    // アクティビティが新規された際の処理
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        //アプリ起動後にタイトルバーを消す
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_memo);

        // 選択中の公式販売店舗情報を取得
        mOfficialShopName = getIntent().getStringExtra("shop_name");

        // ヘッダーの店舗アイコンにクリックイベントの登録
        ImageView docomoShopAppIcon = findViewById(R.id.main_app_shop);
        docomoShopAppIcon.setClickable(true);
        // 店舗画像のクリックでは何もしない
        docomoShopAppIcon.setOnClickListener(v -> {
        });

        // ヘッダーのショップ名にクリックイベントの登録
        TextView docomoShopName = findViewById(R.id.main_shop_name);
        if (mOfficialShopName != null && !mOfficialShopName.equals("")){
            docomoShopName.setText(mOfficialShopName);
            docomoShopName.setTextColor(Color.WHITE);
        }
        docomoShopName.setClickable(true);
        docomoShopName.setOnClickListener(v -> {
            mIntent = new Intent();
            mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.DocomoShopAppActivity");
            // If DocomoShopAppActivity is already in the task, CLEAR_TOP closes the activities
            // above it, so the memo screen is not left beneath it.
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mIntent);
            finish();
        });

        // ヘッダーのホームボタンにクリックイベントを登録
        ImageView docomoShopAppHome = findViewById(R.id.main_app_home);
        docomoShopAppHome.setClickable(true);
        docomoShopAppHome.setOnClickListener(v -> {
            mIntent = new Intent();
            mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.DocomoShopAppActivity");
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mIntent);
            finish();
        });

        // メモの新規作成ボタン
        ImageView memoActivityAdd = findViewById(R.id.memo_add);
        memoActivityAdd.setClickable(true);
        memoActivityAdd.setOnClickListener(v -> {
            mIntent = new Intent();
            mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.MemoDetailActivity");
            // Unlike a row tap or the edit menu item, no memo_key extra is sent here.
            mIntent.putExtra("shop_name", mOfficialShopName);
            startActivity(mIntent);
            finish();
        });
        // フッターのメモの新規作成ボタン
        ImageView footerMemoActivityAdd = findViewById(R.id.memo_add2);
        footerMemoActivityAdd.setClickable(true);
        footerMemoActivityAdd.setOnClickListener(v -> {
            mIntent = new Intent();
            mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.MemoDetailActivity");
            mIntent.putExtra("shop_name", mOfficialShopName);
            startActivity(mIntent);
            finish();
        });


        mListView = (ListView) findViewById(R.id.listView);

        // DBヘルパー
        mHelper = new DatabaseOpenHelper(this);
        // DBから読み込み
        mMemoList = readDb();

        //SimpleAdapterで使うリスト用変数
        List<Map<String, String>> memoList = new ArrayList<>();

        // One map is built per memo in mMemoList order, so adapter position i shows
        // mMemoList.get(i); the click and menu handlers rely on this.
        if(mMemoList.size() != 0) {

            //ここからリスト作る
            for (int i = 0; i < mMemoList.size(); i++) {
                MemoObject memoObject = mMemoList.get(i);
                // ArrayListからDBのメモ用変数名で取り込み
                Map<String, String> memo = new HashMap<>();
                memo.put("add_date", memoObject.memo_create_date);
                memo.put("title", memoObject.memo_title);
                memoList.add(memo);
            }



            //リスト生成用アダプター準備
            MemoActivity.MySimpleAdapter mySimpleAdapter = new MemoActivity.MySimpleAdapter(
                    this,
                    memoList,
                    R.layout.memo_list_item,
                    new String[]{"add_date", "title"},
                    new int[]{R.id.memo_sub_title, R.id.memo_main_title}
            );

            //作ったアダプターをリストに適用
            mListView.setAdapter(mySimpleAdapter);
        }else{
            //メモが無ければこっち

            final Map<String, String> memo = new HashMap<>();
            // This placeholder row has no memo behind it, so its position must never be looked up
            // in mMemoList.
            memo.put("add_date", "");
            memo.put("title", "メモを登録して下さい。");
            memoList.add(memo);
            //リスト生成用アダプター準備
            final SimpleAdapter simpleAdapter = new SimpleAdapter(
                    this,
                    memoList,
                    R.layout.memo_list_item,
                    new String[]{"add_date", "title"},
                    new int[]{R.id.memo_sub_title, R.id.memo_main_title}
            );

            //作ったアダプターをリストに適用
            mListView.setAdapter(simpleAdapter);
        }




        // Handlers are installed only when real memos are shown; with an empty list, tapping the
        // placeholder at position 0 would make mMemoList.get throw.
        if(mMemoList.size() != 0) {

            // 生成したリストをクリックした時のイベント
            mListView.setOnItemClickListener((parent, view, position, id) -> {
                MemoObject memoObject = mMemoList.get(position);

                mIntent = new Intent();
                mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.MemoDetailActivity");
                mIntent.putExtra("memo_key", memoObject.getMemoId());
                mIntent.putExtra("shop_name", mOfficialShopName);
                startActivity(mIntent);
                finish();
            });

            // 長押しで編集・削除・コピーのメニューを出す
            registerForContextMenu(mListView);

        }


    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    //DB読み込み
    public ArrayList readDb() {

        SQLiteDatabase db = mHelper.getReadableDatabase();

        //SQLite の検索メソッド
        String memoQuery = "SELECT * FROM " + getString(R.string.TABLE_MEMO) + " ORDER BY " + getString(R.string.MEMO_COLUMN_KEY);
        // try-with-resources closes the cursor even if a column read throws; the database
        // connection itself stays open until mHelper is closed.
        try (Cursor cursor = db.rawQuery(memoQuery, null)) {
            // getCount only sets the initial capacity; the list starts empty and is filled row by
            // row.
            mMemoList = new ArrayList<>(cursor.getCount());

            while (cursor.moveToNext()) {
                MemoObject memoObject = new MemoObject();
                // 固有ID
                int index_memo_key = cursor.getColumnIndex(getString(R.string.MEMO_COLUMN_KEY));
                memoObject.memo_id = cursor.getInt(index_memo_key);

                // メモタイトル
                int index_title_key = cursor.getColumnIndex(getString(R.string.MEMO_COLUMN_TITLE));
                memoObject.memo_title = cursor.getString(index_title_key);

                // メモ本文
                int index_body_key = cursor.getColumnIndex(getString(R.string.MEMO_COLUMN_BODY));
                memoObject.memo_body = cursor.getString(index_body_key);

                // メモフラグ
                int index_memo_flg = cursor.getColumnIndex(getString(R.string.MEMO_COLUMN_FLG));
                memoObject.memo_flg = cursor.getInt(index_memo_flg);

                // メモの作成日
                int index_memo_create = cursor.getColumnIndex(getString(R.string.MEMO_COLUMN_CREATE_DATE));
                memoObject.memo_create_date = cursor.getString(index_memo_create);

                mMemoList.add(memoObject);

            }
        }
        // Returns a raw ArrayList; callers read its elements as MemoObject, and only MemoObject
        // instances are ever added.
        return mMemoList;
    }

    //ここから：ある行の長押しで編集・削除メニュー ------------------------------------------------------------
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // info.position matches mMemoList because this menu is registered only while real memos
        // are listed.
        MemoObject memoObject = mMemoList.get(info.position);
        menu.setHeaderTitle(memoObject.getMemoTitle());
        getMenuInflater().inflate(R.menu.list_view_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo();
        int itemId = menuItem.getItemId();
        if (itemId == R.id.listview_edit) {
            // Passing memo_key makes the detail screen receive the existing memo's id, unlike the
            // new-memo buttons.
            MemoObject memoObject = mMemoList.get(info.position);

            mIntent = new Intent();
            mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.MemoDetailActivity");
            mIntent.putExtra("memo_key", memoObject.getMemoId());
            mIntent.putExtra("shop_name", mOfficialShopName);
            startActivity(mIntent);
            finish();
        } else if (itemId == R.id.listview_delete) {

            // AlertDialog動作
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("削除しますか？");
            builder.setPositiveButton("はい", (dialog, which) -> {
                // info.position still refers to mMemoList as it was when the menu opened, which is
                // the list deleteMemoRec reads the id from before the reread below.
                deleteMemoRec(mHelper.getWritableDatabase(), info.position);

                // DBヘルパー
                mHelper.close();
                mHelper = new DatabaseOpenHelper(this);
                // DBから読み込み
                mMemoList = readDb();

                //SimpleAdapterで使うリスト用変数
                List<Map<String, String>> memoList = new ArrayList<>();

                // Same rebuild as in onCreate; while rows remain, the item click listener and
                // context menu registered earlier stay in place and index the new mMemoList.
                if(mMemoList.size() != 0) {

                    //ここからリスト作る
                    for (int i = 0; i < mMemoList.size(); i++) {
                        MemoObject memoObject = mMemoList.get(i);
                        // ArrayListからDBのメモ用変数名で取り込み
                        Map<String, String> memo = new HashMap<>();
                        memo.put("add_date", memoObject.memo_create_date);
                        memo.put("title", memoObject.memo_title);
                        memoList.add(memo);


                    }

                    //リスト生成用アダプター準備
                    MemoActivity.MySimpleAdapter mySimpleAdapter = new MemoActivity.MySimpleAdapter(
                            this,
                            memoList,
                            R.layout.memo_list_item,
                            new String[]{"add_date", "title"},
                            new int[]{R.id.memo_sub_title, R.id.memo_main_title}
                    );

                    //作ったアダプターをリストに適用
                    mListView.setAdapter(mySimpleAdapter);
                }else{
                    //メモが無ければこっち

                    final Map<String, String> memo = new HashMap<>();
                    memo.put("add_date", "");
                    memo.put("title", "メモを登録して下さい。");
                    memoList.add(memo);
                    //リスト生成用アダプター準備
                    final SimpleAdapter simpleAdapter = new SimpleAdapter(
                            this,
                            memoList,
                            R.layout.memo_list_item,
                            new String[]{"add_date", "title"},
                            new int[]{R.id.memo_sub_title, R.id.memo_main_title}
                    );

                    //作ったアダプターをリストに適用
                    mListView.setAdapter(simpleAdapter);
                    // After the last memo is deleted, the only row left is the placeholder, so
                    // taps and long presses must no longer index the empty mMemoList.
                    mListView.setOnItemClickListener(null);
                    unregisterForContextMenu(mListView);
                }
            });
            builder.setNegativeButton("いいえ", (dialog, which) -> {
                // キャンセル時は何もしない

            });
            // ダイアログ表示
            builder.show();
            // Returning true marks the item handled; the deletion itself happens later, only if
            // the dialog's positive button is pressed.
            return true;

        } else if (itemId == R.id.listview_copy) {
            copyDialog(info.position);
            return true;
        }
        // Returning false lets the normal handling continue for menu items not matched here.
        return false;
    }

    //DB削除
    private void deleteMemoRec(SQLiteDatabase db, int index) {

        // 指定の識別idで削除
        // SQLite 削除実行

        MemoObject memoObject = mMemoList.get(index);

        db.beginTransaction();
        try {

            String keyColumn = getString(R.string.MEMO_COLUMN_KEY);
            // The int id is concatenated into the WHERE clause, deleting the rows whose key column
            // equals it.
            db.delete(getString(R.string.TABLE_MEMO), keyColumn + " = " + memoObject.memo_id, null);

            // Without this mark, endTransaction would roll the delete back.
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }



        Toast.makeText(this,
                "削除しました。",
                Toast.LENGTH_LONG)
                .show();

    }

    //--------------------------コピペ
    private void copyDialog(int index) {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        //アラートダイアログに表示するリストの内容を作成
        final ArrayList<String> list = new ArrayList<String>();

        MemoObject memoObject = mMemoList.get(index);

        String body = memoObject.getMemoBody();
        // split drops trailing empty strings: the body "a\n\nb\n" gives "a", "", "b", and an empty
        // body gives one empty item.
        String[] bodyLines = body.split("\n");

        // タイトルと本文の各行をリストに追加
        list.add(memoObject.getMemoTitle());
        for (String s : bodyLines) {
            list.add(s);
        }

        // ListViewを作成
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list));
        listView.setScrollingCacheEnabled(false);

        //ListViewをクリックした時の処理
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            //クリックされたアイテムを取得
            String itemText = (String) adapterView.getItemAtPosition(position);

            // クリップボードに値を設定する
            ClipData.Item item = new ClipData.Item(itemText);
            String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
            // "data" is only the clip's label; the single item carries the tapped text, described
            // as plain text.
            ClipData cd = new ClipData("data", clipDescription, item);
            cm.setPrimaryClip(cd);

            //アラートダイアログを閉じる
            mCopyDialog.dismiss();

            //トースト出力
            String copiedText = list.get(position);
            Toast.makeText(this, copiedText + "をコピーしました", Toast.LENGTH_LONG).show();
        });

        // mCopyDialog is assigned before show, so it is set by the time a tap in the list dismisses it.
        mCopyDialog = new AlertDialog.Builder(this)
                // アラートダイアログのタイトルを設定します
                .setTitle("コピーしたい項目をタップして下さい")
                .setPositiveButton("Cancel",null)
                .setView(listView)
                .create();
        mCopyDialog.show();
    }

    /**
     * Binds each row itself in getView instead of using SimpleAdapter's from/to binding: it reuses
     * recycled row views through a ViewHolder tag and wires each row's menu button. Every map in
     * data must be a HashMap holding add_date and title keys.
     */
    static public class MySimpleAdapter extends SimpleAdapter {
        static public class ViewHolder {
            TextView memo_sub_title;  // 日付
            TextView memo_main_title;  // タイトル
        }

        private final LayoutInflater inflater;
        /**
         * Keeps the same list object passed to super, so getView reads the same rows the adapter
         * counts.
         */
        private final List<? extends Map<String, ?>> listData;

        @SuppressWarnings("unchecked")
        public MySimpleAdapter(Context context, List<? extends Map<String, String>> data, int resource
                , String[] from, int[] to) {
            super(context, data, resource, from, to);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  // activityからview組み立てるやつ
            listData = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A null convertView means no recycled row is available; only then is the layout
            // inflated and its two TextViews looked up and stored as the tag.
            if (view == null) {
                // リストの作成
                view = inflater.inflate(R.layout.memo_list_item, parent, false);  // リソースidがR.id.○○○のレイアウトをviewとして構築
                ViewHolder holder = new ViewHolder();
                holder.memo_sub_title = (TextView) view.findViewById(R.id.memo_sub_title);
                holder.memo_main_title = (TextView) view.findViewById(R.id.memo_main_title);
                view.setTag(holder);  // viewに対してholderをくっつけている（なんにでもタグをつけることが可能）
            }

            // A recycled view already carries its holder, so the findViewById lookups are skipped
            // for it.
            ViewHolder holder = (ViewHolder) view.getTag();  // viewからタグを取り出し


            // 動的に追加されたViewにそれぞれのデータをセットする
            final String add_date = (String) ((HashMap<?, ?>) listData.get(position)).get("add_date");
            final String memo_title = (String) ((HashMap<?, ?>) listData.get(position)).get("title");
            holder.memo_sub_title.setText(add_date);

            holder.memo_main_title.setText(memo_title);

            // 行のメニューボタンから編集・削除のメニュー出す
            final ImageView rowMenu = view.findViewById(R.id.memo_row_menu);
            rowMenu.setTag(position);
            // showContextMenu on the button passes the request up to the ListView, which opens its
            // registered context menu for the row holding the button, the same menu a long press
            // shows.
            rowMenu.setOnClickListener(View::showContextMenu);

        return view;
    }
}}
