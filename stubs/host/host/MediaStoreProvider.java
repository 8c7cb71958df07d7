/*
 * Stand-in for the device's MediaStore provider, which Robolectric does not have. It serves the
 * image table (MediaStore.Images.Media.EXTERNAL_CONTENT_URI, authority "media") with rows computed
 * from the real image files under the primary external storage and every other mounted storage
 * volume: id, path, dates, MIME type, orientation 0 and size. Ids are never reused in the
 * process, as on a device. Deleting a row by id removes its file and notifies observers.
 * Register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore.Images.Media;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStoreProvider extends ContentProvider {
    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    private final Map<String, Long> ids = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Selection and its arguments are ignored and every image file is returned, unlike MediaStore,
     * which filters rows by them; a null projection fails here, where MediaStore returns all
     * columns.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        List<File> files = new ArrayList<>();
        for (File root : roots()) {
            collect(root, files);
        }
        if (sortOrder != null) {
            String[] order = sortOrder.trim().split("\\s+");
            Comparator<File> comparator = Comparator.comparingLong(f -> (Long) value(f, order[0]));
            files.sort(order.length > 1 && order[1].equalsIgnoreCase("DESC") ? comparator.reversed() : comparator);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (File file : files) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = value(file, projection[i]);
            }
            cursor.addRow(row);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        long id = ContentUris.parseId(uri);
        for (Map.Entry<String, Long> entry : ids.entrySet()) {
            if (entry.getValue() == id) {
                ids.remove(entry.getKey());
                boolean deleted = new File(entry.getKey()).delete();
                getContext().getContentResolver().notifyChange(Media.EXTERNAL_CONTENT_URI, null);
                return deleted ? 1 : 0;
            }
        }
        return 0;
    }

    /**
     * Returns null, unlike MediaStore, which gives a MIME type for its image URIs.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Insert and update throw here, while MediaStore supports both.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("insert");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update");
    }

    private List<File> roots() {
        List<File> roots = new ArrayList<>();
        roots.add(Environment.getExternalStorageDirectory());
        StorageManager storage = (StorageManager) getContext().getSystemService(Context.STORAGE_SERVICE);
        for (StorageVolume volume : storage.getStorageVolumes()) {
            if (Environment.MEDIA_MOUNTED.equals(volume.getState()) && !volume.isPrimary()) {
                roots.add(volume.getDirectory());
            }
        }
        return roots;
    }

    private void collect(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, files);
            } else if (mimeType(child) != null) {
                files.add(child);
            }
        }
    }

    private Object value(File file, String column) {
        switch (column) {
            case Media._ID:
                Long id = ids.get(file.getAbsolutePath());
                if (id == null) {
                    id = NEXT_ID.getAndIncrement();
                    ids.put(file.getAbsolutePath(), id);
                }
                return id;
            case Media.DATA:
                return file.getAbsolutePath();
            case Media.DATE_TAKEN:
                return file.lastModified();
            case Media.DATE_MODIFIED:
            case Media.DATE_ADDED:
                return file.lastModified() / 1000L;
            case Media.MIME_TYPE:
                return mimeType(file);
            // Always 0 here, while MediaStore reports each image's stored orientation.
            case Media.ORIENTATION:
                return 0;
            case Media.SIZE:
                return file.length();
            default:
                return null;
        }
    }

    private static String mimeType(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".gif")) {
            return "image/gif";
        } else if (name.endsWith(".webp")) {
            return "image/webp";
        }
        return null;
    }
}
