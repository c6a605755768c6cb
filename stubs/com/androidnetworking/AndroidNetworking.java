// Stand-in for android-networking (com.amitshekhar.android:android-networking), which is not served: file downloads over OkHttp.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public final class AndroidNetworking {

    private AndroidNetworking() {
    }

    /**
     * A download of url into dirPath/fileName.
     */
    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.DownloadBuilder(url, dirPath, fileName);
    }
}
