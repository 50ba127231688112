/*
 * Decodes an image file on a background thread, scales it to fit within 270 by 270 pixels while
 * keeping its aspect ratio, and sets it on an ImageView held through a weak reference. Any decode
 * or memory error gives the bundled icono drawable instead.
 */
package newap.msg.com.apdlet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

class ImageLoadTask2 extends AsyncTask<Uri, Integer, Bitmap> {


    Context context;

    private final WeakReference<ImageView> imageViewRef;

    ImageLoadTask2(ImageView view, Context context) {
        this.context = context;
        this.imageViewRef = new WeakReference<>(view);
    }

    /**
     * The side that hits the limit first is fixed. For 1080x540, bmRatio is 2.0 and maxRatio is
     * 1.0, giving 270x135. For 540x1080, bmRatio is 0.5, giving 135x270. Smaller images are scaled
     * up the same way.
     */
    private  Bitmap decodeScaled(Uri data, int maxWidth, int maxHeight) {
        Bitmap scaledImage = null;
        android.util.Log.v("PATH.u", "=" + data.toString());
        try {
            scaledImage = BitmapFactory.decodeFile(data.getPath());
            if (maxHeight > 0 && maxWidth > 0) {
                float bmRatio = (float) scaledImage.getWidth() /
                        scaledImage.getHeight();
                float maxRatio = (float) maxWidth / maxHeight;
                int width, height;
                if (maxRatio > bmRatio) {
                    width = (int) (maxHeight * bmRatio);
                    height = maxHeight;
                } else {
                    width = maxWidth;
                    height = (int) (maxWidth / bmRatio);
                }
                scaledImage = Bitmap.createScaledBitmap(scaledImage, width, height, true);
            }
        } catch (OutOfMemoryError | Exception e) {
            // This also covers decodeFile returning null, since getWidth then throws.
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.icono);
        }
        return scaledImage;
    }


    @Override
    protected Bitmap doInBackground(Uri... params) {
        return loadBitmap(params);
    }


    protected Bitmap loadBitmap(Uri... params) {
        // Only the first URI is used.
        return decodeScaled(params[0], 270, 270);
    }


    @Override
    protected void onPostExecute(Bitmap bitmap) {
        applyBitmap(bitmap);
    }


    /**
     * The view is updated only if it has not been garbage-collected and a bitmap arrived.
     */
    protected void applyBitmap(Bitmap bitmap) {
        try {
            if (imageViewRef.get() != null && bitmap != null) {
                final ImageView imageView = imageViewRef.get();
                if (imageView != null) {
                    try {
                        imageView.setImageBitmap(bitmap);
                        imageView.setVisibility(View.VISIBLE);
                    } catch (OutOfMemoryError e) {
                        android.util.Log.v("EXCEPCION", e.toString());
                    }
                }
            }
        } catch (Exception e) {
            android.util.Log.v("EXCEPCION", e.toString());
        }
    }


}
