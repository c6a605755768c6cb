/*
 * A contract for an image loader with a placeholder resource, clearing, and loading of a Picasso
 * request.
 */
package app.image;

import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

public interface ImageLoader {

    void setPlaceholder(int placeHolderImgRid);

    void clear();

    void load(RequestCreator requestCreator, Callback picassoLoadCallback);
}
