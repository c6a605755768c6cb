/*
 * A Task2 that carries a GeoLocation owner, which is null until setOwner is called.
 */
package app.task;

import rs.lib.task2.Task2;

public abstract class OwnedTask extends Task2 {
    private GeoLocation myOwner;

    public final GeoLocation getOwner() {
        return myOwner;
    }

    public final void setOwner(GeoLocation owner) {
        this.myOwner = owner;
    }
}
