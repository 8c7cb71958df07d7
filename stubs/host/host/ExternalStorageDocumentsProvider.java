/*
 * Stand-in for the device's external storage documents provider (authority
 * "com.android.externalstorage.documents"), which Robolectric does not have. Document ids are
 * "<volume uuid>:<path in the volume>" as on a device. It serves what the app asks of it:
 * deleting a document inside a granted tree removes that file from the mounted storage volume.
 * Register it with ExternalStorageDocumentsProvider.register().
 */
package host;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

public class ExternalStorageDocumentsProvider extends DocumentsProvider {

    public static void register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.externalstorage.documents";
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(ExternalStorageDocumentsProvider.class).create(info);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        int colon = documentId.indexOf(':');
        String uuid = documentId.substring(0, colon);
        for (StorageVolume volume : getContext().getSystemService(StorageManager.class).getStorageVolumes()) {
            if (uuid.equals(volume.getUuid())
                    && new File(volume.getDirectory(), documentId.substring(colon + 1)).delete()) {
                return;
            }
        }
        throw new FileNotFoundException(documentId);
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        throw new UnsupportedOperationException("queryRoots");
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        throw new UnsupportedOperationException("queryDocument");
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        throw new UnsupportedOperationException("queryChildDocuments");
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) {
        throw new UnsupportedOperationException("openDocument");
    }
}
