/*
 * Callbacks a similar-photo search reports through: start, progress as a float, an error cause,
 * grouped photos, stop, cancel and completion.
 */
package com.module.similarphoto.e;

import com.module.similarphoto.data.MediaStoreData;

import java.util.ArrayList;

// Callback for search photo.
public interface SearchListener {
  void onSearchStarted();

  void onProgressChanged(float progress);

  void onSearchError(String cause);

  void onSearchResult(ArrayList<ArrayList<MediaStoreData>> groups);

  void onSearchStopped();

  void onSearchCancelled();

  void onSearchComplete();
}
