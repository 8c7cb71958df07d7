/*
 * Full-screen pager over a list of media items taken from the launching intent, with swipe
 * navigation and deletion of the shown item. onPageSelected keeps currentPosition and the "n /
 * total" title up to date. The delete button opens a confirm dialog, and a positive click starts a
 * background task for the item at currentPosition. onDeleteResult then removes that item from the
 * shared list, clamps the position, and either rebuilds the pages or finishes. Once anything has
 * been deleted, leaving returns the start index and the remaining list as an OK result.
 */
package com.module.similarphoto.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.module.similarphoto.R;
import com.module.similarphoto.data.MediaStoreData;
import com.module.similarphoto.dlg.DialogMessage;
import com.module.similarphoto.e.OnItemDeleteListener;
import com.module.similarphoto.b.DeleteMediaTask;
import com.module.similarphoto.g.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GalleryActivity extends BaseActivity implements View.OnClickListener, OnItemDeleteListener {

    private ViewPager viewPager;
    private TextView titleView;

    private GalleryPagerAdapter adapter;

    private int startIndex = 0;
    private int mediaCount = 0;
    /**
     * Index of the selected page, and the index used to pick the item to delete.
     */
    private int currentPosition = 0;

    /**
     * The adapter reads this same list, so removing an item here and notifying the adapter is what
     * keeps the pager in step.
     */
    private ArrayList<MediaStoreData> mediaList;
    /** The item whose deletion runs, which stays the one removed even if the user swipes on. */
    private MediaStoreData deletingData;

    /**
     * Set on the first completed deletion and never reset; it decides whether a result is
     * returned.
     */
    private boolean dataChanged = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_gallery);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Full screen, with the app drawing the system bar backgrounds
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        // extra from intent
        startIndex = getIntent().getIntExtra("KEYS_INTENT_LIST_INDEX", 0);
        // The intent must carry this list, because a missing extra leaves it null and the size
        // call below throws.
        mediaList = getIntent().getParcelableArrayListExtra("KEYS_INTENT_PARCELABLE");
        mediaCount = mediaList.size();

        viewPager = findViewById(R.id.view_pager);
        findViewById(R.id.ibtn_back).setOnClickListener(this);
        findViewById(R.id.ibtn_delete).setOnClickListener(this);

        titleView = findViewById(R.id.tv_title);
        // The title starts at page 1 and is then rewritten by onPageSelected.
        titleView.setText("1 / " + mediaCount);

        adapter = new GalleryPagerAdapter(GalleryActivity.this);

        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Logger.log("[VIEWPAGER] POSITION = " + position);
                // This is stored so that a later delete targets the page the user is actually
                // viewing.
                currentPosition = position;

                titleView.setText((position + 1) + " / " + mediaCount);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Without a deletion no result is set, so the caller gets the default canceled result.
        if (dataChanged) {
            Intent intent = new Intent();
            intent.putExtra("KEYS_INTENT_LIST_INDEX", startIndex);
            intent.putParcelableArrayListExtra("KEYS_INTENT_PARCELABLE", mediaList);
            setResult(Activity.RESULT_OK, intent);
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        Logger.log("[onClick]");
        if (view.getId() == R.id.ibtn_back) {
            // This is the same result logic as onBackPressed, followed by a direct finish.
            if (dataChanged) {
                Intent intent = new Intent();
                intent.putExtra("KEYS_INTENT_LIST_INDEX", startIndex);
                intent.putParcelableArrayListExtra("KEYS_INTENT_PARCELABLE", mediaList);
                setResult(Activity.RESULT_OK, intent);
            }
            finish();

        } else if (view.getId() == R.id.ibtn_delete) {
            showDeleteDialog();
        }
    }

    @Override
    public void onDeleteResult(int successCount, int failureCount, int skippedCount) {
        // The counts are not read; the remembered item is removed whatever they are.
        dataChanged = true;
        mediaList.remove(deletingData);
        mediaCount = mediaList.size();
        // For example, with 3 items and the last one shown at position 2, the list drops to 2, so
        // the position moves to 1 and the title reads "2 / 2".
        if (currentPosition == mediaCount) {
            currentPosition--;
        }

        // When the last item has been deleted, the activity returns the now empty list and closes.
        if (mediaCount == 0) {
            // No More Contents
            Intent intent = new Intent();
            intent.putExtra("KEYS_INTENT_LIST_INDEX", startIndex);
            intent.putParcelableArrayListExtra("KEYS_INTENT_PARCELABLE", mediaList);
            setResult(Activity.RESULT_OK, intent);
            finish();

        } else {
            titleView.setText((currentPosition + 1) + " / " + mediaCount);

            // Because getItemPosition returns POSITION_NONE, this discards and rebuilds every live
            // page.
            adapter.notifyDataSetChanged();
        }
    }

    private void showDeleteDialog() {
        // An existing dialog with this tag is reused instead of showing a second one.
        DialogMessage dialogDelete = (DialogMessage) getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_DELETE_FILE");
        if (dialogDelete == null) {
            dialogDelete = DialogMessage.newInstance(
                    R.string.dialog_title_delete,
                    R.string.dialog_desc_delete,
                    R.string.dialog_btn_ok,
                    R.string.dialog_btn_cancel,
                    true);
            dialogDelete.show(getSupportFragmentManager(), "TAG_DIALOG_DELETE_FILE");
        }
        // The listener is set on both paths, so a dialog found by tag is also bound to this
        // activity.
        dialogDelete.setClickListener(new DeleteClickListener(GalleryActivity.this));
    }

    private void onDeleteConfirmed(DialogInterface dialogInterface, int button) {
        if (button == DialogInterface.BUTTON_POSITIVE) {
            // Only the positive button deletes, and the dialog is dismissed for any button.
            MediaStoreData data = mediaList.get(currentPosition);
            if (data != null) {
                deletingData = data;
                ArrayList<MediaStoreData> targets = new ArrayList<>();
                targets.add(data);
                DeleteMediaTask deleteMediaTask = new DeleteMediaTask(GalleryActivity.this, GalleryActivity.this);
                // The thread pool executor lets this run without waiting behind other AsyncTasks
                // on the default serial executor.
                deleteMediaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, targets);
            }
        }
        dialogInterface.dismiss();
    }

    /**
     * This is static and holds only a weak reference, so a dialog that keeps the listener does not
     * keep the activity alive.
     */
    private static class DeleteClickListener implements DialogInterface.OnClickListener {

        WeakReference<GalleryActivity> activityRef;

        DeleteClickListener(GalleryActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int button) {
            // This is null once the activity has been collected, in which case the click is
            // ignored.
            GalleryActivity activity = activityRef.get();
            if (activity != null) {
                activity.onDeleteConfirmed(dialogInterface, button);
            }
        }
    }


    /**
     * As an inner class it reads the activity's mediaList directly rather than holding its own
     * copy.
     */
    public class GalleryPagerAdapter extends PagerAdapter {

        private Context context;

        public GalleryPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // The count is read live, so it already reflects a removal when notifyDataSetChanged
            // runs.
            return mediaList.size();
        }

        /** Every page is made anew after a deletion, so none keeps showing a deleted item. */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // The page key is the inflated view itself, as returned by instantiateItem.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The view is inflated without attaching and then added by hand, as PagerAdapter
            // expects.
            View viewLayout = LayoutInflater.from(container.getContext()).inflate(R.layout.pager_item_gallery, container, false);
            container.addView(viewLayout);

            final SubsamplingScaleImageView imageView = viewLayout.findViewById(R.id.subsampling_scale_imageview);

            Glide
                    .with(context)
                    .asBitmap()
                    .load(new File(mediaList.get(position).getFilePath()))
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

                            // Glide decodes the file off the main thread, an animated image as its
                            // first frame.
                            imageView.setImage(
                                    ImageSource.bitmap(
                                    resource
                                    )
                            );
                        }
                    });

            // The returned view is the key that isViewFromObject and destroyItem receive.
            return viewLayout;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The cast requires the root of pager_item_gallery to be a LinearLayout.
            container.removeView((LinearLayout) object);
        }

    }

}
