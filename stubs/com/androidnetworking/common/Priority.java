// Stand-in for android-networking (com.amitshekhar.android:android-networking), which is not served.
package com.androidnetworking.common;

public enum Priority {
    LOW, MEDIUM, HIGH, IMMEDIATE
}
