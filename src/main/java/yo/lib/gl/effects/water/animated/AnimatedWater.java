package yo.lib.gl.effects.water.animated;

import rs.lib.mp.pixi.ColorQuad;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Matrix2;
import rs.lib.mp.pixi.Rectangle;

/**
 * A water surface: from back to front a colour sheet filling the water bounds (its four vertex
 * colours give the water colour and fog), the reflection layer, the wave sheet and the moon wave
 * sheet. The water part colours the layers; the sheets animate while the water plays.
 */
public class AnimatedWater extends DisplayObjectContainer {
    private final ColorQuad myColorSheet;
    private final DisplayObjectContainer myReflection;
    private WaveSheet myWaveSheet;
    private WaveSheet myMoonWaveSheet;
    private final Rectangle myBounds = new Rectangle();
    private boolean myIsPlay = false;

    public AnimatedWater() {
        myColorSheet = new ColorQuad();
        myColorSheet.name = "colorSheet";
        addChild(myColorSheet);
        myReflection = new DisplayObjectContainer();
        myReflection.name = "reflection";
        addChild(myReflection);
    }

    /**
     * The water area in the water's own coordinates; the colour sheet covers it.
     */
    public void setBounds2(Rectangle bounds) {
        myBounds.copyFrom(bounds);
        myColorSheet.setX(bounds.getLeft());
        myColorSheet.setY(bounds.getTop());
        myColorSheet.setSize(bounds.getWidth(), bounds.getHeight());
    }

    public Rectangle getBounds2() {
        return myBounds;
    }

    public ColorQuad getColorSheet() {
        return myColorSheet;
    }

    public DisplayObjectContainer getReflection() {
        return myReflection;
    }

    /**
     * Moves a clip of the landscape into the reflection layer, keeping its place on screen.
     */
    public void addClipToReflection(DisplayObject clip) {
        Matrix2 p = new Matrix2();
        clip.localToGlobal(p, p);
        DisplayObjectContainer parent = clip.parent;
        if (parent != null) {
            parent.removeChild(clip);
        }
        myReflection.addChild(clip);
        myReflection.globalToLocal(p, p);
        clip.setX(p.x);
        clip.setY(p.y);
    }

    public WaveSheet getWaveSheet() {
        return myWaveSheet;
    }

    /**
     * The wave sheet is drawn above the colour sheet and the reflection; a previous one is
     * disposed.
     */
    public void setWaveSheet(WaveSheet sheet) {
        myWaveSheet = replaceSheet(myWaveSheet, sheet, indexOfChild(myReflection) + 1);
    }

    public WaveSheet getMoonWaveSheet() {
        return myMoonWaveSheet;
    }

    /**
     * The moon wave sheet is drawn on top of everything; a previous one is disposed.
     */
    public void setMoonWaveSheet(WaveSheet sheet) {
        myMoonWaveSheet = replaceSheet(myMoonWaveSheet, sheet, -1);
    }

    private WaveSheet replaceSheet(WaveSheet old, WaveSheet sheet, int index) {
        if (old == sheet) return sheet;
        if (old != null) {
            removeChild(old);
            old.dispose();
        }
        if (sheet != null) {
            if (index < 0 || index > getChildren().size()) {
                addChild(sheet);
            } else {
                addChildAt(sheet, index);
            }
            sheet.play = myIsPlay;
        }
        return sheet;
    }

    private int indexOfChild(DisplayObject child) {
        return getChildren().indexOf(child);
    }

    public boolean isPlay() {
        return myIsPlay;
    }

    /**
     * The waves move only while the water plays.
     */
    public void setPlay(boolean value) {
        myIsPlay = value;
        if (myWaveSheet != null) myWaveSheet.play = value;
        if (myMoonWaveSheet != null) myMoonWaveSheet.play = value;
    }
}
