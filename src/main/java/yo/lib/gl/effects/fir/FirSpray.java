/*
 * Wraps one fir child so Fir can rotate and light it. A container child supplies optional body,
 * snow and garland sub-children, while any other child serves as its own body. phase, speed and
 * amplitude are public state that Fir's tick listener advances each frame before calling
 * setRotation.
 */
package yo.lib.gl.effects.fir;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

import app.gradient.ColorTransforms;

import yo.lib.gl.effects.garland.Garland;

public class FirSpray {
    private Fir myHost;
    private DisplayObject myDob;
    private DisplayObject myBody;
    private DisplayObject mySnow;
    public float phase = 0;
    public float speed = 1;
    public float amplitude = 1;
    private Garland myGarland;

    public FirSpray(Fir host, DisplayObject dob, boolean cutOff) {
        myHost = host;
        myDob = dob;
        // Only a container can hold the named parts; a plain display object gets just a body.
        if (dob instanceof DisplayObjectContainer) {
            DisplayObjectContainer container = (DisplayObjectContainer) dob;
            myBody = container.getChildByNameOrNull("body");
            mySnow = container.getChildByNameOrNull("snow");
            if (mySnow != null) {
                mySnow.setVisible(cutOff);
            }

            // The garland copies the host's ticker, New Year monitor and current play state, so a
            // spray built while the host is playing starts playing too.
            DisplayObjectContainer garlandContainer = (DisplayObjectContainer) container.getChildByNameOrNull("garland");
            if (garlandContainer != null) {
                myGarland = new Garland(garlandContainer, host.getTicker());
                myGarland.setNewYearMonitor(host.getNewYearMonitor());
                myGarland.setPlay(host.isPlay());
            }
        }

        // Falling back to the object itself gives updateLight a body to tint in every case.
        if (myBody == null) {
            myBody = dob;
        }
    }

    public void dispose() {
        if (myGarland != null) {
            myGarland.dispose();
            myGarland = null;
        }
    }

    public void setPlay(boolean play) {
        if (myGarland != null) {
            myGarland.setPlay(play);
        }
    }

    public void setRotation(float value) {
        // Takes degrees and rotates the whole object in radians, not just the body.
        myDob.setRotation((float) (value * Math.PI / 180));
    }

    public void setSnowVisible(boolean value) {
        if (mySnow == null) {
            return;
        }

        mySnow.setVisible(value);
    }

    public void updateLight(float[] bodyLight, float[] snowLight, float[] garlandLight, boolean cutOff) {
        ColorTransforms.apply(myBody, bodyLight);

        ColorTransforms.apply(mySnow, snowLight);

        if (myGarland != null) {
            myGarland.updateLight(garlandLight, cutOff);
        }
    }
}
