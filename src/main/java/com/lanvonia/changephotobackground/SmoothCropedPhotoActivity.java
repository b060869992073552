package com.lanvonia.changephotobackground;

import android.app.Activity;
import android.graphics.Bitmap;

/**
 * The earlier screen of the larger program, which cuts the photo out. Only the field that
 * SetNewBackgroundImageActivity reads stands here; nothing in this project starts the screen.
 */
public class SmoothCropedPhotoActivity extends Activity {

    /**
     * The cut-out photo, on transparency.
     */
    public static Bitmap bitmap;
}
