/*
 * Each connectivity broadcast is checked for an active, connected network, and offline ones return
 * without touching the held data. On the first connected one, the held Bundle becomes the extras
 * of an explicit broadcast to GPSLocationReceiver, and then the receiver given to setReceiver is
 * unregistered. onReceive reads both fields on that path, and putData and setReceiver are what
 * supply them.
 */
package jp.ixveza.app.docomoshop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

/**
 * ネットワーク接続回復時レシーバー
 * GCMIntentServiceがオフライン時に受けたプッシュの内容を預かり、接続が回復したら
 * GPSLocationReceiverに渡して自身の登録を解除する。オフラインの間は何もしない。
 */
public class NetworkConnectionReceiver extends BroadcastReceiver {

    private Bundle mData;                           // GPSLocationReceiverに渡すextras
    private BroadcastReceiver mReceiver;            // 登録解除するレシーバー

    public void putData(Bundle data) {
        mData = data;
    }

    public void setReceiver(BroadcastReceiver receiver) {
        mReceiver = receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A null active network counts as offline, the same as a network that is present but not
        // yet connected.
        if (networkInfo == null || !networkInfo.isConnected()) {
            return;
        }

        // 接続回復時は預かったメッセージをGPSLocationReceiverに渡す
        Intent gpsIntent = new Intent(context, GPSLocationReceiver.class);
        gpsIntent.putExtras(mData);
        context.sendBroadcast(gpsIntent);

        // This runs after the send, so the first connected broadcast delivers the data and later
        // connectivity changes no longer reach mReceiver.
        context.getApplicationContext().unregisterReceiver(mReceiver);
    }
}
