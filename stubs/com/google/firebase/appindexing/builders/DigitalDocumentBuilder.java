// Stand-in for DigitalDocumentBuilder of firebase-appindexing (not served here): builds an index
// entry with a name and a URL.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Indexable;

public final class DigitalDocumentBuilder {
    private String name;
    private String url;

    DigitalDocumentBuilder() {
    }

    public DigitalDocumentBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public DigitalDocumentBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * The entry is built even without a URL, so getUrl may give null; the real builder throws when
     * setUrl was not called.
     */
    public Indexable build() {
        final String name = this.name;
        final String url = this.url;
        return new Indexable() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getUrl() {
                return url;
            }

            @Override
            public String toString() {
                return "DigitalDocument(" + name + ", " + url + ")";
            }
        };
    }
}
