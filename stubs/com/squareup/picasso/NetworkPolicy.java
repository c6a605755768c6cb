// Stand-in for NetworkPolicy of Picasso (not served here). OFFLINE: an http(s) image is taken only
// from the disk cache of earlier downloads, never from the network.
package com.squareup.picasso;

public enum NetworkPolicy {
    OFFLINE
}
