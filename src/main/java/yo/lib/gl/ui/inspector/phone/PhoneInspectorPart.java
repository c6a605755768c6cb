/*
 * Base for one inspector detail. attach binds it to a PhoneInspector, lets the subclass build its
 * view, fills the view with data and adds it to a container. detach reverses this, and a non-null
 * host field marks the part as attached.
 */
package yo.lib.gl.ui.inspector.phone;

import app.config2.ErrorReporter;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

public abstract class PhoneInspectorPart {
    protected PhoneInspector myHost;

    /**
     * myHost is set first because subclass doAttach and update read it.
     */
    public void attach(PhoneInspector host, DisplayObjectContainer p) {
        this.myHost = host;
        doAttach();
        update();
        p.addChild(this.getView());
    }

    public void detach() {
        doDetach();
        if (this.myHost != null) {
            DisplayObject e = getView();
            DisplayObjectContainer pp = e.parent;
            if (pp != null) {
                pp.removeChild(e);
            }
            else {
                // A view with no parent is reported rather than thrown, and the part still ends up
                // detached.
                ErrorReporter.setCustomKey("this", "" + this);
                ErrorReporter.report(new NullPointerException("parent is null"));
            }
            this.myHost = null;
        }
    }

    public boolean isAttached() {
        return this.myHost != null;
    }

    public abstract void update();

    public abstract void doAttach();

    public abstract void doDetach();

    public abstract DisplayObject getView();

    public void onSchemeChange() {
    }
}
