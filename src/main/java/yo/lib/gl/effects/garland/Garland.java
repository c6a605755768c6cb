/*
 * Shows and animates garland lamps that are children of a parent container. Visibility requires
 * both the darkness flag from updateLight and the monitor's isGarlandsVisible, so a monitor must
 * be set before updateLight is called. Animation runs only while the lamps are visible,
 * setPlay(true) is in effect and the style is dynamic; then the tick listener is subscribed to the
 * ticker's onTick, updates time, and ticks every lamp through tickAll. Lamps are created lazily on
 * the first tickAll, one per child of the parent, each with a colour picked by the current style.
 */
package yo.lib.gl.effects.garland;

import app.datetime.LocationRecord;

import app.dates.SeasonalVisibility;

import app.config2.Log2;

import java.util.ArrayList;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

public class Garland {

    /**
     * dynamically changing color
     */
    static public final int STYLE_DYNAMIC_COLOR = 1;

    /**
     * static white color
     */
    static public final int STYLE_STATIC_WHITE = 2;

    /**
     * static color, does not change
     */
    static public final int STYLE_STATIC_COLOR = 3;

    /**
     * dynamically changing white
     */
    static public final int STYLE_DYNAMIC_WHITE = 4;

    /**
     * Source of isGarlandsVisible and garlandsVisibleEvent; its answer is ANDed with
     * myDarkForHuman in validateContentVisible.
     */
    private SeasonalVisibility myNewYearMonitor;

    /**
     * Palette for the coloured styles; white styles always get 0xffffff from pickNewLampColor.
     */
    static final int[] LIGHT_COLORS = {
            0xffffff,  // white
            0xfff600, // yellow
            0x0091ff, // light blue
            0x42ff61, // green
            0xffa422, // orange
            0xff3434 // red
    };
    /**
     * phase when the light is off
     */
    public  float offPhase;

    /**
     * max bulb alpha
     */
    public  float maxBulbAlpha;

    /**
     * default value is 3500
     */
    public  float period;



    /**
     * scale of a single lamp
     * default value is 1
     */
    public  float lampScale;

    private DisplayObjectContainer myParent;

    private ArrayList<GarlandLamp> myLamps;

    /**
     * Drives the animation through its onTick event. It is nulled by dispose, and
     * validateContentPlay and setNewYearMonitor check it for null.
     */
    private LocationRecord myTicker;

    /**
     * Subtracted from the scaled wall clock in tick to give time.
     */
    protected long myTimeShift;

    /**
     * myIsPlay is the requested state, while the two myIsContent flags cache the derived states,
     * so the validate methods act only when a derived value actually flips.
     */
    private boolean myDarkForHuman;
    private boolean myIsPlay;

    private boolean myIsContentVisible;
    private boolean myIsContentPlay;

    private int myStyle;

    /**
     * animation time
     */
    public long time;

    public float frameFraction;

    public float glowAlpha;
    public float maxGlowAlpha;

    /**
     * @param parent Parent ({@link DisplayObjectContainer}) of a garland.
     * Should have children {@link DisplayObjectContainer}s with images of garland lamps.
     *
     * @param ticker drives the garland animation
     */
    public Garland(DisplayObjectContainer parent, LocationRecord ticker){
        super();

        period = 3500;
        maxBulbAlpha = 1f;
        frameFraction = 1;
        lampScale = 1;
        offPhase = 0.5f;
        maxGlowAlpha = 0.6f;
        glowAlpha = maxGlowAlpha;
        myIsPlay = false;
        myIsContentVisible = false;
        myIsContentPlay = false;
        myStyle = STYLE_DYNAMIC_COLOR;
        time = 0;

        myParent = parent;
        // The parent is stored before this check, but a null ticker still aborts construction with
        // a RuntimeException.
        if(ticker == null)  throw new RuntimeException("ticker is null");

        myTicker = ticker;
        myTimeShift = 0;

        // hidden until the content becomes visible
        myParent.setVisible(false);
        // click through
        myParent.setInteractive(false);
    }

    private void validateContentVisible(){
        // Example: when it is dark but the monitor reports false, isVisible is false and the
        // parent stays hidden.
        boolean isVisible  = myDarkForHuman && myNewYearMonitor.isGarlandsVisible();
        if(myIsContentVisible == isVisible) return;
        myIsContentVisible = isVisible;
        myParent.setVisible(isVisible);
        // Ticking on becoming visible creates the lamps and poses them even when play is off, so a
        // static style still shows lit bulbs.
        if(isVisible){
            tickAll();
        }
        // A change in visibility can flip the play state, so play is re-derived after it.
        validateContentPlay();
    }


    private void validateContentPlay(){
        if(myTicker == null) return;
        // Static styles never subscribe to the ticker, whatever setPlay requested.
        boolean isPlay = myIsContentVisible  && myIsPlay && (myStyle == STYLE_DYNAMIC_COLOR || myStyle == STYLE_DYNAMIC_WHITE);
        if(myIsContentPlay == isPlay) return;

        myIsContentPlay = isPlay;
        if(isPlay){
            // The listener is added or removed only on a transition, so it is never registered
            // twice.
            myTicker.onTick.add(tick);
        } else {
            myTicker.onTick.remove(tick);
        }

    }

    public void dispose(){
        if(myTicker == null){
            Log2.error("Garland is already disposed");
        }
        // This must run while myTicker is still set, because setNewYearMonitor throws once the
        // ticker is null.
        setNewYearMonitor(null);
        myTicker.onTick.remove(tick);
        myTicker = null
        ;
    }

    private GarlandLamp createLamp(DisplayObject lampOb){
        int color  = pickNewLampColor();
        GarlandLamp lamp  = new GarlandLamp(this, lampOb, color);
        lamp.setScale(lampScale);
        lampOb.setVisible(true);
        return lamp;
    }

    private int pickNewLampColor(){
        int l  = LIGHT_COLORS.length;
        // Math.random() is below 1, so for the 6 colours i ranges from 0 to 5; for example, 0.99
        // gives floor(5.94) = 5.
        int i = (int)Math.floor(l * Math.random());

        int color = 0xffffff;
        switch(myStyle){
            case STYLE_DYNAMIC_COLOR:
            case STYLE_STATIC_COLOR:
                color = LIGHT_COLORS[i];
                break;
            case STYLE_DYNAMIC_WHITE:
            case STYLE_STATIC_WHITE:
                break;
            // An unknown style is logged and the lamp falls back to white.
            default: Log2.error("unexpected style value, style=" + myStyle);
                break;

        }
        return color;
    }

    /**
     * Only stores the style. Lamps already created keep their colours, and the play subscription
     * is re-derived only on the next visibility or play change.
     */
    public void setStyle(int style){
        myStyle = style;
    }

    private void tickAll(){
        // Static styles pin time to 0, so every lamp draws the same fixed frame.
        if(myStyle == STYLE_STATIC_COLOR || myStyle == STYLE_STATIC_WHITE) time = 0;
        if(!(myParent instanceof DisplayObjectContainer)) return;

        int n;
        DisplayObjectContainer lampOb;
        int i;
        // Lamps are built once. Each child is cast to DisplayObjectContainer, so every child of
        // the parent must be one.
        if(myLamps == null){
            myLamps = new ArrayList<GarlandLamp>();
            lampOb = myParent;
            n = lampOb.getChildren().size();
            for(i = 0;i < n;i++){
                lampOb = (DisplayObjectContainer)myParent.getChildAt(i);
                lampOb.setVisible(true);
                GarlandLamp lamp = createLamp(lampOb);
                myLamps.add(lamp);
            }
        }
        n = myLamps.size();
        for(i = 0; i < n; i++){
            myLamps.get(i).tick();
        }
    }

    /**
     * If a monitor is already set, its listener is removed before the new one is stored. Passing
     * null detaches the current monitor without rechecking visibility.
     */
    public void setNewYearMonitor(SeasonalVisibility monitor){
        // Calling this after dispose throws.
        if(myTicker == null) {
            throw new RuntimeException("myTicker is null");
        }
        if(myNewYearMonitor != null){
            // remove listeners
            myNewYearMonitor.garlandsVisibleEvent.remove(onGarlandsVisibleChange);
        }
        myNewYearMonitor = monitor;
        // A null monitor only detaches the old one; visibility is re-evaluated only when a new
        // monitor is attached.
        if(myNewYearMonitor != null) {
            myNewYearMonitor.garlandsVisibleEvent.add(onGarlandsVisibleChange);
            validateContentVisible();
        }
    }

    private EventListener<Object>  onGarlandsVisibleChange = (Object e)->{
        validateContentVisible();
    };

    private EventListener<Event> tick = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            if(myStyle == STYLE_STATIC_COLOR || myStyle ==  STYLE_STATIC_WHITE) return;
            // The time is the wall clock in milliseconds scaled by Log2.timeSpeed, minus
            // myTimeShift. With a speed of 1 and a shift of 0, it equals
            // System.currentTimeMillis().
            time = (long) (System.currentTimeMillis() * Log2.timeSpeed - myTimeShift);
            tickAll();
        }

    };

    public void setPlay(boolean value){
        if(myIsPlay == value) return;
        myIsPlay = value;
        validateContentPlay();
    }

    /**
     * The colour transform tints the whole parent, so all lamps share it; the darkness flag then
     * feeds validateContentVisible.
     */
    public void updateLight(float[] colorTransform, boolean darkForHuman){
        myParent.setColorTransform(colorTransform);
        myDarkForHuman = darkForHuman;
        validateContentVisible();
    }


}
