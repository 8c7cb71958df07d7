/*
 * Storage constants: the primary external storage root, read once when the class loads, and the
 * runtime permissions for reading and writing it.
 */
package com.module.similarphoto.c;

import android.Manifest;
import android.os.Environment;

public class StorageConstants {
    public static final String EXTERNAL_STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    public static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
}
