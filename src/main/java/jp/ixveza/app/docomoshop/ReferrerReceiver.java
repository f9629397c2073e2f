/*
 * Reads a "referrer" string extra from a broadcast and parses it into name/value pairs. When at
 * least one pair is found, it opens the user registration screen with those pairs as extras.
 */
package jp.ixveza.app.docomoshop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

/**
 * 計測連携用ブロードキャストレシーバ
 *
 */
public class ReferrerReceiver extends BroadcastReceiver {

    /** メンバー定義 */
    private Context mContext;
    private final static String KEY_REFERRER = "referrer";

    /**
     * 計測連携用レシーバー処理
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        this.mContext = context;
        HashMap<String, String> referrers = new HashMap<>();
        String referrer = intent.getStringExtra(KEY_REFERRER);
        // リファラーがない場合、何もしない
        if (referrer == null) {
            return;
        }
        String[] referrerList;
        // カンマ区切りの場合、リファラーを分割
        if (referrer.indexOf(",") != -1) {
            referrerList = referrer.split(",");
        }
        // 単一のリファラー
        else {
            referrerList = new String[]{referrer};
        }

        // リファラーをhashmapにセット
        if (referrerList.length > 0) {
            for (int i = 0; i < referrerList.length; i++) {
                // Each comma-separated piece is kept only if "=" splits it into exactly two parts:
                // "a=1,b,c=2=3" gives {a=1}, and "x=" is dropped because the trailing empty part
                // is removed. A repeated name keeps its last value.
                String[] keyValue = referrerList[i].split("=");
                if (keyValue.length == 2) {
                    String paramName = keyValue[0];
                    String paramValue = keyValue[1];
                    referrers.put(paramName, paramValue);
                }
            }
        }
        // コンバージョン送信
        sendConversion(referrers);
    }

    /**
     * コンバージョン送信処理
     * @param referrers
     */
    private void sendConversion(HashMap<String, String> referrers) {
        // 連携データがない場合、何もしない
        if (referrers.size() == 0) {
            return;
        }

        Intent intent = new Intent();
        // ユーザー登録画面に遷移
        intent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.RegistUserActivity");
        // NEW_TASK is needed because the context of a receiver is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // 処理種別を渡す
        intent.putExtra("proc", "registShop");
        // 各種データを渡す
        if (referrers.size() != 0) {
            for (String key : referrers.keySet()) {
                // The pairs are added after "proc", so a referrer pair named proc replaces
                // "registShop".
                intent.putExtra(key, referrers.get(key));
            }
        }
        mContext.startActivity(intent);
    }
}
