/*
 * Central constants for the app: HTTP method names, location timing limits, the cloud host and
 * script names joined into URL paths, the database name and version, lists of URL fragments,
 * activity names and retry timings. Paths are built from smaller constants when the class loads,
 * so COMPASS_SHOP_PATH, the footer menu list and the screenshot list all follow any change to
 * COMPASS_HOST or COMPASS_SHOP. Durations are plain ints in milliseconds unless a comment says
 * otherwise. Query-style switches are stored as ready-made "key=value" pieces.
 */
package jp.ixveza.app.docomoshop;

/**
 * The String and int fields are compile-time constants that Java inlines into the classes that
 * read them, so changing one means rebuilding every reader; the array fields are not inlined.
 */
public class CommonConst {
	// HTTPメソッド
	public static final String HTTP_GET_METHOD = "get";
	/**
	 * Both method names are lowercase strings, not the uppercase form that HTTP itself uses.
	 */
	public static final String HTTP_POST_METHOD = "post"; 

	// バージョン情報
	public static final String PACKAGE_NAME = "jp.ixveza.app.docomoshop";
	/**
	 * 60 * 1000 = 60000 ms, one minute.
	 */
	public static final int REGISTRATIONID_WAKE_TIME = 60 * 1000;				// スリープ時間

	// 端末位置情報取得関連
	public static final int LAST_KNOWN_LOCATION_TIME = 1000 * 60 * 3;		// 最終位置情報取得条件：3分
	/**
	 * This value is in metres (1000 = one kilometre), unlike its neighbours;
	 * LAST_KNOWN_LOCATION_TIME above works out to 1000 * 60 * 3 = 180000 ms.
	 */
	public static final int LOCATION_CONDITION_DISTANCE = 1000;				// 位置変化条件：１０００m
	/**
	 * 1000 * 15 = 15000 ms.
	 */
	public static final int LOCATION_DELAY_TIME = 1000 * 15;					//位置取得のタイムアウト時間 15秒

	// WEB関連情報
	public static final String COMPASS_DOMAIN = "service.example";
	/**
	 * This path segment follows the host in COMPASS_SHOP_PATH, WEB_VIEW_ZOOM_URL_LIST and
	 * SCREENSHOT_OFF_URL_LIST.
	 */
	public static final String COMPASS_SHOP = "myshopapp";
	/**
	 * Same text as COMPASS_DOMAIN, but only COMPASS_HOST feeds the URL constants below.
	 */
	public static final String COMPASS_HOST = "service.example";
	public static final String COMPASS_URL = "http://" + COMPASS_HOST;
	public static final String COMPASS_SSL_URL = "https://" + COMPASS_HOST;

	// Download file
	public static final String DOWNLOAD_FILE_NAME = "shop_info";

	// クラウドスクリプト
	public static final String SCRIPT_SHOP_OLD_TOP = "index.php";				// 店舗TOP用スクリプト
	/**
	 * index.php and index2.php are both kept; FOOTER_MENU_URL uses this one.
	 */
	public static final String SCRIPT_SHOP_TOP = "index2.php";					// 店舗TOP用スクリプト
	public static final String SCRIPT_SHOP_PHONE = "tel.php";					// 店舗発信処理スクリプト
	public static final String SCRIPT_SHOP_INFO = "shopinfo.php";				// 店舗情報取得処理スクリプト
	public static final String SCRIPT_SCRATCH_HISTORY = "scratch_chk.php";		// スクラッチ履歴判断処理スクリプト
	public static final String SCRIPT_REGISTRATION_USER = "user_registration_id.php";		// ユーザ情報更新処理スクリプト
	public static final String SCRIPT_REGISTRATION_USER_ERROR = "user_registration_id_error.php";		// ユーザ情報更新エラー処理スクリプト
	public static final String SCRIPT_LINK_LIST = "link.php";					// リンクリストの取得スクリプト
	/**
	 * This value already carries a query string, so its FOOTER_MENU_URL entry ends in "?zoom=on";
	 * any further parameter on that URL needs "&", not "?".
	 */
	public static final String SCRIPT_EVENT_LIST = "calendar.php?zoom=on";				// イベントリストの取得スクリプト
	public static final String SCRIPT_COUPON_OUTPUT = "coupon_output.php";		// クーポン発行スクリプト
	public static final String SCRIPT_MSG_SEARCH = "search_message_board.php";	// メッセージ検索スクリプト
	public static final String SCRIPT_RAITEN = "raiten.php";					// 来店処理スクリプト
	public static final String SCRIPT_MESSAGE_BOARD = "message_board.php";		// メッセージボードスクリプト
	/**
	 * message_board3.php and message_board2.php both appear in SCREENSHOT_OFF_URL_LIST, while
	 * WEB_VIEW_ZOOM_URL_LIST matches the extension-less "/myshopapp/message_board" prefix instead.
	 */
	public static final String SCRIPT_MESSAGE_BOARD3 = "message_board3.php";		// メッセージボードスクリプト
	public static final String SCRIPT_MESSAGE_BOARD_REDIRECT = "message_board_redirect.php";
	/**
	 * Last entry of FOOTER_MENU_URL.
	 */
	public static final String SCRIPT_COMPASS_CONTENTS_LIST = "compass_contents_list.php";	// 連携コンテンツ一覧スクリプト
	public static final String SCRIPT_APP_UPDATE = "appupdate.php"; 			// アプリVERUP情報参照スクリプト
	public static final String SCRIPT_NOTIFICATION_MESSAGE = "notification_message.php";
	public static final String SCRIPT_PUSH_MESSAGE = "push_message.php";			// プッシュ 表示処理スクリプト
	public static final String SCRIPT_PUSH_OPEN_UPDATE = "push_open_update.php";			// プッシュ 表示更新スクリプト
	public static final String SCRIPT_PUSH_OPEN_UPDATE2 = "push_open_update2.php";			// プッシュ 表示更新手動スクリプト
	/**
	 * Used twice: as a full http URL in FOOTER_MENU_URL and as a bare path in
	 * SCREENSHOT_OFF_URL_LIST.
	 */
	public static final String SCRIPT_PUSH_LIST = "push_message_list.php";
	public static final String SCRIPT_WEB_CLIP_LIST = "web_clip_list.php";
	/**
	 * Appears as a path-only entry in SCREENSHOT_OFF_URL_LIST.
	 */
	public static final String SCRIPT_PUSH_DETAIL = "push_message_detail.php";
	public static final String SCRIPT_PUSH_FILE = "push_file.php";
	public static final String SCRIPT_WEB_CLIP_CHECK = "web_clip_check.php";
	public static final String SCRIPT_PUSH_FILE_DOWNLOAD = "push_file_download.php";
	public static final String SCRIPT_WEB_CLIP_DOWNLOAD = "web_clip_download.php";
	public static final String SCRIPT_PUSH_FILE_OPEN = "push_file_open.php";
	public static final String SCRIPT_PUSH_FLG_UPDATE = "push_flg_update.php";
	public static final String SCRIPT_REGIST_OBJECTID = "regist_objectid.php";				// objectID登録処理スクリプト
	public static final String SCRIPT_REGIST_USER = "user_regist.php";					// ユーザ登録処理スクリプト
	public static final String SCRIPT_EXISTS_USER = "user_exists.php";					// ユーザ存在チェック処理スクリプト
	public static final String SCRIPT_CHECK_USER = "user_check.php";					// ユーザタイプチェック処理スクリプト
	public static final String SCRIPT_CHECK_STAFF = "staff_check.php";					// スタッフユーザチェック処理スクリプト
	public static final String SCRIPT_CHECK_SHOP = "shop_check.php";					// 店舗チェック処理スクリプト
	public static final String SCRIPT_COOKIE_CHECK_INIT = "cookiecheckinit.php";			// COOKIEチェック初期設定処理スクリプト
	public static final String SCRIPT_MESSAGE_BOARD_DETAIL = "message_detail.php";		//メッセージボード詳細処理
	public static final String SCRIPT_SHOP_SETTING = "setting.php";						//端末側設定情報取得処理スクリプト
	public static final String SCRIPT_ADDRESS_ADD = "addressbook_update.php";				// アドレス帳登録処理スクリプト
	public static final String SCRIPT_CRASH_REPORT = "crash_report.php";					// ネイティブエラー情報登録処理スクリプト
	public static final String SCRIPT_PERMISSION_DELETE_OFF_INFO = "permission_delete_off_info.php";			// スタッフユーザ上書き許可情報取得処理スクリプト
	public static final String SCRIPT_DRAWER_MENU = "drawer_menu.php";			// ドロワーメニュー情報取得処理スクリプト
	public static final String SCRIPT_MESSAGE_BOARD2 = "message_board2.php";			// メッセージボード情報取得処理スクリプト
	public static final String SCRIPT_INIT_PAGE = "init_page.php";				// 初期画面取得処理スクリプト
	public static final String SCRIPT_POLICY_PAGE = "privacy_policy.php";		// プライバシーポリシー画面スクリプト
	public static final String SCRIPT_QA = "qa.php";							// 質問受付処理スクリプト
	public static final String SCRIPT_USER_MERGE = "merge.php";						// ユーザ引継処理スクリプト
	public static final String SCRIPT_COMPASS_MEM_MERGE = "mem_merge.php";				// 会員ID解除時
	public static final String SCRIPT_MB_SHOP_LOGIN = "mb_shop_login.php";              // MB店舗ログイン判定処理スクリプト
    public static final String SCRIPT_INST_STAFF_UPDATE = "inst_staff_update.php";      // インストールリファラー用店舗登録処理スクリプト
    public static final String SCRIPT_INSTALL_REFERRER_SHOP_CHECK = "install_refarrer_shop_check.php"; // インストールリファラー店舗チェック処理スクリプト
	public static final String SCRIPT_GET_SHOP_SKEY = "shop_skey_get.php";				// 店舗スタッフTOP初期表示店舗識別キー取得スクリプト
	public static final String SCRIPT_MYPAGE = "mypage.php";				// マイページ取得スクリプト
	public static final String SCRIPT_SET_USER_INFO = "set_user_info.php";			// ユーザ情報更新処理スクリプト

	// テーブル名
	public static final String TABLE_PREFERENCE = "Preference";

	// DB
	public static final String DB_NAME = "fujiteleDocomoShopApp.db";
	/**
	 * DatabaseOpenHelper passes this to SQLiteOpenHelper. Raising it triggers onUpgrade, whose
	 * version checks cover 1 through 4, so a new version needs a matching block there.
	 */
	public static final int DB_VERSION = 5;
	/**
	 * Resolves to "/data/data/jp.ixveza.app.docomoshop/databases", built from PACKAGE_NAME rather
	 * than from a runtime context.
	 */
	public static final String DB_PATH = "/data/data/" + PACKAGE_NAME + "/databases";

	// 固定値
	public static final String MAIL_TO = "support@mail.example";
	/**
	 * Holds the literal marker text "%%SHOP_ID%%", not an ID value.
	 */
	public static final String SHOP_ID = "%%SHOP_ID%%";
	public static final String COMPASS_SHOP_PATH = COMPASS_URL + "/" + COMPASS_SHOP;
	public static final String COMPASS_COMM_PATH = COMPASS_SHOP_PATH + "/comm";
	public static final String COMPASS_SHOP_SSL_PATH = COMPASS_SSL_URL + "/" + COMPASS_SHOP;
	public static final String COMPASS_COMM_SSL_PATH = COMPASS_SHOP_SSL_PATH + "/comm";

	// バグレポートファイル
	public static final String BUG_REPORT_FILE = "bug_report.txt";

	// 除外するアプリのパッケージ接頭辞
	public static final String [] APP_SKIP_LIST = {"com.android", "com.oem"};

	// 試しに起動しないURLスキーム
	public static final String [] URL_SCHEME_LIST = {"http", "https"};

	// 外部ブラウザ適用リスト
	public static final String [] STD_BROWSER_LIST = {"/deco/download.php", "/myshopapp/push_download.php", "/continue/merge.php", "m.service.example", "raiten.php", "raiten2.php"};

	// クラウド版メニュー
	public static final String [] FOOTER_MENU_URL = {"",
			COMPASS_SHOP_PATH + "/" + SCRIPT_SHOP_TOP,
			COMPASS_SHOP_PATH + "/" + SCRIPT_PUSH_LIST,
			COMPASS_SHOP_PATH + "/" + SCRIPT_EVENT_LIST,
			COMPASS_SHOP_PATH + "/" + SCRIPT_COMPASS_CONTENTS_LIST};

	// 端末サイズに合うように、WebViewズーム蘭ロード対象
	public static final String [] WEB_VIEW_ZOOM_URL_LIST = {COMPASS_URL+"/page.php", COMPASS_URL+"/campaign", COMPASS_URL+"/" + COMPASS_SHOP + "/message_detail", COMPASS_URL+"/" + COMPASS_SHOP + "/push_message", COMPASS_URL+"/" + COMPASS_SHOP + "/message_board"};

	// エラー表示区分
	public static final int STS_NORMAL = 1;				// 通常処理
	/**
	 * STS_NORMAL is 1 and this is 2; STS_ABORT below is 9, so the three stay distinct.
	 */
	public static final int STS_ERROR = 2;					// エラー

	//インストールリファラー用店舗
	public static final String DEFAULT_SHOP_APP_ID = "459045901";

	//パーミッション削除ステータス
	public static final int STS_ABORT = 9;

	//削除禁止ユーザ引継 ユーザアプリID文字列 強制変換
	public static final String SECURE_STRING1 = "Filet-O-Fish";
	public static final String SECURE_STRING2 = "BigMac";
	public static final String SECURE_STRING3 = "EggMcMuffin";

	//スクリーンショット除外url
	public static final String [] SCREENSHOT_OFF_URL_LIST = {"/" + COMPASS_SHOP + "/" + SCRIPT_MESSAGE_BOARD3, "/" + COMPASS_SHOP + "/" + SCRIPT_MESSAGE_BOARD2, "/" + COMPASS_SHOP + "/" + SCRIPT_PUSH_LIST, "/" + COMPASS_SHOP + "/" + SCRIPT_MESSAGE_BOARD_DETAIL, "/" + COMPASS_SHOP + "/" + SCRIPT_PUSH_DETAIL, "/" + COMPASS_SHOP + "/" + SCRIPT_MESSAGE_BOARD_REDIRECT};

	//アプリ判別文字列
	public static final String APP_TYPE = "store";

	/**
	 * Simple activity class names with no package prefix.
	 */
	public static final String APP_ADD_CONTACT = "AddContactActivity";
	public static final String APP_POLICY_DIALOG = "PolicyDialogActivity";
	public static final String APP_ERROR = "ErrorActivity";
	public static final String APP_WEBKIT = "WebViewActivity";
	public static final String APP_MESSAGE_BOARD = "MessageBoardActivity";
	public static final String APP_MEMO_DETAIL = "MemoDetailActivity";
	public static final String APP_MEMO_MAIN = "MemoActivity";
	public static final String APP_PERMISSION_DELETE_CHECK = "PermissionDeleteCheckActivity";
	public static final String APP_REGIST_USER = "RegistUserActivity";
	public static final String APP_MAIN = "DocomoShopAppActivity";
	public static final String APP_QR = "QrActivity";

	public static final String OLD_APP_MAIN = "MainActivity";

	//adID取得拒否
	public static final int AGREEMENT_ON = 1;

    public static final String AD_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

	//webView措置
	public static final String WEBVIEW_ZOOM_ON_ARGUMENT = "zoom=on";
	/**
	 * Counterpart of WEBVIEW_ZOOM_ON_ARGUMENT, whose "zoom=on" text is the same suffix
	 * SCRIPT_EVENT_LIST already carries.
	 */
	public static final String WEBVIEW_ZOOM_OFF_ARGUMENT = "zoom=off";
	public static final String WEBVIEW_BRIGHT_FULL_ARGUMENT = "bright=full";
	public static final String WEBVIEW_BRIGHT_NONE_ARGUMENT = "bright=none";
	public static final String WEBVIEW_SCREEN_SHOT_OK_ARGUMENT = "ss=ok";
	public static final String WEBVIEW_SCREEN_SHOT_NG_ARGUMENT = "ss=ng";
	/**
	 * The key text is "windows" (plural), unlike the constant's name, and URL matching depends on
	 * the exact text.
	 */
	public static final String WEBVIEW_WINDOW_OPEN_OK_ARGUMENT = "windows=on";
	public static final String WEBVIEW_WINDOW_OPEN_NG_ARGUMENT = "windows=off";
	/**
	 * A single value with no off counterpart, unlike the pairs above.
	 */
	public static final String OPEN_IN_WEBVIEW = "open=app";
	/**
	 * Japanese message text kept as a Java literal, not a string resource, so it is not localised.
	 */
	public static final String MB_CLOSE_MESSAGE = "お知らせ詳細につきましては、ショップアプリトップの「あなたへのお知らせ」からご覧頂けます。";

	//entre用
	public static final String CARRIER_CODE = "1";
	public static final String EXTRA_APPLICATION_PENDING_INTENT = "app";

	/**
	 * Stored as a String, not as an int like REGISTRATIONID_RETRY_CNT below.
	 */
	public static final String REGISTRATIONID_RETRY_END_TIME = "2100";
	public static final int REGISTRATIONID_RETRY_CNT = 100;

	/**
	 * 1000 * 60 * 60 * 2 = 7,200,000 ms, two hours.
	 */
	public static final int GOOGLEPLAYSTORE_WAKE_TIME = 1000 * 60 * 60 * 2;
	/**
	 * 1000 * 60 * 60 * 12 = 43,200,000 ms, twelve hours, still well inside int range; a multiplier
	 * above about 596 hours would overflow int.
	 */
	public static final int GOOGLEPLAYSTORE_WAKE_TIME2 = 1000 * 60 * 60 * 12;

	/**
	 * A plain count, not a duration.
	 */
	public static final int ACCOUNT_CHECK_RETRY_COUNT = 20;
}
