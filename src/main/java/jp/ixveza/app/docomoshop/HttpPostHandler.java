/*
 * Dispatches a posted message to one of two abstract callbacks on the handler's thread, chosen by
 * the message's http_post_success flag, and passes each callback a copy of the response_data map
 * taken from the message data.
 */
package jp.ixveza.app.docomoshop;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

public abstract class HttpPostHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
        boolean success = msg.getData().getBoolean("http_post_success");
        HashMap responseData = new HashMap((HashMap) msg.getData().getSerializable("response_data"));
        if(success){
            onPostCompleted(responseData);
        }else{
            onPostFailed(responseData);
        }
    }

    public abstract void onPostCompleted(HashMap resData);
    public abstract void onPostFailed(HashMap resData);
}
