// Stand-in for Callback of Picasso (not served here): told when a load into an ImageView ends.
package com.squareup.picasso;

public interface Callback {
    void onSuccess();

    void onError(Exception e);
}
