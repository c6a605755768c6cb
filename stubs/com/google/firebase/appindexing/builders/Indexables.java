// Stand-in for Indexables of firebase-appindexing (not served here): builders of index entries.
package com.google.firebase.appindexing.builders;

public final class Indexables {
    private Indexables() {
    }

    public static DigitalDocumentBuilder digitalDocumentBuilder() {
        return new DigitalDocumentBuilder();
    }
}
