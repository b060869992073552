/*
 * Lets the user place a cut-out photo over a new backdrop and save the result as a PNG. onCreate
 * binds the views and computes width and height, which bound every backdrop bitmap. It then wires
 * the buttons: eighteen preset drawables, a colour picker, the camera and the gallery each replace
 * what sits behind the cut-out. The cut-out itself comes from SmoothCropedPhotoActivity.bitmap and
 * is shown in imgErased. Saving renders layImageMain to a bitmap, merges the app logo onto it on a
 * worker thread, writes the file under a folder named after the app, and then opens
 * SavePhotoActivity with the path. Camera results come back through the static selectedImageUri
 * set by cameraOpen, and onDestroy recycles the bitmaps and deletes the camera temp file.
 */
package com.lanvonia.changephotobackground;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import yuku.ambilwarna.AmbilWarnaDialog;

public class SetNewBackgroundImageActivity extends Activity {

    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery result.
     */
    private static final int SELECT_PICTURE_FROM_CAMERA = 9062;
    private static final int SELECT_PICTURE_FROM_GALLERY = 9072;
    /**
     * Set by cameraOpen and read by the camera branch of onActivityResult. The gallery branch
     * declares a local of the same name, so a gallery pick leaves this field unchanged.
     */
    public static Uri selectedImageUri;
    /**
     * Temporary capture target for the camera app; onDestroy deletes it if it still exists.
     */
    private File cameraFile = null;
    /**
     * Composite captured from layImageMain on save. It is static, so it outlives this instance
     * until onDestroy recycles and clears it.
     */
    public static Bitmap resultBitmap;
    /**
     * Written on the save thread and read by dialogPingProgress, which shows it in a toast and
     * passes it to SavePhotoActivity.
     */
    private String filename;
    private RelativeLayout layImageMain;
    private LinearLayout layAppLogo;
    private RelativeLayout layMain;
    private Bitmap logo;
    private ImageView btnColorBack;
    private ImageView btnCamera;
    private ImageView btnGallery;
    /**
     * Upper bounds in pixels, set once in onCreate, that every backdrop is passed through
     * ImageUtils.resizeBitmap with.
     */
    private int width;
    private int height;
    private Button backGround1;
    private Button backGround2;
    private Button backGround3;
    private Button backGround4;
    private Button backGround5;
    private Button backGround6;
    private Button backGround7;
    private Button backGround8;
    private Button backGround9;
    private Button backGround10;
    private Button backGround11;
    private Button backGround12;
    private Button backGround13;
    private Button backGround14;
    private Button backGround15;
    private Button backGround16;
    private Button backGround17;
    private Button backGround18;

    /**
     * Current backdrop bitmap; each preset, gallery or camera pick replaces it, and onDestroy
     * recycles it.
     */
    private Bitmap bitmap;
    private ImageView image;
    /**
     * Last colour chosen; the colour dialog opens at this value, which starts as white.
     */
    private int backcolor = Color.WHITE;
    private ImageView imgErased;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_new_background);

        layAppLogo = findViewById(R.id.logo_ll);

        layImageMain = findViewById(R.id.rel);
        layMain = findViewById(R.id.layMain);
        btnColorBack = findViewById(R.id.colorback);
        btnCamera = findViewById(R.id.cam1);
        btnGallery = findViewById(R.id.gal1);
        image = findViewById(R.id.image);
        imgErased = findViewById(R.id.erased_image);

        //background images
        backGround1 = findViewById(R.id.b1);
        backGround2 = findViewById(R.id.b2);
        backGround3 = findViewById(R.id.b3);
        backGround4 = findViewById(R.id.b4);
        backGround5 = findViewById(R.id.b5);
        backGround6 = findViewById(R.id.b6);
        backGround7 = findViewById(R.id.b7);
        backGround8 = findViewById(R.id.b8);
        backGround9 = findViewById(R.id.b9);
        backGround10 = findViewById(R.id.b10);
        backGround11 = findViewById(R.id.b11);
        backGround12 = findViewById(R.id.b12);
        backGround13 = findViewById(R.id.b13);
        backGround14 = findViewById(R.id.b14);
        backGround15 = findViewById(R.id.b15);
        backGround16 = findViewById(R.id.b16);
        backGround17 = findViewById(R.id.b17);
        backGround18 = findViewById(R.id.b18);

        DisplayMetrics display = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(display);

        // Screen size minus ImageUtils.dpToPx of 2 and of 107. For example, on a 1080 by 1920
        // display where those calls return 6 and 321, width is 1074 and height is 1599.
        width = display.widthPixels - ImageUtils.dpToPx(this, 2);
        height = display.heightPixels - ImageUtils.dpToPx(this, 107);
        // The first backdrop is chosen only once layImageMain has been laid out, through
        // layMainRunable.
        layImageMain.post(new layMainRunable());

        btnColorBack.setOnClickListener(new colorBackroundListener());

        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                cameraOpen();
            }
        });

        btnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                galleryOpen();
            }
        });

        //click event for backgroundImage
        backGround1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Each preset button passes its matching drawable to setBackgroundImage, which
                // swaps the backdrop and resizes the frame to fit it.
                setBackgroundImage(R.drawable.b1);
            }
        });
        backGround2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setBackgroundImage(R.drawable.b2);
            }
        });
        backGround3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setBackgroundImage(R.drawable.b3);
            }
        });
        backGround4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setBackgroundImage(R.drawable.b4);
            }
        });
        backGround5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setBackgroundImage(R.drawable.b5);
            }
        });
        backGround6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setBackgroundImage(R.drawable.b6);
            }
        });
        backGround7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setBackgroundImage(R.drawable.b7);
            }
        });
        backGround8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setBackgroundImage(R.drawable.b8);
            }
        });
        backGround9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setBackgroundImage(R.drawable.b9);
            }
        });
        backGround10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setBackgroundImage(R.drawable.b10);
            }
        });
        backGround11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setBackgroundImage(R.drawable.b11);
            }
        });
        backGround12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setBackgroundImage(R.drawable.b12);
            }
        });
        backGround13.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setBackgroundImage(R.drawable.b13);
            }
        });
        backGround14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setBackgroundImage(R.drawable.b14);
            }
        });
        backGround15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setBackgroundImage(R.drawable.b15);
            }
        });
        backGround16.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setBackgroundImage(R.drawable.b16);
            }
        });
        backGround17.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setBackgroundImage(R.drawable.b17);
            }
        });
        backGround18.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setBackgroundImage(R.drawable.b18);
            }
        });

        findViewById(R.id.imgBtnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        findViewById(R.id.btn_save)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The views are drawn here on the UI thread; the worker thread below only
                        // handles bitmaps and files.
                        resultBitmap = bitmapView(layImageMain);
                        // The logo layout is normally invisible. It is shown just long enough to
                        // build its drawing cache, which is turned into logo before the cache is
                        // disabled, and then hidden again. Because resultBitmap was already
                        // captured, the logo is not part of that screen capture.
                        layAppLogo.setVisibility(View.VISIBLE);
                        layAppLogo.setDrawingCacheEnabled(true);
                        logo = Bitmap.createBitmap(layAppLogo.getDrawingCache());

                        layAppLogo.setDrawingCacheEnabled(false);
                        layAppLogo.setVisibility(View.INVISIBLE);
                        // The dialog is not cancellable, so the user cannot dismiss it while the
                        // worker is still writing.
                        final ProgressDialog dialog1 = ProgressDialog.show(SetNewBackgroundImageActivity.this, "", getString(R.string.save_image_), true);
                        dialog1.setCancelable(false);
                        Thread thread = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    // The logo is recycled right after merging because only the
                                    // merged bitmap is used from here on.
                                    Bitmap bitmap = ImageUtils.mergelogo(resultBitmap, logo);
                                    logo.recycle();

                                    File sdCard = Environment.getExternalStorageDirectory();
                                    File folder = new File(sdCard.getAbsolutePath() + "/" + getResources().getString(R.string.app_name) + "/");

                                    // have the object build the directory structure, if needed.
                                    if (!folder.exists()) {
                                        // A folder that cannot be created aborts the save through
                                        // the outer catch, which reports the failure.
                                        if (!folder.mkdirs()) {
                                            Log.d("", "Can't create directory to save image.");
                                            throw new IOException("Can't create directory to save image.");
                                        }
                                    }

                                    // The millisecond timestamp makes each save a new file, for
                                    // example Photo_<millis>.png, so earlier saves are never
                                    // overwritten.
                                    filename = folder.getPath() + File.separator + "Photo_" + System.currentTimeMillis() + ".png";

                                    File newFile = new File(filename);

                                    try {
                                        //If file does not exists, then create it
                                        if (!newFile.exists()) {
                                            // The result of createNewFile is ignored; the
                                            // FileOutputStream below creates or truncates the file
                                            // either way.
                                            newFile.createNewFile();
                                        }

                                        try (FileOutputStream out = new FileOutputStream(newFile)) {
                                            // The quality value has no effect for PNG, which is
                                            // lossless. A false return is turned into an
                                            // IOException so that the failure path runs.
                                            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                                                throw new IOException("Can't write " + filename);
                                            }

                                            out.flush();
                                        }
                                        // Recycled only after the stream has been closed and
                                        // compression has succeeded.
                                        bitmap.recycle();
                                        // let the media scanner pick up the new file
                                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(newFile)));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // Rethrown after logging so that the outer catch dismisses
                                        // the dialog and shows the error toast.
                                        throw e;
                                    }
                                    // Keeps the progress dialog up for at least a second.
                                    // Dismissing it here fires dialogPingProgress, which reports
                                    // success.
                                    Thread.sleep(1000);
                                    dialog1.dismiss();

                                } catch (Exception e) {
                                    // Posted to the UI thread, after dialogPingProgress is set, so
                                    // the failed save neither opens SavePhotoActivity nor says saved.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            // Clearing the listener first stops the success path,
                                            // so dismiss only closes the dialog.
                                            dialog1.setOnDismissListener(null);
                                            dialog1.dismiss();
                                            Toast.makeText(getApplicationContext(), "Can't save image.", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        });
                        thread.start();

                        // The listener is set after the thread starts. The one-second sleep before
                        // the success dismiss leaves time for this call to run first.
                        dialog1.setOnDismissListener(new dialogPingProgress());
                    }
                    // Success handler. It runs only when the dialog is dismissed with this
                    // listener still attached: it toasts the saved path and opens
                    // SavePhotoActivity with that path, flagged as coming from this screen.
                    class dialogPingProgress implements DialogInterface.OnDismissListener {

                        public void onDismiss(DialogInterface arg0) {
                            Toast.makeText(getApplicationContext(), getString(R.string.saved) + " " + filename, Toast.LENGTH_SHORT).show();
                            Intent save1 = new Intent(SetNewBackgroundImageActivity.this, SavePhotoActivity.class);
                            save1.putExtra("path", filename);
                            save1.putExtra("fromAddBackground", true);
                            startActivity(save1);
                        }
                    }
                });
    }

    /**
     * Opens the colour picker at the last chosen colour. OK paints layImageMain with the new
     * colour and removes the backdrop image; cancel changes nothing.
     */
    class colorBackroundListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final AmbilWarnaDialog dialog = new AmbilWarnaDialog(SetNewBackgroundImageActivity.this, backcolor,
                    new AmbilWarnaDialog.OnAmbilWarnaListener() {
                        @Override
                        public void onOk(AmbilWarnaDialog dialog, int color) {
                            layImageMain.setBackgroundColor(color);
                            backcolor = color;
                            // Stretches the frame to fill its parent again, because image
                            // backdrops shrink it to the bitmap size.
                            layImageMain.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
                            // Without clearing the image, the old backdrop would still cover the
                            // new colour.
                            image.setImageBitmap(null);
                        }

                        @Override
                        public void onCancel(AmbilWarnaDialog dialog) {
                        }
                    });
            dialog.show();
        }
    }

    /**
     * Decodes a drawable resource and scales it within width by height. It then sizes layImageMain
     * to exactly that bitmap, so the saved capture matches the backdrop's size.
     */
    private void setBackgroundImage(int res) {
        try {

            bitmap = BitmapFactory.decodeResource(getResources(), res);
            bitmap = ImageUtils.resizeBitmap(bitmap, width, height);
            // A null bitmap leaves the current backdrop and frame as they were.
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
                layImageMain.setLayoutParams(new RelativeLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
                // A transparent background keeps any earlier solid colour from showing around the
                // image.
                layImageMain.setBackgroundColor(Color.TRANSPARENT);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            // After a NullPointerException, the first preset is tried instead.
            setBackgroundImage(R.drawable.b1);
        }
    }

    /**
     * Posted from onCreate after layImageMain is laid out. It then posts again to layMain, so
     * layout sizes are known before the first backdrop and the cut-out are shown.
     */
    class layMainRunable implements Runnable {

        @Override
        public void run() {
            layMain.post(new Runnable() {
                @Override
                public void run() {
                    int min = 1;
                    int max = 25;
                    // Picks i from 1 to 25. For example, Math.random() returning 0.5 gives (int)
                    // 12.5 + 1 = 13, so the drawable named b13 is looked up by name.
                    int i = (int) (Math.random() * max) + min;
                    int resID = getResources().getIdentifier("b" + i, "drawable", getPackageName());
                    setBackgroundImage(resID);

                    // Shows the cut-out from SmoothCropedPhotoActivity over the backdrop. Its
                    // touch listener has rotation enabled and a minimum scale of 0.1.
                    imgErased.setImageBitmap(SmoothCropedPhotoActivity.bitmap);
                    imgErased.setOnTouchListener(new MultiTouchListener().enableRotation(true).setMinScale(0.1f));
                }
            });
        }
    }

    /**
     * Asks a camera app to write its photo into temp1.jpg in external storage; the result arrives
     * in onActivityResult under SELECT_PICTURE_FROM_CAMERA.
     */
    public void cameraOpen() {
        Intent cameraintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraFile = new File(Environment.getExternalStorageDirectory(), "temp1.jpg");
        try {
            cameraFile.createNewFile();
        } catch (IOException e) {
            // A failed createNewFile is only logged. cameraFile was assigned just above, so the
            // camera is still launched.
            e.printStackTrace();
        }
        if (cameraFile != null) {
            selectedImageUri = Uri.fromFile(cameraFile);

            cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, selectedImageUri);
            startActivityForResult(cameraintent, SELECT_PICTURE_FROM_CAMERA);
        }
    }

    /**
     * Lets the user pick any image type through a chooser. The Uri comes back in the result
     * Intent, not in selectedImageUri.
     */
    public void galleryOpen() {
        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(galleryIntent, getString(R.string.select_picture)), SELECT_PICTURE_FROM_GALLERY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed requests are ignored, and the current backdrop stays.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_PICTURE_FROM_GALLERY) {
                try {
                    // This is a local variable, separate from the static field of the same name.
                    Uri selectedImageUri = data.getData();

                    // The image is loaded through ImageUtils at layMain's current width before the
                    // usual width by height bound is applied. Any failure, including a null
                    // bitmap, ends in the import_error toast.
                    bitmap = ImageUtils.getResampleImageBitmap(selectedImageUri, this, layMain.getWidth());
                    if (bitmap == null)
                        throw new Exception();

                    bitmap = ImageUtils.resizeBitmap(bitmap, width, height);

                    image.setImageBitmap(bitmap);
                    layImageMain.setLayoutParams(new RelativeLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
                    layImageMain.setBackgroundColor(Color.TRANSPARENT);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(SetNewBackgroundImageActivity.this, getResources().getString(R.string.import_error), Toast.LENGTH_SHORT).show();
                }
            }
            if (requestCode == SELECT_PICTURE_FROM_CAMERA) {
                try {
                    // Relies on cameraOpen having set the static Uri before the capture started.
                    if (selectedImageUri == null)
                        throw new Exception();

                    bitmap = ImageUtils.getResampleImageBitmap(selectedImageUri, this, layMain.getWidth());
                    if (bitmap == null)
                        throw new Exception();

                    bitmap = ImageUtils.resizeBitmap(bitmap, width, height);

                    image.setImageBitmap(bitmap);
                    layImageMain.setLayoutParams(new RelativeLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
                    layImageMain.setBackgroundColor(Color.TRANSPARENT);
                    layImageMain.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(SetNewBackgroundImageActivity.this, getResources().getString(R.string.import_error), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Renders the layout into a new ARGB_8888 bitmap of its current size and passes it to
     * ImageUtils.CropBitmapTransparency. A layout that has not yet been measured has zero size,
     * and createBitmap rejects that with an IllegalArgumentException.
     */
    private Bitmap bitmapView(RelativeLayout layout) {

        try {
            Bitmap b = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            layout.draw(c);
            return ImageUtils.CropBitmapTransparency(b);
        } finally {
            // Runs whether or not the capture succeeded.
            layout.destroyDrawingCache();
        }
    }

    @Override
    protected void onDestroy() {
        // resultBitmap is static, so it is set to null as well as recycled, leaving no reference
        // to a recycled bitmap.
        if (resultBitmap != null) {
            resultBitmap.recycle();
            resultBitmap = null;
        }
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }

        if (logo != null) {
            logo.recycle();
            logo = null;
        }
        // Removes the camera temp file so it does not stay behind in external storage.
        if (cameraFile != null && cameraFile.exists()) {
            cameraFile.delete();
        }

        super.onDestroy();
    }
}
