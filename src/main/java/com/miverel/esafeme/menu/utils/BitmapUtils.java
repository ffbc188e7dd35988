package com.miverel.esafeme.menu.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Conversions between the images of menu.xml, drawables and bitmaps.
 */
public class BitmapUtils {

    private BitmapUtils() {
        // Static helpers only.
    }

    /**
     * Draws any drawable into a bitmap of its intrinsic size (1x1 when it has none).
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable already holds its pixels. They are returned as they are, so the caller
        // shares that bitmap with the drawable.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Colour and shape drawables report -1 as intrinsic size, and createBitmap throws on a
        // zero or negative size, hence the floor of 1.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Decodes an encoded image (PNG, JPEG...) into a drawable; null when the bytes are no image.
     */
    public static Drawable getDrawableFromBytes(Context context, byte[] bytes) {
        // bytes must not be null. decodeByteArray returns null rather than throwing on data that
        // is no image.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
    }
}
