/*
 * start resolves the launcher activity and shows it, then clicks each row of its list and shows
 * whichever activity that row starts. show builds and sets up an activity and runs the ServiceHost
 * so any services it started have done their work. It then draws the whole window into a bitmap
 * and saves it.
 */
package com.zenvinia.quranpage30;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app in its host, Robolectric: `mvn -B -ntp test -Dtest=StartApp`. With the stand-in
 * media server up, it launches the manifest's MAIN/LAUNCHER activity as Android would, opens each
 * screen the launcher lists whose class is in the build, and writes a PNG of every activity it
 * shows to target/screens/. (Its name keeps it out of the plain `mvn test` run.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Made with the test instance, so the service binders are registered before any activity is
     * built and binds to them.
     */
    private final ServiceHost host = new ServiceHost();

    @Test
    public void start() throws Exception {
        // The path is relative to the working directory, which is the project root under Maven.
        stubs.MediaServer.start(new File("stubs/media"));
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // setClassName makes the intent explicit, so show can load the class from getComponent;
        // the manifest must declare a launcher activity, or resolveActivity gives null.
        launch.setClassName(app, app.getPackageManager().resolveActivity(launch, 0).activityInfo.name);
        Activity launcher = show(launch);
        // This relies on the launcher's content view having a ListView as its first child.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            shadowOf(list).performItemClick(i);
            // This pops the intent the click started; each row is expected to start an activity.
            Intent open = shadowOf(launcher).getNextStartedActivity();
            try {
                // The launch is skipped only when its class cannot be loaded.
                Class.forName(open.getComponent().getClassName());
            } catch (ClassNotFoundException notInTheBuildYet) {
                continue;
            }
            show(open);
        }
    }

    private Activity show(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        host.run();
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; with NATIVE graphics mode, draw fills
        // it with real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Files are named by simple class name, so showing the same activity twice overwrites its
        // PNG; PNG is lossless, so the quality argument of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(new File(dir, activity.getClass().getSimpleName() + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("StartApp: " + activity.getTitle() + " -> target/screens/" + activity.getClass().getSimpleName() + ".png");
        return activity;
    }
}
