/*
 * Shows a non-cancelable dialog holding the seek bar from layout_dlg_seekbar, which edits the
 * threshold kept by Prefs. onCreateDialog sets the bar's range and attaches a listener that writes
 * every progress change to Prefs. It then animates the bar to the stored threshold. onStart runs
 * once the dialog exists and sets its window to 300 dp wide. Button taps go to the listener given
 * through setClickListener.
 */
package com.module.similarphoto.dlg;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.SeekBar;

import com.module.similarphoto.R;
import com.module.similarphoto.c.Prefs;
import com.module.similarphoto.g.Logger;

public class DialogSeekbar extends DialogFragment implements DialogInterface.OnClickListener {

    private DialogInterface.OnClickListener clickListener;
    private DialogInterface.OnCancelListener cancelListener;

    public static DialogSeekbar newInstance(int title,
                                            int message,
                                            int positive,
                                            int negative) {

        DialogSeekbar fragment = new DialogSeekbar();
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
        int title = args.getInt("BUNDLE_TITLE_RES_ID", 0);
        int message = args.getInt("BUNDLE_MESSAGE_RES_ID", 0);
        int buttonPositive = args.getInt("BUNDLE_POSITIVE_BUTTON_RES_ID", 0);
        int buttonNegative = args.getInt("BUNDLE_NEGATIVE_BUTTON_RES_ID", 0);

        View layout = LayoutInflater.from(getContext()).inflate(R.layout.layout_dlg_seekbar, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_Dialog);
        AppCompatSeekBar seekBar = layout.findViewById(R.id.seekbar);

        // The bar reports 0 to 10, and the listener below saves that raw number as the threshold.
        setMaxProgress(seekBar, 95);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Logger.log("[SEEKBAR] PROGRESS = " + progress);
                Prefs.setThreshold(seekBar.getContext(), progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Started after the listener is attached, so each value the animation passes through is
        // also written to Prefs. A stored value above 10 is clamped to the bar's max.
        animateProgress(seekBar);

        if (title != 0) {
            builder.setTitle(title);
        }

        if (buttonPositive != 0) {
            builder.setPositiveButton(buttonPositive, this);
        }

        if (buttonNegative != 0) {
            builder.setNegativeButton(buttonNegative, this);
        }

        builder.setView(layout);
        // Only the buttons close this dialog; back press and outside touches do not. Set on the
        // fragment, which applies its own flag to the dialog it shows.
        setCancelable(false);
        return builder.create();
    }

    private void setMaxProgress(AppCompatSeekBar seekbar, int max) {
        // Uses steps of 1 above a floor of 85. For 95 this gives (95 - 85) / 1 = 10, so the bar
        // covers 11 positions, 0 through 10.
        int steps = (max-85)/1;
        seekbar.setMax(steps);
    }

    private void animateProgress(AppCompatSeekBar seekbar) {
        // Given a single value, ObjectAnimator takes the start from the bar's current progress and
        // moves linearly to the stored threshold over 100 ms.
        ObjectAnimator animation = ObjectAnimator.ofInt(seekbar, "progress", Prefs.getThreshold(seekbar.getContext()));
        animation.setDuration(100);
        animation.setInterpolator(new LinearInterpolator());
        animation.start();
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog returns null when the fragment is not shown as a dialog, so there is no window
        // to size.
        if (getDialog() == null) {
            return;
        }

        // The pixel width depends on screen density: at density 2.0, 300 dp becomes 600 px. Height
        // stays wrap-content.
        int dialogWidth = dpToPx(300);
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

    }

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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void setClickListener(DialogInterface.OnClickListener listener) {
        this.clickListener = listener;
    }

    private int dpToPx(int dp) {
        // applyDimension returns a float and the cast truncates it, so any fractional pixel is
        // dropped. This needs the fragment to be attached to an activity.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getActivity().getResources().getDisplayMetrics());
    }
}
