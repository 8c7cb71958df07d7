package com.module.similarphoto.e;

import com.module.similarphoto.data.MediaStoreData;

import java.util.ArrayList;

// Callback for search photo.
public interface SearchListener {
  void onSearchStart();

  /**
   * progress is a percentage from 0 to 100, posted on the main thread by PhotoSearcher.
   */
  void onProgress(float progress);

  void onError(String cause);

  void onResult(ArrayList<ArrayList<MediaStoreData>> groups);

  void onSearchEnd();

  void onSearchCancel();

  void onSorted();
}
