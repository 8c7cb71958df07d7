/*
 * Shows a non-cancelable alert dialog built around the layout_dlg_guide view, with an optional
 * title, message and two buttons, each given as a string resource id. newInstance stores the ids
 * in the fragment arguments, and onCreateDialog reads them back, so they survive the fragment
 * being recreated. An id of 0 leaves that part out. Button taps reach this fragment as its
 * OnClickListener and are passed on to the listener from setClickListener. That listener lives
 * only in a field, so it must be set again on a recreated fragment.
 */
package com.module.similarphoto.dlg;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.module.similarphoto.R;

public class DialogGuide extends DialogFragment implements DialogInterface.OnClickListener {

    private DialogInterface.OnClickListener clickListener;
    private DialogInterface.OnCancelListener cancelListener;

    public static DialogGuide newInstance(int title,
                                          int message,
                                          int positive,
                                          int negative) {

        DialogGuide fragment = new DialogGuide();
        Bundle args = new Bundle();
        args.putInt("BUNDLE_TITLE_RES_ID", title);
        args.putInt("BUNDLE_MESSAGE_RES_ID", message);
        args.putInt("BUNDLE_POSITIVE_BUTTON_RES_ID", positive);
        args.putInt("BUNDLE_NEGATIVE_BUTTON_RES_ID", negative);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // 0 is both getInt's fallback for a missing key and the value meaning "leave this part
        // out", so an absent key and an explicit 0 act the same.
        int title = args.getInt("BUNDLE_TITLE_RES_ID", 0);
        int message = args.getInt("BUNDLE_MESSAGE_RES_ID", 0);
        int buttonPositive = args.getInt("BUNDLE_POSITIVE_BUTTON_RES_ID", 0);
        int buttonNegative = args.getInt("BUNDLE_NEGATIVE_BUTTON_RES_ID", 0);
        boolean cancelable = args.getBoolean("BUNDLE_CANCELABLE", true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_Dialog);
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.layout_dlg_guide, null, false);
        builder.setView(layout);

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

        // Back press and outside touches never dismiss this dialog; only a button closes it. Set on
        // the fragment, which applies its own flag to the dialog it shows.
        setCancelable(false);
        return builder.create();
    }

    /**
     * Both buttons share this handler, and which tells them apart (BUTTON_POSITIVE or
     * BUTTON_NEGATIVE). The AlertDialog dismisses itself after the tap whether or not a listener
     * is set.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.clickListener != null) {
            clickListener.onClick(dialog, which);
        }
    }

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
}
