/*
 * Shows a shop notice as an untitled dialog fragment. newInstance copies four map entries into the
 * fragment arguments. onCreateDialog fills the shop name, the title and an HTML body from those
 * arguments, and uses detail_flg to choose which of two button areas stays visible.
 * onActivityCreated then resizes the dialog window relative to the screen. Every button only
 * dismisses the dialog.
 */
package jp.ixveza.app.docomoshop;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

public class MessageBoardDialog extends DialogFragment {

    /**
     * Holds the Dialog built in onCreateDialog; mPositiveButton is assigned only when detail_flg
     * is non-empty.
     */
    Dialog dialog;
    Button mPositiveButton;
    Button mNegativeButton;

    /**
     * Callers must supply all four keys, because onCreateDialog calls toString or equals on each
     * stored value. Keeping the values in the arguments Bundle lets a recreated fragment read them
     * again.
     */
    public static MessageBoardDialog newInstance(HashMap<String, String> map) {

        MessageBoardDialog fragment = new MessageBoardDialog ();

        Bundle args = new Bundle();
        args.putString ( "shop_name", map.get("shop_name") );
        args.putString ( "title", map.get("title") );
        // The map's "message" entry is stored under "body", which is the key onCreateDialog reads.
        args.putString ( "body", map.get("message") );
        args.putString ( "detail_flg",map.get("detail_flg") );

        fragment.setArguments( args );
        return fragment;
    }

    @Override
    public Dialog onCreateDialog ( Bundle savedInstanceState ) {
        View mView;
        LayoutInflater mInflater = getActivity (  ).getLayoutInflater (  );
        mView = mInflater.inflate ( R.layout.message_board_dialog, null, false );

        TextView shopNameText = (TextView)mView.findViewById ( R.id.mb_shop_name );
        shopNameText.setText ( getArguments (  ).get ( "shop_name" ).toString() + "からのお知らせ" );

        TextView title = (TextView)mView.findViewById ( R.id.message_title );
        title.setText ( getArguments (  ).get ( "title" ).toString() );


        // メッセージ内容
        WebView web_message = (WebView)mView.findViewById ( R.id.mb_message );
        // The body is rendered as HTML rather than plain text, so markup in the message is
        // interpreted.
        web_message.loadData ( getArguments (  ).get ( "body" ).toString() , "text/html" ,"utf-8" );



        dialog = new Dialog (  getActivity (  ) );
        // requestFeature has to run before setContentView below, because Android rejects window
        // features requested after content is added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        dialog.setContentView ( mView );

        // ダイアログの背景を透明にする
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        // Any non-empty detail_flg hides the second area and keeps positive_button and
        // negative_button. An empty flag hides the first area and leaves only negative_button2.
        // INVISIBLE keeps the hidden area's space in the layout.
        if(!getArguments ().get ( "detail_flg" ).equals ( "" )){

            // ボタンエリア2を非表示に
            RelativeLayout button_area2 = (RelativeLayout)mView.findViewById ( R.id.message_board_button_area2 );
            button_area2.setVisibility ( View.INVISIBLE );

            // オンマウスリスナー
            mPositiveButton = (Button)mView.findViewById ( R.id.positive_button );
            mNegativeButton = (Button)mView.findViewById ( R.id.negative_button );

            mPositiveButton.setOnClickListener ( new View.OnClickListener () {

                @Override
                public void onClick(View v){
                    dismiss();
                }
            } );

            mNegativeButton.setOnClickListener ( new View.OnClickListener () {

                @Override
                public void onClick(View v){
                    dismiss();
                }
            } );

        }else{

            // ボタンエリア1を非表示に
            RelativeLayout button_area1 = (RelativeLayout)mView.findViewById ( R.id.message_board_button_area );
            button_area1.setVisibility ( View.INVISIBLE );

            mNegativeButton = (Button)mView.findViewById ( R.id.negative_button2 );

            // オンマウスリスナー
            mNegativeButton.setOnClickListener ( new View.OnClickListener () {

                @Override
                public void onClick(View v) {
                    dismiss();
                }
            } );
        }

        // Taps outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * Sizing is applied here, on the Dialog returned by getDialog. For example, a 1080x1920 screen
     * gives 1080*0.75 = 810 and 1920*0.7 = 1344, and the int cast truncates any fraction.
     */
    @Override
    public void onActivityCreated( Bundle savedInstanceState ){

        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();

        //ダイアログの大きさ画面比率
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        layoutParams.width = (int)(metrics.widthPixels * 0.75);
        layoutParams.height = (int)(metrics.heightPixels * 0.7);

        metrics = getResources().getDisplayMetrics();

        layoutParams.width = (int)(metrics.widthPixels * 0.75);
        layoutParams.height = (int)(metrics.heightPixels * 0.7);

        dialog.getWindow().setAttributes(layoutParams);

    }// onActivityCreated
}
