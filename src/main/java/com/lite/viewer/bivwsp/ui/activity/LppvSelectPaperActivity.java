/*
 * Opens the system content picker for one image, decodes the chosen image to a bitmap and sets it
 * as the device wallpaper through WallpaperManager. The activity then finishes, whatever the
 * outcome. onCreate starts the picker only on a fresh start, and onActivityResult checks the
 * request code before calling setWallpaper.
 */
package com.lite.viewer.bivwsp.ui.activity;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Choose a wallpaper: lets the user pick an image, sets it as the wallpaper, then finishes.
 */
public class LppvSelectPaperActivity extends Activity {
    private static final String TAG = "LppvSelectPaperActivity";
    private static final int REQUEST_PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null state means the activity was recreated while the picker was open; that
        // picker's result still arrives, so a second picker is not started.
        if (savedInstanceState != null) {
            return;
        }
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(pick, REQUEST_PICK_IMAGE);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no image picker", e);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_IMAGE) {
            return;
        }
        // A cancel, or a result with no URI, sets nothing but still finishes.
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            setWallpaper(data.getData());
        }
        finish();
    }

    private void setWallpaper(Uri image) {
        try (InputStream in = getContentResolver().openInputStream(image)) {
            // decodeStream gives null for data it cannot decode as an image, and that case leaves
            // the wallpaper unchanged.
            Bitmap bitmap = in != null ? BitmapFactory.decodeStream(in) : null;
            if (bitmap != null) {
                WallpaperManager.getInstance(this).setBitmap(bitmap);
            }
        } catch (IOException | SecurityException e) {
            // Failures are only logged; the activity still finishes in onActivityResult.
            Log.w(TAG, "set wallpaper from " + image, e);
        }
    }
}
