// Stand-in for Actions of firebase-appindexing (not served here): makes user actions.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Action;

public final class Actions {
    private static final String VIEW_ACTION = "ViewAction";

    private Actions() {
    }

    public static Action newView(final String name, final String url) {
        return new Action() {
            @Override
            public String getType() {
                return VIEW_ACTION;
            }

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
                return VIEW_ACTION + "(" + name + ", " + url + ")";
            }
        };
    }
}
