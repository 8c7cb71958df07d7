package com.module.similarphoto.e;

/**
 * Reports a check-state change for the group at the given position.
 */
public interface CheckListener {
    void onGroupChecked(int groupPosition, boolean isChecked);
}
