/*
 * Settings screen for three values: the similarity threshold, the SD card access grant, and the
 * app version, which is shown read-only. onCreate fills the views from Prefs. A tap on the
 * similarity row opens a seekbar dialog whose ThresholdListener calls updateThresholdText. Turning
 * the switch on opens a guide dialog whose SdcardPermissionListener launches the document-tree
 * picker with request code 510; turning it off releases the stored grant. onActivityResult stores
 * the picked tree URI and then resets the switch from the pref, so the stored flag decides the
 * switch state. Both listeners hold the activity only weakly.
 */
package com.module.similarphoto.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.module.similarphoto.R;
import com.module.similarphoto.c.Prefs;
import com.module.similarphoto.dlg.DialogGuide;
import com.module.similarphoto.dlg.DialogSeekbar;
import com.module.similarphoto.g.Logger;
import com.module.similarphoto.g.SdcardUtils;

import java.lang.ref.WeakReference;

public class SettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private TextView similarityText;
    private TextView versionText;
    private SwitchCompat sdcardSwitch;
    private TextView sdcardText;
    /**
     * Threshold read when the seekbar dialog opens, so updateThresholdText can write it back on
     * cancel. The locals named threshold in onCreate and updateThresholdText shadow this field and
     * read Prefs instead.
     */
    private int threshold;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS and setStatusBarColor exist only from API 21, so both
        // sit behind the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.DodgerBlue3_100_1491FF));
        }
        setContentView(R.layout.layout_setting);

        initToolbar(R.id.toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.menu_label_settings);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        findViewById(R.id.ll_similarity).setOnClickListener(this);
        similarityText = (TextView) findViewById(R.id.tv_similarity_value);

        //SD카드 권한 설정이 지원되는 경우에만 해당 영역을 보여준다.
        if (SdcardUtils.isLollipopOrHigher()) {
            findViewById(R.id.ll_sdcard).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_sdcard).setVisibility(View.GONE);
        }

        //SD카드 권한 스위치를 연결한다. (CompoundButton에서 상태변경 리스너를 설정했다.)
        final boolean supportSdcard = Prefs.isSdcardEnabled(this);
        sdcardSwitch = (SwitchCompat) findViewById(R.id.sc_sdcard_permission);
        sdcardSwitch.setChecked(supportSdcard);
        // The stored state is applied before the listener is attached, so this initial setChecked
        // does not fire onCheckedChanged and open the permission dialog.
        sdcardSwitch.setOnCheckedChangeListener(this);

        //SD카드 권한이 설정되어 있으면 해당 경로를 화면에 표시해준다.
        sdcardText = (TextView) findViewById(R.id.tv_sdcard_value);
        // With no grant, the row shows the explanatory dialog text instead of a stored display
        // name.
        if (supportSdcard) {
            sdcardText.setText(Prefs.getSdcardDisplayName(this));
        } else {
            sdcardText.setText(R.string.dialog_desc_sdcard);
        }

        //앱의 버전정보를 표시한다.
        versionText = (TextView) findViewById(R.id.tv_version);
        versionText.setText(Logger.getVersionName(this));

        //임계값에 90을 더한 값을 유사도(%)로 표시한다.
        int threshold = Prefs.getThreshold(this);
        // With the Prefs default threshold of 5 this reads "95 %"; a stored 0 would read "90 %".
        final StringBuilder builderPercent = new StringBuilder(String.valueOf(threshold + 90)).append(" %");
        similarityText.setText(builderPercent.toString());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // 510 is the request code that onSdcardDialogResult passes when it launches
            // ACTION_OPEN_DOCUMENT_TREE.
            case 510:
                // A cancelled picker brings no URI, so nothing is stored and the reset below turns
                // the switch back off unless an earlier grant is recorded.
                if (data != null && data.getData() != null) {
                    final Uri uri = data.getData();

                    Logger.log("[onActivityResult] GETDATA = " + uri.toString());
                    // Persist access permissions.
                    try {
                        //SD카드 영역 접근 권한을 부여하고 Preference에 저장해준다.
                        grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        // If either grant call throws, the catch shows the failure toast and skips
                        // the pref writes below, so the enabled flag and display name change only
                        // after the persistable grant succeeds.
                        getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        Toast.makeText(this, R.string.toast_success_granted_permisson, Toast.LENGTH_SHORT).show();

                        Prefs.setSdcardEnabled(this, true);
                        SdcardUtils.saveSdCardUri(this, uri);
                        sdcardText.setText(Prefs.getSdcardDisplayName(this));
                    } catch (Exception e) {
                        Toast.makeText(this, R.string.toast_fail_granted_permisson, Toast.LENGTH_SHORT).show();
                    }
                }

                //기록이 제대로 되었는지 여부를 체크하여 스위치 상태를 재지정해준다.
                final boolean enabled = Prefs.isSdcardEnabled(this);
                // setChecked fires onCheckedChanged only when the state actually changes. Turning
                // the switch off here takes the release branch, which finds the pref false and
                // only resets the description text.
                sdcardSwitch.setChecked(enabled);

                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_similarity) {
            // Saved before the dialog is shown so a cancel can restore it.
            threshold = Prefs.getThreshold(this);

            //임계값 설정 대화상자를 화면에 구성해준다.
            DialogSeekbar dialogWarning = (DialogSeekbar) getSupportFragmentManager()
                    .findFragmentByTag("TAG_DIALOG_SEEKBAR");

            // A dialog already held by the fragment manager, for example after recreation, is
            // reused instead of stacking a second one. Either way it gets a new listener bound to
            // this activity.
            if (dialogWarning == null) {
                dialogWarning = DialogSeekbar.newInstance(R.string.label_similarity, 0, R.string.dialog_btn_ok, R.string.dialog_btn_cancel);
                dialogWarning.show(getSupportFragmentManager(), "TAG_DIALOG_SEEKBAR");
            }

            dialogWarning.setClickListener(new ThresholdListener(this));
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == sdcardSwitch) {
            // Checking only shows the guide dialog; the pref stays unchanged until
            // onActivityResult stores a granted URI.
            if (isChecked) {
                //SDCARD권한을 활성화 할 경우 사용자에게 권한설정을 해야 한다고 화면에 보여준다.
                DialogGuide dialogWarning = (DialogGuide) getSupportFragmentManager()
                        .findFragmentByTag("TAG_DIALOG_SDCARD_PERMISSION");

                if (dialogWarning == null) {
                    dialogWarning = DialogGuide.newInstance(0, 0, R.string.dialog_btn_permission, R.string.dialog_btn_cancel);
                    dialogWarning.show(getSupportFragmentManager(), "TAG_DIALOG_SDCARD_PERMISSION");
                }

                dialogWarning.setClickListener(new SdcardPermissionListener(this));
            } else {
                // Access is released only when the pref says it was granted. On SecurityException
                // no grant was held, so the stored values are cleared and no toast is shown.
                if (Prefs.isSdcardEnabled(this)) {
                    //이미 권한이 설정되어 있다면 해당 권한을 제거해 준다.
                    try {
                        // The stored URI string is parsed back into the tree URI that was granted
                        // in onActivityResult.
                        final Uri uri = Uri.parse(SdcardUtils.getSdCardUri(this));

                        getContentResolver().releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        Toast.makeText(this, R.string.toast_success_release_permisson, Toast.LENGTH_SHORT).show();
                    } catch (SecurityException e) {

                    }
                    // Runs whether the release succeeded or threw, so the stored SD card URI state
                    // is cleared either way.
                    SdcardUtils.clearSdCardUri(this);
                }

                sdcardText.setText(R.string.dialog_desc_sdcard);
            }
        }
    }


    /**
     * SdcardPermission 페이지로 이동하는 콜백 메소드.
     */
    private void onSdcardDialogResult(DialogInterface dialog, int which) {
        // Any answer other than the positive button leaves the grant untouched and flips the
        // switch back to the pref value, so a cancelled enable shows as off again.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            //Storage Access Framework 로 접근하게 된다.
            //기기에서 ACTION_OPEN_DOCUMENT_TREE이 지원되지 않을 수 있으므로 예외처리를 수행.
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // On devices with no handler for this intent, the exception is caught and the
                // switch goes back to the pref.
                startActivityForResult(intent, 510);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                sdcardSwitch.setChecked(Prefs.isSdcardEnabled(this));
            }
        } else {
            //예외처리 : 권한을 스위치에 업데이트 해준다.
            sdcardSwitch.setChecked(Prefs.isSdcardEnabled(this));
        }

        //기능 수행을 했으므로 대화 상자를 종료 시킨다.
        dialog.dismiss();
    }

    /**
     * 임계값을 표시 하는 텍스트를 업데이트 해준다.
     * @param selected 확인 버튼이 눌린 경우 true. false이면 대화상자를 열기 전의 임계값을 복원한다.
     */
    private void updateThresholdText(final boolean selected) {
        // On cancel, the value saved in the field when the dialog opened is written back,
        // replacing anything stored while it was open; on confirm the stored value stays.
        if (!selected) {
            Prefs.setThreshold(this, threshold);
        }

        int threshold = Prefs.getThreshold(this);
        // Same display rule as onCreate: a restored threshold of 5 shows "95 %".
        final StringBuilder builderPercent = new StringBuilder(String.valueOf(threshold + 90)).append(" %");
        similarityText.setText(builderPercent.toString());
    }

    /**
     * 임계값 조정을 위한 대화상자에서의 콜백을 담당하는 내부클래스.
     */
    private static class ThresholdListener implements DialogInterface.OnClickListener {
        /**
         * Weak so a dialog that outlives a destroyed activity does not keep it in memory; a
         * cleared reference only dismisses the dialog.
         */
        WeakReference<SettingActivity> activityRef;

        ThresholdListener(final SettingActivity activity) {
            activityRef = new WeakReference<SettingActivity>(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            SettingActivity activity = activityRef.get();

            if (activity != null) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    activity.updateThresholdText(true);
                } else {
                    activity.updateThresholdText(false);
                }
            }

            dialog.dismiss();
        }
    }

    /**
     * SdCard 권한 설정을 위한 대화상자에서의 콜백을 담당하는 내부클래스.
     */
    private static class SdcardPermissionListener implements DialogInterface.OnClickListener {
        WeakReference<SettingActivity> activityRef;

        SdcardPermissionListener(final SettingActivity activity) {
            activityRef = new WeakReference<SettingActivity>(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            SettingActivity activity = activityRef.get();

            // When the activity is gone nothing is dismissed here; onSdcardDialogResult does the
            // dismiss when it runs.
            if (activity != null) {
                activity.onSdcardDialogResult(dialog, which);
            }
        }
    }
}
