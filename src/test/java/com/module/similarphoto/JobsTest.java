/*
 * Runs the app's jobs end to end under Robolectric. The AppHost rule clears DCIM and binds
 * SearchService before each test, and stops any search after it. Each test writes photos, starts
 * MainActivity from the launcher, then clicks views, dialogs and menu items, idling the main
 * looper so that posted work runs before each assertion. Loading, searching and deleting finish on
 * other threads, so tests poll with AppHost.idleUntil instead of idling once. Intents for
 * GalleryActivity and SettingActivity are taken from the shadow and the next activity is built by
 * hand, and results go back through receiveResult.
 */
package com.module.similarphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.module.similarphoto.activity.GalleryActivity;
import com.module.similarphoto.activity.MainActivity;
import com.module.similarphoto.activity.SettingActivity;
import com.module.similarphoto.adapter.ResultVerticalAdapter;
import com.module.similarphoto.c.Prefs;
import com.module.similarphoto.d.MediaDatabase;
import com.module.similarphoto.data.MediaStoreData;
import com.module.similarphoto.dlg.DialogMessage;
import com.module.similarphoto.g.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Random;

/** One test a job of ../shared/JOBS.md, each started from the launcher as the app starts. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Must be public for JUnit to apply it, and before() runs ahead of every test, so no test sees
     * files, bindings or a search left by another.
     */
    @Rule
    public final AppHost host = new AppHost();
    /** A GIF of one black pixel. */
    private static final byte[] ONE_PIXEL_GIF = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
            0, 0, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, ';'};

    /**
     * Works only when the latest dialog is a support AlertDialog, otherwise the cast throws. The
     * idle lets the handlers that the button posts run before the caller asserts.
     */
    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppHost.idle();
    }

    @Test
    public void startAsksForRightsThenLoadsPhotos() throws Exception {
        // Photos must exist before the launch, because loading reads storage once at start.
        host.photos();
        // A first start: rights not yet seen and no permissions granted, so the rights dialog is
        // showing and the search button is disabled until loading ends.
        MainActivity activity = host.launch(false);
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getLogo());
        FloatingActionButton fab = activity.findViewById(R.id.floating_action_button);
        assertFalse(fab.isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nested_scroll_view).getVisibility());
        // If the channel had not been created during start, getNotificationChannel returns null
        // and the next line fails with a NullPointerException.
        NotificationChannel channel = ((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("message");
        assertEquals(host.app.getString(R.string.notification_channel_message_title), channel.getName());

        // The positive button records that the rights were seen and leads to the permission
        // request checked below.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Prefs.isShowAccessRights(host.app));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Robolectric does not answer permission requests, so the test grants them and calls
        // onRequestPermissionsResult itself, with two GRANTED results for the two storage
        // permissions.
        shadowOf(host.app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Loading continues after the result, and an enabled search button is the sign that it has
        // finished.
        AppHost.idleUntil(fab::isEnabled);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void startBranchesDenialCancelAndLaterStart() {
        MainActivity denied = host.launch(false);
        click(DialogInterface.BUTTON_POSITIVE);
        // Empty arrays, as when the request is dismissed, count as a denial: a toast and the
        // activity finishes.
        denied.onRequestPermissionsResult(shadowOf(denied).getLastRequestedPermission().requestCode,
                new String[0], new int[0]);
        assertEquals(host.app.getString(R.string.toast_must_accept_required), ShadowToast.getTextOfLatestToast());
        assertTrue(denied.isFinishing());

        // The positive click above stored true, so it is reset for the rights dialog to show
        // again; cancelling that dialog must also finish.
        Prefs.setShowAccessRights(host.app, false);
        MainActivity cancelled = host.launch(false);
        ShadowDialog.getLatestDialog().cancel();
        AppHost.idle();
        assertTrue(cancelled.isFinishing());

        // Later starts skip the rights dialog; a missing permission asks for it again.
        Prefs.setShowAccessRights(host.app, true);
        // launch(false) grants nothing, so with the rights already seen the dialog shown explains
        // the storage permissions.
        MainActivity later = host.launch(false);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(host.app.getString(R.string.dialog_desc_permission_write_and_read_external_storage),
                message.getText().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(shadowOf(later).getLastRequestedPermission());
    }

    @Test
    public void searchGroupsSimilarPhotos() throws Exception {
        File[] photos = host.photos();
        MainActivity activity = host.loaded();
        RecyclerView groups = host.search(activity);
        // a and b differ only by a shade of 3 per pixel and form the only group; c's gradient runs
        // the other way, so it joins none.
        assertEquals(1, groups.getAdapter().getItemCount());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.nested_scroll_view).getVisibility());
        RecyclerView row = AppHost.row(groups, 0);
        assertEquals(2, row.getChildCount());
        for (int i = 0; i < 2; i++) {
            String size = ((TextView) row.getChildAt(i).findViewById(R.id.item_textview)).getText().toString();
            // Either size may appear in either cell, since only the group's content is checked,
            // not its order.
            assertTrue(size.equals(Logger.format(photos[0].length())) || size.equals(Logger.format(photos[1].length())));
            ImageView thumbnail = row.getChildAt(i).findViewById(R.id.item_iv_photo);
            // Thumbnails are loaded by Glide off the main thread, so each one is polled for.
            AppHost.idleUntil(() -> thumbnail.getDrawable() != null);
        }
        // The service went foreground with notification id 3551 while searching and had left
        // foreground by the time the groups were shown.
        assertEquals(3551, shadowOf(host.service).getLastForegroundNotificationId());
        assertTrue(shadowOf(host.service).isForegroundStopped());
        FloatingActionButton fab = activity.findViewById(R.id.floating_action_button);
        assertEquals(R.drawable.ic_fab_search, shadowOf(fab.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void searchStopsOnCancelAndShowsTheEmptyViewWithoutGroups() throws Exception {
        // A fixed seed writes the same sixty pictures on every run. Each takes a decode, so the
        // running state 1 can be seen before the search ends.
        Random random = new Random(7);
        for (int i = 0; i < 60; i++) {
            AppHost.noise(host.dcim, "p" + i + ".png", random);
        }
        MainActivity activity = host.loaded();
        FloatingActionButton fab = activity.findViewById(R.id.floating_action_button);
        fab.performClick();
        AppHost.idleUntil(() -> host.service.getSearchState() == 1);
        assertEquals(R.drawable.ic_fab_stop, shadowOf(fab.getDrawable()).getCreatedFromResId());
        // The foreground notification uses the "message" channel that the start creates.
        assertEquals("message", shadowOf(host.service).getLastForegroundNotification().getChannelId());
        // A second press while searching cancels. The wait needs both foreground stopped and state
        // back to 0.
        fab.performClick();
        AppHost.idleUntil(() -> shadowOf(host.service).isForegroundStopped() && host.service.getSearchState() == 0);
        assertEquals(R.drawable.ic_fab_search, shadowOf(fab.getDrawable()).getCreatedFromResId());
        // A cancelled search thread may still be decoding; joining it keeps its late results out
        // of the checks below.
        AppHost.awaitSearchers();
        AppHost.idle();

        // The service's own start intent runs a whole search: no two photos are alike.
        RecyclerView groups = activity.findViewById(R.id.recycler_view);
        // Hidden by hand, so that seeing it VISIBLE again proves an empty result shows the empty
        // view.
        activity.findViewById(R.id.nested_scroll_view).setVisibility(View.INVISIBLE);
        // The service is started through its own intent, with no click on the screen.
        host.service.onStartCommand(new Intent("ACTION_START"), 0, 1);
        AppHost.idleUntil(() -> ((ResultVerticalAdapter) groups.getAdapter()).getGroups() != null);
        assertEquals(0, groups.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nested_scroll_view).getVisibility());

        // Its stop intent reaches the screen as a cancel, and a start while it runs adds no search.
        ArrayList<ArrayList<MediaStoreData>> shown = ((ResultVerticalAdapter) groups.getAdapter()).getGroups();
        // startIds 2 and 3: the second start arrives while the first search runs, and the stop
        // follows at once.
        host.service.onStartCommand(new Intent("ACTION_START"), 0, 2);
        host.service.onStartCommand(new Intent("ACTION_START"), 0, 3);
        host.service.onStartCommand(new Intent("ACTION_STOP"), 0, 4);
        // The stop icon is set by hand, so its return to the search icon shows the stop reached
        // the screen.
        fab.setImageResource(R.drawable.ic_fab_stop);
        AppHost.idleUntil(() -> host.service.getSearchState() == 0);
        assertEquals(R.drawable.ic_fab_search, shadowOf(fab.getDrawable()).getCreatedFromResId());
        AppHost.awaitSearchers();
        AppHost.idle();
        // Same list object: the cancelled search handed the adapter no new groups.
        assertSame(shown, ((ResultVerticalAdapter) groups.getAdapter()).getGroups());
    }

    @Test
    public void galleryShowsAGroupsPhotos() throws Exception {
        File[] photos = host.photos();
        MainActivity activity = host.loaded();
        // The second thumbnail of the only group opens the gallery for result.
        AppHost.row(host.search(activity), 0).getChildAt(1).performClick();
        // A GIF, which Glide would decode as an animation, is shown as a still picture.
        for (File photo : photos) {
            // The files are overwritten only after the search, so the gallery, not the search,
            // decodes the GIF bytes.
            Files.write(photo.toPath(), ONE_PIXEL_GIF);
        }
        // Parcelling rebuilds the extras as the receiving activity would get them, so extras that
        // do not survive a parcel fail here.
        Intent intent = AppHost.delivered(shadowOf(activity).getNextStartedActivityForResult().intent);
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        TextView title = gallery.findViewById(R.id.tv_title);
        // The title is the 1-based page over the group size: two photos give "1 / 2", and page
        // index 1 gives "2 / 2".
        assertEquals("1 / 2", title.getText().toString());
        ViewPager pager = gallery.findViewById(R.id.view_pager);
        pager.setCurrentItem(1);
        assertEquals("2 / 2", title.getText().toString());
        SubsamplingScaleImageView image = pager.getChildAt(0).findViewById(R.id.subsampling_scale_imageview);
        // hasImage turning true shows the full-size view decoded the GIF.
        AppHost.idleUntil(image::hasImage);
        assertTrue(((RelativeLayout) gallery.findViewById(R.id.adview_rl_banner)).getChildAt(0) instanceof AdView);
        gallery.onBackPressed();
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void galleryDeletesPhotosAndHandsBackTheGroup() throws Exception {
        host.photos();
        MainActivity activity = host.loaded();
        RecyclerView groups = host.search(activity);
        AppHost.row(groups, 0).getChildAt(0).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent intent = AppHost.delivered(started.intent);
        // Extras are read from the unparcelled intent. Its first photo's row id must resolve in
        // MediaDatabase before the delete.
        ArrayList<MediaStoreData> group = started.intent.getParcelableArrayListExtra("KEYS_INTENT_PARCELABLE");
        assertNotNull(MediaDatabase.getInstance().getMediaDataById(group.get(0).getRowId()));
        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class, intent).setup();
        GalleryActivity gallery = controller.get();
        TextView title = gallery.findViewById(R.id.tv_title);
        ViewPager pager = gallery.findViewById(R.id.view_pager);
        // Kept to check later that the deleted photo's page was taken out of the pager.
        View firstPage = pager.getChildAt(0);

        // The user swipes on while the first photo is being deleted: that photo's page goes. The
        // dialog's answer is given directly, so the swipe comes before the delete's result.
        gallery.findViewById(R.id.ibtn_delete).performClick();
        AppHost.idle();
        DialogMessage ask = (DialogMessage) gallery.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_DELETE_FILE");
        // Answering the fragment directly, with no idle in between, puts the swipe to page 1 ahead
        // of the delete's posted result.
        ask.onClick(ask.getDialog(), DialogInterface.BUTTON_POSITIVE);
        pager.setCurrentItem(1);
        // Once the deletion is applied the group has one photo left, so the title becomes "1 / 1".
        AppHost.idleUntil(() -> "1 / 1".equals(title.getText().toString()));
        assertNull(firstPage.getParent());
        assertFalse(new File(group.get(0).getFilePath()).exists());
        // The delete removes both the file and its database row.
        assertNull(MediaDatabase.getInstance().getMediaDataById(group.get(0).getRowId()));

        gallery.findViewById(R.id.ibtn_delete).performClick();
        AppHost.idle();
        click(DialogInterface.BUTTON_POSITIVE);
        // Deleting the last photo of the group finishes the gallery.
        AppHost.idleUntil(gallery::isFinishing);
        assertFalse(new File(group.get(1).getFilePath()).exists());
        // The gallery's result is parcelled and handed to the main screen as RESULT_OK, as the
        // system would do.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                AppHost.delivered(shadowOf(gallery).getResultIntent()));
        // Advances the looper's clock by 300 ms, so work posted with a delay runs, not only work
        // that is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Both photos are gone, so the group, and with it the list, is empty.
        assertEquals(0, groups.getAdapter().getItemCount());
    }

    @Test
    public void selectionModeDeletesCheckedPhotos() throws Exception {
        host.photos();
        MainActivity activity = host.loaded();
        // Without a search there is nothing to select; the menu item only shows a toast.
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        assertEquals(host.app.getString(R.string.toast_no_similar_photos_found), ShadowToast.getTextOfLatestToast());
        RecyclerView groups = host.search(activity);
        ResultVerticalAdapter adapter = (ResultVerticalAdapter) groups.getAdapter();
        MediaStoreData kept = adapter.getPhoto(0, 0);
        MediaStoreData gone = adapter.getPhoto(0, 1);
        // The delete menu item enters check mode, which shows the bottom buttons.
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        AppHost.idle();
        View buttons = activity.findViewById(R.id.linear_buttons);
        assertEquals(View.VISIBLE, buttons.getVisibility());
        // Deleting with nothing checked only shows a toast.
        activity.findViewById(R.id.button_delete).performClick();
        assertEquals(host.app.getString(R.string.toast_no_photos_selected), ShadowToast.getTextOfLatestToast());

        // In this two-photo group the group's box checks the second photo and leaves the first
        // unchecked.
        CheckBox box = groups.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_checkbox);
        box.performClick();
        AppHost.idle();
        assertFalse(adapter.isItemChecked(0, 0));
        assertTrue(adapter.isItemChecked(0, 1));
        TextView title = activity.findViewById(R.id.action_bar_title);
        // The title shows the formatted total size of the checked photos, here the one checked
        // file.
        assertEquals(String.format(host.app.getString(R.string.format_selected_photos),
                Logger.format(new File(gone.getFilePath()).length())), title.getText().toString());
        // A thumbnail click in check mode toggles that photo: on here, off again below.
        AppHost.row(groups, 0).getChildAt(0).performClick();
        AppHost.idle();
        assertTrue(adapter.isItemChecked(0, 0));
        AppHost.row(groups, 0).getChildAt(0).performClick();
        AppHost.idle();
        // The first press of the close button unchecks all and resets the title; the second press
        // checks the second photo again.
        activity.findViewById(R.id.action_mode_close_button).performClick();
        assertFalse(adapter.isItemChecked(0, 1));
        assertEquals(host.app.getString(R.string.title_actionmode_delete), title.getText().toString());
        activity.findViewById(R.id.action_mode_close_button).performClick();
        assertTrue(adapter.isItemChecked(0, 1));

        activity.findViewById(R.id.button_delete).performClick();
        AppHost.idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        // Back does not dismiss the delete confirmation; only its buttons do.
        ask.onBackPressed();
        assertTrue(ask.isShowing());
        click(DialogInterface.BUTTON_POSITIVE);
        // The buttons are hidden when the delete has finished and check mode has ended.
        AppHost.idleUntil(() -> buttons.getVisibility() == View.GONE);
        assertFalse(new File(gone.getFilePath()).exists());
        assertTrue(new File(kept.getFilePath()).exists());
        // The kept photo stays, so the group shrinks to one.
        assertEquals(1, adapter.getGroup(0).size());
        assertFalse(adapter.getCheckMode());

        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        AppHost.idle();
        // menu_cancel leaves check mode without deleting.
        activity.findViewById(R.id.menu_cancel).performClick();
        AppHost.idle();
        assertFalse(adapter.getCheckMode());
    }

    /**
     * Robolectric records the started intent instead of launching it, so the settings screen is
     * built from that intent.
     */
    private SettingActivity openSettings(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    /**
     * Advances the clock 500 ms so delayed work runs before the latest dialog is searched for its
     * seek bar.
     */
    private SeekBar openSimilarity(SettingActivity settings) {
        settings.findViewById(R.id.ll_similarity).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return ShadowDialog.getLatestDialog().findViewById(R.id.seekbar);
    }

    @Test
    public void settingsStoreTheSimilarity() {
        SettingActivity settings = openSettings(host.loaded());
        TextView similarity = settings.findViewById(R.id.tv_similarity_value);
        // The shown value is 90 plus the stored step: step 5 shows "95 %", and step 8 below shows
        // "98 %".
        assertEquals("95 %", similarity.getText().toString());
        assertEquals("1.0.0", ((TextView) settings.findViewById(R.id.tv_version)).getText().toString());

        SeekBar seekBar = openSimilarity(settings);
        assertEquals(10, seekBar.getMax());
        assertEquals(5, seekBar.getProgress());
        seekBar.setProgress(8);
        // Moving the bar stores the step at once, before any button is pressed.
        assertEquals(8, Prefs.getThreshold(host.app));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("98 %", similarity.getText().toString());

        openSimilarity(settings).setProgress(1);
        assertEquals(1, Prefs.getThreshold(host.app));
        // Negative puts back 8, the value held when the dialog opened, and the text stays "98 %".
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(8, Prefs.getThreshold(host.app));
        assertEquals("98 %", similarity.getText().toString());

        // Home in the action bar finishes the screen.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void sdcardAccessIsGrantedAndReleased() {
        SettingActivity settings = openSettings(host.loaded());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ll_sdcard).getVisibility());
        SwitchCompat sdcard = settings.findViewById(R.id.sc_sdcard_permission);
        TextView name = settings.findViewById(R.id.tv_sdcard_value);
        // The switch asks first; the positive answer opens the system folder picker.
        sdcard.performClick();
        AppHost.idle();
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // A tree uri for the root of volume ABCD-1234, where %3A is the percent-encoded ':'.
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/ABCD-1234%3A");
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(host.app.getString(R.string.toast_success_granted_permisson), ShadowToast.getTextOfLatestToast());
        assertTrue(Prefs.isSdcardEnabled(host.app));
        assertEquals(tree.toString(), Prefs.getSdcardRootUri(host.app));
        // The shown name is the volume id taken from the granted tree.
        assertEquals("ABCD-1234", name.getText().toString());
        assertEquals(1, host.app.getContentResolver().getPersistedUriPermissions().size());

        // A second click releases the grant: the pref is cleared, the uri stored as "", the name
        // reset and the persisted permission dropped.
        sdcard.performClick();
        assertEquals(host.app.getString(R.string.toast_success_release_permisson), ShadowToast.getTextOfLatestToast());
        assertFalse(Prefs.isSdcardEnabled(host.app));
        assertEquals("", Prefs.getSdcardRootUri(host.app));
        assertEquals(host.app.getString(R.string.dialog_desc_sdcard), name.getText().toString());
        assertEquals(0, host.app.getContentResolver().getPersistedUriPermissions().size());
    }

    @Test
    public void sdcardGuideAtStartGrantsTheTreeThatDeletesOnTheCard() throws Exception {
        // The card folder sits beside internal storage and is named after the volume's uuid. It is
        // cleared, because AppHost resets only DCIM.
        File card = new File(host.sdcard.getParentFile(), "ABCD-1234");
        AppHost.deleteTree(card);
        StorageManager storage = host.app.getSystemService(StorageManager.class);
        // A primary volume and a removable, mounted one with an fsUuid, so the app finds an SD
        // card at start.
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary", host.sdcard, "Internal",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("ABCD-1234", card, "SD card",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(false).setIsRemovable(true)
                .setFsUuid("ABCD-1234").build());
        // Near-identical pictures, one on each volume, so they form one group across the two
        // storages.
        AppHost.photo(host.dcim, "a.png", 2000L, false, 0);
        File onCard = AppHost.photo(new File(card, "DCIM"), "b.png", 1000L, false, 3);

        // With no folder picker on the device, the guide's button leads on to loading.
        shadowOf(host.app).checkActivities(true);
        // A later start has its permissions, so the first dialog is the SD card guide, not the
        // rights dialog.
        MainActivity noPicker = host.launch(true);
        click(DialogInterface.BUTTON_POSITIVE);
        AppHost.idleUntil(noPicker.findViewById(R.id.floating_action_button)::isEnabled);
        // Off again, so the picker intent of the next start is recorded.
        shadowOf(host.app).checkActivities(false);

        MainActivity activity = host.launch(true);
        Dialog guide = ShadowDialog.getLatestDialog();
        // Back does not close the guide.
        guide.onBackPressed();
        assertTrue(guide.isShowing());
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Returning the card's tree enables the card and lets loading go on, and the guide is
        // closed.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/ABCD-1234%3A")));
        assertTrue(Prefs.isSdcardEnabled(host.app));
        AppHost.idleUntil(activity.findViewById(R.id.floating_action_button)::isEnabled);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        AppHost.row(host.search(activity), 0).getChildAt(0).performClick();
        Intent intent = AppHost.delivered(shadowOf(activity).getNextStartedActivityForResult().intent);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        ((ViewPager) gallery.findViewById(R.id.view_pager)).setCurrentItem(1);
        gallery.findViewById(R.id.ibtn_delete).performClick();
        AppHost.idle();
        click(DialogInterface.BUTTON_POSITIVE);
        AppHost.idleUntil(() -> "1 / 1".equals(((TextView) gallery.findViewById(R.id.tv_title)).getText().toString()));
        // The photo on the card is gone, so deleting from the gallery reached the removable
        // volume.
        assertFalse(onCard.exists());
    }

    @Test
    public void backTwiceLeaves() throws Exception {
        host.photos();
        MainActivity activity = host.loaded();
        ResultVerticalAdapter adapter = (ResultVerticalAdapter) host.search(activity).getAdapter();
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        AppHost.idle();
        // In check mode, back leaves check mode and hides the buttons without finishing.
        activity.onBackPressed();
        AppHost.idle();
        assertFalse(adapter.getCheckMode());
        assertEquals(View.GONE, activity.findViewById(R.id.linear_buttons).getVisibility());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // The first back outside check mode only warns with a toast; the next one finishes.
        assertEquals(host.app.getString(R.string.message_backpressed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screensShareToolbarTintedMenuAndBanner() {
        MainActivity activity = host.loaded();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The settings icon must come out tinted: green near 0xFA and blue near 0xF0, within 2
        // either way.
        int color = iconColor(toolbar.getMenu().findItem(R.id.menu_settings).getIcon());
        assertEquals(0xFA, Color.green(color), 2);
        assertEquals(0xF0, Color.blue(color), 2);
        RelativeLayout banner = activity.findViewById(R.id.adview_rl_banner);
        AdView ad = (AdView) banner.getChildAt(0);
        // A one-slot array, because the anonymous listener cannot assign to a local variable.
        boolean[] loaded = {false};
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                loaded[0] = true;
            }
        });
        // An equal configuration is applied; the listener set on the existing AdView must then
        // fire.
        host.main.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        assertTrue(loaded[0]);
        // Pausing and resuming must not add a second banner.
        host.main.pause().resume();
        assertEquals(1, banner.getChildCount());

        SettingActivity settings = openSettings(activity);
        assertNotNull(settings.getSupportActionBar());
        assertTrue(((RelativeLayout) settings.findViewById(R.id.adview_rl_banner)).getChildAt(0) instanceof AdView);
        // Destroying the main screen takes its ad view out of the banner.
        host.main.pause().stop().destroy();
        assertEquals(0, banner.getChildCount());
    }

    /** The colour of the most opaque pixel the icon draws. */
    private static int iconColor(Drawable icon) {
        // Drawn at the icon's own size, so its tint is applied as on screen.
        Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        icon.draw(new Canvas(bitmap));
        // Starts at 0, which has alpha 0, so a fully transparent icon yields 0.
        int color = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Strict greater-than keeps the first pixel found at the highest alpha, scanning
                // column by column.
                if (Color.alpha(bitmap.getPixel(x, y)) > Color.alpha(color)) {
                    color = bitmap.getPixel(x, y);
                }
            }
        }
        return color;
    }
}
