package com.module.similarphoto.e;

/**
 * Reports a change to one child item, addressed by its group and child position.
 */
public interface OnItemDeleteListener {
    void onItemChanged(int groupPosition, int childPosition, int status);
}
