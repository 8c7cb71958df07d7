/*
 * Robolectric tests that fix the module's rules by calling its public classes and asserting what
 * comes back, with each test running under the AppHost rule, which supplies the application and
 * the storage folders. Several tests write to the MediaDatabase singleton. For that reason photo()
 * gives every photo a row id from one process-wide counter, and no two photos share one. Work done
 * asynchronously is awaited with AppHost.idleUntil before anything is asserted.
 */
package com.module.similarphoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Parcel;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.MediaStore;

import com.module.similarphoto.adapter.ResultVerticalAdapter;
import com.module.similarphoto.b.DeleteMediaTask;
import com.module.similarphoto.c.Prefs;
import com.module.similarphoto.d.MediaDatabase;
import com.module.similarphoto.data.MediaStoreData;
import com.module.similarphoto.e.SearchListener;
import com.module.similarphoto.f.MediaStoreImageLoader;
import com.module.similarphoto.g.Logger;
import com.module.similarphoto.g.PhotoSearcher;
import com.module.similarphoto.g.SdcardUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;

import host.MediaStoreProvider;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /** Row ids that no other test has used in this process. */
    private static final AtomicLong ROW_IDS = new AtomicLong(1_000_000L);
    @Rule
    public final AppHost host = new AppHost();

    private static MediaStoreData photo(String path, long size) {
        // A fresh id per call keeps rows from different tests apart in the shared database and
        // gives each photo a content URI ending in its own id; path and size are the caller's, and
        // the type is always a PNG image.
        long id = ROW_IDS.getAndIncrement();
        return new MediaStoreData(id, path, Uri.parse("content://media/external/images/media/" + id),
                "image/png", 0L, 0L, 0, size, MediaStoreData.MediaType.IMAGE);
    }

    /**
     * Zeros, then ones, then zeros: bits(62, 2, 0) is 62 zeros followed by "11", 64 characters,
     * the length of the hash computeHash gives for 8x8 pixels below.
     */
    private static String bits(int zeros, int ones, int zerosAfter) {
        return String.join("", Collections.nCopies(zeros, "0")) + String.join("", Collections.nCopies(ones, "1"))
                + String.join("", Collections.nCopies(zerosAfter, "0"));
    }

    /** The flag a photo carries, read back through its parcel as the gallery receives it. */
    private static int flags(MediaStoreData data) {
        // The nine reads skip, in writeToParcel's order, the fields written before the flag (a
        // long, three strings, two longs, an int, a long, a string), so any change to that layout
        // must be mirrored here.
        Parcel parcel = Parcel.obtain();
        data.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is rewound before reading.
        parcel.setDataPosition(0);
        parcel.readLong();
        parcel.readString();
        parcel.readString();
        parcel.readString();
        parcel.readLong();
        parcel.readLong();
        parcel.readInt();
        parcel.readLong();
        parcel.readString();
        int flags = parcel.readInt();
        parcel.recycle();
        return flags;
    }

    @Test
    public void searchGroupsSortedNeighboursAtOrAboveThreshold() {
        MediaStoreData a = photo("/a", 1), b = photo("/b", 1), c = photo("/c", 1), d = photo("/d", 1), e = photo("/e", 1);
        String[] notes = {bits(64, 0, 0), bits(62, 2, 0), bits(40, 24, 0), bits(40, 23, 1), bits(0, 64, 0)};
        // The photos reach the searcher unsorted, so the expected groups show its own ordering: by
        // note the hashes run a, b, d, c, e, with d ahead of c because its last bit is 0 where c's
        // is 1.
        MediaStoreData[] photos = {e, c, a, d, b};
        MediaStoreData[] byNote = {a, b, c, d, e};
        // Each hash is stored under the photo's row id and then cleared on the object, so the
        // searcher can group only by reading hashes back from the database; the check on b's note
        // shows it writes them back into the photos.
        for (int i = 0; i < 5; i++) {
            byNote[i].setNote(notes[i]);
            MediaDatabase.getInstance().addMediaData(byNote[i]);
            byNote[i].setNote("");
        }
        ArrayList<ArrayList<ArrayList<MediaStoreData>>> result = new ArrayList<>();
        PhotoSearcher searcher = new PhotoSearcher(new ArrayList<>(Arrays.asList(photos)), new SearchListener() {
            public void onSearchStarted() { }
            public void onProgressChanged(float progress) { }
            public void onSearchError(String cause) { }
            public void onSearchResult(ArrayList<ArrayList<MediaStoreData>> groups) {
                result.add(groups);
            }
            public void onSearchStopped() { }
            public void onSearchCancelled() { }
            public void onSearchComplete() { }
        });
        // a-b 98 %, b-d 77 %, d-c 99 %, c-e 60 %: a run breaks where one pair falls below 98.
        searcher.startSearch(98);
        AppHost.idleUntil(() -> !result.isEmpty());
        // e's only neighbour, c, is under the threshold, so no group of one is reported; within a
        // group the photos keep their sorted order.
        assertEquals(Arrays.asList(Arrays.asList(a, b), Arrays.asList(d, c)), result.get(0));
        assertEquals(bits(62, 2, 0), b.getNote());
        // The first photo of a group carries flag 0, and each later one carries its similarity
        // percent to the photo before it: 98 for b after a, 99 for c after d, 0 for e in no group.
        assertEquals(0, flags(a));
        assertEquals(98, flags(b));
        assertEquals(0, flags(d));
        assertEquals(99, flags(c));
        assertEquals(0, flags(e));
    }

    @Test
    public void hashMarksPixelsAgainstTheMeanAndDistanceNeedsEqualLengths() {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                bitmap.setPixel(x, y, x < 4 ? Color.rgb(200, 10, 10) : Color.rgb(10, 200, 200));
            }
        }
        Bitmap grey = Logger.toGrayscale(bitmap);
        int pixel = grey.getPixel(0, 0);
        assertEquals(Color.red(pixel), Color.blue(pixel));
        assertEquals(Color.green(pixel), Color.blue(pixel));
        // Each colour half gives 32 pixels on one side of the mean, so the hash holds 32 zeros and
        // 32 ones, the zeros first in the order the hash scans.
        assertEquals(bits(32, 32, 0), Logger.computeHash(grey));

        assertEquals(0, Logger.hammingDistance("0101", "0101"));
        // "0101" and "1100" differ only at the first and last positions, giving 2; unequal lengths
        // give -1 rather than a count.
        assertEquals(2, Logger.hammingDistance("0101", "1100"));
        assertEquals(-1, Logger.hammingDistance("0101", "010"));
    }

    @Test
    public void databaseFindsHashesByRowIdAndUpdatesByPath() {
        MediaDatabase database = MediaDatabase.getInstance();
        MediaStoreData first = photo("/sdcard/same.png", 1);
        first.setNote("0011");
        database.addMediaData(first);
        assertEquals("0011", database.getMediaDataById(first.getRowId()).getNote());

        // A second photo at the same path replaces the first record instead of adding a row, so
        // the old row id finds nothing.
        MediaStoreData moved = photo("/sdcard/same.png", 1);
        moved.setNote("1100");
        database.addMediaData(moved);
        assertNull(database.getMediaDataById(first.getRowId()));
        assertEquals("1100", database.getMediaDataById(moved.getRowId()).getNote());

        database.deleteMediaDataBySelection(MediaDatabase.DB_RECORD_ROWID + " = " + moved.getRowId());
        assertNull(database.getMediaDataById(moved.getRowId()));
    }

    /** MediaStore rows can outlive their files: this one serves a row for a file that is gone. */
    public static class StaleRowProvider extends MediaStoreProvider {
        /**
         * Adds one row whose file does not exist and whose date taken is the largest long, so a
         * loader sorting by date without checking files would list it first; RowBuilder.add
         * ignores columns absent from the projection.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = (MatrixCursor) super.query(uri, projection, selection, args, sortOrder);
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add(MediaStore.Images.Media._ID, 999_999L);
            row.add(MediaStore.Images.Media.DATA, Environment.getExternalStorageDirectory() + "/DCIM/gone.png");
            row.add(MediaStore.Images.Media.DATE_TAKEN, Long.MAX_VALUE);
            return cursor;
        }
    }

    @Test
    public void loaderKeepsExistingPrimaryPhotosNewestFirst() throws Exception {
        Robolectric.setupContentProvider(StaleRowProvider.class, "media");
        // A mounted, removable, non-primary volume beside primary storage; deleteTree first clears
        // a card folder left by an earlier run.
        File card = new File(host.sdcard.getParentFile(), "CARD-0001");
        AppHost.deleteTree(card);
        StorageManager storage = host.app.getSystemService(StorageManager.class);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("CARD-0001", card, "SD card",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(false).setIsRemovable(true).build());
        File old = AppHost.photo(host.dcim, "old.png", 1000L, false, 0);
        File recent = AppHost.photo(host.dcim, "recent.png", 3000L, true, 0);
        File onCard = AppHost.photo(new File(card, "DCIM"), "card.png", 2000L, false, 9);

        MediaStoreImageLoader loader = new MediaStoreImageLoader(host.app);
        // With the SD card preference off, only primary-storage photos come back and the stale row
        // never does; the order follows the descending third arguments given to AppHost.photo.
        assertEquals(Arrays.asList(recent.getPath(), old.getPath()), paths(loader.loadImages()));
        Prefs.setSdcardEnabled(host.app, true);
        assertEquals(Arrays.asList(recent.getPath(), onCard.getPath(), old.getPath()), paths(loader.loadImages()));
    }

    private static ArrayList<String> paths(ArrayList<MediaStoreData> photos) {
        ArrayList<String> paths = new ArrayList<>();
        for (MediaStoreData photo : photos) {
            paths.add(photo.getFilePath());
        }
        return paths;
    }

    @Test
    public void deleteRemovesTheFileItselfWhenTheProviderRemovedNothing() throws Exception {
        // Three cases: a primary-storage file with a database record, a file outside every
        // registered volume, and a path whose file never existed.
        File unknown = AppHost.photo(host.dcim, "unknown.png", 1000L, false, 0);
        MediaStoreData inPrimary = photo(unknown.getPath(), unknown.length());
        inPrimary.setNote("01");
        MediaDatabase.getInstance().addMediaData(inPrimary);
        File elsewhere = AppHost.photo(new File(host.sdcard.getParentFile(), "CARD-0002"), "x.png", 1000L, false, 0);
        MediaStoreData outside = photo(elsewhere.getPath(), elsewhere.length());
        MediaStoreData gone = photo(new File(host.dcim, "gone.png").getPath(), 0L);

        // A one-element array lets the lambda store the counts; it stays null until the task
        // reports, which idleUntil waits for.
        int[][] counts = {null};
        new DeleteMediaTask(host.app, (success, failure, skipped) -> counts[0] = new int[]{success, failure, skipped})
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList<>(Arrays.asList(inPrimary, outside, gone)));
        AppHost.idleUntil(() -> counts[0] != null);
        // Success, failure and skipped each count one photo; the primary file is gone and its
        // database record is removed with it.
        assertArrayEquals(new int[]{1, 1, 1}, counts[0]);
        assertFalse(unknown.exists());
        assertNull(MediaDatabase.getInstance().getMediaDataById(inPrimary.getRowId()));
        // Outside primary storage only the SD card tree may delete, and none was granted.
        assertTrue(elsewhere.exists());
    }

    @Test
    public void checksNeverSetTheFirstPhotoOfAGroupExceptByTap() {
        ArrayList<ArrayList<MediaStoreData>> groups = new ArrayList<>();
        groups.add(new ArrayList<>(Arrays.asList(photo("/a", 1), photo("/b", 1), photo("/c", 1))));
        groups.add(new ArrayList<>(Collections.singletonList(photo("/d", 1))));
        ResultVerticalAdapter adapter = new ResultVerticalAdapter(host.app, groups, null);
        // A group of one counts as checked before anything is set.
        assertTrue(adapter.isGroupChecked(1));

        // Checking a group checks every photo but the first, and that is enough for the group and
        // the whole list to count as checked.
        adapter.setGroupChecked(0, true);
        assertFalse(adapter.isItemChecked(0, 0));
        assertTrue(adapter.isItemChecked(0, 1) && adapter.isItemChecked(0, 2));
        assertTrue(adapter.isGroupChecked(0));
        assertTrue(adapter.isAllChecked());

        // A tap can check the first photo, and unchecking all leaves that tapped mark in place.
        adapter.setItemChecked(0, 0, true);
        adapter.setAllChecked(false);
        assertTrue(adapter.isItemChecked(0, 0));
        assertFalse(adapter.isItemChecked(0, 1));
        assertFalse(adapter.isAllChecked());

        // Leaving check mode clears every mark, including the tapped first photo.
        adapter.setCheckMode(true);
        adapter.setCheckMode(false);
        assertFalse(adapter.isItemChecked(0, 0));

        // Emptying group 0 drops it, so the former group 1 moves to index 0 with its mark.
        adapter.setItemChecked(1, 0, true);
        adapter.setGroup(0, new ArrayList<>());
        assertEquals(1, adapter.getItemCount());
        assertTrue(adapter.isItemChecked(0, 0));
    }

    @Test
    public void sizesAreFormattedInBinaryUnits() {
        // Units step by 1024 and show two decimals with no space: 1023 stays in bytes, and 1536 /
        // 1024 gives 1.50KB.
        assertEquals("1023.00byte", Logger.format(1023L));
        assertEquals("1.50KB", Logger.format(1536L));
        assertEquals("5.00MB", Logger.format(5L * 1024 * 1024));
        assertEquals("3.00GB", Logger.format(3L * 1024 * 1024 * 1024));
    }

    @Test
    public void sdcardNameComesFromTheTreeUri() {
        // The document id ABCD-1234%3A decodes to "ABCD-1234:", and the part before the colon
        // becomes the display name.
        SdcardUtils.saveSdCardUri(host.app, Uri.parse("content://com.android.externalstorage.documents/tree/ABCD-1234%3A"));
        assertEquals("ABCD-1234", Prefs.getSdcardDisplayName(host.app));
        Prefs.setSdcardEnabled(host.app, true);
        // Clearing the URI also turns the SD card preference off and empties the name.
        SdcardUtils.clearSdCardUri(host.app);
        assertFalse(Prefs.isSdcardEnabled(host.app));
        assertEquals("", Prefs.getSdcardDisplayName(host.app));
    }
}
