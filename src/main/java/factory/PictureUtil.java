/*
 * The picture is decoded twice, first for its size alone and then its pixels at the chosen sample.
 */
package factory;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Pictures decoded at preview size.
 */
public class PictureUtil {

    /**
     * The picture at the path, sampled down to about 480 x 800; null when it is no picture.
     */
    public static Bitmap getSmallBitmap(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = calculateInSampleSize(options, 480, 800);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // The rounded ratios are compared and the smaller one wins. For 1080 x 1920, the
            // ratios are 2.25 and 2.4, so both round to 2 and the sample is 2. A ratio that rounds
            // to 0 is raised to 1.
            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = Math.max(1, Math.min(heightRatio, widthRatio));
        }
        return inSampleSize;
    }
}
