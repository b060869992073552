package com.lanvonia.changephotobackground;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Scales the bitmap, keeping its aspect, to the largest size that fits in width by height.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * Decodes the image at the URI, subsampled by a power of two so it is not much wider than
     * width. Returns null when the image can't be read.
     */
    public static Bitmap getResampleImageBitmap(Uri uri, Context context, int width) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(uri, context, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (width > 0 && options.outWidth / options.inSampleSize >= width * 2) {
                options.inSampleSize *= 2;
            }
            return decode(uri, context, options);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Bitmap decode(Uri uri, Context context, BitmapFactory.Options options) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /**
     * Cuts the bitmap to the smallest rectangle that holds all its non-transparent pixels.
     */
    public static Bitmap CropBitmapTransparency(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (pixels[y * width + x] >>> 24 != 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1);
    }

    /**
     * A new bitmap: the picture with the logo drawn over its bottom-right corner.
     */
    public static Bitmap mergelogo(Bitmap picture, Bitmap logo) {
        Bitmap merged = picture.copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(merged).drawBitmap(logo, picture.getWidth() - logo.getWidth(),
                picture.getHeight() - logo.getHeight(), null);
        return merged;
    }
}
