/*
 * Handles the two Firebase Cloud Messaging callbacks. When a message arrives, it logs the sender,
 * the data payload and the notification body. If the data map has any entries, it enqueues one run
 * of the nested MyWorker through WorkManager, and that worker reports success without doing
 * anything else. When a new token arrives, it posts the token and the IdGeneration id to the
 * registration endpoint as an asynchronous OkHttp form request, and the result is only logged. A
 * separate helper builds a notification that opens DocomoShopAppActivity on the channel named by
 * the channel_name resource, creating that channel first on API 26 and above.
 */
package jp.ixveza.app.docomoshop;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Set and used only by sendRegistrationToServer, which replaces it with a new client on every
     * token refresh.
     */
    private OkHttpClient mClient;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // Work is scheduled only when the data map is non-empty, so a message with only a
            // notification part is just logged.
            scheduleJob();
        }

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * @param token The token used for sending messages to this application instance.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token");
        // This returns before the server answers, because the registration request is enqueued
        // rather than executed.
        sendRegistrationToServer(token);
    }

    /**
     * Schedule async work using WorkManager.
     */
    private void scheduleJob() {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MyWorker.class).build();
        // A chain of one request, so WorkManager runs MyWorker on its own thread, possibly after
        // this service has finished.
        WorkManager.getInstance(this).beginWith(work).enqueue();
    }

    /**
     * Logs that a short lived task is done.
     */
    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Registers the token with the server together with this device's user app id.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        IdGeneration idGeneration = new IdGeneration(getBaseContext());
        // The same id is sent under both user_app_id and object_id, so the two form fields always
        // carry equal values.
        String userAppId = idGeneration.getID();
        FormBody.Builder fbuilder = new FormBody.Builder();
        fbuilder.add("device_token", token);
        fbuilder.add("user_app_id", userAppId);
        fbuilder.add("object_id", userAppId);
        fbuilder.add("os_flg", "1");
        FormBody postRequestBody = fbuilder.build();
        Request request = new Request.Builder()
                .url("https://api.example/myshopapp/comm/regist_objectid.php")
                .header("User-Agent", System.getProperty("http.agent"))
                .post(postRequestBody)
                .build();
        this.mClient = new OkHttpClient();
        final Call call = mClient.newCall(request);
        // The callbacks run on an OkHttp dispatcher thread. A failure is only logged, with no
        // retry and no stored token to resend later.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG,"SCRIPT_REGIST_OBJECTID faild..");
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG,"SCRIPT_REGIST_OBJECTID success!!");
                // Closing the response releases its connection; the body is never read, so any
                // status, including an error status, is logged as success.
                response.close();

            }
        });
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {

        // インテントを定義
        Intent intent = new Intent(this, DocomoShopAppActivity.class);
        // With CLEAR_TOP, if the activity is already in the task, the activities above it are
        // finished and that instance is brought forward.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// インテントにフラグを設定
        // ペンディングインテントの作成
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);// ペンディングインテントを作成

        // The resource string serves as the channel id, so changing its text creates a separate
        // channel instead of reusing the old one.
        String channelId = getString(R.string.channel_name);// 通知チャンネルIDを文字列で定義
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);// デフォルトの通知音のURIを取得する
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("FCM Message")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        // Since android Oreo notification channel is needed.
        NotificationManager notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);// 通知を扱うマネージャを取得
        // Channels exist only from API 26; on older versions the channel id passed to the builder
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {// OreoかつAPI 26 以上で通知チャンネルの設定を行う
            NotificationChannel channel = new NotificationChannel(channelId,"Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // Every call uses id 0, so each new notification replaces the one still showing.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * doWork returns success immediately, so the jobs scheduled from onMessageReceived complete
     * with no further effect.
     */
    public static class MyWorker extends Worker {

        public MyWorker(Context context, WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @Override
        public Result doWork() {
            return Result.success();
        }
    }
}
