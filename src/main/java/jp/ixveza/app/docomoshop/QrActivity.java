/*
 * Scans one QR code with the camera and passes its text as a URL to DocomoShopAppActivity. On
 * Android 6 and later without camera permission, onCreate only requests it.
 * onRequestPermissionsResult then either restarts this activity, so that onCreate takes the
 * scanning path, or returns to the main screen on denial. mBarcodeView stays null until the
 * scanning path runs, which is why onResume and onPause check it.
 */
package jp.ixveza.app.docomoshop;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.util.List;

public class QrActivity extends Activity{
    private CompoundBarcodeView mBarcodeView;
    private Intent mIntent;

    /**
     * PERMISSIONS and PERMISSION_NAME are parallel arrays: the label at index i is shown for the
     * permission at index i.
     */
    private String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
    };
    private String[] PERMISSION_NAME = {
            "カメラ",
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.qr_activity);

        //パーミッションの許可がない場合
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !RuntimePermissionUtils.hasSelfPermissions(this, PERMISSIONS)) {
            // Request code 1 is the value onRequestPermissionsResult checks for.
            requestPermissions(PERMISSIONS, 1);
        } else {
            mBarcodeView = (CompoundBarcodeView) findViewById(R.id.barcodeView);
            // decodeSingle delivers at most one result and then stops decoding.
            mBarcodeView.decodeSingle(new BarcodeCallback() {
                @Override
                public void barcodeResult(BarcodeResult result) {
                    if (result.getText()!=null){
                        String url = result.getText();
                        Toast.makeText(getApplicationContext(), url + "を開きます…", Toast.LENGTH_SHORT).show();
                        //Intent作成
                        mIntent = new Intent();
                        mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.DocomoShopAppActivity");
                        // CLEAR_TOP brings an existing DocomoShopAppActivity to the front and
                        // closes the activities above it, including this one.
                        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mIntent.putExtra("intent_type", "qr_code");
                        mIntent.putExtra("url", url);

                        //遷移先起動
                        startActivity(mIntent);

                        finish();
                    }
                }

                @Override
                public void possibleResultPoints(List<ResultPoint> resultPoints) {

                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mBarcodeView != null) {
            mBarcodeView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mBarcodeView != null) {
            mBarcodeView.pause();
        }
    }

    //リクエスト結果
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults, which Android reports when the request is interrupted, skips all
        // handling and leaves the screen without a scanner.
        if (requestCode == 1 && grantResults.length > 0) {
            boolean isAllGranted = true;

            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                // Indexes PERMISSION_NAME by the position in the returned permissions, so this
                // relies on that order matching PERMISSIONS.
                String permissionName = PERMISSION_NAME[i];

                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    // A rationale flag of true means the user denied without choosing not to be
                    // asked again. false follows a permanent denial, so that message points to the
                    // app's settings. Both cases then go to the main screen and finish.
                    boolean isShowRationale = RuntimePermissionUtils.shouldShowRequestPermissionRationale(this, permission);

                    if (isShowRationale == true) {
                        Toast.makeText(this,  permissionName + "へのアクセス権限がありません。", Toast.LENGTH_SHORT).show();
                        this.finish();
                    } else {
                        Toast.makeText(this,  permissionName + "へのアクセス権限がありません。アプリ設定＞権限のカメラをオンにしてください。", Toast.LENGTH_SHORT).show();
                    }

                    mIntent = new Intent();
                    mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.DocomoShopAppActivity");
                    startActivity(mIntent);

                    this.finish();

                    isAllGranted = false;
                }
            }

            // 全て許可された場合はQR画面を再起動
            if(isAllGranted){
                // Restarting the activity runs onCreate again with the permission held, so the
                // scanner gets set up.
                mIntent = new Intent();
                mIntent.setClassName("jp.ixveza.app.docomoshop", "jp.ixveza.app.docomoshop.QrActivity");
                startActivity(mIntent);

                this.finish();
            }
        }
    }
}
