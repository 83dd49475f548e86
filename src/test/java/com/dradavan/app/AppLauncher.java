package com.dradavan.app;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dradavan.app.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: does the host's part for the app (Robolectric stands in for the device), starts the
 * real application and main screen, lets the splash pass, prints the text the screen shows and
 * saves its picture as target/main-screen.png. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Host.startServers();
        Application app = RuntimeEnvironment.getApplication();
        Host.bindStreamer(app);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Several rounds, since work run in one round can start services or tasks that only the
        // next round runs.
        for (int i = 0; i < 5; i++) {
            Host.runStartedServices(app);
            Host.settle(2);
        }
        System.out.println("--- main screen ---");
        Host.texts(activity.getWindow().getDecorView()).forEach(System.out::println);
        saveScreen(activity, new File("target/main-screen.png"));
        System.out.println("--- picture saved as target/main-screen.png ---");
    }

    static void saveScreen(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must have been laid out by now: a width or height of zero makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target is created if it is missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
