/*
 * Builds AlertDialogs but never shows them, so callers must call show(). getConfirmationDialog
 * maps its two buttons onto one DialogCallBack by index. getInfoDialog puts a drawable under a
 * title, with a single button that only closes the dialog.
 */
package com.lanlarix.Helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ImageView;

public class DialogHelper {

    /**
     * The first button calls back with 0, the second with 1.
     */
    public static Dialog getConfirmationDialog(Context context, String title, String message, String button0, String button1, final DialogCallBack callBack) {
        // button0 takes the negative slot and button1 the positive slot; the platform's own which
        // value (BUTTON_NEGATIVE or BUTTON_POSITIVE) is dropped for 0 or 1.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(button0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callBack.onClick(0);
                    }
                })
                .setPositiveButton(button1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callBack.onClick(1);
                    }
                })
                .create();
    }

    /**
     * Shows the title over the illustration; the one button closes it.
     */
    public static Dialog getInfoDialog(Context context, String title, int drawableId, String buttonText) {
        // The ImageView is built in code and given no layout params; the dialog's custom view area
        // sizes it.
        ImageView illustration = new ImageView(context);
        illustration.setImageResource(drawableId);
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(illustration)
                .setPositiveButton(buttonText, null)
                .create();
    }
}
