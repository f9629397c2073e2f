/*
 * Shows a push-notification popup whose body is a WebView page built from the launching intent's
 * extras, and routes later navigations into that WebView, to the main activity or to other apps.
 * selectDialogType runs from both onCreate and onNewIntent. It reads the session key, app id,
 * message id and screenshot flag, applies the theme, inflates the layout wrapped by LoadingDialog,
 * and hands the URL to MyWebView. MyWebView decides screenshot blocking and zoom, appends auth
 * parameters and registers the two JavaScript bridges before loading. onResume then looks up the
 * WebView, subject text and close button by resource name, and CustomWebViewClient repeats the
 * screenshot and zoom rules for each navigation it intercepts. mScreenshotFlg and
 * mScreenshotStateFlg are shared between all of these paths.
 */
package jp.ixveza.app.docomoshop;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.util.Arrays;
import java.util.List;

/**
 * Activity in order to display POPUP of push notification.
 */
public class MessagePopUpActivity extends FragmentActivity {

  /** Theme of the Popup. */
  static final String INTENT_EXTRA_THEME = "THEME";

  /** Subject of the Popup. */
  static final String INTENT_EXTRA_SUBJECT = "SUBJECT";

  /** id name of the close button. */
  final String USER_DEFINE_CLOSE_BUTTON = "button_close";

  /** mLoading Dialog. */
  private LoadingDialog mLoading;

  /** WebView object. */
  private WebView mWebView;

  // Screen shot flg
  /** screen shot flg.
   * <p> 1 : screenshot is permitted / 2 : screenshot is prohibited
   */
  private String mScreenshotFlg;

  // Screen shot state
  /** screen shot state.
   * <p> 1 : screenshot is permitted / 2 : screenshot is prohibited
   */
  private String mScreenshotStateFlg;

  /** session key.  */
  private String mSkey;

  /** app acquisition app id.  */
  private String mAuthId;

  /** app version code. */
  private int mVersionCode;

  /** contact to be added. */
  private final ContactObject mTempContact;

  /**
   * Constructor.
   */
  public MessagePopUpActivity() {
    // Created once per instance because the field is final; onRequestPermissionsResult reads its
    // name, phonetic, tel and email fields after the contacts permission is granted.
    mTempContact = new ContactObject();
  }

  /**
   * onCreate.
   * {@inheritDoc}
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // selectDialogType calls setTheme before setContentView, so the theme passed in the extras
    // applies to the inflated popup layout.
    super.onCreate(savedInstanceState);
    // Switching theme
    selectDialogType();
  }

  /**
   * onNewIntent.
   * {@inheritDoc}
   */
  @Override
  protected void onNewIntent(final Intent intent) {

    // selectDialogType reads getIntent(), so the new intent must be stored first or the popup
    // would be rebuilt from the previous notification's extras.
    this.setIntent(intent);
    // switching theme
    selectDialogType();
    super.onNewIntent(intent);
  }

  /**
   * onResume.
   */
  @Override
  protected void onResume() {
    // A null mScreenshotFlg means selectDialogType has not run yet. Otherwise the current page URL
    // is checked again, and FLAG_SECURE is only ever added here, never cleared. A URL matching
    // SCREENSHOT_OFF_URL_LIST blocks screenshots only when the flag is "2", while "ss=ng" blocks
    // them even when the flag is "1".
    if (mScreenshotFlg != null) {
      if (mWebView.getUrl() != null) {
        for (int i = 0; i < CommonConst.SCREENSHOT_OFF_URL_LIST.length; i++) {
          if (mWebView.getUrl().contains(CommonConst.SCREENSHOT_OFF_URL_LIST[i])
              && mScreenshotFlg.equals("2")) {
            getWindow().addFlags(LayoutParams.FLAG_SECURE);
            mScreenshotStateFlg = "2";
            break;
          }
        }
        if (mWebView.getUrl().contains("ss=ng")) {
          getWindow().addFlags(LayoutParams.FLAG_SECURE);
          mScreenshotStateFlg = "2";
        }
      }
    }
    super.onResume();

    // create sub layout
    try {
      // The popup views are looked up again on each resume. Any exception from the lookup is
      // rethrown as a RuntimeException with a fixed message, which stops the activity.
      createOriginalLayoutDialog();
    } catch (Exception e) {
      throw new RuntimeException(
          "Error could not create original layout in onResume().");
    }
  }

  /**
   * onStart.
   * {@inheritDoc}
   */
  @Override
  protected void onStart() {
    super.onStart();
  }

  /**
   * onDestroy.
   * {@inheritDoc}
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    getWindow().clearFlags(LayoutParams.FLAG_TRANSLUCENT_STATUS);
  }

  /**
   * turn on screen.
   */
  protected void turnOnScreen() {
    // FLAG_TURN_SCREEN_ON makes the display turn on when this popup window is shown, so an
    // incoming notification becomes visible on a dark screen.
    this.getWindow().setFlags(LayoutParams.FLAG_TURN_SCREEN_ON,
        LayoutParams.FLAG_TURN_SCREEN_ON);
  }

  /**
   * switch Dialog type.
   */
  private void selectDialogType() {
    // On a repeat call through onNewIntent, this restores the blocking state left by the previous
    // page before anything else is rebuilt. On first creation the state is still null and this is
    // skipped.
    if (mScreenshotStateFlg != null) {
      if (mScreenshotStateFlg.equals("2")) {
        getWindow().addFlags(LayoutParams.FLAG_SECURE);
      }
    }

    // screenshot judge
    if (getIntent().getExtras().get("SCREEN_SHOT_FLG") != null) {
      mScreenshotFlg = (String) getIntent().getExtras()
          .get("SCREEN_SHOT_FLG");
    } else {
      mScreenshotFlg = "2";
    }
    // session key getting
    mSkey = (String) getIntent().getExtras().get("SKEY");

    // app id getting
    mAuthId = (String) getIntent().getExtras().get("AUTHID");

    // notification id getting
    String msgId = (String) getIntent().getExtras().get("MSG_ID");

    // message board URL
    String url = "https://app-server.example/myshopapp/message_board2.php"
        + "?user_app_id=" + mAuthId.toString() + "&msg_id=" + msgId + "&back_btn=off";

    // The version code is appended as appver to index pages. If the package lookup fails,
    // mVersionCode keeps its default of 0.
    PackageManager pm = getPackageManager();
    try {
      PackageInfo pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
      mVersionCode = pi.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    // switch theme
    setTheme((int) getIntent().getExtras().get(INTENT_EXTRA_THEME));

    // create default layout
    try {
      // create layout
      PackageManager pManager = getPackageManager();
      // The layout is resolved by name through getIdentifier. If the name is missing the id is 0
      // and inflate throws, which the catch below turns into a RuntimeException.
      Resources res = pManager.getResourcesForApplication(getPackageName());
      int tempNotePopup = res.getIdentifier("notification_popup",
          "layout", getPackageName());

      View tempView = getLayoutInflater().inflate(tempNotePopup, null);

      // LoadingDialog wraps the popup view so a loading overlay can sit over it. It is hidden at
      // once and shown only by CustomWebViewClient.onPageStarted.
      mLoading = new LoadingDialog(this, getLayoutInflater());
      mLoading.setMessage("Now Loading...");
      setContentView(mLoading.getLoadingView(tempView));
      mLoading.hidden();
    } catch (Exception e) {
      throw new RuntimeException("Error could not show original layout.");
    }

    // turn on the screen
    turnOnScreen();
    // initialize webView
    mWebView = (WebView) findViewById(R.id.popup_web);
    // setContentView above must run before this lookup, and mWebView must exist before MyWebView
    // is constructed, because that constructor changes the WebView's settings, client and
    // JavaScript interfaces. clearCache(true) also drops disk-cached files, so each popup fetches
    // its page again.
    mWebView.clearCache(true);
    mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

    // setting WebView
    new MyWebView(url).showWebView();
  }

  /**
   * Acquisition Subject from Intent.
   * Close the PopUp with the close button.
   */
  public void createOriginalLayoutDialog() throws PackageManager.NameNotFoundException {

    // The close button, subject and WebView are found by resource name rather than through R, so
    // any of these ids that a layout lacks resolves to 0.
    PackageManager packageManager = this.getPackageManager();

    int id = 0;
    String packageName = getPackageName();
    Resources res = packageManager.getResourcesForApplication(packageName);

    id = res.getIdentifier("popup_web", "id", getPackageName());
    mWebView = (WebView) findViewById(id);
    mWebView.clearCache(true);
    mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    // Colour 0 is fully transparent in ARGB. Together with software rendering on the next line,
    // this lets the popup's themed background show through the page.
    mWebView.setBackgroundColor(0); //Background transparency
    mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null); //Background transparency

    TextView subjectText = (TextView) findViewById(res.getIdentifier(
        "popup_subject_id", "id", getPackageName()));

    // Layouts without a subject view skip setting the subject text; otherwise it shows the SUBJECT
    // extra.
    if (subjectText != null) {
      subjectText.setText((String) getIntent().getExtras()
          .get(INTENT_EXTRA_SUBJECT));
    }

    // [x] button
    ImageButton closeButton = (ImageButton) findViewById(res.getIdentifier(
        USER_DEFINE_CLOSE_BUTTON, "id", getPackageName()));

    // The listener is set again on every resume, which replaces the previous one rather than
    // adding a second.
    if (closeButton != null) {
      // set click action.
      closeButton.setOnClickListener(v -> {
        // close.
        finish();
      });
    }
  }

  /**
   * onRequestPermissionsResult.
   * {@inheritDoc}
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
      final int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Only the contacts request code with a non-empty result array is handled; any other request
    // ends after super.
    if (requestCode == DocomoShopAppActivity.CONTACTS_PERMISSION_REQUEST_CODE && grantResults.length > 0) {
      // On denial, one of two toasts is shown. The choice depends on
      // RuntimePermissionUtils.shouldShowRequestPermissionRationale for the first contacts
      // permission.
      if (!RuntimePermissionUtils.checkGrantResults(grantResults)) {
        if (RuntimePermissionUtils.shouldShowRequestPermissionRationale(this,
            DocomoShopAppActivity.PERMISSION_CONTACTS[0])) {

          Toast.makeText(this,
              "\u9023\u7d61\u5148\u3078\u306e\u30a2\u30af\u30bb\u30b9\u6a29\u9650\u304c\u306a\u3044\u70ba\u767b\u9332\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002",
              Toast.LENGTH_SHORT).show();
        } else {
          Toast.makeText(this,
              "\u9023\u7d61\u5148\u3078\u306e\u30a2\u30af\u30bb\u30b9\u6a29\u9650\u304c\u306a\u3044\u70ba\u767b\u9332\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002\u30a2\u30d7\u30ea\u8a2d\u5b9a\uff1e\u6a29\u9650\u3092\u30c1\u30a7\u30c3\u30af\u3057\u3066\u304f\u3060\u3055\u3044",
              Toast.LENGTH_SHORT).show();
        }
      } else {
        // add contact
        if (mTempContact.tel != null) {
          // An empty phone number shows a toast and returns without adding anything. A null number
          // reaches the else branch below, which shows the same toast.
          if (mTempContact.tel.isEmpty()) {
            Toast.makeText(this,
                "\u96fb\u8a71\u756a\u53f7\u304c\u53d6\u5f97\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002",
                Toast.LENGTH_SHORT).show();
            return;
          }
          // The two toasts are chosen by the boolean returned from addToContact: true gives the
          // first message and false gives the second.
          boolean result = AddContactActivity.addToContact(
              mTempContact.familyName, mTempContact.givenName,
              mTempContact.pfamilyName, mTempContact.pgivenName,
              mTempContact.tel, mTempContact.email);

          if (result) {
            Toast.makeText(this, "\u9023\u7d61\u5148\u306b\u8ffd\u52a0\u3057\u307e\u3057\u305f\u3002",
                Toast.LENGTH_SHORT).show();
          } else {
            Toast.makeText(this, "\u65e2\u306b\u767b\u9332\u6e08\u307f\u3067\u3059\u3002",
                Toast.LENGTH_SHORT).show();
          }
        } else {
          Toast.makeText(this,
              "\u96fb\u8a71\u756a\u53f7\u304c\u53d6\u5f97\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002",
              Toast.LENGTH_SHORT).show();
        }

      }
    }
  }

  /**
   * MyWebView Class.
   * setting WebView.
   */
  public class MyWebView {

    /** URL to be displayed. */
    private String mUrl;

    /**
     * Constructor.
     * @param url URL to be displayed
     */
    public MyWebView(final String url) {
      // mUrl is kept separately from url because it is rewritten below, while the screenshot
      // checks use the URL as it was passed in.
      mUrl = url;

      WebSettings webSetting = mWebView.getSettings();
      webSetting.setJavaScriptEnabled(true);

      Window window = getWindow();
      // Screenshots start blocked with state "2", and the flag is cleared only when the checks
      // below permit capture, so a failed match leaves the window secure.
      window.addFlags(LayoutParams.FLAG_SECURE);
      mScreenshotStateFlg = "2";

      boolean screenshotFlg = true;

      // Any entry of SCREENSHOT_OFF_URL_LIST found in the URL blocks capture. With no match,
      // screenshotFlg stays true.
      for (int i = 0; i < CommonConst.SCREENSHOT_OFF_URL_LIST.length; i++) {
        if (url.contains(CommonConst.SCREENSHOT_OFF_URL_LIST[i])) {
          // screenshot prohibited
          screenshotFlg = false;
          break;
        } else {
          // screenshot permitted
          screenshotFlg = true;
        }
      }
      // "ss=ng" is tested after "ss=ok", so a URL containing both ends up blocked.
      if (url.contains("ss=ok")) {
        // screenshot permitted
        screenshotFlg = true;
      }
      if (url.contains("ss=ng")) {
        // screenshot prohibited
        screenshotFlg = false;
      }

      // A flag of "1" from the notification permits capture whatever the URL says. For example,
      // flag "2" with a plain message-board URL still clears FLAG_SECURE, while flag "2" with
      // "ss=ng" keeps it.
      if (mScreenshotFlg.equals("1") || screenshotFlg) {
        // screenshot permitted
        window.clearFlags(LayoutParams.FLAG_SECURE);
        mScreenshotStateFlg = "1";
      }

      if (mUrl.contains("zoom=on")) {
      }

      // Pinch zoom stays on unless the URL contains "zoom=off". The built-in on-screen zoom
      // buttons are always hidden.
      if (!mUrl.contains("zoom=off")) {
        webSetting.setSupportZoom(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setDisplayZoomControls(false);
      } else {
        webSetting.setBuiltInZoomControls(false);
        webSetting.setSupportZoom(false);
        webSetting.setLoadWithOverviewMode(false);
        webSetting.setUseWideViewPort(false);
      }

      mWebView.setWebViewClient(new CustomWebViewClient());

      // For the app server, the user id and session key are appended. With the message-board URL
      // from selectDialogType, "...message_board2.php?user_app_id=A&msg_id=M&back_btn=off" becomes
      // "...&back_btn=off&user_app_id=A&skey=S", with no appver because it is not an index page.
      if (mUrl.contains("app-server.example")) {
        if (mUrl.contains("?")) {
          mUrl += "&user_app_id=" + mAuthId;
        } else {
          mUrl += "?user_app_id=" + mAuthId;
        }
        mUrl += "&skey=" + mSkey;

        // appver is added only for index.php and index2.php, so the server gets the app's version
        // code on its top pages.
        if (mUrl.contains(
            "app-server.example/myshopapp/index2.php")
            || mUrl.contains("app-server.example/myshopapp/index.php")) {
          mUrl += "&appver=" + mVersionCode;
        }

        // external browser
        boolean extFlg = false;
        // A match against STD_BROWSER_LIST sends the built URL to an outside viewer. The WebView
        // then loads the index2 top page with the same credentials instead.
        for (int i = 0; i < CommonConst.STD_BROWSER_LIST.length; i++) {
          if (mUrl.contains(CommonConst.STD_BROWSER_LIST[i])) {
            // the standard browser
            extFlg = true;
            break;
          } else {
            // App URL
            extFlg = false;
          }
        }

        if (extFlg) {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
          intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
          startActivity(intent);
          mUrl = "https://app-server.example/myshopapp/index2.php?user_app_id="
              + mAuthId + "&skey=" + mSkey + "&appver=" + mVersionCode;
        }

      } else {
        // external browser
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
        // Every URL outside the app server is handed to another app through a VIEW intent. The
        // popup itself falls back to the index2 top page.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        mUrl = "https://app-server.example/myshopapp/index2.php?user_app_id="
            + mAuthId + "&skey=" + mSkey + "&appver=" + mVersionCode;
      }

      // If the WebView already has history, it steps back one entry before showWebView loads mUrl.
      if (mWebView.canGoBack()) {
        mWebView.goBack();
      }

      //Set JS to WebView
      mWebView.addJavascriptInterface(new launchApp(), "launchApp");

      // JS Interface.
      mWebView.addJavascriptInterface(new HandleApp(), "HandleApp");
    }

    /**
     * show WebView.
     */
    public void showWebView() {
      // Interfaces added with addJavascriptInterface become visible to pages only on the next
      // load, and loadUrl here provides that load after the constructor registered them.
      mWebView.reload();
      mWebView.loadUrl(mUrl);
    }
  }

  /**
   * App activation class.
   */
  private class launchApp {

    /**
     * Start Activity method.
     *
     * @param url opened URL
     */
    @JavascriptInterface
    public void startApp(final String url) {

      // The popup finishes first, and the URL is then passed to the main activity with intent_type
      // "qr_code". The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is
      // required to start from it.
      finish();

      Context context = getApplicationContext();
      Intent intent = new Intent();
      intent.putExtra("intent_type", "qr_code");
      intent.putExtra("url", url);
      intent.setClassName(context, "jp.ixveza.app.docomoshop.DocomoShopAppActivity");
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    }

    /**
     * startBrowser Activity method.
     *
     * @param url URL
     */
    @JavascriptInterface
    public void startBrowser(final String url) {

      // Unlike HandleApp.startBrowser, which uses only SINGLE_TOP, this adds CLEAR_TOP and
      // NEW_TASK to the VIEW intent.
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
          | Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    }

    /**
     * startCustomTab Activity method.
     *
     * @param url opened URL
     */
    @JavascriptInterface
    public void startCustomTab(final String url) {

      // A plain VIEW intent is sent, the same as HandleApp.startCustomTab, so whichever app
      // handles the URL opens it.
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(intent);
    }
  }

  /**
   * Handler Class.
   */
  private class HandleApp  {

    /** application information. */
    ApplicationInfo mAplicationInfo;
    /** Manager for accessing Package Manager. */
    PackageManager mPm;

    /**
     * Verify whether installed or not.
     *
     * @param packagename package name
     * @return boolean of whether there is or not packagename
     */
    @JavascriptInterface
    public boolean isApp(final String packagename) {
      // A package counts as installed when getApplicationInfo succeeds with a non-empty package
      // name; NameNotFoundException returns false. It also stores mPm and mAplicationInfo in
      // fields that lanchApp relies on.
      boolean installed = false;

      //Get PackMger
      mPm = MessagePopUpActivity.this.getPackageManager();

      try {
        mAplicationInfo = mPm.getApplicationInfo(packagename, PackageManager.GET_META_DATA);
      } catch (PackageManager.NameNotFoundException e) {
        return installed;
      }
      //app is already installed.
      if (mAplicationInfo.packageName != null && !mAplicationInfo.packageName.equals("")) {
        installed = true;
      }
      return installed;
    }

    /**
     * Launch app when there is package name
     *   - only when there is information in lanchApp
     *   - open Google Play Store when it is not installed.
     * @param packageName package name
     */
    @JavascriptInterface
    public void lanchApp(final String packageName) {

      // mPm is set by the isApp call just below, before it is used to query launcher activities.
      Intent intent = new Intent();
      //when there is an app,
      if (isApp(packageName)) {
        Intent resolveIntent = new Intent();
        resolveIntent.setAction(Intent.ACTION_MAIN);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfoList = mPm.queryIntentActivities(resolveIntent, 0);

        // The first launcher activity whose package matches is started. If the package has none,
        // nothing starts.
        for (ResolveInfo resolveInfo : resolveInfoList) {
          // when there is pkg name
          if (resolveInfo.activityInfo.packageName.equals(packageName)) {
            //launch app
            intent.setClassName(packageName, resolveInfo.activityInfo.name);
            MessagePopUpActivity.this.startActivity(intent);
            break;
          }
        }
      } else {
        //open playStore when there is no app
        intent.setData(Uri.parse("market://details?id=" + packageName));
        // For a package that is not installed, a market details URI is sent so an app store can
        // show the package.
        MessagePopUpActivity.this.startActivity(intent);
      }
    }

    /**
     * startApp method.
     * @param url URL
     */
    @JavascriptInterface
    public void startApp(final String url) {
      // PopUp close
      finish();

      // Works like launchApp.startApp, so pages can use either bridge name to close the popup and
      // hand a URL to the main activity.
      Context context = getApplicationContext();
      Intent intent = new Intent();
      intent.putExtra("intent_type", "qr_code");
      intent.putExtra("url", url);
      intent.setClassName(context, "jp.ixveza.app.docomoshop.DocomoShopAppActivity");
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    }

    /**
     * startBrowser method.
     * @param url URL
     */
    @JavascriptInterface
    public void startBrowser(final String url) {

      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      MessagePopUpActivity.this.startActivity(intent);
    }

    /**
     * startCustomTab method.
     * @param url URL
     */
    @JavascriptInterface
    public void startCustomTab(final String url) {

      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      MessagePopUpActivity.this.startActivity(intent);
    }

    /**
     * startIntent method.
     * @param action action
     */
    @JavascriptInterface
    public void startIntent(final String action) {
      // Only the action is set, with no data or target, so the system resolves the activity from
      // the action string alone.
      Intent intent = new Intent();
      intent.setAction(action);
      MessagePopUpActivity.this.startActivity(intent);
    }

    /**
     * startDial method.
     * @param tel tel scheme
     */
    @JavascriptInterface
    public void startDial(final String tel) {
      // ACTION_DIAL opens the dialer with the number filled in without calling it; the argument
      // must be a full tel: URI.
      Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(tel));
      MessagePopUpActivity.this.startActivity(intent);
    }

    /**
     * startMail method.
     * @param mailto scheme "mailto...."
     */
    @JavascriptInterface
    public void startMail(final String mailto) {
      // ACTION_SENDTO with a mailto: URI lets only mail apps handle it.
      Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(mailto));
      MessagePopUpActivity.this.startActivity(intent);
    }

    /**
     * startActivity method.
     * @param beforeParam beforeParame
     */
    @JavascriptInterface
    public void startActivity(final String beforeParam) {
      String pkg = null;
      String cls = null;

      // The argument is "package,class" or just "package". For example, "a.b,a.b.Main" starts that
      // class directly, while "a.b" looks up its launcher activity. Three or more parts also take
      // only the first as the package.
      String param[] = beforeParam.split(",");
      if (param.length == 2) {
        // Class(parameter is "packagename,class")
        pkg = param[0];
        cls = param[1];
      } else {
        // when there is not Class
        pkg = param[0];

        PackageManager pm = getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> lists = pm.queryIntentActivities(mainIntent, 0);
        if (lists != null) {
          for (final ResolveInfo info : lists) {
            if (info.activityInfo.packageName.equals(pkg)) {
              // CLASS
              cls = info.activityInfo.name;
              break;
            }
          }
        }
      }

      // cls stays null when the package has no launcher activity, and the user then sees an alert
      // with a fixed message instead of a launch attempt.
      if (pkg != null && cls != null) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setClassName(pkg, cls);
        MessagePopUpActivity.this.startActivity(intent);
      } else {
        alert("\u30a2\u30d7\u30ea\u306e\u8d77\u52d5\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002");
      }
    }

    /**
     * alert method.
     * @param msg message
     */
    @JavascriptInterface
    public void alert(final String msg) {
      // The dialog has a fixed title and one negative button that only dismisses it, and it can
      // also be cancelled with back.
      AlertDialog.Builder alert = new AlertDialog.Builder(MessagePopUpActivity.this);
      alert.setTitle("\u30b7\u30e7\u30c3\u30d7\u30a2\u30d7\u30ea");
      alert.setMessage(msg);
      alert.setNegativeButton("\u9589\u3058\u308b", (dialog, id) -> {
      });

      alert.setCancelable(true);
      alert.create().show();
    }

    /**
     * add Contact.
     * @param familyName family name
     * @param givenName given name
     * @param pfamilyName phonetic family name
     * @param pgivenName phonetic given name
     * @param tel tel
     * @param email email
     */
    @JavascriptInterface
    public void addContact(final String familyName, final String givenName,
        final String pfamilyName, final String pgivenName,
        final String tel, final String email) {
      // The explicit intent targets AddContactActivity in this package. Each value is wrapped in a
      // one-element array, and the activity is started for a result with
      // ADD_CONTACT_ACTIVITY_CODE.
      Intent intent = new Intent();
      intent.setClassName("jp.ixveza.app.docomoshop",
          "jp.ixveza.app.docomoshop.AddContactActivity");
      intent.putExtra("family_name", new String[]{familyName});
      intent.putExtra("given_name", new String[]{givenName});
      intent.putExtra("phonetic_family_name", new String[]{pfamilyName});
      intent.putExtra("phonetic_given_name", new String[]{pgivenName});
      intent.putExtra("tel", new String[]{tel});
      intent.putExtra("email", new String[]{email});
      intent.putExtra("ShopAppFlg", true);
      intent.putExtra("add_contact_flg", "0");
      intent.putExtra("add_other_contact_flg", "0");
      startActivityForResult(intent, DocomoShopAppActivity.ADD_CONTACT_ACTIVITY_CODE);
    }

    /**
     * appreboot method.
     */
    @JavascriptInterface
    public void appRestart() {
      // The main activity is started in a new task before this popup finishes, so the app's main
      // screen comes up in place of the popup.
      Intent intent = new Intent();
      intent.setClassName("jp.ixveza.app.docomoshop",
          "jp.ixveza.app.docomoshop.DocomoShopAppActivity");
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      MessagePopUpActivity.this.startActivity(intent);
      finish();
    }

    /**
     * app go to back method.
     */
    @JavascriptInterface
    public void go_back() {
      // JavaScript interface methods are called on a background thread, while WebView methods must
      // run on the UI thread, so navigation is posted with runOnUiThread.
      runOnUiThread(() -> mWebView.goBack());
    }

    /**
     * app go to forward method.
     */
    @JavascriptInterface
    public void go_forward() {
      runOnUiThread(() -> mWebView.goForward());
    }

    /**
     * app go to reload method.
     */
    @JavascriptInterface
    public void go_reload() {
      // Reloads the current page on the UI thread, for the same reason as go_back.
      runOnUiThread(() -> mWebView.reload());
    }

    /**
     * app stop method.
     */
    @JavascriptInterface
    public void app_stop() {
      finish();
    }

    /**
     * visibleMenu.
     * @param i int
     */
    @JavascriptInterface
    public void visibleMenu(final int i) {
    }

  }

  /**
   * WebView ClientClass.
   */
  class CustomWebViewClient extends WebViewClient {

    /**
     * CustomWebViewClient.
     */
    public CustomWebViewClient() {
    }

    /**
     * @param webView webView
     * @param webResourceRequest webResourceRequest
     * @return always true, the loading is handled here
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView webView,
        final WebResourceRequest webResourceRequest) {

      // Each intercepted navigation resets screenshot blocking, using the same rules as MyWebView:
      // block first, then clear if the flag is "1" or no rule matched.
      String url = webResourceRequest.getUrl().toString();

      WebSettings webSetting = mWebView.getSettings();
      Window window = getWindow();

      window.addFlags(LayoutParams.FLAG_SECURE);
      mScreenshotStateFlg = "2";

      boolean screenshotFlg = true;

      for (int i = 0; i < CommonConst.SCREENSHOT_OFF_URL_LIST.length; i++) {
        if (url.contains(CommonConst.SCREENSHOT_OFF_URL_LIST[i])) {
          // screenshot prohibited
          screenshotFlg = false;
          break;
        } else {
          // screenshot permitted
          screenshotFlg = true;
        }
      }
      if (url.contains("ss=ok")) {
        // screenshot permitted
        screenshotFlg = true;
      }
      if (url.contains("ss=ng")) {
        // screenshot prohibited
        screenshotFlg = false;
      }

      if (mScreenshotFlg.equals("1") || screenshotFlg) {
        // screenshot permitted
        window.clearFlags(LayoutParams.FLAG_SECURE);
        mScreenshotStateFlg = "1";
      }

      if (url.contains("zoom=on")) {
      }

      // Unlike MyWebView, the zoom-enabled path here also turns on overview mode and the wide
      // viewport, so later pages fit the screen width.
      if (!url.contains("zoom=off")) {
        webSetting.setBuiltInZoomControls(true);
        webSetting.setDisplayZoomControls(false);
        webSetting.setSupportZoom(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setUseWideViewPort(true);
      } else {
        webSetting.setBuiltInZoomControls(false);
        webSetting.setSupportZoom(false);
        webSetting.setLoadWithOverviewMode(false);
        webSetting.setUseWideViewPort(false);
      }

      String[] urlParts = url.split(":");
      List<String> list = Arrays.asList(CommonConst.URL_SCHEME_LIST);

      if (list.contains(urlParts[0])) {
        if ("app-server.example".equalsIgnoreCase(Uri.parse(url).getHost())) {
          // App URL is opened over https
          url = Uri.parse(url).buildUpon().scheme("https").build().toString();
          if (url.contains("?")) {
            url += "&user_app_id=" + mAuthId;
          } else {
            url += "?user_app_id=" + mAuthId;
          }
          url += "&skey=" + mSkey;

          if (url.contains(
              "app-server.example/myshopapp/index2.php")
              || url.contains("app-server.example/myshopapp/index.php")) {
            url += "&appver=" + mVersionCode;
          }

          // external browser
          boolean extFlg = false;
          for (int i = 0; i < CommonConst.STD_BROWSER_LIST.length; i++) {
            if (url.contains(CommonConst.STD_BROWSER_LIST[i])) {
              // the standard browser
              extFlg = true;
              break;
            } else {
              // App URL
              extFlg = false;
            }
          }
          // Here a STD_BROWSER_LIST match closes the popup and passes the URL to the main
          // activity, rather than opening an outside viewer as MyWebView does.
          if (extFlg) {
            // PopUp close and hand the URL to the main activity
            finish();

            Context context = getApplicationContext();
            Intent intent = new Intent();
            intent.putExtra("intent_type", "qr_code");
            intent.putExtra("url", url);
            intent.setClassName(context, "jp.ixveza.app.docomoshop.DocomoShopAppActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
          } else {
            // App URL is shown in this WebView
            mWebView.loadUrl(url);
            // Returning true stops the WebView from also loading the original request, so only the
            // rewritten URL is shown.
            return true;
          }
        } else {
          //PopUp close
          finish();

          // Links to other hosts with a listed scheme close the popup and go to the main activity
          // instead of loading here.
          Context context = getApplicationContext();
          Intent intent = new Intent();
          intent.putExtra("intent_type", "qr_code");
          intent.putExtra("url", url);
          intent.setClassName(context, "jp.ixveza.app.docomoshop.DocomoShopAppActivity");
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(intent);
          return true;
        }
      } else {
        // A scheme missing from URL_SCHEME_LIST is offered to other apps. If none can handle it,
        // the exception is ignored. Every branch returns true, so the WebView never loads such a
        // link itself.
        Uri uri = Uri.parse(url);
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);

        try {
          startActivity(viewIntent);
        } catch (ActivityNotFoundException e) {
          // when target intent doesn't exist
        }
        return true;
      }
    }

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      // The overlay is shown at each page start and hidden in onPageFinished, so it covers the
      // page while it loads.
      mLoading.setMessage("Now Loading...");
      mLoading.view();
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
      super.onPageFinished(view, url);
      mLoading.hidden();
    }

    @Override
    public void onReceivedError(final WebView view,
        final WebResourceRequest request, final WebResourceError error) {
      super.onReceivedError(view, request, error);
    }
  }
}
