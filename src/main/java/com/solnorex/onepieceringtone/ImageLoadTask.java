/*
 * Loads one asset image off the main thread. doInBackground reads the image bounds, picks a
 * power-of-two sample size, decodes, scales the result to cover the target size, and stores it in
 * the cache passed to execute, if any; onPostExecute then puts it in the view. The view's tag
 * links the two ends: callers set it to the asset path before starting, and the image is shown
 * only if the tag still matches.
 */
package com.solnorex.onepieceringtone;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an asset image scaled to the size of the view's layout params, stores it in the cache
 * and shows it if the view's tag still names the asset path.
 */
public class ImageLoadTask extends AsyncTask<ImageCache, Void, BitmapDrawable> {

    private final ImageView imageView;

    private final String assetPath;

    private final Resources resources;

    private final int width;

    private final int height;

    public ImageLoadTask(ImageView imageView, String assetPath) {
        this.imageView = imageView;
        this.assetPath = assetPath;
        resources = imageView.getResources();
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        // MATCH_PARENT and WRAP_CONTENT are negative, so with those, as with missing params, the
        // target stays non-positive and the image is decoded at full size without scaling.
        width = params != null ? params.width : 0;
        height = params != null ? params.height : 0;
    }

    @Override
    protected BitmapDrawable doInBackground(ImageCache... caches) {
        AssetManager assets = resources.getAssets();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated. The stream is opened a second time below because this pass consumed
            // it.
            options.inJustDecodeBounds = true;
            InputStream in = assets.open(assetPath);
            try {
                BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            // Subsample by powers of two while both sides stay at least the target size.
            int sampleSize = 1;
            // Example: a 2000x1500 asset for a 400x300 tile doubles to 2 (1000x750) and then 4
            // (500x375), and stops there since 2000/8 = 250 is below 400, so it decodes at about
            // 500x375.
            if (width > 0 && height > 0) {
                while (options.outWidth / (sampleSize * 2) >= width
                        && options.outHeight / (sampleSize * 2) >= height) {
                    sampleSize *= 2;
                }
            }
            // A fresh Options object clears inJustDecodeBounds, so this pass returns pixels.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            Bitmap bitmap;
            in = assets.open(assetPath);
            try {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            // decodeStream returns null for data it cannot decode; the task then returns null and
            // the view is left as it is.
            if (bitmap == null) {
                return null;
            }
            if (width > 0 && height > 0
                    && (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
                // The shorter side meets the tile; the view crops the rest.
                float scale = Math.max((float)width / bitmap.getWidth(),
                        (float)height / bitmap.getHeight());
                // Continuing the example, 500x375 to 400x300 gives scale 0.8 and exactly 400x300.
                // For a 300x300 tile the scale is max(0.6, 0.8) = 0.8, and the 400x300 result is
                // cropped by the view. Math.max(1, ...) keeps each side at least one pixel.
                int scaledWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
                int scaledHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
                bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
            }
            BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
            // The cache is optional: execute() with no argument, as the photo detail screen calls
            // it, skips caching.
            if (caches.length > 0 && caches[0] != null) {
                caches[0].put(assetPath, drawable);
            }
            return drawable;
        } catch (IOException e) {
            // IO failures, such as a missing asset, are printed and yield null, so the view stays
            // unchanged.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        // A recycled view names another path by now; its own task will fill it.
        if (drawable != null && assetPath.equals(imageView.getTag())) {
            // Clearing the tag marks the view as filled, so a later task for the same path no
            // longer matches it.
            imageView.setImageDrawable(drawable);
            imageView.setTag(null);
        }
    }
}
