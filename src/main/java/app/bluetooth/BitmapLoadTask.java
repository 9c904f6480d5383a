package app.bluetooth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.view.Display;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Decodes an image resource off the main thread, scaled down to the size of the display, and sets
 * it on the ImageView.
 */
public class BitmapLoadTask extends AsyncTask<Integer, Void, Bitmap> {
    private final Context context;
    private final Point size = new Point();
    /**
     * Weak, so a pending decode does not keep a closed screen's view alive; onPostExecute checks
     * for null.
     */
    private final WeakReference<ImageView> imageView;

    public BitmapLoadTask(Context context, Display display, ImageView imageView) {
        this.context = context;
        // The display size is read once, when the task is built.
        display.getSize(size);
        this.imageView = new WeakReference<>(imageView);
    }

    @Override
    protected Bitmap doInBackground(Integer... resIds) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass reads only the image size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resIds[0], options);

        // The largest power of two that keeps the image at least as big as the display
        int sampleSize = 1;
        // A 4320x7680 image on a 1080x1920 display: 2 gives 2160x3840, 4 gives 1080x1920, and 8
        // would be too small, so the sample size is 4.
        while (options.outWidth / (sampleSize * 2) >= size.x && options.outHeight / (sampleSize * 2) >= size.y) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeResource(context.getResources(), resIds[0], options);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView view = imageView.get();
        if (view != null && bitmap != null) {
            view.setImageBitmap(bitmap);
        }
    }
}
