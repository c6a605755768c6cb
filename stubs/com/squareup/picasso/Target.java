// Stand-in for Target of Picasso (not served here): receives a loaded bitmap instead of an
// ImageView.
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public interface Target {
    void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from);

    void onBitmapFailed(Exception e, Drawable errorDrawable);

    void onPrepareLoad(Drawable placeHolderDrawable);
}
