package com.module.similarphoto.e;

/**
 * Reports the counts of a finished delete.
 */
public interface OnItemDeleteListener {
    void onDeleteResult(int successCount, int failureCount, int skippedCount);
}
