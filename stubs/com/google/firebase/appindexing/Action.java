// Stand-in for Action of firebase-appindexing (not served here): a user action (such as viewing a
// page) that FirebaseUserActions starts and ends.
package com.google.firebase.appindexing;

public interface Action {
    String getType();

    String getName();

    String getUrl();
}
