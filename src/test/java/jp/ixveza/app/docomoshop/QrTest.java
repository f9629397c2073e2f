/*
 * Tests the QR scanning screen under Robolectric. One test feeds in a decoded QR result the way
 * the camera library would, then follows the started intent into the main screen until it opens a
 * web page. The other test answers the camera permission request both ways. Handler messages are
 * only delivered after the main looper is idled by hand.
 */
package jp.ixveza.app.docomoshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class QrTest {

    @Test
    public void j21_decodedQrUrlOpensInTheMainScreen() throws Exception {
        Application app = Host.boot();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Host.register("100000001");
        AddContactTest.seenAutoRevokeNotice(app);
        // Camera permission is granted and a user is registered first, so setup goes straight to
        // scanning instead of asking for permission.
        QrActivity qr = Robolectric.buildActivity(QrActivity.class).setup().get();

        // カメラライブラリの解読スレッドが結果を返すのと同じ道 (BarcodeView の結果ハンドラへ)
        String url = "http://shop-portal.example/myshopapp/campaign.php?id=7";
        BarcodeView view = ((CompoundBarcodeView) qr.findViewById(R.id.barcodeView)).getBarcodeView();
        // BarcodeView keeps its result handler private, so reflection fetches it. Posting
        // zxing_decode_succeeded with a BarcodeResult takes the same route as a result from the
        // decoding thread.
        Field field = BarcodeView.class.getDeclaredField("resultHandler");
        field.setAccessible(true);
        BarcodeResult decoded = new BarcodeResult(new Result(url, null, null, BarcodeFormat.QR_CODE), null);
        ((Handler) field.get(view)).obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded, decoded).sendToTarget();
        // The message is only handled once the main looper runs, so the toast and finish checks
        // below would fail without this idle.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(url + "を開きます…", ShadowToast.getTextOfLatestToast());
        assertTrue(qr.isFinishing());
        Intent open = shadowOf(qr).getNextStartedActivity();
        assertEquals(DocomoShopAppActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("qr_code", open.getStringExtra("intent_type"));
        assertEquals(url, open.getStringExtra("url"));

        DocomoShopAppActivity main = Robolectric.buildActivity(DocomoShopAppActivity.class, open).setup().get();
        ShadowActivity shadow = shadowOf(main);
        Intent[] page = new Intent[1];
        // Polls until the main screen starts a WebViewActivity. Other started intents are consumed
        // and skipped, and the one-element array lets the lambda pass the match back out.
        Host.until(() -> {
            Intent next = shadow.getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(WebViewActivity.class.getName())) {
                page[0] = next;
            }
            return page[0] != null;
        });
        // The scanned URL used http, but the page is expected under https with the same path and
        // query.
        assertEquals("https://shop-portal.example/myshopapp/campaign.php?id=7", page[0].getStringExtra("Url"));
    }

    @Test
    public void cameraPermissionAnswerRestartsScanOrReturnsToMainWithToast() throws Exception {
        Host.boot();
        String[] camera = {Manifest.permission.CAMERA};
        QrActivity qr = Robolectric.buildActivity(QrActivity.class).setup().get();
        // Without camera permission, setup asks for it with request code 1, which the answers
        // below reuse.
        assertEquals(1, shadowOf(qr).getLastRequestedPermission().requestCode);
        qr.onRequestPermissionsResult(1, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("カメラへのアクセス権限がありません。アプリ設定＞権限のカメラをオンにしてください。", ShadowToast.getTextOfLatestToast());
        assertEquals(DocomoShopAppActivity.class.getName(), shadowOf(qr).getNextStartedActivity().getComponent().getClassName());
        assertTrue(qr.isFinishing());

        // A new instance is needed because the first one has finished. On a grant, the screen
        // restarts itself rather than scanning in place.
        qr = Robolectric.buildActivity(QrActivity.class).setup().get();
        qr.onRequestPermissionsResult(1, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(QrActivity.class.getName(), shadowOf(qr).getNextStartedActivity().getComponent().getClassName());
        assertTrue(qr.isFinishing());
    }
}
