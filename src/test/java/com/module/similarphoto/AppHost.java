package com.module.similarphoto;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bumptech.glide.Glide;
import com.module.similarphoto.activity.MainActivity;
import com.module.similarphoto.adapter.ResultVerticalAdapter;
import com.module.similarphoto.c.Prefs;
import com.module.similarphoto.c.StorageConstants;
import com.module.similarphoto.g.PhotoSearcher;
import com.module.similarphoto.service.SearchService;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.function.BooleanSupplier;

import host.ExternalStorageDocumentsProvider;
import host.MediaStoreProvider;

/**
 * The host's part for the tests, as the start does it: photos in external storage served through
 * the MediaStore stand-in, SearchService's binder for bindService, permissions, and the launcher.
 * StorageConstants keeps the first external storage path of the process, so every test uses it.
 */
final class AppHost extends ExternalResource {
    Application app;
    File sdcard;
    File dcim;
    SearchService service;
    ActivityController<MainActivity> main;

    @Override
    protected void before() {
        app = RuntimeEnvironment.getApplication();
        sdcard = new File(StorageConstants.EXTERNAL_STORAGE_PATH);
        dcim = new File(sdcard, "DCIM");
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        deleteTree(dcim);
        dcim.mkdirs();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ExternalStorageDocumentsProvider.register();
        service = Robolectric.buildService(SearchService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SearchService.class), service.onBind(null));
    }

    /** Ends what the test left running: a search and Glide's loads, whose threads outlive the test. */
    @Override
    protected void after() {
        service.stopSearch();
        awaitSearchers();
        Glide.tearDown();
    }

    /** Waits for the search threads to end: a cancel takes effect only after the current decode. */
    static void awaitSearchers() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().startsWith(PhotoSearcher.class.getName())) {
                    try {
                        thread.join(20000L);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                    break;
                }
            }
        }
    }

    /** Two near-identical pictures (a, b) and one different one (c), c newest. */
    File[] photos() throws IOException {
        return new File[]{
                photo(dcim, "a.png", 1000L, false, 0),
                photo(dcim, "b.png", 2000L, false, 3),
                photo(dcim, "c.png", 3000L, true, 0)};
    }

    /** A grey gradient, left to right (or top to bottom when turned), lighter by shade. */
    static File photo(File dir, String name, long modified, boolean turned, int shade) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                int grey = (turned ? y : x) * 3 + shade;
                bitmap.setPixel(x, y, Color.rgb(grey, grey, grey));
            }
        }
        File file = write(bitmap, dir, name);
        file.setLastModified(modified * 1000L);
        return file;
    }

    private static File write(Bitmap bitmap, File dir, String name) throws IOException {
        File file = new File(dir, name);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A picture of 8x8 blocks of random greys. */
    static File noise(File dir, String name, Random random) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        for (int block = 0; block < 64; block++) {
            int grey = random.nextInt(256);
            for (int x = 0; x < 8; x++) {
                for (int y = 0; y < 8; y++) {
                    bitmap.setPixel(block % 8 * 8 + x, block / 8 * 8 + y, Color.rgb(grey, grey, grey));
                }
            }
        }
        return write(bitmap, dir, name);
    }

    /** Starts the app from the launcher; a later start has seen the rights and holds the permissions. */
    MainActivity launch(boolean later) {
        if (later) {
            Prefs.setShowAccessRights(app, true);
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        idle();
        return main.get();
    }

    /** A later start that has loaded the photos (the search button is enabled). */
    MainActivity loaded() {
        MainActivity activity = launch(true);
        View fab = activity.findViewById(R.id.floating_action_button);
        idleUntil(fab::isEnabled);
        return activity;
    }

    /** Starts a search with the search button and waits for its groups. */
    RecyclerView search(MainActivity activity) {
        activity.findViewById(R.id.floating_action_button).performClick();
        RecyclerView groups = activity.findViewById(R.id.recycler_view);
        idleUntil(() -> ((ResultVerticalAdapter) groups.getAdapter()).getGroups() != null);
        return groups;
    }

    /** The thumbnails of a group's row. */
    static RecyclerView row(RecyclerView groups, int group) {
        return groups.findViewHolderForAdapterPosition(group).itemView.findViewById(R.id.item_recyclerview);
    }

    /** The intent as another activity receives it: the system hands it over as a parcel. */
    static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000L;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
