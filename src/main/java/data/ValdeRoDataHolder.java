package data;

import java.util.function.Consumer;

import app.photo.PhotoData;

/**
 * The host (activity) of the photo screens: holds the photo being edited and loads it in the
 * wanted flavor.
 */
public interface ValdeRoDataHolder {

    /**
     * Null until a photo is loaded.
     */
    PhotoData getPhotoData();

    /**
     * Loads the photo data for flavor and hands it to callback on the main thread; with cache the
     * result is kept for the next request.
     */
    void loadPhotoData(int flavor, boolean cache, Consumer<PhotoData> callback);
}
