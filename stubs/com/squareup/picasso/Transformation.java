// Stand-in for Transformation of Picasso (not served here): changes a loaded bitmap (for example
// rounds its corners) before it is cached and shown. key() names the change in the cache key.
package com.squareup.picasso;

import android.graphics.Bitmap;

public interface Transformation {
    Bitmap transform(Bitmap source);

    String key();
}
