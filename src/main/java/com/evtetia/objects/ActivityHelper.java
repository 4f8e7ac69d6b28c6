package com.evtetia.objects;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.popup.PopupManager;

/**
 * Static helpers the screens share: the job before leaving a screen, and sampled bitmap decoding.
 */
public class ActivityHelper {

    /**
     * Run before a screen starts the next one: closes every popup the screen still has open, since
     * the screens leave without dismissing their loaders. Safe from any thread.
     */
    public static void cleanUp(Context context) {
        PopupManager.dismissAll(context);
    }

    /**
     * Decodes a resource scaled down by a power of two so that it still covers reqWidth x
     * reqHeight. A size of 0 or less decodes at full size.
     */
    public static Bitmap decodeSampledBitmap(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        int sampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            int halfHeight = options.outHeight / 2;
            int halfWidth = options.outWidth / 2;
            while (halfHeight / sampleSize >= reqHeight && halfWidth / sampleSize >= reqWidth) {
                sampleSize *= 2;
            }
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }
}
