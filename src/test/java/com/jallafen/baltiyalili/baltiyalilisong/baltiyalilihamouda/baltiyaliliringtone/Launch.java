/*
 * Runs the one test method, show, from main through JUnitCore, so the class works as a launcher
 * with the same Robolectric environment a test gets. show starts the activity through AppHost and
 * forces its decor view to a fixed 360 by 640 pixel size. It draws the view into a bitmap, saves
 * that as a PNG, then prints the title and every visible non-empty text it finds by walking the
 * view tree depth first.
 */
package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric (`mvn -q test-compile exec:java`): writes a PNG of the window
 * to target/screenshot.png and prints the texts on screen. Not a test (surefire runs *Test only).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Launch {

    public static void main(String[] args) {
        // runClasses uses the RobolectricTestRunner and the Config declared on the class, so show
        // runs with Android classes available, as it would under a test run.
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Failure traces go to stderr first. The exit code is 0 only if the run succeeded, so a
        // calling build step can tell the difference.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void show() throws Exception {
        AppHost.knowAllMedia(1000);
        AppHost host = new AppHost();
        Audio440432 activity = host.start();
        View decor = activity.getWindow().getDecorView();
        // At mdpi one dp is one pixel, so 360 by 640 px matches the w360dp-h640dp qualifiers.
        // EXACTLY makes the decor take that size whatever the window reports.
        decor.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        // Measure and layout must both come before draw; without layout the views have no bounds
        // and nothing is drawn.
        decor.layout(0, 0, 360, 640);
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // there or FileOutputStream throws.
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        System.out.println("Title: " + activity.getTitle());
        printTexts(decor);
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not VISIBLE, so returning here skips
        // a hidden subtree whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
