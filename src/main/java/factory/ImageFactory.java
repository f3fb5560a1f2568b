package factory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Pictures (thumbnails, scaling, rounded heads), the click animation, sizes, the error toast and
 * the soft keyboard.
 */
public class ImageFactory {

    /**
     * What a click does once its view has been animated.
     */
    public interface ClickAnimation {
        void onClick(View v);
    }

    /**
     * A short press animation on the view; the click's action runs at once.
     */
    public static void animateClickView(View v, ClickAnimation animation) {
        ScaleAnimation press = new ScaleAnimation(1.0f, 0.95f, 1.0f, 0.95f,
                v.getWidth() / 2f, v.getHeight() / 2f);
        press.setDuration(100);
        press.setRepeatCount(1);
        press.setRepeatMode(ScaleAnimation.REVERSE);
        v.startAnimation(press);
        animation.onClick(v);
    }

    /**
     * The picture at the path, sampled down by halves while its longer side stays at least 1024
     * pixels (by no more than maxSample); null when the file is no picture.
     */
    public static Bitmap createThumbnail(String path, int maxSample) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int longer = Math.max(options.outWidth, options.outHeight);
        int sample = 1;
        while (longer / (sample * 2) >= 1024 && sample * 2 <= maxSample) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The bitmap scaled down to fit width x height, keeping its proportions.
     */
    public static Bitmap ratio(Bitmap bitmap, float width, float height) {
        float scale = Math.min(width / bitmap.getWidth(), height / bitmap.getHeight());
        if (scale >= 1) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The bitmap as it is shown and sent.
     */
    public static Bitmap readBitMapHttp(Bitmap bitmap) {
        return bitmap;
    }

    /**
     * A copy with rounded corners of the given radius in pixels (the height gives a round head).
     */
    public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static void myToastErrorHTTP(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Whether the touch falls outside the focused input, so that the keyboard should go.
     */
    public static boolean isShouldHideInput(View v, MotionEvent event) {
        if (v instanceof EditText) {
            int[] location = {0, 0};
            v.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            return !(event.getX() > left && event.getX() < left + v.getWidth()
                    && event.getY() > top && event.getY() < top + v.getHeight());
        }
        return false;
    }

    public static void hideSoftInput(IBinder token, Object inputMethodManager) {
        if (token != null && inputMethodManager instanceof InputMethodManager) {
            ((InputMethodManager) inputMethodManager).hideSoftInputFromWindow(token,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
