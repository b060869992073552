/*
 * Checks three ImageUtils helpers under Robolectric on small generated bitmaps: the transparency
 * crop, the power-of-two resample from a file URI, and the logo merge, by comparing sizes and
 * single pixel colours.
 */
package com.lanvonia.changephotobackground;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    @Test
    public void cropKeepsTheSmallestRectangleHoldingEveryOpaquePixel() {
        // A new ARGB_8888 bitmap is fully transparent, so only the two set pixels count: x spans 3
        // to 15 and y spans 2 to 6, giving 13 by 5.
        Bitmap picture = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        picture.setPixel(3, 2, Color.RED);
        picture.setPixel(15, 6, Color.BLUE);
        Bitmap cropped = ImageUtils.CropBitmapTransparency(picture);
        assertEquals(13, cropped.getWidth());
        assertEquals(5, cropped.getHeight());
        assertEquals(Color.RED, cropped.getPixel(0, 0));
        assertEquals(Color.BLUE, cropped.getPixel(12, 4));
    }

    @Test
    public void resampleHalvesUntilLessThanTwiceTheWidth() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The 400-wide PNG at width 100 (limit 200): 400 and 200 both reach it and 100 does
            // not, so the sample size is 4 and the width is 100; at width 101 (limit 202), 200
            // falls short, so the sample size is 2 and the width is 200.
            Bitmap.createBitmap(400, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.fromFile(file);
        assertEquals(100, ImageUtils.getResampleImageBitmap(uri, RuntimeEnvironment.getApplication(), 100).getWidth());
        assertEquals(200, ImageUtils.getResampleImageBitmap(uri, RuntimeEnvironment.getApplication(), 101).getWidth());
    }

    @Test
    public void mergeDrawsTheLogoOverTheBottomRightCorner() {
        Bitmap picture = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLACK);
        Bitmap logo = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.WHITE);
        Bitmap merged = ImageUtils.mergelogo(picture, logo);
        // The 3 by 2 logo covers x 7 to 9 and y 8 to 9, so the pixels just left of it and just
        // above it stay black; the untouched source shows the merge drew on a copy.
        assertEquals(Color.WHITE, merged.getPixel(7, 8));
        assertEquals(Color.BLACK, merged.getPixel(6, 8));
        assertEquals(Color.BLACK, merged.getPixel(7, 7));
        assertEquals(Color.BLACK, picture.getPixel(9, 9));
    }
}
