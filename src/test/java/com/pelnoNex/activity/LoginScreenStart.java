package com.pelnoNex.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.pelnoNex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import server.AppServer;

/**
 * README's start command (mvn -B -q test -Dtest=LoginScreenStart; the default test run leaves it
 * out): starts the server stand-in, launches the launcher activity, saves the screen as
 * target/start/screen.png and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginScreenStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppServer server = new AppServer(app.getString(R.string.base_url));
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The launcher class comes from the launch intent in the manifest, so the command
            // follows whichever activity is marked as launcher there.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            File png = new File("target/start/screen.png");
            // Creates target/start if it is missing; an existing directory is left as it is.
            png.getParentFile().mkdirs();
            View screen = activity.getWindow().getDecorView();
            // setup() has already laid out the decor view, so its width and height are non-zero.
            // Native graphics mode makes draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("start: " + launcher.getSimpleName() + " shows " + ServerTestBase.texts(screen));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The latest dialog may already have been dismissed, so it is printed only while it
            // still shows.
            if (dialog != null && dialog.isShowing()) {
                System.out.println("start: dialog shows " + ServerTestBase.texts(dialog.getWindow().getDecorView()));
            }
            System.out.println("start: screen saved as " + png.getPath());
        } finally {
            server.stop();
        }
    }
}
