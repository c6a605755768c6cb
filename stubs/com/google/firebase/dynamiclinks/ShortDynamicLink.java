// Stand-in for ShortDynamicLink of firebase-dynamic-links (not served here): the result of
// DynamicLink.Builder.buildShortDynamicLink.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {
    Uri getShortLink();

    Uri getPreviewLink();

    /** Kinds of path suffix a short link may have. */
    final class Suffix {
        public static final int UNGUESSABLE = 1;
        public static final int SHORT = 2;

        private Suffix() {
        }
    }
}
