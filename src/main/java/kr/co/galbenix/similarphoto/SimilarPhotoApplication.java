/*
 * When the process starts, registers itself with AppContextHolder and, only on Android O and
 * later, where channels exist, creates a notification channel through NotificationChannelHelper.
 */
package kr.co.galbenix.similarphoto;

import android.app.Application;
import android.os.Build;

import com.module.similarphoto.g.AppContextHolder;
import com.module.similarphoto.g.NotificationChannelHelper;

public class SimilarPhotoApplication extends Application {

    public SimilarPhotoApplication() {

    }

    @Override
    public void onCreate() {

        super.onCreate();

        AppContextHolder.init(this);
        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ) {
            NotificationChannelHelper.createChannel(this);
        }
    }

}
