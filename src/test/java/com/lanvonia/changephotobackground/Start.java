/*
 * Launches the app's launcher activity under Robolectric the way a launcher would, after putting a
 * cut-out photo into SmoothCropedPhotoActivity.bitmap, and returns the controller with the main
 * looper flushed. SetNewBackgroundImageActivityTest calls launch before every test, and the screen
 * test draws the launched window into a PNG.
 */
package com.lanvonia.changephotobackground;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;

/**
 * The host's part, under Robolectric: starts the launcher activity as the launcher would, with the
 * cut-out photo that the earlier screen leaves, and writes what the screen shows to
 * target/screen.png. Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        // A red disc of radius 50 on a transparent 120 by 120 square, stored before the activity
        // is built because the screen shows this exact bitmap object.
        Bitmap photo = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        new Canvas(photo).drawCircle(60, 60, 50, paint);
        SmoothCropedPhotoActivity.bitmap = photo;
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the package manager's launch intent and is loaded by name;
        // asSubclass throws ClassCastException if it is not an Activity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup creates, starts and resumes the activity and makes it visible; the idle then runs
        // tasks posted during startup, so callers see the laid-out screen.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void screen() throws Exception {
        View screen = launch().get().getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; target/screen.png is resolved against
        // the working directory, so the target folder must already exist.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
