/*
 * A Task2 base that carries a Controller reference: subclasses set it through setController and
 * any caller can read it.
 */
package app.data;

import rs.lib.task2.Task2;

public abstract class ControllerTask extends Task2 {
    private Controller controller;

    public final Controller getController() {
        return this.controller;
    }

    protected final void setController(Controller controller) {
        this.controller = controller;
    }
}
