/*
 * Shows a saved picture full screen: onCreate decodes the file named by the "path" extra and makes
 * a plain ImageView the activity's whole content.
 */
package com.lanvonia.changephotobackground;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows the picture just saved, found at the extra "path".
 */
public class SavePhotoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView image = new ImageView(this);
        image.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("path")));
        setContentView(image);
    }
}
