/*
 * Inflates a progress overlay from dialog_progress and stacks it over a given screen view in a
 * FrameLayout; view and hidden toggle the overlay, and setMessage replaces its text.
 */
package jp.ixveza.app.docomoshop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class LoadingDialog {


    public Context mContext;
    public View mDialog;
    public TextView mMessage;


    // コンストラクタ
    // 読み込み中に表示するダイアログを用意
    public LoadingDialog(Context context, LayoutInflater inflater){

        mContext = context;

        mDialog = inflater.inflate(R.layout.dialog_progress, null);
        mMessage = mDialog.findViewById(R.id.progress_message);


        // とりあえず、読み込み中…にしておく
        mMessage.setText("読み込み中...");

    }



    public View getLoadingView(View view){

        // FrameLayoutで現在の画面とローディングダイアログを重ねる
        FrameLayout frame = new FrameLayout(mContext);
        frame.addView(view);
        // Added after the screen view, so the FrameLayout draws it on top.
        frame.addView(mDialog);

        return frame;

    }

    // メッセージを変更
    public void setMessage(String str){
        mMessage.setText(str);
    }

    public void view(){
        mDialog.setVisibility(View.VISIBLE);
    }
    public void hidden(){
        // INVISIBLE stops drawing the overlay but keeps its layout space in the frame.
        mDialog.setVisibility(View.INVISIBLE);
    }



}
