/*
 * Lists groups of similar photos as rows, each with a checkbox and a nested horizontal
 * RecyclerView backed by a ResultHorizontalAdapter. checkedStates keeps one SparseBooleanArray per
 * group, in the same order as groups, and each row's map is passed into its horizontal adapter, so
 * item checks set here appear there on the next bind. In check mode the row checkbox shows whether
 * the whole group is checked, and clicks on it go to the CheckListener. scrollPositions saves each
 * row's first visible photo when the row is recycled and restores it on the next bind. None of
 * these methods notify the RecyclerView, so callers refresh it after changing groups or checks.
 */
package com.module.similarphoto.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.module.similarphoto.R;
import com.module.similarphoto.data.MediaStoreData;
import com.module.similarphoto.e.CheckListener;
import com.module.similarphoto.g.Logger;

import java.util.ArrayList;

/**
 * 유사한 이미지 결과의 세로 스크롤을 위한 어댑터
 */
public class ResultVerticalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * The outer list holds rows and each inner list holds the photos of one group; an index here
     * must match the same index in checkedStates.
     */
    private ArrayList<ArrayList<MediaStoreData>> groups;
    private boolean checkMode = false;
    /**
     * Maps row position to the first visible photo index saved in onViewRecycled; onBindViewHolder
     * reads a missing row as -1, which means no scroll.
     */
    private SparseIntArray scrollPositions;
    private ArrayList<SparseBooleanArray> checkedStates;
    private ResultHorizontalAdapter.OnItemClickListener listener;
    private CheckListener checkListener;

    public ResultVerticalAdapter(Context context, ArrayList<ArrayList<MediaStoreData>> groups, CheckListener checkListener) {
        this.context = context;
        this.groups = groups;

        // One empty map per group so that get(i) works for every row; a null or empty groups list
        // leaves this list empty.
        checkedStates = new ArrayList<>();
        if (this.groups != null && this.groups.size() > 0) {
            int size = this.groups.size();
            for (int i = 0; i < size; i++) {
                checkedStates.add(new SparseBooleanArray());
            }
        }

        scrollPositions = new SparseIntArray();
        this.checkListener = checkListener;
    }

    /* *********************************************************************************************
     * 체크박스 관련 로직
     * ********************************************************************************************/

    public void setCheckMode(boolean checkMode) {
        this.checkMode = checkMode;
        // Turning check mode on keeps existing checks; only turning it off clears them.
        if (!checkMode) {
            // 체크모드 해제는 체크여부 데이터도 초기화되도록 처리
            clearChecked();
        }
    }

    public boolean getCheckMode() {
        return checkMode;
    }

    public void setGroupChecked(int groupPosition, boolean isChecked) {
        Logger.log("[setCheckedCol] POS = " + groupPosition);
        if (checkedStates != null) {
            int groupSize = groups.get(groupPosition).size();
            SparseBooleanArray itemCheckStates = checkedStates.get(groupPosition);
            // Starts at 1, so item 0 is never changed. Example: for a group of 3 this sets indexes
            // 1 and 2 and leaves 0 as it was.
            for (int i = 1; i < groupSize; i++) {
                itemCheckStates.put(i, isChecked);
            }
        }
    }

    public void setItemChecked(int groupPosition, int itemPosition, boolean isChecked) {
        Logger.log("[setCheckedColRow] V = " + groupPosition + ", H = " + itemPosition);
        if (checkedStates != null) {
            checkedStates.get(groupPosition).put(itemPosition, isChecked);
        }
    }

    public void setAllChecked(boolean isChecked) {
        Logger.log("[setCheckedAll] " + isChecked);
        if (checkedStates != null && groups != null) {
            int groupSize = groups.size();
            for (int i = 0; i < groupSize; i++) {
                ArrayList<MediaStoreData> group = groups.get(i);
                SparseBooleanArray itemCheckStates = checkedStates.get(i);
                int itemSize = group.size();
                // Starts at 1 as setGroupChecked does, so the first photo of each group is left as
                // it was by select-all.
                for (int j = 1; j < itemSize; j++) {
                    itemCheckStates.put(j, isChecked);
                }
            }
        }
    }

    public boolean isAllChecked() {
        if (checkedStates != null && groups != null) {
            int groupSize = groups.size();
            for (int i = 0; i < groupSize; i++) {
                ArrayList<MediaStoreData> group = groups.get(i);
                SparseBooleanArray itemCheckStates = checkedStates.get(i);

                int itemSize = group.size();
                // Only indexes from 1 on are tested, so a one-photo group passes, and an empty
                // groups list returns true.
                for (int j = 1; j < itemSize; j++) {
                    if (!itemCheckStates.get(j)) {
                        return false;
                    }
                }
            }
        } else {
            return false;
        }
        return true;
    }

    public boolean isGroupChecked(int groupPosition) {
        if (checkedStates != null) {
            ArrayList<MediaStoreData> group = groups.get(groupPosition);
            SparseBooleanArray itemCheckStates = checkedStates.get(groupPosition);

            int itemSize = group.size();
            // Same rule as isAllChecked: item 0 is ignored, so a group of one photo returns true.
            for (int j = 1; j < itemSize; j++) {
                if (!itemCheckStates.get(j)) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    public boolean isItemChecked(int groupPosition, int imagePosition) {
        if (checkedStates != null) {
            // An index that was never put reads as false.
            return checkedStates.get(groupPosition).get(imagePosition);
        }
        return  false;
    }

    public void clearChecked() {
        Logger.log("[clearChecked]");
        if (checkedStates != null) {
            // Empties each map but keeps one map per group, so indexes still line up with groups.
            int checkSize = checkedStates.size();
            for (int i = 0; i < checkSize; i++) {
                checkedStates.get(i).clear();
            }
        }
    }

    public ArrayList<SparseBooleanArray> getCheckedStates() {
        return checkedStates;
    }

    /* *********************************************************************************************
     * getter/setter 영역
     * ********************************************************************************************/

    public ArrayList<MediaStoreData> getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    public ArrayList<ArrayList<MediaStoreData>> getGroups() {
        return groups;
    }

    public MediaStoreData getPhoto(int groupPosition, int itemPosition) {
        return groups.get(groupPosition).get(itemPosition);
    }

    public void setGroups(ArrayList<ArrayList<MediaStoreData>> groups) {
        this.groups = groups;

        // All check state is dropped and one new empty map is made per group; scrollPositions is
        // not changed here.
        if (checkedStates != null) {
            checkedStates.clear();
        }
        if (this.groups != null && this.groups.size() > 0) {
            int size = this.groups.size();
            for (int i = 0; i < size; i++) {
                checkedStates.add(new SparseBooleanArray());
            }
        }
        Logger.log("[setObjects] CHECKED SIZE = " + checkedStates.size());
    }

    /**
     * A null or empty group removes that row and its check map, which moves every later group down
     * by one index.
     */
    public void setGroup(int groupPosition, ArrayList<MediaStoreData> group) {
        Logger.log("[setPositionObject] POS = " + groupPosition + ", SIZE = " + (group == null ? 0 : group.size()));
        if (groups != null) {
            if (group == null || group.size() == 0) {
                groups.remove(groupPosition);
                checkedStates.remove(groupPosition);
            } else {
                // Replacing a group keeps the check map at that index, so any existing marks now
                // apply to the new list's items by index.
                groups.set(groupPosition, group);
            }
        }
    }

    public void clearAll() {
        // Empties both lists so that they stay the same length; scrollPositions is not cleared.
        if (checkedStates != null) {
            checkedStates.clear();
        }
        if (groups != null) {
            groups.clear();
        }
    }

    /* *********************************************************************************************
     * 생성, 바인드 로직 영역
     * ********************************************************************************************/

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_item_result_vertical, parent, false);
        return new RowViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        holder.getItemViewType();
        final RowViewHolder rowHolder = (RowViewHolder) holder;

        if (checkMode) {
            rowHolder.checkBox.setVisibility(View.VISIBLE);
            // Shown as checked only when isGroupChecked finds every photo from index 1 on checked.
            rowHolder.checkBox.setChecked(isGroupChecked(position));
            rowHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkListener != null) {
                        // Reports the checkbox's new state for the row position captured at bind
                        // time; this handler does not change checkedStates itself.
                        checkListener.onGroupChecked(position, rowHolder.checkBox.isChecked());
                    }
                }
            });

        } else {
            rowHolder.checkBox.setVisibility(View.GONE);
        }

        rowHolder.recyclerView.setHasFixedSize(true); //어댑터에서 아이템뷰의 크기가 모두 동일하도록 지정
        LinearLayoutManager layoutManager = new LinearLayoutManager(context); //레이아웃매니저 생성하여 Orientation을 가로로 지정한다
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rowHolder.recyclerView.setLayoutManager(layoutManager); //RecyclerView 에 레이아웃매니저 설정

        // A new horizontal adapter is made on every bind from the current check mode, the row
        // index and that row's own check map, so item marks and mode changes appear once the row
        // is rebound.
        ResultHorizontalAdapter adapter = new ResultHorizontalAdapter(checkMode, position, groups.get(position), checkedStates.get(position));
        rowHolder.recyclerView.setAdapter(adapter);
        // Every row shares the same listener; the row index reaches it through the horizontal
        // adapter's groupPosition.
        adapter.setOnItemClickListener(listener);

        // 목록에 보일때 마지막 위치를 보여주도록 처리
        int visible_position = scrollPositions.get(position, -1);
        // Example: a row recycled while photo 4 was its first visible item is scrolled back to
        // photo 4 when bound again.
        if (visible_position >= 0) {
            Logger.log("[ResultVerticalAdapter] visible_position = " + visible_position);
            rowHolder.recyclerView.scrollToPosition(visible_position);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        int position = holder.getAdapterPosition();
        RowViewHolder rowHolder = (RowViewHolder)holder;
        // The cast relies on the LinearLayoutManager that onBindViewHolder sets on every row.
        int scrollPosition = ((LinearLayoutManager)rowHolder.recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        scrollPositions.put(position, scrollPosition);

        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        // Row count follows groups; the constructor, setGroups, setGroup and clearAll keep
        // checkedStates at the same length.
        return groups == null ? 0 : groups.size();
    }

    /* *********************************************************************************************
     * 하위 클래스 영역
     * ********************************************************************************************/

    private class RowViewHolder extends RecyclerView.ViewHolder {
        private CheckBox checkBox;
        private RecyclerView recyclerView;

        public RowViewHolder(View v) {
            super(v);
            checkBox = (CheckBox) v.findViewById(R.id.item_checkbox);
            recyclerView = (RecyclerView) v.findViewById(R.id.item_recyclerview);
        }
    }

    public void setOnItemClickListener(ResultHorizontalAdapter.OnItemClickListener listener) {
        // Applies to rows bound after this call, because each bind hands the current listener to a
        // new horizontal adapter.
        this.listener = listener;
    }
}
