package com.module.similarphoto.g;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.module.similarphoto.d.MediaDatabase;
import com.module.similarphoto.data.MediaStoreData;
import com.module.similarphoto.e.SearchListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Search for similar photos
 * Each photo is reduced to an 8x8 grayscale hash and
 * neighbouring photos whose hashes are similar enough
 * are grouped together.
 */
public class PhotoSearcher {

  private Thread searchThread;
  private WeakHandler handler;
  private ArrayList<MediaStoreData> photos;
  private ArrayList<ArrayList<MediaStoreData>> groups;
  private SearchListener listener;
  /**
   * 0 when idle, 1 while a search runs and 2 once it is cancelled. It changes only on the main
   * thread, in dispatchMessage.
   */
  private int state;

  /**
   * Constructor
   * <p>
   * Accepts a reference to a list of photos and a search callback
   */
  public PhotoSearcher(ArrayList<MediaStoreData> imagePaths, SearchListener listener) {
    groups = new ArrayList<>();
    state = 0;
    this.photos = imagePaths;
    this.listener = listener;
    handler = new WeakHandler(this);
  }

  /**
   * Compare each photo against another ensure that
   * the similarity percentage is at least the threshold
   * before creating a group of photos
   *
   * @param threshold minimum confidence threshold
   */
  public void startSearch(final int threshold) {
    groups = new ArrayList<>();
    // Hashing and grouping run on a worker thread. Every listener call is posted to the main
    // thread through handler.
    searchThread = new Thread(new Runnable() {
      @SuppressWarnings("unchecked")
      @Override
      public void run() {

        handler.sendEmptyMessage(MSG_SEARCH_START);
        long startTime = System.currentTimeMillis();
        int n = photos.size();
        MediaStoreData data;

        // Start generating thumbnails, so it becomes searchable
        for (int i = 0; i < n; i++) {

          // Interruption is checked between photos, so a cancel takes effect only after the
          // current decode finishes.
          if (Thread.currentThread().isInterrupted()) {
            break;
          }

          data = photos.get(i);
          // A hash stored for this row id is reused. Only photos not yet seen are decoded, hashed
          // and saved.
          MediaStoreData store_data = MediaDatabase.getInstance().getMediaDataById(data.getRowId());
          if (store_data != null) {
            data.setNote(store_data.getNote());
          } else {
            Bitmap thumbnail = Logger.decodeScaledBitmap(data.getFilePath(), 8, 8);

            if (thumbnail == null) {
              Logger.log("[MEDIASTOREDATA] SCALED_BMP NULL PATH = " + data.getFilePath());
              // An undecodable photo gets no new note and sends no progress update.
              continue;
            } else {
              data.setNote(Logger.computeHash(Logger.toGrayscale(thumbnail)));
              MediaDatabase.getInstance().addMediaData(data);
            }
          }
          // Percent complete, e.g. i = 9 of n = 40 gives 25.0.
          handler.sendMessage(handler.obtainMessage(MSG_SEARCH_PROGRESS, (float) (i + 1) / n * 100));
        }

        // Sort data by its note so it can be grouped in order
        Collections.sort(photos, new Comparator<MediaStoreData>() {
          @Override
          public int compare(MediaStoreData m1, MediaStoreData m2) {
            return compareNotes(m1, m2);
          }

          private int compareNotes(MediaStoreData m1, MediaStoreData m2) {
            return m1.getNote().compareTo(m2.getNote());
          }
        });

        handler.sendEmptyMessage(MSG_SEARCH_SORTED);
        ArrayList<MediaStoreData> tmpGroup = new ArrayList<>();
        boolean insertedData = false;
        MediaStoreData data1, data2;
        // The lexicographic sort puts hashes that share a prefix next to each other. Only
        // neighbouring photos are compared below.
        for (int i = 1; i < n; i++) {

          if (Thread.currentThread().isInterrupted())
            break;

          data1 = photos.get(i - 1);
          data2 = photos.get(i);
          // With 64-character hashes, similarity ranges from 36 to 100. Hashes that differ in 3
          // positions give 97.
          int notesSimilarity = 100 - Logger.hammingDistance(data1.getNote(), data2.getNote());
          // A group is a run of neighbours, each at least threshold against the previous one. With
          // threshold 95, A–B at 97 and B–C at 90 give the group [A, B], and C starts afresh. Each
          // later member's flag holds its similarity to its predecessor, and the first member gets
          // no flag.
          if (notesSimilarity >= threshold) {
            if (!insertedData) {
              tmpGroup.add(data1);
            }
            data2.setFlags(notesSimilarity);
            tmpGroup.add(data2);
            insertedData = true;
          } else {
            if (insertedData) {
              groups.add(tmpGroup);
              tmpGroup = new ArrayList<>();
              insertedData = false;
            }
          }
        }

        // Closes a run that reaches the end of the list.
        if (insertedData) {
          groups.add(tmpGroup);
        }

        long stopTime = System.currentTimeMillis();
        Logger.log("[SEARCHING TIME] " + (stopTime - startTime));

        // An interrupted run reports cancel instead of end and result.
        if (Thread.currentThread().isInterrupted())
          handler.sendEmptyMessage(MSG_SEARCH_CANCEL);
        else {
          handler.sendEmptyMessage(MSG_SEARCH_END);
          handler.sendEmptyMessage(MSG_SEARCH_RESULT);
        }
      }
    });
    searchThread.start();
  }

  public void cancelSearch() {
    // Cancel is posted at once, and the worker stops at its next interruption check and posts its
    // own. Only the first to arrive is reported, and a start that arrives after it is not.
    handler.sendEmptyMessage(MSG_SEARCH_CANCEL);
    searchThread.interrupt();
  }

  public int getState() {
    return state;
  }

  private void dispatchMessage(Message msg) {

    if (listener == null) return;
    if (msg.what == MSG_SEARCH_START && state != 2) {
      state = 1;
      listener.onSearchStarted();
    } else if (msg.what == MSG_SEARCH_END) {
      state = 0;
      listener.onSearchStopped();
    } else if (msg.what == MSG_SEARCH_CANCEL && state != 2) {
      state = 2;
      listener.onSearchCancelled();
    } else if (msg.what == MSG_SEARCH_PROGRESS) {
      listener.onProgressChanged((Float) msg.obj);
    } else if (msg.what == MSG_SEARCH_SORTED) {
      listener.onSearchComplete();
    } else if (msg.what == MSG_SEARCH_RESULT) {
      listener.onSearchResult(groups);
    } else if (msg.what == MSG_SEARCH_ERROR) {
      state = 0;
      listener.onSearchError((String) msg.obj);
    }
  }

  private final static int MSG_SEARCH_START = 400;
  private final static int MSG_SEARCH_END = 410;
  private final static int MSG_SEARCH_PROGRESS = 450;
  private final static int MSG_SEARCH_SORTED = 460;
  private final static int MSG_SEARCH_RESULT = 470;
  private final static int MSG_SEARCH_CANCEL = 440;
  private final static int MSG_SEARCH_ERROR = 480;

  /**
   * Bound to the main looper. It holds the searcher weakly, so pending messages do not keep it
   * alive, and messages are dropped once it has been collected.
   */
  private static class WeakHandler extends Handler {

    WeakReference<PhotoSearcher> searcherRef;

    WeakHandler(PhotoSearcher obj) {
      super(Looper.getMainLooper());
      searcherRef = new WeakReference<>(obj);
    }

    @Override
    public void handleMessage(Message msg) {
      PhotoSearcher outer = searcherRef.get();
      if (outer != null) {
        outer.dispatchMessage(msg);
      }
    }

  }
}
