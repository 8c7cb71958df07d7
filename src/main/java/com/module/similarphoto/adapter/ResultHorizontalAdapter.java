/*
 * Shows one group of photos as a horizontal list. Each cell loads its photo file with Glide and
 * shows a size text, and when checkable it also shows a check icon and a 1-based order number. The
 * check map is handed in by the caller and only read here, so marks set elsewhere appear on the
 * next bind. Clicks go to the listener with the group index given at construction and the cell's
 * layout position.
 */
package com.module.similarphoto.adapter;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.module.similarphoto.R;
import com.module.similarphoto.data.MediaStoreData;
import com.module.similarphoto.g.Logger;

import java.io.File;
import java.util.ArrayList;

/**
 * 유사한 이미지 결과의 그룹별 어댑터
 */
public class ResultHorizontalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Set when a holder is created and used by onBindViewHolder for Glide.with, so binding relies
     * on RecyclerView creating a holder first.
     */
    private Context context;
    private ArrayList<MediaStoreData> photos;
    private boolean checkable = false;
    private int groupPosition = 0;
    /**
     * Keyed by item index in photos; an index with no entry reads as unchecked.
     */
    private SparseBooleanArray checkedStates;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int groupPosition, int imagePosition);
    }

    private class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView photo;
        private final ImageView checkedIcon;
        private final TextView sizeText;
        private final TextView orderText;

        public PhotoViewHolder(View v) {
            super(v);
            photo = (ImageView) v.findViewById(R.id.item_iv_photo);
            checkedIcon = (ImageView) v.findViewById(R.id.item_iv_checked);
            sizeText = (TextView) v.findViewById(R.id.item_textview);
            orderText = (TextView) v.findViewById(R.id.item_order);

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (onItemClickListener != null) {
                // getLayoutPosition gives the cell's place in the current layout, which is passed
                // on as the image index.
                onItemClickListener.onItemClick(v, groupPosition, getLayoutPosition());
            }
        }
    }

    /**
     * photos must not be null because its size is logged right away; the check map is kept as
     * given and read on each bind.
     */
    public ResultHorizontalAdapter(boolean checkable, int groupPosition, ArrayList<MediaStoreData> photos, SparseBooleanArray checkedStates) {
        Logger.log("[ResultHorizontalAdapter] SIZE = " + photos.size());
        this.checkable = checkable;
        this.groupPosition = groupPosition;
        this.photos = photos;
        this.checkedStates = checkedStates;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItemHolder(parent, viewType);
    }

    public PhotoViewHolder inflateItemHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_item_result_horizontal, parent, false);
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final MediaStoreData photo = photos.get(position);
        // A null entry returns early and leaves the holder showing whatever it last bound.
        if (photo == null) return;

        PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
        if (checkable) {
            photoHolder.checkedIcon.setVisibility(View.VISIBLE);
            photoHolder.orderText.setVisibility(View.VISIBLE);
            if (checkedStates.get(position)) {
                photoHolder.checkedIcon.setImageResource(R.drawable.rect_solid_gray_20_border_deeppink1_checked);
                photoHolder.orderText.setTextColor(ResourcesCompat.getColor(photoHolder.orderText.getResources(), R.color.DeepPink1_100_FE0DAE, null));
            } else {
                photoHolder.checkedIcon.setImageResource(R.drawable.rect_solid_gray_20_border_dodgerblue3);
                photoHolder.orderText.setTextColor(ResourcesCompat.getColor(photoHolder.orderText.getResources(), R.color.DodgerBlue3_100_1491FF, null));
            }
            // 1-based: the photo at position 0 shows 1, and the one at position 4 shows 5.
            photoHolder.orderText.setText(String.valueOf((position + 1)));
        } else {
            // INVISIBLE rather than GONE keeps the space of both views, so the cell layout is the
            // same in both modes.
            photoHolder.checkedIcon.setVisibility(View.INVISIBLE);
            photoHolder.orderText.setVisibility(View.INVISIBLE);
        }

        // Loads from the file path on every bind, replacing the image left in a reused holder.
        Glide.with(context)
                .load(new File(photo.getFilePath()))
                .into(photoHolder.photo);
        photoHolder.sizeText.setText(Logger.format(photo.getSize()));
    }

    @Override
    public int getItemCount() {
        return photos == null ? 0 : photos.size();
    }
}
