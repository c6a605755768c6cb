/*
 * Controls a prebuilt tree container: it looks up named children, gives each ball a random colour
 * once, and attaches a white, dynamic Garland to the "garland" child. The Garland uses the
 * context's sun as its ticker and precipitation as its monitor. When the container is added to the
 * stage, or when the landscape context reports a light change, updateLight takes the air and
 * ground transforms for distance, tints the foliage in darkness, and shows the night star when it
 * is dark and the star is on. In darkness a tap listener is attached; a tap plays a sound, toggles
 * the star and relights. dispose unhooks the listeners and the garland.
 */
package yo.lib.gl.effects.newyearTree;

import app.assets.SoundBase;

import app.display.TapListener;

import app.landscape4.LandscapeContext;
import app.landscape4.LandscapeDelta;

import app.config2.Log2;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ValueEvent;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Matrix2;
import rs.lib.mp.pixi.PixiEvent;

import yo.lib.gl.effects.garland.Garland;
import yo.lib.mp.gl.landscape.core.LandscapeView;

public class NewyearTree {
    /**
     * Palette for the ball colours; each ball gets an independent random pick.
     */
    private static final int[] COLORS = {
            0xd62c2c, //	red
            0x952bc2, //	purple
            0xd91c73, //	pink

            0xe59902, //	dark orange
            0xffe034, //	yellow
            0x67a461, //	green

            0x2f45d8, //	blue
            0x2987c9, //	light blue
            0xffffff//	white

    };
    /**
     * Relights when the container reaches the stage, so its colours match the current moment.
     */
    private EventListener<Object> onAdded= (Object e)->{
        updateLight();
    };

    private EventListener<Object> onRemoved=(Object e)->{};

    /**
     * Only deltas flagged all or lightChanged cause a relight.
     */
    private EventListener<DeltaEvent> onLandscapeContextChange = (DeltaEvent e)->{
        LandscapeDelta delta = (LandscapeDelta) e.delta;
        if((delta.all || delta.lightChanged)){
            updateLight();
        }
    };

    /**
     * NaN until the owner sets it; updateLight passes it to drawTransformWithTag.
     */
    public float distance;

    private boolean myTapListening;

    /**
     * A reusable point for the local-to-global conversion in makeTapSound.
     */
    private Matrix2 myTempPoint;

    private DisplayObjectContainer myContainer;
    private DisplayObject myBackgroundOb;
    private DisplayObject myBranchesOb;
    private DisplayObject myStarDayOb;

    /**
     * Starts on, and each tap toggles it. The night star shows only when this is on and it is
     * dark.
     */
    private boolean myIsStarOn;
    private DisplayObject myStarNightOb;

    /**
     * These transforms are refilled on every updateLight rather than reallocated.
     */
    private float[] groundColorTransform;
    private float[] tintedColorTransform;
    private float[] airColorTransform;

    private TapListener myTapListener;

    private DisplayObjectContainer myBallsFrontContainer;
    private DisplayObjectContainer myBallsBackContainer;

    private LandscapeView myLandscapeView;
    private Garland myGarland;

    public NewyearTree(LandscapeView view, DisplayObjectContainer container){
        distance = Float.NaN;
        myTapListening = false;
        myTempPoint = new Matrix2();
        myIsStarOn = true;
        groundColorTransform = ColorUtils.createColorTransform();
        tintedColorTransform = ColorUtils.createColorTransform();
        airColorTransform = ColorUtils.createColorTransform();
        myTapListener = new TapListener();

        myLandscapeView = view;

        myContainer = container;
        myContainer.name = "newyearTree";
        myBackgroundOb = myContainer.getChildByNameOrNull("background");
        myBranchesOb = myContainer.getChildByNameOrNull("branches");

        myStarDayOb = myContainer.getChildByNameOrNull("starDay");
        myStarNightOb = myContainer.getChildByNameOrNull("starNight");

        myBallsFrontContainer = (DisplayObjectContainer) myContainer.getChildByNameOrNull("ballsFront");
        myBallsBackContainer = (DisplayObjectContainer) myContainer.getChildByNameOrNull("ballsBack");

        // Colours are assigned once here. Every ball child must be a DisplayObjectContainer, and
        // children without a "color" child are skipped.
        updateBallColors();

        DisplayObjectContainer garlandContainer = (DisplayObjectContainer) myContainer.getChildByNameOrNull("garland");
        LandscapeContext lc = view.getContext();
        myGarland = new Garland(garlandContainer, lc.sun);
        // The monitor is set right away because Garland.updateLight needs one. At this point the
        // darkness flag is still false, so the garland stays hidden and no lamps exist yet. That
        // lets the style set below decide the lamp colours.
        myGarland.setNewYearMonitor(lc.precipitation);
        myGarland.offPhase = 0.9f;
        myGarland.period = 15000;
        myGarland.setStyle(Garland.STYLE_DYNAMIC_WHITE);

        lc.onChange.add(onLandscapeContextChange);
        myContainer.getOnAddedToStage().add(onAdded);
        myContainer.getOnRemovedFromStage().add(onRemoved);
        myContainer.setInteractive(false);
    }

    private void makeTapSound(){
        SoundBase momentSubscription = myLandscapeView.getContext().getMomentSubscription();
        if(momentSubscription == null) return;
        myTempPoint.x = 0;
        // The container's local x = 0 is mapped to global coordinates and then into the landscape
        // view's local space.
        Matrix2 v = myContainer.localToGlobal(myTempPoint);
        v = myLandscapeView.dob.globalToLocal(v);
        float x = v.x;
        // pan from -1 (left edge) to 1 (right edge)
        float p = 2 * (x / myLandscapeView.getWidth()) - 1;
        // Plays the sound at volume 0.2 with pan p.
        momentSubscription.startSound("yolib/" + "light_switch_1", 0.2f, p, 0);
    }

    public DisplayObjectContainer getContainer() {
        return myContainer;
    }

    private void updateBallColors(){
        updateBallColorsInContainer(myBallsFrontContainer);
        updateBallColorsInContainer(myBallsBackContainer);
    }

    private void updateBallColorsInContainer(DisplayObjectContainer container){
        int n = container.getChildren().size();
        for(int i=0;i<n;i++){
            DisplayObjectContainer image = (DisplayObjectContainer)container.getChildAt(i);
            DisplayObject colorOb = image.getChildByNameOrNull("color");
            if(colorOb == null) continue;
            float[] ct = colorOb.requestColorTransform();
            int c = (int)Math.floor(COLORS.length * Math.random());
            ColorUtils.setColor(ct, COLORS[c]);
            colorOb.applyColorTransform();
        }
    }

    private void updateLight(){
        if(myLandscapeView == null) return;
        // Taps, the night star and tinted foliage all apply in darkness.
        boolean isDark = myLandscapeView.getContext().skyColorModel.isDarkForHuman();
        // The tap listener is attached or detached only when darkness flips.
        if(myTapListening != isDark){
            myTapListening = isDark;
            if(myTapListening) {
                myTapListener.attach(myContainer, onTap);
            } else {
                myTapListener.detach();
            }
        }

        // Fills airColorTransform and groundColorTransform for this tree's distance.
        myLandscapeView.getContext().drawTransformWithTag(airColorTransform, distance, "light");
        myLandscapeView.getContext().drawTransformWithTag(groundColorTransform, distance, "ground");
        float[] foliageColorTransform = groundColorTransform;
        if(isDark){
            // In darkness the foliage takes a fixed tint combined with the air transform;
            // otherwise it uses the ground transform.
            ColorUtils.setColor(tintedColorTransform, 0x707070);
            ColorUtils.concat(tintedColorTransform, airColorTransform, tintedColorTransform);
            foliageColorTransform = tintedColorTransform;
        }
        myBackgroundOb.setColorTransform(groundColorTransform);
        myBranchesOb.setColorTransform(foliageColorTransform);
        myStarDayOb.setColorTransform(groundColorTransform);

        boolean isStarVisible = isDark && myIsStarOn;
        myStarNightOb.setVisible(isStarVisible);
        if(isStarVisible){
            myStarNightOb.setColorTransform(airColorTransform);
        }

        myBallsFrontContainer.setColorTransform(foliageColorTransform);
        myBallsBackContainer.setColorTransform(foliageColorTransform);
        if(myGarland == null) Log2.warn("myGarland is null");
        // The garland is tinted with the air transform, and its visibility follows isDark.
        myGarland.updateLight(airColorTransform, isDark);
    }

    public void setPlay(boolean isPlay) {
        myGarland.setPlay(isPlay);
    }

    private TapListener.TapHandler onTap = new TapListener.TapHandler() {
        @Override
        public void handle(PixiEvent e) {
            makeTapSound();
            // The toggle is followed by updateLight, so the night star appears or hides at once.
            myIsStarOn = !myIsStarOn;
            updateLight();
        }
    };

    public void dispose() {
        // The tap listener is detached only if it was attached.
        if(myTapListening){
            myTapListener.detach();
            myTapListening = false;
            myTapListener = null;
        }
        myGarland.dispose();
        myGarland = null;
        // After this, updateLight returns early because myLandscapeView is null.
        myLandscapeView.getContext().onChange.remove(onLandscapeContextChange);
        myLandscapeView = null;
        myContainer.getOnAddedToStage().remove(onAdded);
        myContainer.getOnRemovedFromStage().remove(onRemoved);

    }

}
