package com.module.similarphoto.e;

/**
 * Reports a check-state change for the item at the given position.
 */
public interface CheckListener {
    void onItemChecked(int position, boolean isChecked);
}
