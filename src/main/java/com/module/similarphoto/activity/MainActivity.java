/*
 * Runs the main screen, which shows groups of MediaStoreData items produced by SearchService and
 * lets the user check and delete them. On create it starts and binds the service. It then takes
 * the user through an access-rights dialog, a storage-permission request and an optional SD card
 * folder grant before a loader reads media data and hands it to the service. The floating button
 * starts or stops the search, and service callbacks drive the circular progress view and finally
 * pass the groups to the adapter. A support action mode turns on check mode and keeps a running
 * byte total of checked items in its title. The delete button confirms and runs DeleteMediaTask,
 * whose result removes the checked items from the groups.
 */
package com.module.similarphoto.activity;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import at.grabner.circleprogress.AnimationState;
import at.grabner.circleprogress.AnimationStateChangedListener;
import at.grabner.circleprogress.CircleProgressView;
import at.grabner.circleprogress.TextMode;

import com.google.android.gms.ads.MobileAds;
import com.module.similarphoto.R;
import com.module.similarphoto.adapter.ResultHorizontalAdapter;
import com.module.similarphoto.adapter.ResultVerticalAdapter;
import com.module.similarphoto.b.DeleteMediaTask;
import com.module.similarphoto.c.Prefs;
import com.module.similarphoto.c.StorageConstants;
import com.module.similarphoto.data.MediaStoreData;
import com.module.similarphoto.dlg.DialogGuide;
import com.module.similarphoto.dlg.DialogMessage;
import com.module.similarphoto.e.CheckListener;
import com.module.similarphoto.e.OnItemDeleteListener;
import com.module.similarphoto.e.SearchListener;
import com.module.similarphoto.f.MediaStoreImageLoader;
import com.module.similarphoto.g.Logger;
import com.module.similarphoto.g.SdcardUtils;
import com.module.similarphoto.service.SearchService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Acts as its own service connection, loader callback, action-mode callback, click listener and
 * search/delete/check listener, so all of these callbacks share the fields below.
 */
public class MainActivity extends BaseActivity implements ServiceConnection, LoaderManager.LoaderCallbacks<ArrayList<MediaStoreData>>,
        ActionMode.Callback, View.OnClickListener, OnItemDeleteListener, SearchListener,
        CheckListener {

    /**
     * Every adapter refresh and every step that needs the service binder is posted through this
     * handler rather than run inline.
     */
    private MainHandler mainHandler = null;
    private LinearLayoutManager layoutManager;
    /**
     * Stays null until the first onSearchResult, and the delete menu item checks it before it
     * starts the action mode.
     */
    private ArrayList<ArrayList<MediaStoreData>> groups;
    private CircleProgressView progressView;
    private FloatingActionButton fab;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected or onDestroy. Loading and
     * search toggling wait on it by retrying through the handler.
     */
    private SearchService.LocalBinder searchBinder;
    private RecyclerView recyclerView;
    private View emptyView;

    private View closeButton;
    private View buttonContainer;

    private ResultVerticalAdapter adapter;

    private static final String TAG_DIALOG_STORAGE_PERMISSION = "TAG_DIALOG_STORAGE_PERMISSION";
    private static final String TAG_DIALOG_SDCARD_PERMISSION = "TAG_DIALOG_SDCARD_PERMISSION";
    private static final String TAG_DIALOG_ACCESS_RIGHTS = "TAG_DIALOG_ACCESS_RIGHTS";
    private static final String TAG_DIALOG_DELETE = "TAG_DIALOG_DELETE";

    /**
     * Set once the SD card guide has been shown, so later checkPermissions passes fall through to
     * loading instead of showing it again for this activity instance.
     */
    private boolean guideShown = false;
    /**
     * Together with lastBackPressTime this implements press-back-twice-to-exit. onResume resets
     * both, so a press made before leaving the screen never counts.
     */
    private boolean backPressed = false;
    private long lastBackPressTime = -1L;
    /**
     * Running sum of getSize() over checked items. Reset to 0 whenever a selection starts or
     * is recounted.
     */
    private long selectedSize = 0L;
    /**
     * Filled from the checked states when the delete button is pressed, and passed to
     * DeleteMediaTask if the user confirms.
     */
    private ArrayList<MediaStoreData> selectedItems = new ArrayList<>();
    /**
     * Non-null only while the selection action mode is open. The title updates test it before
     * writing the selected size.
     */
    private ActionMode actionMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // Status bar colouring through the window needs API 21, so older devices keep the default
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.DodgerBlue3_100_1491FF));
        }

        setContentView(R.layout.layout_appbar_main);

        initToolbar(R.id.toolbar);
        MainActivity.this.getSupportActionBar().setTitle("");
        MainActivity.this.getSupportActionBar().setLogo(R.drawable.ic_logo);

        // Needs to exist before any code below posts a message, including checkPermissions and the
        // loader start.
        mainHandler = new MainHandler(this);

        progressView= (CircleProgressView) findViewById(R.id.circle_progress_view);
        progressView.setBarColor(getResources().getColor(R.color.gold2_100_FEE800),
                getResources().getColor(R.color.gold1_100_FFFF00));
        progressView.setOnProgressChangedListener(new CircleProgressView.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(float value) {
            }
        });
        progressView.setShowTextWhileSpinning(true);
        progressView.setText("Loading...");
        // While spinning, the view shows its "Loading..." text with no unit. Every other animation
        // state switches to a percentage with the unit shown.
        progressView.setOnAnimationStateChangedListener(new AnimationStateChangedListener() {
            @Override
            public void onAnimationStateChanged(AnimationState state) {
                switch (state) {
                    case IDLE:
                        progressView.setTextMode(TextMode.PERCENT);
                        progressView.setUnitVisible(true);
                        break;
                    case ANIMATING:
                        progressView.setTextMode(TextMode.PERCENT);
                        progressView.setUnitVisible(true);
                        break;
                    case START_ANIMATING_AFTER_SPINNING:
                        progressView.setTextMode(TextMode.PERCENT);
                        progressView.setUnitVisible(true);
                        break;
                    case SPINNING:
                        progressView.setTextMode(TextMode.TEXT);
                        progressView.setUnitVisible(false);
                        break;
                }
            }
        });
        // Spins until media data has loaded (onLoadFinished) or a search reports progress
        // (onSearchStarted).
        progressView.spin();

        fab = (FloatingActionButton) findViewById(R.id.floating_action_button);
        fab.setOnClickListener(this);
        // Enabled only in onLoadFinished once the service holds the media data, so a search can't
        // start on an empty set.
        fab.setEnabled(false);

        emptyView = findViewById(R.id.nested_scroll_view);
        buttonContainer = findViewById(R.id.linear_buttons);
        findViewById(R.id.button_delete).setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(false);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // groups is still null here. The adapter receives real groups in onSearchResult.
        adapter = new ResultVerticalAdapter(this, groups, this);
        recyclerView.setAdapter(adapter);
        // A tap toggles the photo's check in check mode and otherwise opens GalleryActivity for
        // the whole group. The gallery's result comes back in onActivityResult under
        // REQUEST_CODE_MOVE_DETAIL.
        adapter.setOnItemClickListener(new ResultHorizontalAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int groupPosition, int position) {
                // isChecked is read before the toggle below, so it is the old state. A checked
                // photo is being unchecked and its size leaves the total.
                if (adapter.getCheckMode()) {
                    boolean isChecked = adapter.isItemChecked(groupPosition, position);
                    long size = adapter.getPhoto(groupPosition, position).getSize();
                    // For example, with selectedSize 3000 and a tap on an unchecked 1200-byte
                    // photo, the total becomes 4200; tapping it again brings it back to 3000.
                    if (isChecked) {
                        selectedSize -= size;
                    } else {
                        selectedSize += size;
                    }
                    // A total of zero or less shows the plain delete title instead of a formatted
                    // size.
                    if (actionMode != null) {
                        if (selectedSize > 0L) {
                            // The title shows selectedSize formatted through Logger.format's
                            // return value.
                            actionMode.setTitle(String.format(getString(
                                    R.string.format_selected_photos), Logger.format(selectedSize)));
                        } else {
                            actionMode.setTitle(R.string.title_actionmode_delete);
                        }
                    }
                    adapter.setItemChecked(groupPosition, position, !isChecked);
                    // The handler refreshes the row at arg1, which is the group's row in the
                    // vertical list and not the single photo.
                    mainHandler.sendMessage(mainHandler.obtainMessage(HANDLER_CHECKED_CHANGED, groupPosition, position));
                } else {
                    Intent intent = new Intent(MainActivity.this, GalleryActivity.class);
                    intent.putExtra("KEYS_INTENT_LIST_INDEX", groupPosition);
                    intent.putParcelableArrayListExtra(
                            "KEYS_INTENT_PARCELABLE", adapter.getGroup(groupPosition));
                    startActivityForResult(intent, REQUEST_CODE_MOVE_DETAIL);
                }
            }
        });

        // The service is started as well as bound, so under Android's service rules it keeps
        // running after this activity unbinds, until it is stopped.
        startSearchService();
        bindSearchService();

        // On first run the access-rights dialog comes first, and its positive button leads to the
        // permission request. After that, each launch goes straight to checkPermissions.
        if (!Prefs.isShowAccessRights(this)) {
            showAccessRightsDialog();
        } else {
            checkPermissions();
        }

        // The adapter has no groups yet at this point, so the empty view would normally be shown
        // here until onSearchResult updates it.
        if (adapter.getItemCount() > 0) {
            emptyView.setVisibility(View.INVISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when a whole group's check box changes. It sets every item in the group and then
     * recounts selectedSize from all checked states instead of adjusting it, because items in the
     * group may already have been checked.
     */
    @Override
    public void onGroupChecked(int groupPosition, boolean isChecked) {
        adapter.setGroupChecked(groupPosition, isChecked);
        mainHandler.sendMessage(mainHandler.obtainMessage(HANDLER_CHECKED_CHANGED, groupPosition, 0));

        if (actionMode != null) {
            selectedSize = 0L;

            ArrayList<ArrayList<MediaStoreData>> units = adapter.getGroups();
            ArrayList<SparseBooleanArray> checkedStates = adapter.getCheckedStates();
            // checkedStates and the adapter's groups are indexed alike, and each key in a
            // SparseBooleanArray is an item index within its group. A key mapped to false is
            // skipped.
            for (int i = (checkedStates.size() - 1); i >= 0; i--) {
                ArrayList<MediaStoreData> items = units.get(i);
                SparseBooleanArray checkedList = checkedStates.get(i);
                for (int k = (checkedList.size() - 1); k >= 0; k--) {
                    boolean checked = checkedList.get(checkedList.keyAt(k));
                    if (checked) {
                        MediaStoreData item = items.get(checkedList.keyAt(k));
                        selectedSize += item.getSize();
                    }
                }
            }

            if (selectedSize > 0L) {
                actionMode.setTitle(String.format(
                        getString(R.string.format_selected_photos), Logger.format(selectedSize)));
            } else {
                actionMode.setTitle(R.string.title_actionmode_delete);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Clears the pending back press so the exit window never spans a trip away from this screen.
     */
    @Override
    protected void onResume() {
        backPressed = false;
        lastBackPressTime = -1L;
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.log("[ONSTART]");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.log("[ONSTOP]");
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before unbinding so the service stops calling back into this
        // activity.
        super.onDestroy();
        Logger.log("[ONDESTROY]");
        if (searchBinder != null) {
            searchBinder.getService().removeListener(this);
            searchBinder = null;
        }
        // Bound in onCreate, so unbound whether or not the service is connected now.
        unbindSearchService();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * In check mode, back closes the action mode; its onDestroyActionMode then leaves check mode.
     */
    @Override
    public void onBackPressed() {
        if (adapter != null && adapter.getCheckMode()) {
            actionMode.finish();
        } else {
            long currentTime = System.currentTimeMillis();
            // For example, a press at 10000 ms shows the toast, a second at 12500 ms (2500 ms
            // later) finishes, and a second at 13500 ms shows the toast again and restarts the
            // 3000 ms window.
            if (backPressed && (currentTime - lastBackPressTime) < 3000L) {
                finish();
            } else {
                backPressed = true;
                lastBackPressTime = currentTime;
                Toast.makeText(this, R.string.message_backpressed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // GalleryActivity sends back the group index and the group's possibly changed list, which
        // replaces that group in the adapter. A missing index extra falls back to group 0.
        if (requestCode == REQUEST_CODE_MOVE_DETAIL) {
            if (resultCode == RESULT_OK) {
                int index = data.getIntExtra("KEYS_INTENT_LIST_INDEX", 0);
                ArrayList<MediaStoreData> items =
                        data.getParcelableArrayListExtra("KEYS_INTENT_PARCELABLE");
                adapter.setGroup(index, items);
                // The refresh is posted after 300 ms instead of being sent at once.
                mainHandler.sendEmptyMessageDelayed(HANDLER_NOTIFY_DATA_SET_CHANGED, 300L);
            }
        } else if (requestCode == REQUEST_CODE_OPEN_DOCUMENT_TREE){
            if (data!= null && data.getData()!= null){
                if (data != null && data.getData() != null){
                    Uri uri = data.getData();
                    Logger.log("[onActivityResult] GETDATA = " + uri.toString());
                    try {
                        grantUriPermission(getPackageName(), uri, (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                        ContentResolver contentResolver = getContentResolver();
                        contentResolver.takePersistableUriPermission(uri, (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                        Toast.makeText(this, R.string.toast_success_granted_permisson
                                , Toast.LENGTH_SHORT).show();
                        Prefs.setSdcardEnabled(this, true);
                        SdcardUtils.saveSdCardUri(this, uri);
                    } catch (Exception e){
                        Toast.makeText(this, R.string.toast_fail_granted_permisson
                                , Toast.LENGTH_SHORT).show();
                    }
                }
            }
            // Runs whether or not a folder was picked. guideShown is already true, so this pass
            // loads the media data unless storage permission is missing.
            checkPermissions();
        }
    }

    /**
     * Called once in onCreate before binding.
     */
    private void startSearchService() {
        Intent intent = new Intent(this, SearchService.class);
        startService(intent);
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. The connection callbacks land in
     * onServiceConnected and onServiceDisconnected.
     */
    private void bindSearchService() {
        Intent intent = new Intent(this, SearchService.class);
        bindService(intent, this, BIND_AUTO_CREATE);
    }

    private void unbindSearchService() {
        unbindService(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_option, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The delete item opens the selection action mode only when a search has produced at least one
     * group, and otherwise shows a toast. The settings item opens SettingActivity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_delete) {
            if (groups != null && groups.size() > 0) {
                startActionMode();
            } else {
                Toast.makeText(this, R.string.toast_no_similar_photos_found, Toast.LENGTH_SHORT).show();
            }
        } else if (item.getItemId() == R.id.menu_settings) {
            Intent intent = new Intent(this, SettingActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Entered through startSupportActionMode in startActionMode. It turns on the adapter's check
     * mode and slides the delete button bar up.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        Logger.log("[onCreateActionMode]");
        getMenuInflater().inflate(R.menu.menu_actionmode_option, menu);

        adapter.setCheckMode(true);
        buttonContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottom_up));
        buttonContainer.setVisibility(View.VISIBLE);
        mainHandler.sendEmptyMessage(HANDLER_NOTIFY_DATA_SET_CHANGED);

        return true;
    }

    /**
     * Returning false tells the framework the menu was not changed.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        Logger.log("[onPrepareActionMode]");

        return false;
    }

    /**
     * Cancel finishes the mode, which runs onDestroyActionMode.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.menu_cancel) {
            mode.finish();
        }
        return false;
    }

    /**
     * Undoes startActionMode and onCreateActionMode. It shows the progress view again, drops the
     * action-mode references, leaves check mode and slides the button bar down. The adapter is
     * then fully refreshed.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        Logger.log("[onDestroyActionMode]");

        progressView.setVisibility(View.VISIBLE);
        actionMode = null;
        closeButton = null;
        adapter.setCheckMode(false);
        buttonContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottom_down));
        buttonContainer.setVisibility(View.GONE);

        mainHandler.sendEmptyMessage(HANDLER_NOTIFY_DATA_SET_CHANGED);
    }

    /**
     * Hides the progress view and zeroes selectedSize before the mode starts, so the title total
     * begins from nothing.
     */
    private void startActionMode() {
        Logger.log("[startActionMode]");
        progressView.setVisibility(View.GONE);
        selectedSize = 0L;
        // startSupportActionMode calls onCreateActionMode synchronously, so check mode is already
        // on when the close button is looked up.
        actionMode = this.startSupportActionMode(this);
        closeButton = findViewById(R.id.action_mode_close_button);
        if (closeButton != null) {
            // The action mode's close button becomes a select-all toggle instead of closing the
            // mode. If every item is checked, all are unchecked; otherwise all are checked.
            // selectedSize is then recounted from the adapter's checked states.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean allChecked = adapter.isAllChecked();
                    adapter.setAllChecked(!allChecked);
                    mainHandler.sendEmptyMessage(HANDLER_NOTIFY_DATA_SET_CHANGED);

                    if (actionMode != null) {
                        selectedSize = 0L;

                        ArrayList<ArrayList<MediaStoreData>> units = adapter.getGroups();
                        ArrayList<SparseBooleanArray> checkedStates = adapter.getCheckedStates();
                        for (int i = (checkedStates.size() - 1); i >= 0; i--) {
                            ArrayList<MediaStoreData> items = units.get(i);
                            SparseBooleanArray checkedList = checkedStates.get(i);
                            for (int k = (checkedList.size() - 1); k >= 0; k--) {
                                boolean checked = checkedList.get(checkedList.keyAt(k));
                                if (checked) {
                                    MediaStoreData item = items.get(checkedList.keyAt(k));
                                    selectedSize += item.getSize();
                                }
                            }
                        }

                        if (selectedSize > 0L) {
                            actionMode.setTitle(String.format(
                                    getString(R.string.format_selected_photos),
                                    Logger.format(selectedSize)));
                        } else {
                            actionMode.setTitle(R.string.title_actionmode_delete);
                        }
                    }
                }
            });
        }
        // The default title after the close button has been set up. The first checked item
        // replaces it with a size.
        actionMode.setTitle(R.string.title_actionmode_delete);
        buttonContainer.setVisibility(View.VISIBLE);

    }

    /**
     * Creates the loader that supplies the media list. It is started from handleMainMessage only
     * once the service binder is present.
     */
    @Override
    public Loader<ArrayList<MediaStoreData>> onCreateLoader(int id, Bundle args) {
        Logger.log("[onCreateLoader]");
        return new MediaStoreImageLoader(this);
    }

    /**
     * Hands the loaded list to the service, stops the initial spinner and enables the search
     * button. Nothing happens if the binder has gone by then.
     */
    @Override
    public void onLoadFinished(Loader<ArrayList<MediaStoreData>> loader, ArrayList<MediaStoreData> data) {
        Logger.log("[onLoadFinished]");
        if (searchBinder != null) {
            searchBinder.getService().setDatas(data);
            progressView.stopSpinning();
            fab.setEnabled(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<MediaStoreData>> loader) {
    }

    public void onDeleteStarted() {
    }

    public void onDeleteProgress(String text) {
    }

    /**
     * Restores the search icon. The cancel and error callbacks below reuse this.
     */
    @Override
    public void onSearchStopped() {
        fab.setImageResource(R.drawable.ic_fab_search);
    }

    @Override
    public void onSearchCancelled() {
        onSearchStopped();
    }

    @Override
    public void onSearchError(String cause) {
        onSearchStopped();
    }

    /**
     * Switches the progress view from spinning to a determinate value starting at 0, which
     * onProgressChanged then raises.
     */
    @Override
    public void onSearchStarted() {
        progressView.stopSpinning();
        progressView.setValue(0.0F);
    }

    @Override
    public void onProgressChanged(float progress) {
        progressView.setValue(progress);
    }

    /**
     * Progress has finished but the groups have not arrived yet, so the view spins again until
     * onSearchResult stops it.
     */
    @Override
    public void onSearchComplete() {
        progressView.spin();
    }

    /**
     * Stores the groups both here, where the delete menu item checks them, and in the adapter,
     * then shows or hides the empty view by the adapter's item count.
     */
    @Override
    public void onSearchResult(ArrayList<ArrayList<MediaStoreData>> groups) {
        progressView.stopSpinning();
        this.groups = groups;

        adapter.setGroups(groups);
        mainHandler.sendEmptyMessage(HANDLER_NOTIFY_DATA_SET_CHANGED);

        if (adapter.getItemCount() > 0) {
            emptyView.setVisibility(View.INVISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes every checked item from the adapter's groups by index, closes the selection mode and
     * gives the edited groups back to the adapter. It reads the checked states, so it relies on
     * them still describing the items that were deleted.
     */
    @Override
    public void onDeleteResult(int successCount, int failureCount, int skippedCount) {
        ArrayList<ArrayList<MediaStoreData>> units = adapter.getGroups();
        ArrayList<SparseBooleanArray> checkedStates = adapter.getCheckedStates();
        // Walk the checked keys from the highest index down so removals don't shift pending ones
        for (int i = (checkedStates.size() - 1); i >= 0; i--) {
            ArrayList<MediaStoreData> items = units.get(i);
            SparseBooleanArray checkedList = checkedStates.get(i);
            for (int k = (checkedList.size() - 1); k >= 0; k--) {
                if (checkedList.get(checkedList.keyAt(k))) {
                    items.remove(checkedList.keyAt(k));
                }
            }
        }
        // Finishing the mode after the removals matters, because onDestroyActionMode turns check
        // mode off.
        if (actionMode != null) {
            actionMode.finish();
        }
        adapter.setGroups(units);
        mainHandler.sendEmptyMessage(HANDLER_NOTIFY_DATA_SET_CHANGED);
    }

    /**
     * Only the storage request is handled here. Refusing either storage permission shows a toast
     * and closes the activity, and granting both re-runs checkPermissions to move to the next
     * step.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSIONS_STORAGE) {
            if (!hasStoragePermission()) {
                Toast.makeText(this, R.string.toast_must_accept_required, Toast.LENGTH_LONG).show();
                finish();
            } else {
                checkPermissions();
            }
        }
    }

    /**
     * True only when both the read and the write external storage permissions are granted.
     */
    private boolean hasStoragePermission() {
        return (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * The gate before loading, re-run after each step. Missing storage permission shows the
     * permission dialog. Otherwise, the first time a secondary storage is present and the SD card
     * is not yet enabled, it shows the SD card guide. In all other cases it posts the media load.
     */
    private void checkPermissions() {
        Logger.log("[checkPermission]");
        if (!hasStoragePermission()) {
            // Looking the dialog up by tag reuses one that the fragment manager already holds
            // instead of showing a second. The listeners are attached in both cases.
            DialogMessage dialog = (DialogMessage) getSupportFragmentManager()
                    .findFragmentByTag(TAG_DIALOG_STORAGE_PERMISSION);
            if (dialog == null) {
                dialog = DialogMessage.newInstance(R.string.dialog_title_info
                                , R.string.dialog_desc_permission_write_and_read_external_storage
                                , R.string.dialog_btn_ok
                                , R.string.dialog_btn_cancel
                                , true);
                dialog.show(getSupportFragmentManager(), TAG_DIALOG_STORAGE_PERMISSION);
            }
            dialog.setClickListener(new MainActivity.StoragePermissionListener(this));
            dialog.setCancelListener(new MainActivity.CancelListener(this));
        } else if (!guideShown && SdcardUtils.hasSecondaryStorage(this)
                && !Prefs.isSdcardEnabled(this)) {
            // Set before the dialog is shown, so any later checkPermissions call skips the guide
            // whatever button is pressed.
            guideShown = true;
            DialogGuide dialog = (DialogGuide) getSupportFragmentManager()
                    .findFragmentByTag(TAG_DIALOG_SDCARD_PERMISSION);
            if (dialog == null){
                dialog = DialogGuide.newInstance(0, 0
                        , R.string.dialog_btn_permission
                        , R.string.dialog_btn_cancel);
                dialog.show(getSupportFragmentManager(), TAG_DIALOG_SDCARD_PERMISSION);
            }
            dialog.setClickListener(new MainActivity.SdcardGuideListener(this));
        } else {
            // The handler starts the loader only once the binder is present, and retries every 300
            // ms until then.
            mainHandler.sendEmptyMessage(HANDLER_LOAD_MEDIA_STORE_DATAS);
        }
    }

    /**
     * Positive asks the system for the storage permissions, and the answer comes back in
     * onRequestPermissionsResult. Any other button only dismisses the dialog.
     */
    private void onStoragePermissionClick(DialogInterface dialog, int whichButton) {
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            ActivityCompat.requestPermissions(this, StorageConstants.STORAGE_PERMISSIONS,
                    REQUEST_CODE_PERMISSIONS_STORAGE);
        }
        dialog.dismiss();
    }

    /**
     * Positive opens the system folder picker so the user can grant the SD card tree, and the
     * result comes back in onActivityResult. Any other button skips the grant and continues with
     * checkPermissions.
     */
    private void onSdcardGuideClick(DialogInterface dialog, int whichButton) {
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, REQUEST_CODE_OPEN_DOCUMENT_TREE);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                // With no picker there is no result to wait for, so loading goes on without it.
                checkPermissions();
            }
        } else {
            checkPermissions();
        }
        dialog.dismiss();
    }

    /**
     * Shown on first run. Cancelling it closes the activity through CancelListener.
     */
    private void showAccessRightsDialog() {
        DialogMessage dialog = (DialogMessage) getSupportFragmentManager()
                .findFragmentByTag(TAG_DIALOG_ACCESS_RIGHTS);
        if (dialog == null) {
            dialog = DialogMessage.newInstance(R.string.dialog_title_rights
                    , R.string.dialog_desc_access_rights
                    , R.string.dialog_btn_ok
                    , R.string.dialog_btn_cancel
                    , true);
            dialog.show(getSupportFragmentManager(), TAG_DIALOG_ACCESS_RIGHTS);
        }
        dialog.setClickListener(new MainActivity.AccessRightsListener(this));
        dialog.setCancelListener(new MainActivity.CancelListener(this));
    }

    /**
     * Positive stores that the access rights were accepted, so later launches skip this dialog,
     * and then requests the storage permissions.
     */
    private void onAccessRightsClick(DialogInterface dialog, int whichButton) {
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            Prefs.setShowAccessRights(this, true);
            ActivityCompat.requestPermissions(this, StorageConstants.STORAGE_PERMISSIONS,
                    REQUEST_CODE_PERMISSIONS_STORAGE);
        }
        dialog.dismiss();
    }

    /**
     * Used by the access-rights and storage-permission dialogs, so cancelling either one ends the
     * activity.
     */
    private void onDialogCancel(DialogInterface dialog) {
        finish();
    }

    /**
     * Reuses an existing delete dialog by tag. Only a click listener is set, so no cancel listener
     * is attached to this one.
     */
    private void showDeleteDialog() {
        DialogMessage dialog = (DialogMessage) getSupportFragmentManager()
                .findFragmentByTag(TAG_DIALOG_DELETE);
        if (dialog == null) {
            dialog = DialogMessage.newInstance(R.string.dialog_title_delete
                    , R.string.dialog_desc_checked_delete
                    , R.string.dialog_btn_ok
                    , R.string.dialog_btn_cancel
                    , false);
            dialog.show(getSupportFragmentManager(), TAG_DIALOG_DELETE);
        }
        dialog.setClickListener(new MainActivity.DeleteConfirmListener(this));
    }

    /**
     * Only the positive button starts a deletion, and only if something was collected into
     * selectedItems.
     */
    private void onDeleteConfirmClick(DialogInterface dialog, int whichButton) {
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            // Runs on the thread pool. This activity receives the result in onDeleteResult. The
            // list is wrapped in an array to fill the task's varargs parameter.
            if (selectedItems.size() > 0) {
                new DeleteMediaTask(this, this).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList[]{selectedItems});
            }
        }
        dialog.dismiss();
    }

    /**
     * The floating button clears the adapter and toggles the search state through the handler. The
     * delete button collects the checked photos and asks for confirmation, or shows a toast when
     * none are checked.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.floating_action_button) {

            if (adapter != null) {
                adapter.clearAll();
                mainHandler.sendEmptyMessage(HANDLER_NOTIFY_DATA_SET_CHANGED);
            }
            mainHandler.sendEmptyMessage(HANDLER_CHANGE_SEARCH_STATE);

        } else if (v.getId() == R.id.button_delete) {

            // Cleared first so a previous attempt's selection never leaks into this one.
            selectedItems.clear();

            ArrayList<SparseBooleanArray> checkedStates = adapter.getCheckedStates();
            int size = checkedStates.size();
            // Each checked key in group index is an item position, resolved through the adapter
            // into the MediaStoreData to delete.
            for (int index = 0; index < size; index++) {
                SparseBooleanArray groupChecked = checkedStates.get(index);
                for (int i = (groupChecked.size() - 1); i >= 0; i--) {
                    boolean checked = groupChecked.get(groupChecked.keyAt(i));
                    if (checked) {
                        MediaStoreData item = adapter.getPhoto(index, groupChecked.keyAt(i));
                        selectedItems.add(item);
                    }
                }
            }

            if (selectedItems.size() > 0) {
                showDeleteDialog();
            } else {
                Toast.makeText(this, R.string.toast_no_photos_selected, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The binder is a local in-process binder, so the cast gives direct access to the service.
     * Registering here is what routes search and delete callbacks to this activity.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Logger.log("[onServiceConnected]");
        searchBinder = (SearchService.LocalBinder) service;
        searchBinder.getService().addListener(this);
    }

    /**
     * The service connection was lost. The listener is unregistered and the binder dropped, so
     * handler steps that need it go back to retrying.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        Logger.log("[onServiceDisconnected]");
        searchBinder.getService().removeListener(this);
        searchBinder = null;
    }

    /**
     * Request codes keep the permission request, the gallery screen result and the folder-picker
     * result apart.
     */
    private static final int REQUEST_CODE_PERMISSIONS_STORAGE = 406;
    private static final int REQUEST_CODE_MOVE_DETAIL = 500;
    private static final int REQUEST_CODE_OPEN_DOCUMENT_TREE = 510;

    /**
     * Message what codes for MainHandler, dispatched in handleMainMessage.
     */
    private static final int HANDLER_NOTIFY_DATA_SET_CHANGED = 400;
    private static final int HANDLER_CHECKED_CHANGED = 410;
    private static final int HANDLER_LOAD_MEDIA_STORE_DATAS = 420;
    private static final int HANDLER_CHANGE_SEARCH_STATE = 430;

    /**
     * Runs on the main looper. Load and search-state messages repost themselves after 300 ms while
     * the binder is absent, so a message sent before onServiceConnected is delayed rather than
     * lost.
     */
    private void handleMainMessage(Message msg) {
        Logger.log("[mainHandleMessage] WHAT = " + msg.what);
        if (msg.what == HANDLER_NOTIFY_DATA_SET_CHANGED) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if (msg.what == HANDLER_CHECKED_CHANGED) {
            if (adapter != null) {
                // Only arg1, the group position, is read, so the whole group row is redrawn.
                adapter.notifyItemChanged(msg.arg1);
            }
        } else if (msg.what == HANDLER_LOAD_MEDIA_STORE_DATAS) {
            // initLoader reuses a loader that already exists for this id instead of creating a new
            // one.
            if (searchBinder != null) {
                MainActivity.this.getSupportLoaderManager().initLoader(
                        R.id.loader_id_media_store_data, null, MainActivity.this);
            } else {
                mainHandler.sendEmptyMessageDelayed(HANDLER_LOAD_MEDIA_STORE_DATAS, 300L);
            }
        } else if (msg.what == HANDLER_CHANGE_SEARCH_STATE) {
            // Toggles between starting and stopping the search, keeping the fab icon in step with
            // the action taken.
            if (searchBinder != null) {
                SearchService service = searchBinder.getService();
                int state = service.getSearchState();
                // A getSearchState() value of 0 or 2 starts a search and shows the stop icon. Any
                // other value stops the search and shows the search icon.
                if (state == 0 ||
                        state == 2) {
                    fab.setImageResource(R.drawable.ic_fab_stop);
                    service.startSearch();
                } else {
                    fab.setImageResource(R.drawable.ic_fab_search);
                    service.stopSearch();
                }
            } else {
                mainHandler.sendEmptyMessageDelayed(HANDLER_CHANGE_SEARCH_STATE, 300L);
            }
        }
    }

    /**
     * Holds the activity weakly, so a delayed message left in the queue does not keep a finished
     * activity alive. Once the activity has been collected, its messages are dropped.
     */
    private static class MainHandler extends Handler {

        private final WeakReference<MainActivity> activityRef;

        public MainHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleMainMessage(msg);
            }
        }
    }

    /**
     * Forwards delete-dialog clicks to the activity through a weak reference, and does nothing
     * once the activity has been collected.
     */
    private static class DeleteConfirmListener implements DialogInterface.OnClickListener {
        WeakReference<MainActivity> activityRef;

        DeleteConfirmListener(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            MainActivity activity = activityRef.get();
            if (activity != null) {
                activity.onDeleteConfirmClick(dialog, whichButton);
            }
        }
    }

    /**
     * Forwards dialog cancels to onDialogCancel through a weak reference. As an inner class it
     * also holds an implicit reference to the activity that created it.
     */
    private class CancelListener implements DialogInterface.OnCancelListener {
        WeakReference<MainActivity> activityRef;

        CancelListener(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            MainActivity activity = activityRef.get();
            if (activity != null) {
                activity.onDialogCancel(dialog);
            }
        }
    }

    /**
     * Forwards access-rights dialog clicks to onAccessRightsClick, and does nothing if the
     * activity is gone.
     */
    private static class AccessRightsListener implements DialogInterface.OnClickListener {
        WeakReference<MainActivity> activityRef;

        AccessRightsListener(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            MainActivity activity = activityRef.get();
            if (activity != null) {
                activity.onAccessRightsClick(dialog, whichButton);
            }
        }
    }

    /**
     * Forwards SD card guide clicks to onSdcardGuideClick, and does nothing if the activity is
     * gone.
     */
    private static class SdcardGuideListener implements DialogInterface.OnClickListener {
        WeakReference<MainActivity> activityRef;

        SdcardGuideListener(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            MainActivity activity = activityRef.get();
            if (activity != null) {
                activity.onSdcardGuideClick(dialog, whichButton);
            }
        }
    }

    /**
     * Forwards storage-permission dialog clicks to onStoragePermissionClick, and does nothing if
     * the activity is gone.
     */
    private static class StoragePermissionListener implements DialogInterface.OnClickListener {
        WeakReference<MainActivity> activityRef;

        StoragePermissionListener(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            MainActivity activity = activityRef.get();
            if (activity != null) {
                activity.onStoragePermissionClick(dialog, whichButton);
            }
        }
    }

}
