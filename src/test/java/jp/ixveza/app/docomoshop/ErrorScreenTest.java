/*
 * Drives the error path end to end: a registered main screen asks its FileDownLoad JavaScript
 * bridge for a file the stub server rejects, and the main activity starts ErrorActivity for a
 * result. The test then builds that ErrorActivity from the captured intent, presses its button and
 * feeds its result back to the caller, which must then finish.
 */
package jp.ixveza.app.docomoshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ErrorScreenTest {

    @Test
    public void j29_errorScreenShowsMessageAndItsButtonEndsTheCaller() throws Exception {
        Host.boot();
        Host.register("100000001");
        DocomoShopAppActivity main = Robolectric.buildActivity(DocomoShopAppActivity.class).setup().get();
        WebView web = main.findViewById(R.id.main_web_area);
        // Waits until the bridge is registered, since the reflective call below needs the object.
        Host.until(() -> shadowOf(web).getJavascriptInterface("FileDownLoad") != null);
        // ページが存在しないメッセージのファイルを求める → サーバー NG → エラー画面
        Object download = shadowOf(web).getJavascriptInterface("FileDownLoad");
        // Invoked reflectively with file number 9999, as a page would call it from JavaScript.
        download.getClass().getMethod("download", String.class).invoke(download, "9999");
        ShadowActivity.IntentForResult[] error = new ShadowActivity.IntentForResult[1];
        // The one-slot array lets the lambda keep the intent it polled, because lambdas can only
        // capture effectively final locals.
        Host.until(() -> (error[0] = shadowOf(main).getNextStartedActivityForResult()) != null
                && error[0].intent.getComponent().getClassName().equals(ErrorActivity.class.getName()));
        assertFalse(main.isFinishing());

        ErrorActivity screen = Robolectric.buildActivity(ErrorActivity.class, error[0].intent).setup().get();
        assertEquals("ファイルのダウンロードに失敗しました。", ((TextView) screen.findViewById(R.id.error_message)).getText().toString());
        screen.findViewById(R.id.error_btn).performClick();
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());

        // Delivers RESULT_FIRST_USER to the main activity's onActivityResult, after which it is
        // expected to be finishing.
        shadowOf(main).receiveResult(error[0].intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertTrue(main.isFinishing());
    }
}
