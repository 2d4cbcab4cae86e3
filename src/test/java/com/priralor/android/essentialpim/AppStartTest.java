/*
 * Boots the app in Robolectric the way a launcher would. It finds the one activity that answers
 * MAIN/LAUNCHER for this package and starts it through a full lifecycle. It then renders that
 * activity's window into a 1080x1920 PNG. The order matters: the activity must exist before its
 * decor view is read, and the view must be measured and laid out before it is drawn at that size.
 */
package com.priralor.android.essentialpim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start as Android does it: the host creates EPIMApplication, resolves the launcher
 * activity that the manifest names and launches it. Writes target/screen.png and prints which
 * activity shows. README's start command runs this class alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherActivityStartsAndShows() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof EPIMApplication);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        // Exactly one launcher entry is required; with zero entries or with two, the test fails
        // here rather than picking one.
        assertEquals(1, launchers.size());
        String name = launchers.get(0).activityInfo.name;
        // The explicit component keeps the MAIN action and LAUNCHER category, so the activity's
        // getIntent() looks like a real launcher start.
        launch.setClassName(RuntimeEnvironment.getApplication(), name);

        // The class name comes from the manifest at run time, so the cast is unchecked;
        // Class.forName throws if that class is absent from the test classpath.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        // setup() drives create, start, postCreate, resume and visible, so the window and its
        // decor view exist when they are read below.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();

        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the 1080x1920 size whatever the content asks for, so it matches the
        // bitmap drawn into below.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // ARGB_8888 uses 4 bytes per pixel, so the frame takes 1080 * 1920 * 4 = 8,294,400 bytes.
        Bitmap screen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The relative path resolves against the working directory; if the target folder does not
        // exist, FileOutputStream throws FileNotFoundException.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Showing: " + activity.getClass().getName() + " (" + png.getAbsolutePath() + ")");
        // The shown activity must still be running after setup; one that called finish() during
        // start-up fails here.
        assertFalse(activity.isFinishing());
    }
}
