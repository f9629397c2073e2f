/*
 * Background task that posts a push-delivery flag and an auth id to a server and reports the
 * outcome. The constructor takes the WebView's default user agent and stores it in the http.agent
 * system property, which the request header then reads. onPreExecute shows a non-cancelable
 * spinner. doInBackground sends a form POST with OkHttp, copies the flat JSON reply into a map
 * and, on any failure, points mIntent at the error activity. onPostExecute dismisses the spinner
 * and then opens the error screen or shows a completion dialog. Whether mIntent has a component is
 * how the background step passes failure to the UI step.
 */
package jp.ixveza.app.docomoshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Iterator;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class updatePushSendFlg extends AsyncTask<String, Integer, Boolean> {

    private Activity mActivity = null;
    private ProgressDialog mProgressDialog = null;
    /**
     * mIntent starts with no component; setting the error activity's class name is what marks
     * failure.
     */
    private Intent mIntent = new Intent();
    /**
     * Each top-level key of the reply is stored here with its value as a string.
     */
    private HashMap<String, String> mResponse = new HashMap<>();

    private String mSendFlg;
    private String mAuthId;

    private OkHttpClient mClient;

    /*
     * コンストラクタ
     */
    public updatePushSendFlg(Activity activity) {
        // Creating a WebView requires the UI thread, so this constructor must be called there.
        mActivity = activity;
        // デフォルトのユーザーエージェントを取得
        WebView webview = new WebView(mActivity);
        WebSettings settings = webview.getSettings();
        String ua = settings.getUserAgentString();
        webview.destroy();
        // http.agent is a process-wide system property, so this changes it for all later readers
        // in the app.
        System.setProperty("http.agent", ua);
    }

    /*
     * バックグランド実行前処理
     */
    @Override
    protected void onPreExecute() {

        // 進行状況ダイアログを表示
        mProgressDialog = new ProgressDialog(mActivity);
        // スタイル指定
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // メッセージ
        mProgressDialog.setMessage("プッシュ配信の設定を更新しています...");
        // キャンセル不可
        mProgressDialog.setCancelable(false);
        // 表示
        mProgressDialog.show();
    }

    /*
     * バックグランド実行
     */
    @Override
    protected Boolean doInBackground(String... params) {
        // execute must receive at least two strings, in the order send flag, then auth id; this
        // indexing is outside the try block.
        mSendFlg = params[0];
        mAuthId  = params[1];

        // JSONデータ取得処理
        try {
            // 送信データ作成
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("auth_id", mAuthId);
            builder.add("send_flg", mSendFlg);
            FormBody formBody = builder.build();
            // リクエストデータ作成
            Request request = new Request.Builder()
                    .url("https://shop-service.example/myshopapp/comm/push_flg_update.php")
                    .header("User-Agent", System.getProperty("http.agent"))
                    .post(formBody)
                    .build();
            // クライアント生成
            OkHttpClient.Builder builderClient = new OkHttpClient().newBuilder();
            mClient = builderClient.build();
            // 通信
            Response response = mClient.newCall(request).execute();

            // 返信を配列に格納
            try {
                // Reading the body as a string consumes it; a body that is not a JSON object
                // throws JSONException, handled below.
                JSONObject jsonObject = new JSONObject(response.body().string());
                Iterator<String> it = jsonObject.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    // getString converts each value to text, e.g. {"sts":"OK","n":1} gives sts=OK
                    // and n=1.
                    mResponse.put(key, jsonObject.getString(key));
                }
                // 失敗時はエラーとする
                if (mResponse == null || mResponse.size() == 0) {
                    mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                    mIntent.putExtra("error_message", "接続に失敗しました。");
                } else if (mResponse.get("sts").equals("NG")) {
                    mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                    mIntent.putExtra("error_message", "接続に失敗しました。");
                }
                // JSON解析エラー
            } catch (JSONException e) {
                mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                mIntent.putExtra("error_message", "接続に失敗しました。");
            }
            // 通信エラー
        } catch (Exception ex) {
            ex.printStackTrace();
            mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
            mIntent.putExtra("error_message", "接続に失敗しました。");
        }

        // The result is always true; success or failure is carried by mIntent instead.
        return true;
    }

    /*
     * バックグランド実行後処理
     */
    @Override
    protected void onPostExecute(Boolean result) {
        // プログレスダイアログを消す
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        // 失敗時はエラー画面を出す
        if (mIntent.getComponent() != null) {
            mActivity.startActivity(mIntent);
            return;
        }

        // 完了メッセージを出す
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("お知らせを受け取る");
        builder.setMessage("設定を変更しました。");
        // The empty handler still closes the dialog, because AlertDialog buttons dismiss it after
        // onClick.
        builder.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // Unlike the progress dialog, the completion dialog may be closed with back or an outside
        // tap.
        builder.setCancelable(true);
        builder.create().show();
    }
}
