package app.file;

import rs.lib.task2.Task2;

/**
 * A task with a name and an enabled flag.
 */
public abstract class NamedTask extends Task2{

	private String name;
    public final String getName2() {
        return this.name;
    }
    protected final void setName2(String s) {
        name = s;
    }

    private boolean enabled;
    public final boolean isEnabled() {
        return this.enabled;
    }
    public final void setEnabled(boolean b) {
        enabled = b;
    }
}
