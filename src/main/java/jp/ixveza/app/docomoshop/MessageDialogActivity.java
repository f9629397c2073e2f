/*
 * Shows a pushed message in an activity styled as a dialog. selectDialogType reads the intent
 * extras on create and on every new intent, and from them sets screenshot blocking, the theme, the
 * layout and the URL behind the open button. onResume then looks up the subject, message and
 * button views by resource name and wires them. The open button posts auth_id and msg_id with
 * OkHttp. Whatever the outcome, it finishes this activity, starts the class named in STARTACTIVITY
 * in a new task, and cancels the notification whose id is msg_id. mUrl, msgID, mAuthId and
 * open_button_flg carry state between these steps, so selectDialogType must run before
 * createOriginalLayoutDialog.
 */
package jp.ixveza.app.docomoshop;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MessageDialogActivity extends Activity {

    /**
     * Intent extra keys: the message text, the fully qualified class to launch afterwards, and an
     * Integer theme resource id.
     */
    static final String INTENT_EXTRA_MESSAGE        = "MESSAGE";
    static final String INTENT_EXTRA_LAUNCH_CLASS   = "STARTACTIVITY";
    static final String INTENT_EXTRA_THEME          = "THEME";

    /**
     * View ids are resolved by name at runtime through getIdentifier, so the layout may omit any
     * of them. A view that is not found is simply skipped.
     */
    final String USER_DEFINE_SUBJECT = "dialog_subject_id";
    final String USER_DEFINE_MESSAGE = "dialog_message_id";
    final String USER_DEFINE_CLOSE_BUTTON = "button_close";
    final String USER_DEFINE_OPEN_BUTTON = "button_open";

    private String mUrl;
    private String mAuthId;
    private String msgID;


    /**
     * Decides whether the open button is wired (true) or hidden (false). selectDialogType sets it.
     */
    boolean open_button_flg = true;

    @Override
    public void onCreate ( Bundle savedInstanceState ) {
        super.onCreate ( savedInstanceState );
        selectDialogType ();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * setIntent makes later getIntent calls, in onResume and in the HTTP callbacks, see the new
     * extras. onResume follows and rebinds the views.
     */
    @Override
    protected void onNewIntent ( Intent intent ) {
        setIntent ( intent );
        selectDialogType ();
    }

    @Override
    protected void onResume () {
        super.onResume ();
        // Views are rebound on every resume. Any failure aborts with a RuntimeException.
        try {
            createOriginalLayoutDialog ();
        } catch ( Exception e ) {
            throw new RuntimeException ( "Error could not create original layout in onResume()." );
        }
    }

    @Override
    protected void onDestroy () {
        super.onDestroy ();
        getWindow ().clearFlags ( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );
    }

    /**
     * スリープ解除
     */
    protected void turnOnScreen () {
        // Wakes the display when this window is shown.
        getWindow().setFlags ( WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON );

    }

    /*
     * Intent の内容からレイアウト・遷移先 URL・テーマを設定する。
     */
    private void selectDialogType () {

        // The id from IdGeneration is sent as both user_app_id and memkey in detail URLs, and as
        // auth_id in the open request.
        IdGeneration idGeneration = new IdGeneration( this );

        this.mAuthId = idGeneration.getID();
        this.msgID = getIntent ().getExtras ().getString ( "MSG_ID" );

        String detail = getIntent().getExtras().getString( "MSG_DETAIL" );
        String url = getIntent().getExtras().getString( "MSG_URL" );
        String flg = (String) getIntent().getExtras().get( "SCREEN_SHOT_FLG" );

        // A missing flag or "2" blocks screenshots. Any other value, such as "1", allows them.
        if(flg == null || flg.equals ( "2" )) {
            // スクリーンショット禁止の処理
            getWindow().addFlags( WindowManager.LayoutParams.FLAG_SECURE );
        }


        // テーマセット (レイアウトより先に)
        setTheme ( (Integer)getIntent ().getExtras ().get ( INTENT_EXTRA_THEME ) );

        try {

            Resources res = getPackageManager ().getResourcesForApplication (
                                                        getPackageName () );
            // The layout is looked up by the name notification_dialog. Any failure while loading
            // it is rethrown as a RuntimeException.
            int id = res.getIdentifier ( "notification_dialog", "layout", getPackageName () );
            setContentView ( id );

        } catch ( Exception e ) {
            throw new RuntimeException ( "Error could not show original layout." );
        }

        // URLがセットされている場合
        if(!Objects.equals ( url, "" ) && url != null){
            this.mUrl = url;
            this.open_button_flg = true;

            // 詳細フラグがセットされている場合
        }else if(!Objects.equals ( detail, "" ) && detail != null){

            // Detail "3" selects the push_file page; any other value selects the detail page. For
            // example, detail "1" with msgID "42" yields mode=1&msg_id=42 followed by the id
            // twice.
            if(detail.equals ( "3" )){
                this.mUrl = "https://app-server.example/myshopapp/push_file.php?mode="+detail+"&msg_id="+msgID+"&user_app_id="+mAuthId+"&memkey="+mAuthId;
            } else {
                // 詳細ページへ遷移
                this.mUrl = "https://app-server.example/myshopapp/message_detail.php?mode="+detail+"&msg_id="+msgID+"&user_app_id="+mAuthId+"&memkey="+mAuthId;
            }

            this.open_button_flg = true;

        } else {
            // An empty mUrl later makes onResponse launch with intent_type pushNotify instead of a
            // URL.
            this.mUrl = "";
            this.open_button_flg = false;
        }

        // スクリーンオン
        turnOnScreen();
    }


    /**
     * 独自レイアウトタイプで作成
     * @throws PackageManager.NameNotFoundException
     */
    public void createOriginalLayoutDialog () throws PackageManager.NameNotFoundException {
        Resources myResources = getPackageManager ().getResourcesForApplication ( getPackageName () );

        // ダイアログタイトル
        int subject_id = myResources.getIdentifier ( USER_DEFINE_SUBJECT, "id", getPackageName () );
        TextView mSubjectTextView = (TextView)findViewById ( subject_id );

        if ( mSubjectTextView != null ) {
            // The subject is always the app name followed by a fixed suffix; no intent extra
            // affects it.
            mSubjectTextView.setText ( getResources().getString ( R.string.app_name ) + "からのお知らせ" );
        }

        // 詳細テキスト
        int msg_id = myResources.getIdentifier ( USER_DEFINE_MESSAGE, "id", getPackageName () );
        TextView mMessageTextView = (TextView)findViewById ( msg_id );

        if ( mMessageTextView != null ) {
            // The MESSAGE extra must be a String, or the cast fails.
            mMessageTextView.setText ( (String)getIntent().getExtras().get ( INTENT_EXTRA_MESSAGE ) );
        }

        // OKボタン
        int close_id = myResources.getIdentifier ( USER_DEFINE_CLOSE_BUTTON , "id", getPackageName () );
        Button mCloseButton = (Button)this.findViewById ( close_id );

        if ( mCloseButton != null ) {
            // Closing only finishes the activity. The notification is not cancelled here.
            mCloseButton.setOnClickListener ( view -> this.finish() );
        }

        /**
         * 開くボタン
         */
        int open_id = myResources.getIdentifier ( USER_DEFINE_OPEN_BUTTON, "id", getPackageName () );
        Button mOpenButton = (Button)this.findViewById ( open_id );

        // 開くボタンの処理
        if ( mOpenButton != null ) {

            // The listener is replaced on each resume, so only one open handler is active.
            if(open_button_flg == true){
                mOpenButton.setOnClickListener(this::onClickOpenButton);
            }else{
                // 開くボタン非表示
                mOpenButton.setVisibility(View.GONE);
            }
        }
    }


    private void onClickOpenButton ( View view ) {

        // 開くボタンの処理
        ////////////////////////////////////////////////////////
        // okHttp3 を利用。非同期処理で openフラグを更新する
        ////////////////////////////////////////////////////////

        FormBody requestBody = new FormBody.Builder()
                .add( "auth_id", this.mAuthId )
                .add( "msg_id", this.msgID )
                .build();


        final String url = "https://app-server.example/myshopapp/comm/push_open_update.php";
        // The User-Agent header is taken from the platform's http.agent system property.
        final String userAgent = System.getProperty ( "http.agent" );

        final Request request = new Request.Builder ()
                .url( url )
                .header( "User-Agent", userAgent )
                .post( requestBody )
                .build();

        // A new client is created for each click, and the dialog stays open until a callback runs.
        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(request);
        Callback callback = new Callback() {
            // OkHttp calls this on its background thread. Even after a failed request the app is
            // launched, but always as pushNotify with msg_id, ignoring mUrl.
            @Override
            public void onFailure( Call call, IOException e ) {
                MessageDialogActivity.this.finish ();
                String launchClass = MessageDialogActivity.this.getIntent().getExtras ().getString ( INTENT_EXTRA_LAUNCH_CLASS );

                Intent intent = new Intent ();
                intent.putExtra ( "intent_type",  "pushNotify" );
                intent.putExtra ( "msg_id",       MessageDialogActivity.this.msgID );
                intent.setClassName ( getApplicationContext(), launchClass );
                intent.setFlags ( Intent.FLAG_ACTIVITY_NEW_TASK );
                getApplicationContext().startActivity ( intent );

                NotificationManager notificationManager = ( NotificationManager ) getSystemService ( NOTIFICATION_SERVICE );
                // msgID must parse as an int, or parseInt throws NumberFormatException.
                notificationManager.cancel ( Integer.parseInt ( MessageDialogActivity.this.msgID ) );
            }

            @Override
            public void onResponse( Call call, Response response ) {
                // The body is not read and the status code is not checked, so any HTTP response,
                // including an error status, takes this path.
                response.close ();
                MessageDialogActivity.this.finish ();
                String launchClass = MessageDialogActivity.this.getIntent().getExtras ().getString ( INTENT_EXTRA_LAUNCH_CLASS );

                Intent intent = new Intent();

                // An empty mUrl sends pushNotify with msg_id. Otherwise the launch goes out as
                // qr_code and carries the URL.
                if (MessageDialogActivity.this.mUrl.equals("")) {
                    intent.putExtra("intent_type", "pushNotify");
                    intent.putExtra("msg_id", MessageDialogActivity.this.msgID);
                } else {
                    intent.putExtra("intent_type", "qr_code");
                    intent.putExtra("url", MessageDialogActivity.this.mUrl);
                }

                // The STARTACTIVITY extra must name a class in this package. NEW_TASK is needed
                // because the application context, not an activity, starts it.
                intent.setClassName ( getApplicationContext(), launchClass );
                intent.setFlags ( Intent.FLAG_ACTIVITY_NEW_TASK );
                getApplicationContext().startActivity ( intent );

                NotificationManager notificationManager = ( NotificationManager ) getSystemService ( NOTIFICATION_SERVICE );
                notificationManager.cancel ( Integer.parseInt ( MessageDialogActivity.this.msgID ) );
            }
        };
        // The call is asynchronous, so this method returns at once and the callbacks do all the
        // follow-up work.
        call.enqueue(callback);
    }
}
