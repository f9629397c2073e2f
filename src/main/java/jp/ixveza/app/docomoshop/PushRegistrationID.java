/*
 * Checks whether Google Play services are available. When they are not, the receiver schedules
 * itself again through AlarmManager. Except for SERVICE_INVALID and unknown codes, it then gets an
 * ID from IdGeneration and starts a background task. The retry count travels in the "retry_cnt"
 * extra: onReceive increments it, setAlermManager stores it in the next PendingIntent, and once it
 * reaches REGISTRATIONID_RETRY_CNT the alarm is cancelled instead. onReceive must set mContext and
 * mRetry_cnt before setAlermManager runs, and mContext must also be set before the task's
 * main-thread callback.
 */
package jp.ixveza.app.docomoshop;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

/**
 * プッシュ通知用の端末トークンを更新する（Registration ID）
 *
 */
public class PushRegistrationID extends BroadcastReceiver {

    /** RegistrationID 取得 */
    private String mDeviceToken;                        // 取得したデバイストークン

    private final HashMap<String, String> mResponseData = new HashMap<>();

    private OkHttpClient mClient;

    private String mAuthId;
    private int mRetry_cnt;

    private String mErrorMessage;
    private String mObjectId;
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {

        // The first delivery has no extra, so the value reads 0 and the count becomes 1. An alarm
        // carrying 3 gives 4.
        if (intent.getIntExtra("retry_cnt", 0) != 0) {
            //アラームが発生した場合
            mRetry_cnt = intent.getIntExtra("retry_cnt", 0) + 1;
        } else {
            //初回アラーム
            mRetry_cnt = 1;
        }

        mContext = context;

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(mContext);

        // The three recoverable codes schedule a retry and then break out of the switch, so they
        // go on to get the ID and start the task. SERVICE_INVALID and any other code schedule a
        // retry and return before that.
        if (result != ConnectionResult.SUCCESS) {
            switch (result) {
                // 回復可能
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:      // APKのバージョンが古い
                case ConnectionResult.SERVICE_MISSING:                      // 有効なAPKがない時
                case ConnectionResult.SERVICE_DISABLED:                     // APKが無効になっている
                    setAlermManager(CommonConst.GOOGLEPLAYSTORE_WAKE_TIME);
                    break;

                // 回復不可能
                case ConnectionResult.SERVICE_INVALID:                      // APKが不正
                default:
                    setAlermManager(CommonConst.GOOGLEPLAYSTORE_WAKE_TIME);
                    // 処理を中断する
                    return;
            }
        }

        IdGeneration idGeneration = new IdGeneration(context);
        mAuthId = idGeneration.getID();

        // 端末トークン更新タスク起動
        new updateRegistrationIdTask().execute();
    }

    /**
     * Works like an AsyncTask on a one-thread executor: onPreExecute and doInBackground run on the
     * worker thread, and onPostExecute is posted to the main looper.
     */
    public class updateRegistrationIdTask {

        public void execute() {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            AsyncRunnable runnable = new AsyncRunnable();
            executor.submit(runnable);
            // shutdown lets the submitted runnable finish and only stops the executor taking new
            // work, so each execute gets its own thread, which ends after one run.
            executor.shutdown();
        }

        private class AsyncRunnable implements Runnable {

            /**
             * The Handler is bound to the main looper explicitly, so onPostExecute runs on the
             * main thread whichever thread built this runnable.
             */
            Handler handler = new Handler(Looper.getMainLooper());
            private Boolean result;

            @Override
            public void run() {
                onPreExecute();
                result = doInBackground();

                handler.post(() -> onPostExecute(result));
            }
        }

        void onPreExecute() {
            // エラーメッセージを初期化
            mErrorMessage = null;
        }

        /**
         * Waits 10 * 1000 ms, ten seconds. An interrupt ends the wait early, but the method still
         * returns true.
         */
        Boolean doInBackground() {
            try {
                Thread.sleep(10 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        }

        void onPostExecute(Boolean result) {

            Intent intent = new Intent();

            // 通信結果エラーチェック
            if (mErrorMessage != null && result) {
                // Reached only when mErrorMessage is non-null. doInBackground always returns true,
                // so result has no effect on this check.
                intent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.ErrorActivity");
                intent.putExtra("error_message", mErrorMessage);
                mContext.startActivity(intent);
            }
        }
    }

    /**
     * time is a delay in milliseconds added to the current wall-clock time.
     */
    public void setAlermManager(int time) {
        if (mRetry_cnt >= CommonConst.REGISTRATIONID_RETRY_CNT) {
            //RETRY回数が100回以上になった場合初期化する。
            cancelAlermManager();
        } else {
            Intent intent = new Intent(mContext, PushRegistrationID.class);
            intent.putExtra("retry_cnt", mRetry_cnt);

            PendingIntent pendingIntent;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and
                // replaces its extras, so the pending alarm carries the latest retry_cnt. Setting
                // an alarm with the same PendingIntent replaces the earlier one. From Android 12,
                // a mutability flag is required.
                pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());

            // 現在時分取得
            String calcHour = String.format(Locale.JAPAN, "%02d", calendar.get(Calendar.HOUR_OF_DAY));
            String calcMinutes = String.format(Locale.JAPAN, "%02d", calendar.get(Calendar.MINUTE));
            // Builds a zero-padded "HHmm" string, so 09:05 becomes "0905". The padding makes
            // string order match time order, so compareTo >= 0 means at or after
            // REGISTRATIONID_RETRY_END_TIME, and the delay is then replaced by
            // GOOGLEPLAYSTORE_WAKE_TIME2.
            String calcHourMinutes = calcHour + calcMinutes;
            if (calcHourMinutes.compareTo(CommonConst.REGISTRATIONID_RETRY_END_TIME) >= 0) {
                // 21時以降は12時間後に設定
                time = CommonConst.GOOGLEPLAYSTORE_WAKE_TIME2;
            }
            // 現在時刻に時間を加算してアラームをセットする（端末内アラーム)
            long triggerTime = calendar.getTimeInMillis() + time;
            // アラームの設定（バージョンごとの分岐）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // 正確なアラームの権限が無くても、通常のアラームは設定できる
                if (alarmManager.canScheduleExactAlarms()) {
                    // Both branches call set, an inexact alarm, so the exact-alarm permission does
                    // not change the schedule. RTC_WAKEUP wakes the device at the given wall-clock
                    // time.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                }
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
            }
        }
    }

    /**
     * Rebuilds a PendingIntent that matches the retry alarm through the same component and request
     * code 0. Extras play no part in PendingIntent matching, so the missing retry_cnt does not
     * matter.
     */
    public void cancelAlermManager(){
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(mContext.getApplicationContext(), PushRegistrationID.class);

        PendingIntent cancelPendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cancelPendingIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            cancelPendingIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        cancelPendingIntent.cancel();
        // The PendingIntent itself is cancelled first and then removed from AlarmManager, so
        // neither the pending broadcast nor the alarm remains.
        alarmManager.cancel(cancelPendingIntent);
    }
}
