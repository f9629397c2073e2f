/*
 * Static helpers cover the runtime permission flow: checking grants before asking, judging the
 * result array from a request callback, deciding whether to explain, and, when the user must grant
 * by hand, showing a dialog that leads to the app's settings page. The permission name reaches the
 * dialog fragment through its arguments Bundle, which the framework keeps if the fragment is
 * recreated.
 */
package jp.ixveza.app.docomoshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * ランタイムパーミッション共通処理クラス
 */
public class RuntimePermissionUtils {

    /**
     * 指定したパーミッションが全て許可されているか
     */
    public static boolean hasSelfPermissions(Context context, String... permissions) {
        // Stops at the first permission that is not granted; with no permissions passed, the loop
        // never runs and the result is true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 許可ダイアログの結果が全て許可か
     * An empty result (the request was cancelled) counts as not granted.
     */
    public static boolean checkGrantResults(int[] grantResults) {
        if (grantResults.length < 1) {
            return false;
        }
        // Example: {GRANTED, DENIED} returns false on the second entry, while {GRANTED, GRANTED}
        // falls through to true.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 許可を求める理由を表示すべきか(「今後表示しない」が選ばれていない拒否)
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * 権限が必要な旨と、アプリの設定画面から許可できる旨のダイアログを表示する
     */
    public static void showAlertDialog(FragmentManager fragmentManager, String permissionName) {
        PermissionAlertDialogFragment dialog = new PermissionAlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("permission_name", permissionName);
        dialog.setArguments(args);
        // show commits a transaction that adds the fragment under this tag; the dialog itself is
        // built later, in onCreateDialog.
        dialog.show(fragmentManager, "permission_alert_dialog");
    }

    /**
     * The class is public static with an empty constructor because the framework recreates
     * fragments that way after configuration changes, so all of its state lives in the arguments.
     */
    public static class PermissionAlertDialogFragment extends DialogFragment {

        public PermissionAlertDialogFragment() {
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // requireArguments throws when no arguments were set, so this depends on the fragment
            // having been created through showAlertDialog or with an equivalent Bundle.
            String permissionName = requireArguments().getString("permission_name");
            return new AlertDialog.Builder(getActivity())
                    .setMessage(permissionName + "の権限が必要です。アプリ設定＞権限から許可してください。")
                    .setPositiveButton("設定", (dialog, which) -> {
                        // アプリの設定画面を起動する
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package name comes from requireActivity. The negative button's null
                        // listener just dismisses the dialog.
                        intent.setData(Uri.parse("package:" + requireActivity().getPackageName()));
                        startActivity(intent);
                    })
                    .setNegativeButton("キャンセル", null)
                    .create();
        }
    }
}
