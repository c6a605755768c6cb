/*
 * Chooses store links from AppRegistry.store and AppRegistry.licenseType. SAMSUNG_APPS and AMAZON
 * get an edition-specific product page, HUAWEI a single AppGallery page, and every other store the
 * Play Store page.
 */
package app.config;

public final class StoreLinks {
    public static final StoreLinks instance = new StoreLinks();

    private StoreLinks() {
    }

    public static final String getStoreUrl() {
        if (AppRegistry.store == StoreType.SAMSUNG_APPS) {
            return AppRegistry.licenseType == EditionType.UNLIMITED ? "samsungapps://ProductDetail/yo.app" : "samsungapps://ProductDetail/yo.app.free";
        }

        if (AppRegistry.store == StoreType.AMAZON) {
            return AppRegistry.licenseType == EditionType.UNLIMITED ? "http://www.amazon.com/gp/mas/dl/android?p=yo.app" : "http://www.amazon.com/gp/mas/dl/android?p=yo.app.free";
        }

        if (AppRegistry.store == StoreType.HUAWEI) {
            return "https://appgallery.huawei.com/#/app/YOUR_APPGALLERY_APP_ID";
        }

        // UNLIMITED gets the paid product page with a utm_source referrer; FREE gets the free
        // product page without one.
        return AppRegistry.licenseType == EditionType.UNLIMITED
                ? "https://play.google.com/store/apps/details?id=yo.app"
                + "&referrer=utm_source%3D"
                + "skypane_free" : "https://play.google.com/store/apps/details?id=yo.app.free";
    }

    public static final String getDefaultStoreUrl() {
       return getStoreUrl();
    }

    public static final String getShortUrl() {

        // HUAWEI is checked first, so it ignores AppRegistry.loaded.
        if (AppRegistry.store == StoreType.HUAWEI) {
            return "https://appgallery.huawei.com/#/app/YOUR_APPGALLERY_APP_ID";
        }

        // Once the registry is loaded, every remaining store gets the site address instead of a
        // shortened link.
        if (AppRegistry.loaded) {
            return "http://skypane.example";
        }


        return AppRegistry.store == StoreType.AMAZON ? "http://goo.gl/2M6zJI" : "https://links.skypane.example/kCdB";
    }

    /**
     * Points at the paid product for every store, whatever the edition; stores other than
     * SAMSUNG_APPS and AMAZON get the Play Store page with the referrer.
     */
    public static final String getFallbackStoreUrl() {
        if (AppRegistry.store == StoreType.SAMSUNG_APPS) {
            return "samsungapps://ProductDetail/yo.app";
        }

        return AppRegistry.store == StoreType.AMAZON
                ? "http://www.amazon.com/gp/mas/dl/android?p=yo.app"
        : "https://play.google.com/store/apps/details?id=yo.app"
                + "&referrer=utm_source%3D"
                + "skypane_free";
    }
}
