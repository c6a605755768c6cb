/*
 * Exposes an int value and an Action<Unit> callback through read-only getters.
 */
package app.db;

import kotlin.Unit;

import app.config2.Action;

public final class Holder {

    private int value;

    private Action<Unit> action;

    public final int getValue() {
        return value;
    }

    public final Action<Unit> getAction() {
        return action;
    }
}
