/*
 * Runs a photo similarity search inside an Android service that is driven either by start intents
 * or by clients bound through LocalBinder. A bound client first hands over the media list with
 * setDatas and then calls startSearch. That call builds a PhotoSearcher with this service as its
 * listener and moves the service to the foreground with a notification. Each search callback
 * arrives here and is forwarded to every registered listener, and progress callbacks also update
 * the notification. Cancel, stop and error callbacks drop the searcher and leave the foreground,
 * so a later startSearch can create a fresh one.
 */
package com.module.similarphoto.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.module.similarphoto.R;
import com.module.similarphoto.activity.MainActivity;
import com.module.similarphoto.data.MediaStoreData;
import com.module.similarphoto.e.SearchListener;
import com.module.similarphoto.c.Prefs;
import com.module.similarphoto.g.Logger;
import com.module.similarphoto.g.PhotoSearcher;

import java.util.ArrayList;
import java.util.Vector;

public class SearchService extends Service implements SearchListener {

    /**
     * Non-null while a search runs; null means idle, which getSearchState reports as 0 and which
     * startSearch requires.
     */
    private PhotoSearcher       searcher;
    /**
     * Last list given to setDatas, passed to each new PhotoSearcher; if setDatas was never called,
     * null is passed.
     */
    private ArrayList<MediaStoreData> mediaDatas;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Listeners receive every callback forwarded below; addListener skips duplicates, so each one
     * gets a callback only once.
     */
    private Vector<SearchListener> listeners = new Vector<>();

    private final IBinder binder = new LocalBinder();
    /**
     * Returns the service instance itself, so a client bound in the same process calls its methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public SearchService getService() {
            return SearchService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.log( "[onBind] " + hashCode() );
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log( "[onCreate] " + hashCode() );
    }


    //----------------------------------------------------------------------------------------------
    //  For start service.
    //----------------------------------------------------------------------------------------------
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log( "[onStartCommand] " + hashCode() + ", " + intent );
        // With START_STICKY, a restarted service can receive a null intent, so it is skipped
        // rather than dereferenced.
        if(intent != null) {
            String action = intent.getAction();
            // Constant-first equals lets a null action fall through; unknown actions are ignored.
            if ("ACTION_START".equals(action)) {
                startSearch();
            } else if ("ACTION_STOP".equals(action)) {
                stopSearch();
            }
        }

        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log( "[onDestroy] " + hashCode() );

        // Cancels any running search so it does not keep reporting to a destroyed service.
        stopSearch();

        listeners.clear();
    }


    //----------------------------------------------------------------------------------------------
    //  For start service.
    //----------------------------------------------------------------------------------------------
    public void setDatas( ArrayList<MediaStoreData> datas) {
        // datas must not be null: size() is read before assignment.
        Logger.log( "[setDatas] SIZE = " + datas.size() );
        mediaDatas = datas;
    }

    public boolean startSearch() {
        // A search that still runs is kept; a second searcher would clear its state when it ends.
        if (searcher != null) {
            return false;
        }

        int level = Prefs.getThreshold( this );
        // Stored level is an offset from the base threshold of 85.
        int threshold = level + 85;
        Logger.log( "[SearchService][start] threshold = " + threshold);

        // Passing this as listener routes every searcher callback through the forwarding methods
        // below.
        searcher = new PhotoSearcher( mediaDatas, this);
        searcher.startSearch(threshold);

        // Runs after searcher is set, because showNotification returns early when it is null.
        showNotification();

        return true;
    }

    public void stopSearch() {
        Logger.log( "[stop] " + hashCode() );
        if( searcher != null) {
            searcher.cancelSearch();
            searcher = null;
            // Both branches leave the foreground and remove the notification, so stopSearch works
            // even when idle.
            stopForeground(true);
        }
        else {
            stopForeground(true);
        }
    }

    public int getSearchState() {
        int state = 0;
        if( searcher != null )
            state = searcher.getState();
        return state;
    }

    public void addListener(SearchListener listener) {

        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SearchListener listener) {

        if(listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    //----------------------------------------------------------------------------------------------
    //  For notification.
    //----------------------------------------------------------------------------------------------
    private void showNotification() {
        Logger.log( "[showNotification] " + hashCode() );

        if( searcher == null )
            return;

        Intent i = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 100, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // Manager and builder are kept in fields because updateNotificationProgress reuses them,
        // so progress updates require showNotification to have run first.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ) {
            // From Android O, a notification must name a channel, here the id "message".
            notificationBuilder = new NotificationCompat.Builder(this, "message");
        }
        else {
            notificationBuilder = new NotificationCompat.Builder(this);
        }
        notificationBuilder.setContentTitle(getString(R.string.toolbar_title))
                .setSmallIcon(R.drawable.ic_notify)
                .setContentIntent(contentIntent);

        // updateNotificationProgress notifies under the same id, which replaces this foreground
        // notification instead of adding a second one.
        startForeground(3551, notificationBuilder.build());
    }

    private void updateNotificationProgress(float progress) {

        // The bar has a maximum of 100, and the cast truncates, so 42.57 draws as 42.
        notificationBuilder.setProgress(100, (int)progress, false);

        // The text keeps the rounded value, for example "... : 42.57 %".
        StringBuilder sProgress = new StringBuilder(getString(R.string.noti_search_in_progress)).append(" : ").append(String.valueOf(progress)).append(" %");
        notificationBuilder.setContentText(sProgress.toString());
        notificationManager.notify(3551, notificationBuilder.build());
    }

    //----------------------------------------------------------------------------------------------
    //  For SerivceSerchListener.
    //----------------------------------------------------------------------------------------------
    @Override
    public void onSearchStarted() {
        Logger.log( "[onStartSearching]" );

        for ( SearchListener listener : listeners) {
            listener.onSearchStarted();
        }
    }

    @Override
    public void onSearchCancelled() {

        for ( SearchListener listener : listeners) {
            listener.onSearchCancelled();
        }

        // Cleared only after listeners are told, so they still see a non-zero state while they
        // handle the callback.
        searcher = null;
        stopForeground(true);
    }

    @Override
    public void onSearchStopped() {
        Logger.log( "[onStopSearching]" );

        for ( SearchListener listener : listeners) {
            listener.onSearchStopped();
        }

        searcher = null;
        stopForeground(true);
    }

    @Override
    public void onProgressChanged(float progress) {

        // Rounds to two decimals: 42.5678 becomes Math.round(4256.78) = 4257, then 42.57.
        float fn = Math.round(progress * 100) / 100.0f;
        for ( SearchListener listener : listeners) {
            listener.onProgressChanged(fn);
        }

        updateNotificationProgress(fn);
    }

    @Override
    public void onSearchComplete() {

        for ( SearchListener listener : listeners) {
            listener.onSearchComplete();
        }
    }

    @Override
    public void onSearchResult(ArrayList<ArrayList<MediaStoreData>> result) {
        // Every listener receives the same result object, so changes made by one listener are seen
        // by those later in the loop.
        for ( SearchListener listener : listeners) {
            listener.onSearchResult(result);
        }
    }

    @Override
    public void onSearchError(String message) {
        for ( SearchListener listener : listeners) {
            listener.onSearchError(message);
        }

        // An error ends the search just like a cancel: the reference is dropped and the foreground
        // notification is removed.
        searcher = null;
        stopForeground(true);
    }

}
