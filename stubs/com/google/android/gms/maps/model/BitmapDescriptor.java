// Stand-in for BitmapDescriptor of Google Maps (not served here): a marker image, either a bitmap
// or a drawable resource that is drawn when the marker is first shown.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public final class BitmapDescriptor {
    private Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** The image, drawing the resource the first time; null if the resource cannot be drawn. */
    public Bitmap getBitmap(Context context) {
        if (bitmap == null && resourceId != 0) {
            Drawable drawable = ContextCompat.getDrawable(context, resourceId);
            if (drawable != null) {
                int w = Math.max(1, drawable.getIntrinsicWidth());
                int h = Math.max(1, drawable.getIntrinsicHeight());
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                drawable.setBounds(0, 0, w, h);
                drawable.draw(new Canvas(bitmap));
            }
        }
        return bitmap;
    }
}
