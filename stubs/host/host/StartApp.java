/*
 * Stand-in for the device that starts the app: Robolectric runs it here as the launcher does.
 * It does the host's part only: copies the image files of the folder named by -Dphotos into
 * external storage (DCIM), serves them through MediaStoreProvider, creates SearchService and
 * hands its binder to bindService, starts the manifest's launcher activity inside the manifest's
 * application class, and writes a picture of the window (and of a dialog over it) to
 * target/start.png. Run: mvn -q test -Dtest=StartApp -Dphotos=FOLDER
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.module.similarphoto.service.SearchService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File photos = new File(System.getProperty("photos", "photos"));
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        File[] files = photos.listFiles();
        if (files == null) {
            throw new IllegalArgumentException("no folder " + photos.getAbsolutePath());
        }
        for (File file : files) {
            if (file.isFile()) {
                Files.copy(file.toPath(), new File(dcim, file.getName()).toPath());
            }
        }
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SearchService.class),
                Robolectric.buildService(SearchService.class).create().get().onBind(null));

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        window.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogWindow = dialog.getWindow().getDecorView();
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            canvas.translate((picture.getWidth() - dialogWindow.getWidth()) / 2f,
                    (picture.getHeight() - dialogWindow.getHeight()) / 2f);
            dialogWindow.draw(canvas);
        }
        File out = new File("target/start.png");
        try (OutputStream stream = new FileOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Started " + main.getName() + "; picture of the window: " + out.getAbsolutePath());
    }
}
