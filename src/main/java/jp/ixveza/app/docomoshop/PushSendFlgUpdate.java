/*
 * Runs as an AsyncTask that posts the push-notification receive flag and an auth ID to a server. A
 * non-cancelable spinner stays up meanwhile, and the outcome is reported on the UI thread. A
 * failure in doInBackground is recorded by pointing mIntent at ErrorActivity. onPostExecute treats
 * a set component as failure and opens that screen; otherwise it shows a confirmation dialog. Run
 * it with execute(flag, authId) from the UI thread of the given activity.
 */
package jp.ixveza.app.docomoshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * プッシュ通知受取フラグ変更タスククラス
 *
 */
public class PushSendFlgUpdate extends AsyncTask<String, Integer, Boolean> {

    /** メンバー定義 */
    private Activity mActivity = null;                  // アクティビティー
    private ProgressDialog mProgressDialog = null;      // プログレス表示
    private String mSendFlg;                            // プッシュ通知受取フラグ
    private Intent mIntent = new Intent();              // インテント
    private OkHttpClient mClient;                       // HttpClient
    private String mAuthId;                             // 認証ID
    private HashMap<String, String> mResponse = new HashMap<>();

    /**
     * コンストラクタ
     */
    public PushSendFlgUpdate(Activity activity) {
        mActivity = activity;
    }

    @Override
    protected void onPreExecute() {
        // プログレス表示
        mProgressDialog = new ProgressDialog(mActivity);
        // onPreExecute runs on the UI thread before the background work. setCancelable(false)
        // keeps the spinner up until onPostExecute dismisses it.
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("プッシュ配信の設定を更新しています...");
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * バックグランド処理
     * @param value [0]:プッシュ通知受取フラグ [1]:認証ID
     * @return 常にtrue
     */
    @Override
    protected Boolean doInBackground(String... value) {

        // プッシュ通知受取フラグ代入
        mSendFlg = value[0];

        // 認証ID
        mAuthId = value[1];

        // Indexes 0 and 1 are read before this try, so execute must be given at least two strings.
        try {
            // 全てのデータをaddしてbody作成
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("auth_id", mAuthId);
            formBuilder.add("send_flg", mSendFlg);
            FormBody body = formBuilder.build();

            // url作成
            String url = "https://app.example/myshopapp/comm/push_flg_update.php";
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            // 同期通信
            mClient = new OkHttpClient().newBuilder().build();
            Call call = mClient.newCall(request);
            Response response = call.execute();

            // 通信結果をJSONObjectに変換
            try {
                JSONObject json = new JSONObject(response.body().string());
                // JSONObjectから連想配列に変換していく
                Iterator iterator = json.keys();
                // The whole body is parsed as one JSON object, and every value is read with
                // getString, so numbers are stored as text: {"sts":"OK"} gives the entry sts=OK.
                // An empty object "{}" leaves the map empty and takes the error branch.
                while (iterator.hasNext()) {
                    String key = iterator.next().toString();
                    mResponse.put(key, json.getString(key));
                }
                // 結果がnull、または0の場合
                if (mResponse == null || mResponse.size() == 0) {
                    // エラーメッセージ
                    mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                    mIntent.putExtra("error_message", "接続に失敗しました。");
                } else {
                    // 通信ステータスがNGの場合
                    if (mResponse.get("sts").equals("NG")) {
                        // エラーメッセージ
                        mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                        // If the response has no "sts" key, get returns null and equals throws a
                        // NullPointerException. The outer catch handles it, and that also leads to
                        // the error screen.
                        mIntent.putExtra("error_message", "接続に失敗しました。");
                    }
                }
            } catch (JSONException e) {
                // エラーメッセージ
                mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                mIntent.putExtra("error_message", "接続に失敗しました。");
            }
        } catch (Exception e) {
            // Catches network and I/O failures from execute as well as the NullPointerException
            // above. Every failure path sets the same message.
            e.printStackTrace();
            // エラーメッセージ
            mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
            mIntent.putExtra("error_message", "接続に失敗しました。");
        }
        // Returns true on every path; success or failure is carried only by mIntent.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {

        // 進捗のダイアログ非表示
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        // 失敗時はエラー画面を表示
        if (mIntent.getComponent() != null) {
            // The component is set only by the failure branches, so a null component means
            // success.
            mActivity.startActivity(mIntent);
            return;
        }

        // On success a cancelable dialog appears whose close button does nothing beyond closing
        // it.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
        alertDialog.setTitle("お知らせを受け取る");
        alertDialog.setMessage("設定を変更しました。");
        // 閉じるボタン
        alertDialog.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // ダイアログをキャンセルできるかどうかの設定　TRUE：キャンセル可能です。 FALSE：キャンセルできません。
        alertDialog.setCancelable(true);
        // ダイアログ表示
        alertDialog.create().show();
    }

}
