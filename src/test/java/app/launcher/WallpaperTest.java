/*
 * Starts the wallpaper picker activity, checks that it asks for an image through
 * ACTION_GET_CONTENT, and then answers that request with a small PNG served by the content
 * resolver. The test then checks that the decoded image reached WallpaperManager.setBitmap at full
 * size with its colour kept, and that the activity finishes. A replacement WallpaperManager
 * shadow, set through @Config, records the bitmap in a static field.
 */
package app.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;

import com.lite.viewer.bivwsp.ui.activity.LppvSelectPaperActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperTest.RecordingWallpaperManager.class)
public class WallpaperTest {

    /**
     * Robolectric's own WallpaperManager shadow needs an SDK 36 class that SDK 35 lacks; this one
     * keeps the bitmap set as the wallpaper.
     */
    @Implements(WallpaperManager.class)
    public static class RecordingWallpaperManager {
        /**
         * Static, so the test can read the recorded bitmap with no handle on the shadow instance
         * that Robolectric creates.
         */
        static Bitmap wallpaper;

        @Implementation
        protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup, int which) {
            wallpaper = fullImage;
            // A nonzero return is what a successful set gives back.
            return 1;
        }
    }

    @Test
    public void thePickedImageBecomesTheWallpaper() {
        LppvSelectPaperActivity activity = Robolectric.buildActivity(LppvSelectPaperActivity.class).setup().get();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // An 8 by 6 image filled with red; its width and the pixel at (3, 3), which lies inside
        // both dimensions, show that the bitmap was decoded unscaled and unchanged.
        Bitmap red = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri image = Uri.parse("content://images/1");
        // Opening this URI through the activity's resolver now returns the PNG bytes, just as a
        // real content provider would serve a picked image.
        shadowOf(activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));

        // The reply is matched to the request the activity started, and it carries the image URI
        // as its data.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));

        Bitmap set = RecordingWallpaperManager.wallpaper;
        assertNotNull(set);
        assertEquals(8, set.getWidth());
        assertEquals(Color.RED, set.getPixel(3, 3));
        assertTrue(activity.isFinishing());
    }
}
