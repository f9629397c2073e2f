/*
 * Collects crash details and posts them to a report server before passing the crash on to the
 * handler that was the default when this one was built. The constructor captures the context, the
 * package info and that earlier handler. uncaughtException first calls saveState, which fills
 * mReport with device, app, database and memory details plus the exception's message and trace. It
 * then calls postBugReport, which form-encodes mReport, enqueues a POST and waits up to ten
 * seconds for it before delegating. The server's JSON reply is flattened into mResponseData.
 * Callers may add entries beforehand with addOriginalData, since the report is built from whatever
 * mReport holds when postBugReport runs.
 */
package jp.ixveza.app.docomoshop;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Data returned by the bug report server
     */
    private final HashMap<String, String> mResponseData = new HashMap<>();
    /**
     * This map is sent to the bug report server, we can add any other data
     */
    private final HashMap<String, String> mReport = new HashMap<>();

    /**
     * Captured once in the constructor and called last in uncaughtException, so the normal crash
     * handling still follows the report.
     */
    private final Thread.UncaughtExceptionHandler mHandler;

    // パッケージ情報
    private static PackageInfo mPackInfo = null;
    /**
     * These are static, so every instance shares them, and each new constructor call overwrites
     * the values left by the previous one.
     */
    private static Context mContext = null;

    /**
     * コンストラクタ
     */
    public MyUncaughtExceptionHandler(Context context) {
        mContext = context;
        try {
            // Flags of 0 request no extra fields. If the lookup fails, mPackInfo keeps its
            // previous value, which is null the first time, and the report then says "Unkown".
            mPackInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // 既定（他）の処理を保持
        mHandler = Thread.getDefaultUncaughtExceptionHandler();

    }

    /**
     * プログラムが意図なく終了された時に呼び出されるメソッド
     * @param thread  中断されたスレッド
     * @param ex  引数exは発生したException
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Collect crash information
        saveState(ex);
        // Post Report Server
        postBugReport();
        // 既定の処理に渡す
        mHandler.uncaughtException(thread, ex);
    }

    /**
     * mReport is a HashMap, so calling this again overwrites the same keys rather than adding
     * duplicates.
     */
    public void saveState(Throwable ex) {
        // add Log into HashMap<String, String>
        addBasicInfo();
        addCrashInfo(ex);
    }

    public void addCrashInfo(Throwable ex) {
        // getMessage can return null; such a value stays in the map but is skipped when the form
        // is built.
        mReport.put("ErrorMessage", ex.getMessage());
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        ex.printStackTrace(printWriter);
        printWriter.flush();
        // printStackTrace also writes any "Caused by" chains, so the field holds the full nested
        // trace.
        final String stacktrace = result.toString();
        mReport.put("StackTrace", stacktrace);
    }

    public void addBasicInfo() {
        // デバイスメモリ情報
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        // 現在日時の取得
        SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // Formatted in the device's default time zone as a 24-hour time, for example "yyyy/MM/dd
        // HH:mm:ss" filled with the current moment.
        Date dtMakeDate = new Date(System.currentTimeMillis());	// 現在日時の取得
        String makeDate = dtFormat.format(dtMakeDate);	//フォーマットの適用
        mReport.put("CrashDate", makeDate);
        // SQliteからのデータ読み出し
        DatabaseOpenHelper mDbHelper = new DatabaseOpenHelper(mContext);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // Only the row with id 1 is read; if it does not exist, moveToFirst is false and
        // shop_app_id is left out of the report.
        String sql = "SELECT * FROM Preference WHERE id = 1";
        Cursor c = db.rawQuery(sql, null);
        if( c.moveToFirst() ) {
            int cursor_index = c.getColumnIndex("shop_app_id");
            String shop_app_id = c.getString(cursor_index);
            mReport.put("shop_app_id", shop_app_id);
        }
        c.close();
        // データベースを閉じる
        db.close();
        IdGeneration idGeneration = new IdGeneration(mContext);
        mReport.put("user_app_id", idGeneration.getID());
        if (mPackInfo != null) {
            // versionCode is an int printed through %s, so it appears as its decimal digits.
            mReport.put("PackInfo", String.format("%s versionName:%s, versionCode:%s", mPackInfo.packageName, mPackInfo.versionName, mPackInfo.versionCode));
        } else {
            mReport.put("PackInfo", "Unkown");
        }

        try {
            // Integer division truncates each figure; for example, a total of 67108864 bytes and
            // 16777216 bytes free give total: 65536KB, free: 16384KB, used: 49152KB.
            mReport.put("Runtime Memory", String.format(Locale.US, "total: %dKB, free: %dKB, used: %dKB", (Runtime.getRuntime().totalMemory() / 1024), (Runtime.getRuntime().freeMemory() / 1024), ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024)));
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            ActivityManager actMgr = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            actMgr.getMemoryInfo(mem); // メモリ情報を取得
            // availMem is in bytes; for example, 2097152 becomes "2048KB".
            mReport.put("availMem", (mem.availMem / 1024) + "KB");
            mReport.put("lowMemory", String.valueOf(mem.lowMemory));
        } catch (Exception e) {
            e.printStackTrace();
        }

        /* use android.os.Build class report */
        mReport.put("BRAND", Build.BRAND);
        mReport.put("PRODUCT", Build.PRODUCT);
        mReport.put("DEVICE", Build.DEVICE);
        mReport.put("MODEL", Build.MODEL);
        mReport.put("MANUFACTURER", Build.MANUFACTURER);
        mReport.put("VERSION.RELEASE", Build.VERSION.RELEASE);
        mReport.put("VERSION.SDK", Build.VERSION.SDK);
        mReport.put("VERSION.SDK_INT", String.valueOf(Build.VERSION.SDK_INT));
    }

    /**
     * Entries added here go into the same map as the crash details, so a key such as "StackTrace"
     * would be overwritten by saveState.
     */
    public void addOriginalData(String key, String data) {
        mReport.put(key, data);
    }

    public void showBugReportDialog() {
        // The dialog is shown only after something has been recorded in mReport.
        if (mReport.size() == 0) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("ショップアプリ");
        builder.setMessage("申し訳ございません。\nシステムエラーが発生しました。");
        builder.setPositiveButton(
                "閉じる",
                (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    public void postBugReport() {
        FormBody.Builder fbuilder = new FormBody.Builder();
        // HashMap iteration order is unspecified, so the order of the form fields can vary between
        // reports.
        for (final String key : mReport.keySet()) {
            if (key != null && mReport.get(key) != null) {
                // requireNonNull only satisfies the nullability check, because the value was
                // already tested on the line above.
                fbuilder.add(key, Objects.requireNonNull(mReport.get(key)));
            }
        }
        FormBody formBody = fbuilder.build();

        Request request = new Request.Builder()
                .url("https://api.example/myshopapp/comm/crash_report.php")
                .post(formBody)
                .build();

        // A fresh client is used because its executor is shut down below and cannot take further
        // calls.
        final OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(request);
        // enqueue returns immediately. The response is handled on the client's callback thread,
        // and the report is waited for below before the default handler ends the process.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                System.out.println("MyUncaughtExceptionHandler#postBugReport#onFailure");
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Each top-level key is stored through getString, which turns numbers,
                    // booleans and nested values into text. A body that is not a JSON object
                    // throws JSONException and is only logged.
                    JSONObject res = new JSONObject(response.body().string());
                    Iterator<?> it = res.keys();
                    while (it.hasNext()) {
                        String json_key = it.next().toString();
                        mResponseData.put(json_key, res.getString(json_key));
                    }
                } catch (JSONException e) {
                    System.out.println("MyUncaughtExceptionHandler#postBugReport#onResponse#JSONException");
                    e.printStackTrace();
                }
            }
        });
        // 既定の処理がプロセスを終える前に送信を終える
        client.dispatcher().executorService().shutdown();
        try {
            // After shutdown, the enqueued call still runs but no new work is accepted. This wait
            // ends when the callback finishes or after 10 seconds, and its result is ignored, so a
            // timeout passes control to the default handler with no message.
            client.dispatcher().executorService().awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
