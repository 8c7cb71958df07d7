/*
 * Loads every image under the external MediaStore images URI on a background thread and returns
 * those whose files still exist, newest date taken first; when the SD card pref is off, paths
 * outside the external storage path are dropped too. The loader lifecycle drives it:
 * onStartLoading forces a load when cachedImages is null or content changed, loadInBackground
 * calls loadImages, and deliverResult forwards results only while started and not reset. A content
 * observer on the images URI is registered on start and removed on reset or abandon.
 */
package com.module.similarphoto.f;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;

import com.module.similarphoto.c.Prefs;
import com.module.similarphoto.c.StorageConstants;
import com.module.similarphoto.data.MediaStoreData;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MediaStoreImageLoader extends AsyncTaskLoader<ArrayList<MediaStoreData>> {

    private Context context;
    private ArrayList<MediaStoreData> cachedImages;
    /**
     * Keeps registerObserver and unregisterObserver idempotent, since onStartLoading runs on every
     * start and unregistering happens from both onReset and onAbandon.
     */
    private boolean observerRegistered = false;
    private final ForceLoadContentObserver contentObserver = new ForceLoadContentObserver();

    /**
     * queryMedia looks up every name here, all but the MIME type through getColumnIndexOrThrow, so
     * dropping one makes the query throw IllegalArgumentException.
     */
    private static final String[] IMAGE_PROJECTION = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.ORIENTATION,
            MediaStore.Images.Media.SIZE
    };

    private static final String[] IMAGE_PROJECTION_NO_ORIENTATION = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.MIME_TYPE,
            "0 AS " + MediaStore.Images.Media.ORIENTATION,
            MediaStore.Images.Media.SIZE
    };

    /**
     * Constructor
     *
     * Initialize the loader on a specific context
     */
    public MediaStoreImageLoader(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void deliverResult(ArrayList<MediaStoreData> images) {

        // A result that finishes after a reset is dropped instead of delivered.
        if (isReset()) {
            return;
        }

        if (isStarted()) {
            super.deliverResult(images);
        }
    }

    /**
     * Queries the images and returns them sorted
     */
    @Override
    public ArrayList<MediaStoreData> loadInBackground() {
        return loadImages();
    }

    @Override
    protected void onStartLoading() {

        if (cachedImages != null) {
            deliverResult(cachedImages);
        }

        // takeContentChanged also clears the flag the observer set while the loader was stopped,
        // so a change seen during a stop causes one reload here.
        if (takeContentChanged() || cachedImages == null) {
            forceLoad();
        }

        registerObserver();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {

        super.onReset();

        onStopLoading();
        // Cleared after onStopLoading() so that the next onStartLoading() call finds no cache and
        // starts a fresh load.
        cachedImages = null;
        unregisterObserver();
    }

    @Override
    protected void onAbandon() {
        super.onAbandon();
        unregisterObserver();
    }

    public ArrayList<MediaStoreData> loadImages() {

        // Runs the query synchronously on the calling thread; loadInBackground is the path that
        // keeps it off the main thread.
        ArrayList<MediaStoreData> images = queryImages();

        // Sort the images by date taken in descending order
        Collections.sort(images, new Comparator<MediaStoreData>() {
            @Override
            public int compare(MediaStoreData lhs, MediaStoreData rhs) {
                return compareDateTaken(lhs, rhs);
            }

            private int compareDateTaken(MediaStoreData lhs, MediaStoreData rhs) {
                // Comparing rhs to lhs reverses the natural order: with lhs 200 and rhs 100 it
                // returns 100 compared to 200, a negative, so 200 stays ahead. Ties keep query
                // order because Collections.sort is stable.
                return Long.valueOf(rhs.dateTaken).compareTo(lhs.dateTaken);
            }
        });

        return images;
    }

    private ArrayList<MediaStoreData> queryImages() {
        return queryMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION,
                MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.SIZE, MediaStoreData.MediaType.IMAGE);
    }

    private ArrayList<MediaStoreData> queryMedia(Uri uri, String[] projection, String sort_column, String id, String data,
                                                 String date_taken, String date_modified, String mime_type,
                                                 String orientation, String size, MediaStoreData.MediaType type) {
        ArrayList<MediaStoreData> data_list = new ArrayList<>();
        // A null selection returns every row; the ORDER BY becomes the sort column followed by
        // DESC, which loadImages then repeats in memory.
        Cursor cursor = getContext().getContentResolver().query(uri, projection, null, null, sort_column + " DESC");

        // ContentResolver.query may return null, for example when the provider is unavailable; an
        // empty list is returned instead.
        if (cursor == null) {
            return data_list;
        }

        try {
            int idColumn = cursor.getColumnIndexOrThrow(id);
            int bucketColumn = cursor.getColumnIndexOrThrow(data);
            int dateColumn = cursor.getColumnIndexOrThrow(date_taken);
            int dateModifiedColumn = cursor.getColumnIndexOrThrow(date_modified);
            int mimeTypeColumn = cursor.getColumnIndex(mime_type);
            int orientationColumn = cursor.getColumnIndexOrThrow(orientation);
            int size_column = cursor.getColumnIndexOrThrow(size);

            while (cursor.moveToNext()) {
                long imageId = cursor.getLong(idColumn);
                String bucket = cursor.getString(bucketColumn);
                long dateTaken = cursor.getLong(dateColumn);
                String mimeType = cursor.getString(mimeTypeColumn);
                long dateModified = cursor.getLong(dateModifiedColumn);
                int orientations = cursor.getInt(orientationColumn);
                long image_size = cursor.getLong(size_column);
                MediaStoreData newData;


                // With the SD card pref off, any path not starting with the external storage path
                // is skipped.
                if (!Prefs.isSdcardEnabled(context) && !bucket.startsWith(StorageConstants.EXTERNAL_STORAGE_PATH)) {
                    continue;
                } else if (!new File(bucket).exists()) {
                    // Rows whose file is gone from disk are skipped, as MediaStore can still list
                    // a file that was removed.
                    continue;
                } else {
                    // The content URI appends the row id to the queried URI, so id 42 gives the
                    // images URI followed by /42.
                    newData = new MediaStoreData(imageId, bucket,
                            Uri.withAppendedPath(uri, Long.toString(imageId)),
                            mimeType, dateTaken, dateModified, orientations,
                            image_size, type);
                    data_list.add(newData);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return data_list;
    }

    /**
     * Handle updates to the data
     */
    private void registerObserver() {
        if (!observerRegistered) {
            // With notifyForDescendants false, only notifications sent on this exact URI reach the
            // observer, not ones sent only for a descendant URI such as a single image's.
            getContext().getContentResolver().registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, contentObserver);
            observerRegistered = true;
        }
    }

    /**
     * Handle the deregistering of data
     */
    private void unregisterObserver() {
        if (observerRegistered) {
            observerRegistered = false;
            getContext().getContentResolver().unregisterContentObserver(contentObserver);
        }
    }

}
