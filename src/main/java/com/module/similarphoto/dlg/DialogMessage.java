/*
 * Shows a plain alert dialog whose title, message and up to two buttons come from string resource
 * ids, with the caller choosing whether it can be cancelled. newInstance packs the ids and the
 * cancelable flag into the fragment arguments. onCreateDialog reads them back and leaves out any
 * part whose id is 0. Button taps are passed on to the listener from setClickListener, and
 * cancellation to the one from setCancelListener. Both listeners are held only in fields, not in
 * the arguments.
 */
package com.module.similarphoto.dlg;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.module.similarphoto.R;

public class DialogMessage extends DialogFragment implements DialogInterface.OnClickListener {

    private DialogInterface.OnClickListener clickListener;
    private DialogInterface.OnCancelListener cancelListener;

    public static DialogMessage newInstance(int title,
                                            int message,
                                            int positive,
                                            int negative,
                                            boolean cancelable) {

        DialogMessage fragment = new DialogMessage();
        Bundle args = new Bundle();
        args.putInt("BUNDLE_TITLE_RES_ID", title);
        args.putInt("BUNDLE_MESSAGE_RES_ID", message);
        args.putInt("BUNDLE_POSITIVE_BUTTON_RES_ID", positive);
        args.putInt("BUNDLE_NEGATIVE_BUTTON_RES_ID", negative);
        args.putBoolean("BUNDLE_CANCELABLE", cancelable);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int title = args.getInt("BUNDLE_TITLE_RES_ID", 0);
        int message = args.getInt("BUNDLE_MESSAGE_RES_ID", 0);
        int buttonPositive = args.getInt("BUNDLE_POSITIVE_BUTTON_RES_ID", 0);
        int buttonNegative = args.getInt("BUNDLE_NEGATIVE_BUTTON_RES_ID", 0);
        // Defaults to true when the key is missing, so a fragment built without newInstance can be
        // cancelled.
        boolean cancelable = args.getBoolean("BUNDLE_CANCELABLE", true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_Dialog);

        if (title != 0) {
            builder.setTitle(title);
        }

        if (message != 0) {
            builder.setMessage(message);
        }

        if (buttonPositive != 0) {
            builder.setPositiveButton(buttonPositive, this);
        }

        if (buttonNegative != 0) {
            builder.setNegativeButton(buttonNegative, this);
        }

        // When false, back press and outside touches do not dismiss the dialog, so onCancel is not
        // reached that way. Set on the fragment, which applies its own flag to the dialog it shows.
        setCancelable(cancelable);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is BUTTON_POSITIVE or BUTTON_NEGATIVE. The dialog is dismissed after the tap even
        // when no listener is set.
        if (this.clickListener != null) {
            clickListener.onClick(dialog, which);
        }
    }

    /**
     * Reached when the dialog is cancelled, for example by back press or an outside touch when
     * cancelable is true. A button tap dismisses without cancelling, so it never arrives here.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (this.cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    public void setClickListener(DialogInterface.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setCancelListener(DialogInterface.OnCancelListener listener) {
        this.cancelListener = listener;
    }
}
