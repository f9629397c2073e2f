/*
 * Static helpers that show non-cancelable alert dialogs on a given activity and report button
 * presses through ConfirmDialogCallback. The callback may be null; then the built-in labels are
 * used and a press only dismisses the dialog. ShowConfirmMessage offers yes and no buttons.
 * ShowToastMessage and ShowNoticeMessage offer a single button labelled "ok" by default, and
 * differ only in their icon: the system info icon versus the app launcher icon.
 */
package jp.ixveza.app.docomoshop;

import android.app.Activity;
import android.app.AlertDialog;

public class popAlertDialog {

    public static void ShowConfirmMessage(final Activity activity, String title, String msg, final ConfirmDialogCallback callback) {
        String yesText = "はい";
        String noText = "いいえ";
        if (null != callback) {
            // An empty string from getYesText or getNoText keeps the built-in label, so a callback
            // can relabel just one of the buttons.
            if (!callback.getYesText().equals("")) {
                yesText = callback.getYesText();
            }
            if (!callback.getNoText().equals("")) {
                noText = callback.getNoText();
            }
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(title)
                .setMessage(msg)
                .setNegativeButton(noText, (dialogInterface, which) -> {
                    // Each button dismisses the dialog before invoking the callback, so the
                    // callback runs with the dialog already closing.
                    dialogInterface.dismiss();
                    if (null != callback)
                        callback.onResultCancel();
                })
                .setPositiveButton(yesText, (dialogInterface, which) -> {
                    dialogInterface.dismiss();
                    if (null != callback)
                        callback.onResultOk();
                })
                .create();
        // Making the dialog non-cancelable means back or an outside tap cannot close it, so it
        // only closes through a button.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Despite its name, this shows an AlertDialog with one positive button, not a Toast;
     * onResultCancel is never called from it.
     */
    public static void ShowToastMessage(final Activity activity, String title, String msg, final ConfirmDialogCallback callback) {
        String yesText = "ok";
        if (null != callback) {
            if (!callback.getYesText().equals("")) {
                yesText = callback.getYesText();
            }
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(yesText, (dialogInterface, which) -> {
                    dialogInterface.dismiss();
                    if (null != callback)
                        callback.onResultOk();
                })
                .create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * This is the same as ShowToastMessage except that the icon is the app's launcher icon.
     */
    public static void ShowNoticeMessage(final Activity activity, String title, String msg, final ConfirmDialogCallback callback) {
        String yesText = "ok";
        if (null != callback) {
            if (!callback.getYesText().equals("")) {
                yesText = callback.getYesText();
            }
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(yesText, (dialogInterface, which) -> {
                    dialogInterface.dismiss();
                    if (null != callback)
                        callback.onResultOk();
                })
                .create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Implementers must supply both result methods. The two label defaults return the same text as
     * ShowConfirmMessage's built-in labels; override them to rename the buttons.
     */
    public interface ConfirmDialogCallback {
        void onResultOk();

        void onResultCancel();

        default String getYesText() {
            return "はい";
        }

        default String getNoText() {
            return "いいえ";
        }
    }
}
