/*
 * Exposes a Source getter that returns null unconditionally.
 */
package core;

import io.Source;

public final class SourceHolder {

    public final Source getSource() {
        return null;
    }
}
