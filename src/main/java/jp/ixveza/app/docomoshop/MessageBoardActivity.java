/*
 * Fetches one notification message from the shop server and then shows it as a dialog, routes to
 * ErrorActivity, or simply finishes. onCreate posts the IdGeneration ID and the msg_id extra with
 * OkHttp. The callback copies every JSON key into mResponse, rejects an empty map or an sts of NG,
 * checks the expiry time, and adds a MessageBoardDialog fragment. mIntent, the launching intent,
 * is reused for every onward navigation, so its original extras travel along. CustomDialog's
 * positive button runs showDetailTask, which shows a spinner and then opens DocomoShopAppActivity
 * with the message's id, URL and detail flag.
 */
package jp.ixveza.app.docomoshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageBoardActivity extends Activity {
    /**
     * Request code passed to startActivityForResult; this activity finishes right after each such
     * call.
     */
    private final int mRequestCode = 0;
    /**
     * Filled from the server JSON with every value kept as text; the message fields below are read
     * from it by key.
     */
    private final HashMap<String, String> mResponse = new HashMap<>();
    private Intent mIntent;
    private String mShopName;
    private String mMessageTitle;
    private String mMessageBody;
    private String mMessageURL;
    private long mSendDate;
    private long mExpirationTime;
    private String mMessageDetailFlg;
    //メッセージID
    private String mMessageID;
    /**
     * Stays null unless the response is empty or reports sts as NG; a non-null value sends the
     * user to the error screen.
     */
    private String mErrorMessage = null;
    private showDetailTask mTask;

    /**
     * ＜処理概要＞ メッセージ詳細を取得し、ダイアログを表示する
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.message_board);

        mIntent = getIntent();
        // Sent as msg_id in the request body; the id used later comes from the server's reply
        // instead.
        String msgId = mIntent.getStringExtra("msg_id");

        // ユーザID取得
        IdGeneration idGeneration = new IdGeneration(this);
        String auth_id = idGeneration.getID();
        RelativeLayout areaLayout = findViewById(R.id.message_board_area);
        areaLayout.setClickable(true);
        // Consumes taps on the background so they have no effect.
        areaLayout.setOnClickListener(v -> {
            // 本アプリ以外の領域をタップされたとき何もしない
        });

        // リクエストBodyを作成
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("auth_id", auth_id);
        builder.add("msg_id", msgId);
        FormBody formBody = builder.build();
        // リクエスト作成
        Request request = new Request.Builder().url("https://shopapp.example/myshopapp/comm/notification_message.php").post(formBody).build();

        // OkHttpClientの作成
        OkHttpClient client = new OkHttpClient();
        // enqueue returns at once and runs the callback on an OkHttp worker thread, so onCreate
        // finishes before any response arrives and only the plain layout shows until then.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // 通信に失敗
                mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                // The launching intent is reused, so its msg_id extra is kept and the error text
                // for ErrorActivity is added to it.
                mIntent.putExtra("error_message", getResources().getString(R.string.error_message_connect));
                startActivityForResult(mIntent, mRequestCode);
                finish();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {

                    // A body that is not a JSON object throws JSONException, which the catch below
                    // handles.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    Iterator<String> iteratorObject = jsonObject.keys();

                    while (iteratorObject.hasNext()) {
                        String keyString = iteratorObject.next();
                        // JSONのキーと値を格納
                        mResponse.put(keyString, jsonObject.getString(keyString));

                    }
                    if (mResponse.size() == 0) {
                        mErrorMessage = "プッシュ通知IDの取得に失敗しました。";
                    } else if (Objects.equals(mResponse.get("sts"), "NG")) {
                        mErrorMessage = "プッシュ通知IDの取得に失敗しました。";
                    }

                    // 取得エラー
                    if (mErrorMessage != null) {
                        // エラー画面に遷移
                        mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                        mIntent.putExtra("error_message", mErrorMessage);
                        startActivity(mIntent);
                        finish();
                        return;
                    }

                    mMessageID = mResponse.get("msg_id");
                    mMessageTitle = mResponse.get("msg_title");
                    mMessageBody = mResponse.get("msg_body");
                    mMessageURL = mResponse.get("msg_url");
                    mMessageDetailFlg = mResponse.get("msg_detail_flg");
                    mShopName = mResponse.get("shop_name");
                    mSendDate = Long.parseLong(Objects.requireNonNull(mResponse.get("send_date")));
                    // Both values are compared with System.currentTimeMillis, so send_date must be
                    // epoch milliseconds and expiration_time a span in milliseconds. For example,
                    // 3600000 keeps the message valid for one hour after sending. A missing key
                    // throws NullPointerException and a non-numeric value NumberFormatException,
                    // and both lead to the error screen below, as bad JSON does.
                    mExpirationTime = Long.parseLong(Objects.requireNonNull(mResponse.get("expiration_time")));

                    // 有効期限チェック(送信日時＋有効期限時間 < 現在時間 の場合、ダイアログ表示を行わずアプリ終了)
                    if (System.currentTimeMillis() > mSendDate + mExpirationTime) {
                        // アプリ終了
                        finish();
                    } else {

                        // Keeps the part after the first ドコモショップ and before any second one, e.g.
                        // "ドコモショップABC店" becomes "ABC店". A name without it, or ending with it, is
                        // used whole, and a missing shop_name makes this line throw (error screen).
                        String[] shopNameTrim = mShopName.split("ドコモショップ");
                        String shopName = shopNameTrim.length > 1 ? shopNameTrim[1] : mShopName;


                        // The dialog receives the trimmed shop name, while the full name stays in
                        // mShopName for the negative button's dialog title.
                        HashMap<String, String> dialogArgs = new HashMap<>();
                        dialogArgs.put("shop_name", shopName);
                        dialogArgs.put("title", mMessageTitle);
                        dialogArgs.put("message", mMessageBody);
                        dialogArgs.put("detail_flg", mMessageDetailFlg);

                        // ダイアログを表示 (画面が裏にあれば戻ったときに表示、閉じた後なら何もしない)
                        MessageBoardDialog messageBoardDialog = MessageBoardDialog.newInstance(dialogArgs);
                        // commitAllowingStateLoss lets the fragment be added even after the
                        // activity state has been saved, since this runs from the network callback
                        // at an unknown time.
                        getFragmentManager().beginTransaction().add(messageBoardDialog, "dialog").commitAllowingStateLoss();

                    }
                } catch (JSONException | NullPointerException | NumberFormatException e) {
                    e.printStackTrace();
                    // エラー画面へ遷移
                    mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                    mIntent.putExtra("error_message", getResources().getString(R.string.error_message_connect));
                    startActivityForResult(mIntent, mRequestCode);
                    finish();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 画面ローテーション時処理
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    /**
     * Dialog shown at the top with a transparent window background; carrierType 1 gives a detail
     * button and a close button, and any other value gives only a close button.
     */
    public class CustomDialog extends Dialog {
        public CustomDialog(Context context, int carrierType, String shopName, String carrierName, String message, String detailURL) {
            super(context);

            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // ダイアログを上部に表示
            getWindow().setGravity(Gravity.TOP);

            // xmlと関連づけ
            setContentView(R.layout.message_board_dialog);

            // 各エレメントの参照の取得
            TextView mbShopName = findViewById(R.id.mb_carrier_name);
            TextView mbCarrierName = findViewById(R.id.mb_shop_name);
            TextView mbMessage = findViewById(R.id.message_title);
            TextView mbMessageDetail = findViewById(R.id.mb_message);

            // エレメントに表示
            mbShopName.setText(shopName);
            mbCarrierName.setText(carrierName);
            mbMessage.setText(message);
            mbMessageDetail.setText(detailURL);

            // 種別が1の場合は２つのボタンを表示する
            if (carrierType == 1) {
                // 不要なボタンエリアを押下できないようにする
                RelativeLayout empty_area = findViewById(R.id.message_board_button_area2);
                // INVISIBLE keeps the unused area's space in the layout while its buttons can't be
                // seen or pressed.
                empty_area.setVisibility(View.INVISIBLE);
                // 肯定・否定の２つのボタン
                Button positiveButton = findViewById(R.id.positive_button);
                Button negativeButton = findViewById(R.id.negative_button);

                positiveButton.setOnClickListener(v -> {
                    // 詳細表示処理を開始し、通知を消去する
                    mTask = new showDetailTask();
                    mTask.execute(MessageBoardActivity.this);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // Only a notification posted with the id R.string.app_name is cancelled.
                    notificationManager.cancel(R.string.app_name);
                });

                negativeButton.setOnClickListener(v -> {
                    AlertDialog.Builder msgBuilder = new AlertDialog.Builder(MessageBoardActivity.this);
                    // Uses the full shop name from the response, not the trimmed one.
                    msgBuilder.setTitle(mShopName + "からのお知らせ");
                    msgBuilder.setMessage("お知らせ詳細につきましては、ショップアプリトップの「あなたへのお知らせ」からご覧頂けます。");
                    msgBuilder.setNegativeButton("閉じる", (dialog, which) -> {
                        finish();
                    });
                    msgBuilder.create().show();
                });
            } else { // それ以外の場合
                // 不要なボタンエリアを押下できないようにする
                RelativeLayout empty_area = findViewById(R.id.message_board_button_area);
                empty_area.setVisibility(View.INVISIBLE);
                // 「閉じる」ボタンのみ
                Button negativeButton2 = findViewById(R.id.negative_button2);
                negativeButton2.setOnClickListener(v -> {
                    finish();
                });
            }
        }
    }


    /**
     * Runs doInBackground on a single-thread executor and onPostExecute on the main thread, with
     * onPreExecute showing a spinner in between.
     */
    public class showDetailTask {

        private Activity mActivity;
        private ProgressDialog mProgressDialog = null;

        private class AsyncRunnable implements Runnable {
            /**
             * Bound to the main looper so that onPostExecute runs on the UI thread.
             */
            Handler handler = new Handler(Looper.getMainLooper());
            private Integer result;

            @Override
            public void run() {
                result = doInBackground();
                handler.post(() -> onPostExecute(result));
            }
        }

        // 画面表示開始時処理
        public void execute(Activity activity) {
            // Stored before anything else because onPreExecute builds the ProgressDialog on this
            // activity.
            mActivity = activity;
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // When called from the button handler on the main thread, the posted onPostExecute can
            // only run after execute returns, so onPreExecute below shows the dialog before it is
            // dismissed.
            executor.submit(new AsyncRunnable());
            onPreExecute();
            // shutdown refuses new submissions but lets the queued runnable finish, after which
            // the thread ends.
            executor.shutdown();
        }

        // 画面表示中処理
        Integer doInBackground() {

            // ダミー処理（ここではサーバ通信処理は行わない）
            return 1;
        }


        // プログレスダイアログ表示処理
        void onPreExecute() {
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage("Now Loading...");
            mProgressDialog.setCancelable(false); // ダイアログの外部をタッチしてもダイアログが消えないようにする
            mProgressDialog.show();
        }

        // 画面表示完了時処理
        void onPostExecute(Integer result) {
            // プッシュ情報も含め、アプリへインテント
            mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.DocomoShopAppActivity");
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // プッシュ情報を追加
            mIntent.putExtra("proc", "NotifyMessageBoard");
            // Overwrites the msg_id extra from the launching intent with the id the server
            // returned.
            mIntent.putExtra("msg_id", mMessageID);
            mIntent.putExtra("msg_url", mMessageURL);
            mIntent.putExtra("msg_detail_flg", mMessageDetailFlg);
            mIntent.putExtra("notification_type", "2");
            startActivity(mIntent);

            // プログレスダイアログ表示が完了時
            if (result == 1) {
                if (mProgressDialog != null) {
                    // ダイアログを終了する
                    mProgressDialog.dismiss();
                }
            }
            finish();
        }
    }
}
