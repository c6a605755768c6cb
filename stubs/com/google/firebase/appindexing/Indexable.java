// Stand-in for Indexable of firebase-appindexing (not served here): one entry for the on-device
// index, made by the builders in com.google.firebase.appindexing.builders.
package com.google.firebase.appindexing;

public interface Indexable {
    String getName();

    String getUrl();
}
