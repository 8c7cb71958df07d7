/*
 * Helpers for a removable SD card: detect a mounted secondary volume through reflection on
 * StorageManager, keep the card's tree URI and display name in Prefs, and delete files through the
 * Storage Access Framework on Lollipop and later. deleteFile relies on saveSdCardUri having stored
 * both values: it turns a file path into a document under that tree by swapping known card folder
 * names for the stored name and keeping what follows it.
 */
package com.module.similarphoto.g;

import android.content.Context;
import android.net.Uri;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;

import com.module.similarphoto.c.Prefs;

import java.io.File;
import java.lang.reflect.Method;

public class SdcardUtils {

    /**
     * API 21 is where the tree document calls used by deleteFile became available.
     */
    public static boolean isLollipopOrHigher() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean hasSecondaryStorage(Context context) {
        String[] storagePaths = null;
        try {
            StorageManager sManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            // getVolumePaths is reached by reflection; any failure leaves storagePaths null, and
            // the method then returns false.
            Method getVolumePathsMethod = sManager.getClass().getMethod("getVolumePaths");
            storagePaths = (String[]) getVolumePathsMethod.invoke(sManager);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (storagePaths == null || storagePaths.length <= 0) {
            return false;
        }

        // The first path is taken as primary storage and skipped, and true returns at the first
        // later path that is mounted; for two paths only the second is checked.
        if (storagePaths.length >= 2) {
            for (int i = 1; i < storagePaths.length; i++) {
                if (isVolumeMounted(context, storagePaths[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isVolumeMounted(Context context, String volumePath) {
        if (volumePath == null) return false;

        StorageManager sManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            Method getVolumeState = sManager.getClass().getMethod("getVolumeState", new Class[]{String.class});
            String state = (String) getVolumeState.invoke(sManager, volumePath);
            // Only the exact state "mounted" counts, so a read-only mounted volume returns false.
            if ("mounted".equals(state)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Clear stored sdcard URI
     *
     * @param context requires an application context
     */
    public static void clearSdCardUri(Context context) {
        // Below Lollipop the stored values are left untouched.
        if (isLollipopOrHigher()) {
            Prefs.setSdcardEnabled(context, false);
            Prefs.setSdcardRootUri(context, "");
            Prefs.setSdcardDisplayName(context, "");
        }
    }

    /**
     * Save sdcard URI
     *
     * @param context requires an application context
     * @param uri     the uri to be persisted
     */
    public static void saveSdCardUri(Context context, Uri uri) {
        Prefs.setSdcardRootUri(context, uri.toString());
        String lastSegment = uri.getLastPathSegment();
        // The display name is the last path segment with colons removed, raw or percent-encoded,
        // so a segment "ABCD-1234:" is stored as "ABCD-1234".
        String displayName = lastSegment.replace(":", "").replace("%3a", "").replace("%3A", "");
        Prefs.setSdcardDisplayName(context, displayName);
    }

    /**
     * Reads stored SDCARD URI
     *
     * @param context requires an application context
     * @return Stored SDCARD URI
     */
    public static String getSdCardUri(Context context) {
        return Prefs.getSdcardRootUri(context);
    }

    /**
     * Get the name of the SDCARD PATH
     *
     * @param context requires an application context
     * @return SDCARD PATH name
     */
    public static String getSdCardPath(Context context) {
        return Prefs.getSdcardDisplayName(context);
    }

    /**
     * Handle deleting files from SDCARD
     *
     * @param c           The activity context where the deletion is done
     * @param deleteFile  The files to delete
     */
    public static boolean deleteFile(Context c, File deleteFile) {

        // Stays false below Lollipop or when both attempts fail, since their exceptions are
        // swallowed.
        boolean status = false;
        if (SdcardUtils.isLollipopOrHigher()) {

            String comparablePath;
            String sdCardName;
            String sdCardUri;
            String cleanPath;
            String postCleanPath;
            String treeDocumentId;
            Uri docId;

            // Delete only for Lollipop or later
            try {

                sdCardName = SdcardUtils.getSdCardPath(c);
                sdCardUri = SdcardUtils.getSdCardUri(c);
                // This attempt lowercases the whole path, so it matches only the lowercase alias
                // list and the relative path it builds is lowercase.
                comparablePath = deleteFile.getAbsolutePath().toLowerCase();
                cleanPath = replaceSdCardPath(comparablePath, sdCardName);
                // Keeps what follows the last occurrence of the name:
                // "/storage/extsdcard/DCIM/a.jpg" with name "1234-5678" becomes
                // "/storage/1234-5678/dcim/a.jpg", then "/dcim/a.jpg".
                postCleanPath = cleanPath.substring(cleanPath.lastIndexOf(sdCardName) + sdCardName.length());

                // Encoding separators as %2F keeps the relative path inside the tree-id segment,
                // so getTreeDocumentId returns the card's id with the path appended, and
                // buildDocumentUriUsingTree places that document under the granted tree.
                treeDocumentId = DocumentsContract.getTreeDocumentId(Uri.parse(sdCardUri + postCleanPath.replaceAll(File.separator, "%2F")));
                docId = DocumentsContract.buildDocumentUriUsingTree(Uri.parse(sdCardUri), treeDocumentId);


                status = DocumentsContract.deleteDocument(
                        c.getContentResolver(),
                        docId);

            } catch (Exception e) {
            }

            // Previous try failed, try again with a different method
            if (!status) {

                // The retry keeps the path's original case and uses an alias list that also holds
                // mixed-case folder names.
                try {
                    sdCardUri = SdcardUtils.getSdCardUri(c);
                    sdCardName = SdcardUtils.getSdCardPath(c);
                    cleanPath = replaceSdCardPathAlt(deleteFile.getAbsolutePath(), sdCardName);
                    postCleanPath = cleanPath.substring(cleanPath.lastIndexOf(sdCardName) + sdCardName.length());
                    treeDocumentId = DocumentsContract.getTreeDocumentId(Uri.parse(sdCardUri + postCleanPath.replaceAll(File.separator, "%2F")));
                    docId = DocumentsContract.buildDocumentUriUsingTree(Uri.parse(sdCardUri), treeDocumentId);

                    status = DocumentsContract.deleteDocument(
                            c.getContentResolver(),
                            docId);

                } catch (Exception e) {
                }
            }
        }
        return status;
    }

    /*
     * Replace known external storage folder names with the stored SD card name
     */
    private static String replaceSdCardPath(final String path, final String replacement) {
        // Longer aliases come before the ones they contain, so "sdext2" is replaced whole instead
        // of "sdext" leaving a trailing "2".
        final String[] possibleSdCardNames = new String[]{
                "sdcard1", "extsdcard", "external_sdcard",
                "external_sd", "microsd", "ext_sd",
                "sdext2", "sdext3", "sdext4", "sdext"};

        String altPath = path;

        for (String possibleSdCardName : possibleSdCardNames) {
            altPath = altPath.replace(possibleSdCardName, replacement);
        }

        return altPath;
    }

    private static String replaceSdCardPathAlt(final String path, final String replacement) {
        final String[] extSdCard = new String[]{
                "sdcard1",
                "extsdcard",
                "extSdCard",
                "external_sdcard",
                "external_sd",
                "external_SD",
                "microsd",
                "ext_sd",
                "sdext2",
                "sdext3",
                "sdext4",
                "sdext"};

        String altFilePath = path;
        for (String ext : extSdCard)
            altFilePath = altFilePath.replace(ext, replacement);

        return altFilePath;
    }

}
