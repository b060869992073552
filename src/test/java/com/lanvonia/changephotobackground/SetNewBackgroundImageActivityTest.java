/*
 * Drives the launched screen through Robolectric: each test clicks its buttons, feeds it activity
 * results, touches and dialog clicks, then inspects the background ImageView's bitmap, the
 * container rel's size and background, toasts, broadcasts and started intents. Work posted to the
 * main looper only runs when idle is called, and saving is awaited by polling its progress dialog.
 * A content provider registered under the MediaStore authority records the file the screen has
 * scanned and serves it back through the returned content URI, which lets the camera test write
 * the shot.
 */
package com.lanvonia.changephotobackground;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class SetNewBackgroundImageActivityTest {

    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private View rel;
    private ImageView image;

    /**
     * Runs before every test, so each test gets a newly launched screen and a new cut-out photo,
     * and rel and image are looked up from that screen.
     */
    @Before
    public void start() throws Exception {
        controller = Start.launch();
        activity = controller.get();
        rel = activity.findViewById(R.id.rel);
        image = activity.findViewById(R.id.image);
    }

    /**
     * A null drawable would throw here, so assertNull(background()) can only pass when the
     * drawable is a BitmapDrawable holding no bitmap.
     */
    private Bitmap background() {
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private static Bitmap picture(int width, int height, int color) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        return picture;
    }

    private static byte[] png(Bitmap picture) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Runs the tasks queued on the main looper so posted UI work takes effect before the next
     * assertion.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startFitsARandomBackgroundWithThePhotoOverIt() {
        // The expected area is the screen less 2 dp of width and 107 dp of height; with a 3:4
        // picture the height is the limiting side.
        int width = activity.getResources().getDisplayMetrics().widthPixels - ImageUtils.dpToPx(activity, 2);
        int height = activity.getResources().getDisplayMetrics().heightPixels - ImageUtils.dpToPx(activity, 107);
        // The bundled backgrounds are 3:4 and the screen's bounds are wider than that.
        assertEquals(height, rel.getHeight());
        // One pixel of slack covers the rounding of the scaled width.
        assertEquals(height * 3 / 4, rel.getWidth(), 1);
        assertEquals(rel.getHeight(), background().getHeight());
        ImageView photo = activity.findViewById(R.id.erased_image);
        // assertSame: the photo view must hold the very bitmap object that Start.launch stored.
        assertSame(SmoothCropedPhotoActivity.bitmap, ((BitmapDrawable) photo.getDrawable()).getBitmap());
    }

    @Test
    public void bundledBackgroundButton() {
        activity.findViewById(R.id.b7).performClick();
        // The top-left pixel of the decoded b7 resource is compared with pixel (5, 5) of the shown
        // background, so the test relies on b7 being one colour there after scaling.
        int b7 = BitmapFactory.decodeResource(activity.getResources(), R.drawable.b7).getPixel(0, 0);
        assertEquals(b7, background().getPixel(5, 5));
    }

    /**
     * The latest AlertDialog shown after clicking colorback is taken to be the colour picker.
     */
    private AlertDialog openPicker() {
        activity.findViewById(R.id.colorback).performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Reads the colour of the picker's old-colour swatch, which the tests compare with the last
     * confirmed colour.
     */
    private static int oldColor(Dialog picker) {
        return ((ColorDrawable) picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_oldColor).getBackground()).getColor();
    }

    /**
     * One ACTION_DOWN at the bottom-left of the saturation/brightness square; the bottom edge is
     * zero brightness, so the picked colour is black whatever the hue.
     */
    private static void pickBlack(Dialog picker) {
        View satVal = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        satVal.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, satVal.getHeight(), 0));
    }

    @Test
    public void colourPickerStartsAtTheLastConfirmedColour() {
        AlertDialog picker = openPicker();
        assertEquals(Color.WHITE, oldColor(picker));
        pickBlack(picker);
        // Cancelling must change nothing: the background bitmap is still there and the next picker
        // still opens at white.
        picker.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNotNull(background());

        picker = openPicker();
        assertEquals(Color.WHITE, oldColor(picker));
        pickBlack(picker);
        // Confirming black must give rel a black ColorDrawable, widen rel to MATCH_PARENT, clear
        // the image's bitmap, and make the next picker open at black.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Color.BLACK, ((ColorDrawable) rel.getBackground()).getColor());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, rel.getLayoutParams().width);
        assertNull(background());
        assertEquals(Color.BLACK, oldColor(openPicker()));
    }

    /**
     * The device's media provider: starting an intent with a file:// URI has it scan the file, and
     * the content:// URI that it answers opens that file.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Set by the last call; openFile opens it for any URI, so one scanned file is served at a
         * time.
         */
        File scanned;

        /**
         * The path argument is kept as the scanned file, and the answer carries the content URI of
         * external file row 1 under EXTRA_STREAM.
         */
        public Bundle call(String method, String path, Bundle extras) {
            scanned = new File(path);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, MediaStore.Files.getContentUri("external", 1));
            return out;
        }

        /**
         * parseMode turns the mode string into open flags, so the test's write and any later read
         * reach the same scanned file.
         */
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(scanned, ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * The remaining overrides only satisfy ContentProvider's abstract methods and do nothing.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Test
    public void cameraPictureBecomesTheBackground() throws Exception {
        // Creating it under MediaStore.AUTHORITY routes the screen's scan call and the opens of
        // the returned content URI to this provider.
        MediaProvider media = Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY).get();
        activity.findViewById(R.id.cam1).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The shot is expected at temp1.jpg in external storage, both as the scanned file and as
        // the file gone once the activity is destroyed.
        File shot = new File(Environment.getExternalStorageDirectory(), "temp1.jpg");
        assertEquals(shot, media.scanned);
        try (OutputStream out = activity.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            // A 200 by 100 blue PNG is written through the EXTRA_OUTPUT URI into that file, so the
            // background should turn blue with rel twice as wide as it is tall, within 2 pixels.
            out.write(png(picture(200, 100, Color.BLUE)));
        }
        // The result data is null, so the screen has to load the picture from its stored URI.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(Color.BLUE, background().getPixel(1, 1));
        assertEquals(2 * rel.getLayoutParams().height, rel.getLayoutParams().width, 2);

        // With no stored camera URI the result is an import error.
        SetNewBackgroundImageActivity.selectedImageUri = null;
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.import_error), ShadowToast.getTextOfLatestToast());

        // Taking the activity through pause, stop and destroy is expected to delete temp1.jpg.
        controller.pause().stop().destroy();
        assertFalse(shot.exists());
    }

    @Test
    public void galleryPictureBecomesTheBackground() {
        activity.findViewById(R.id.gal1).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        Uri green = Uri.parse("content://gallery/green");
        byte[] data = png(picture(100, 100, Color.GREEN));
        // A supplier hands out a fresh stream on each open, which a two-pass decode like
        // getResampleImageBitmap needs, since it opens the URI twice.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(green, () -> new ByteArrayInputStream(data));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(green));
        assertEquals(Color.GREEN, background().getPixel(1, 1));

        Uri broken = Uri.parse("content://gallery/broken");
        // Ten zero bytes are no image, so the decode fails; the screen must toast the import error
        // and keep the green background.
        shadowOf(activity.getContentResolver()).registerInputStream(broken, new ByteArrayInputStream(new byte[10]));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(broken));
        assertEquals(activity.getString(R.string.import_error), ShadowToast.getTextOfLatestToast());
        assertEquals(Color.GREEN, background().getPixel(1, 1));
    }

    /**
     * Builds one pointer per x,y pair, with ids 0, 1 and so on, in the view's own coordinates;
     * MultiTouchListener maps them into the parent through the view's matrix.
     */
    private static void touch(View view, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void photoIsDraggedPinchedAndTwisted() {
        View photo = activity.findViewById(R.id.erased_image);
        // With no translation yet, view and parent coordinates agree, so moving from (10, 10) to
        // (30, 40) translates the photo by 20 and 30.
        touch(photo, MotionEvent.ACTION_DOWN, 10, 10);
        touch(photo, MotionEvent.ACTION_MOVE, 30, 40);
        assertEquals(20, photo.getTranslationX(), 0.01);
        assertEquals(30, photo.getTranslationY(), 0.01);

        // A pointer-down only records state: after the (20, 30) shift the fingers sit at (50, 70)
        // and (150, 70) in the parent, a span of 100 at angle 0; the move to a vertical 50-pixel
        // span then gives scale 0.5 and a turn of 90 degrees.
        touch(photo, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 30, 40, 130, 40);
        touch(photo, MotionEvent.ACTION_MOVE, 30, 40, 30, 90);
        assertEquals(0.5, photo.getScaleX(), 0.01);
        assertEquals(90, photo.getRotation(), 0.01);
        // The fingers end 1 view pixel apart, which is 0.5 in the parent at scale 0.5, so the raw
        // scale 0.5 * 0.5 / 50 = 0.005 is raised to the screen's minimum, expected to be 0.1.
        touch(photo, MotionEvent.ACTION_MOVE, 30, 40, 30, 41);
        assertEquals(0.1, photo.getScaleY(), 0.001);
    }

    @Test
    public void saveWritesThePictureAndShowsIt() throws Exception {
        save();
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(SavePhotoActivity.class.getName(), shown.getComponent().getClassName());
        assertTrue(shown.getBooleanExtra("fromAddBackground", false));
        String path = shown.getStringExtra("path");
        File folder = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name));
        // The file is expected as Photo_ plus digits with a .png extension, in a folder named
        // after the app in external storage.
        assertTrue(path, new File(path).getName().matches("Photo_\\d+\\.png"));
        assertEquals(folder, new File(path).getParentFile());
        assertEquals(activity.getString(R.string.saved) + " " + path, ShadowToast.getTextOfLatestToast());
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(new File(path)), scan.getData());

        // The saved file has rel's size and matches resultBitmap at the top-left but not
        // everywhere, and the test reads that difference as the merged logo.
        Bitmap saved = BitmapFactory.decodeFile(path);
        Bitmap composed = SetNewBackgroundImageActivity.resultBitmap;
        assertEquals(rel.getWidth(), saved.getWidth());
        assertEquals(rel.getHeight(), saved.getHeight());
        assertEquals(composed.getPixel(0, 0), saved.getPixel(0, 0));
        assertFalse("the logo is merged", composed.sameAs(saved));

        // SavePhotoActivity, started with the same intent, must show a bitmap whose pixels equal
        // the saved file's.
        ViewGroup content = Robolectric.buildActivity(SavePhotoActivity.class, shown).setup().get().findViewById(android.R.id.content);
        assertTrue(saved.sameAs(((BitmapDrawable) ((ImageView) content.getChildAt(0)).getDrawable()).getBitmap()));
    }

    /**
     * Clicks save and checks the progress message, then polls up to 100 times at 50 ms; sleeping
     * gives work outside the main looper time to run, and each idle runs what it posted, with a
     * final idle for the last post.
     */
    private void save() throws InterruptedException {
        activity.findViewById(R.id.btn_save).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.save_image_), ((ShadowProgressDialog) shadowOf(progress)).getMessage());
        for (int i = 0; i < 100 && progress.isShowing(); i++) {
            Thread.sleep(50);
            idle();
        }
        idle();
        assertFalse(progress.isShowing());
    }

    @Test
    public void saveWithoutAFolderSaysSoAndStays() throws Exception {
        // A plain file replacing the storage directory leaves nowhere to create the folder; the &&
        // fails the test if either step fails.
        File storage = Environment.getExternalStorageDirectory();
        assertTrue(storage.delete() && storage.createNewFile());
        save();
        assertEquals("Can't save image.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backFinishesTheScreen() {
        activity.findViewById(R.id.imgBtnBack).performClick();
        assertTrue(activity.isFinishing());
    }
}
