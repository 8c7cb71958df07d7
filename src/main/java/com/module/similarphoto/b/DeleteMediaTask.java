/*
 * Deletes a batch of media items on a background thread, removes each item's row from
 * MediaDatabase, and reports success, failure and skip counts to an OnItemDeleteListener on the UI
 * thread. Files under the primary external storage path are deleted through the MediaStore images
 * provider by row id, with a direct file delete as fallback; other paths go through SdcardUtils.
 * The counters are instance fields written in doInBackground and read in onPostExecute.
 */
package com.module.similarphoto.b;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.module.similarphoto.c.StorageConstants;
import com.module.similarphoto.d.MediaDatabase;
import com.module.similarphoto.data.MediaStoreData;
import com.module.similarphoto.e.OnItemDeleteListener;
import com.module.similarphoto.g.AppContextHolder;
import com.module.similarphoto.g.Logger;
import com.module.similarphoto.g.SdcardUtils;

import java.io.File;
import java.util.ArrayList;

public class DeleteMediaTask extends AsyncTask<ArrayList<MediaStoreData>, Void, Void> {
    private Context context;
    private OnItemDeleteListener callback;

    /**
     * Each item lands in exactly one counter, decided after both delete attempts by checking the
     * file itself.
     */
    int successCount    = 0;
    int failureCount    = 0;
    int skippedCount    = 0;

    public DeleteMediaTask(Context context, OnItemDeleteListener callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(ArrayList<MediaStoreData>... params) {
        return deleteItems(params);
    }

    /**
     * Only the first list in params is read; any further lists are ignored.
     */
    protected Void deleteItems(ArrayList<MediaStoreData>... params) {
        int mediaListSize = params[0].size();

        for(int index = 0; index < mediaListSize; index++) {
            MediaStoreData data = params[0].get(index);

            //File Delete 수행.
            final File target = new File(data.getFilePath());
            // A file that is already gone counts as skipped.
            final boolean existed = target.exists();

            //External Path인 경우 ContentProvider로 처리한다.
            if(target.getAbsolutePath().startsWith(StorageConstants.EXTERNAL_STORAGE_PATH)) {
                final ContentResolver contentResolver = context.getContentResolver();
                Logger.log("[DeleteAsyncTask] ROW ID  = " + data.getRowId());

                // A result of 0 or less means the provider removed no row for that id, which
                // triggers the direct file delete if the file is still there.
                int resultCode = contentResolver.delete(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, data.getRowId()), null, null);
                if(resultCode <= 0 && target.exists()) { //파일삭제 코드의 비정상상태
                    //ContentResolver를 통한 삭제에 실패하면 강제로 파일을 삭제한다.
                    target.delete();
                }
            } else {
                SdcardUtils.deleteFile(AppContextHolder.get(), target);
            }

            // The database row is removed even when the file delete failed, matched on the numeric
            // row id.
            final String selection = MediaDatabase.DB_RECORD_ROWID + " = " + data.getRowId();
            MediaDatabase.getInstance().deleteMediaDataBySelection(selection);

            // Return codes are not used here: a file that existed and is still present after the
            // attempts counts as a failure, and one that vanished counts as a success.
            if (!existed) {
                skippedCount++;
            } else if (target.exists()) {
                failureCount++;
            } else {
                successCount++;
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        notifyResult(aVoid);
    }

    protected void notifyResult(Void aVoid) {
        if(callback != null) {
            callback.onDeleteResult(successCount, failureCount, skippedCount);
        }
    }
}
