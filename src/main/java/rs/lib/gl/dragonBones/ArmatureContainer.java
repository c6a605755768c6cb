/*
 * Caches skeletal armatures by name and shows one of them at a time inside a display container.
 * requestArmature returns a cached armature or builds and caches one through the factory.
 * selectArmature swaps the shown armature's display object in the container, puts the new one at
 * the current animation name (playing or stopped, depending on the running flag) and then notifies
 * listeners. advanceTime steps only the selected armature, and only while the play flag is set. A
 * time scale, once set, is applied to every cached armature and to any added later.
 */
package rs.lib.gl.dragonBones;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.config2.Log2;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.event.Signal;
import app.device2.Assertions;

public class ArmatureContainer {
  /**
   * The selected armature, or null when none is selected.
   */
  protected Armature myArmature;
  protected HashMap<String, Armature> myArmatureMap;
  protected ArmatureFactory armatureFactory;
  public DisplayObjectContainer display;
  public Signal onArmatureChange;
  /**
   * NaN means no scale has been set, so addArmature then leaves an armature's own time scale
   * untouched.
   */
  private float myTimeScale;
  private String myAnimationName;
  /**
   * Gates advanceTime only; myIsRunning separately decides whether a newly selected armature plays
   * or stops.
   */
  private boolean myIsPlay;
  private boolean myIsRunning;
  private boolean myIsDisposed;

  /**
   * armatureFactory starts null, so until it is assigned requestArmature can only return armatures
   * that were added beforehand.
   */
  public ArmatureContainer(DisplayObjectContainer display) {
    this.onArmatureChange = new Signal();
    this.myArmatureMap = new HashMap();
    this.myTimeScale = Float.NaN;
    this.myAnimationName = null;
    this.myIsPlay = false;
    this.myIsRunning = false;
    this.myIsDisposed = false;
    this.display = display;
  }

  public void addArmature(Armature armature) {
    // An armature with the same name replaces the cached one, which is not disposed.
    this.myArmatureMap.put(armature.name, armature);
    if (!Float.isNaN(this.myTimeScale)) {
      armature.getAnimation().setTimeScale(this.myTimeScale);
    }

  }

  public void advanceTime(long time) {
    if (!this.myIsPlay) {
      return;
    }

    if (this.myArmature == null) {
      Log2.warning("myArmature is null");
      return;
    }

    this.myArmature.advanceTime(time);
  }

  public Armature buildArmature(String name) {
    return this.armatureFactory.buildArmature(name);
  }

  /**
   * Deselecting first takes the shown display out of the container before every cached armature is
   * disposed; afterwards the map is null, so calls that touch it (add, remove, request, select by
   * name, setTimeScale) throw.
   */
  public void dispose() {
    this.selectArmature(null);
    Iterator iterator = this.myArmatureMap.entrySet().iterator();

    while(iterator.hasNext()) {
      Map.Entry entry = (Map.Entry)iterator.next();
      ((Armature)entry.getValue()).dispose();
    }

    this.myArmatureMap = null;
    this.myIsDisposed = true;
  }

  protected void doAfterArmatureChange() {
  }

  public Armature getCurrentArmature() {
    return this.myArmature;
  }

  public boolean isDisposed() {
    return this.myIsDisposed;
  }

  public boolean isPlay() {
    return this.myIsPlay;
  }

  public void removeArmature(String name) {
    this.myArmatureMap.remove(name);
  }

  /**
   * Returns null only when the name is not cached and no factory is set; a built armature is
   * cached and receives the current time scale through addArmature.
   */
  public Armature requestArmature(String name) {
    Armature armature = this.myArmatureMap.get(name);
    if (armature == null) {
      if (this.armatureFactory == null) {
        Log2.error("ArmatureContainer.requestArmature(), Armature missing, no ArmatureFactory, name=" + name);
        return null;
      }

      armature = this.buildArmature(name);
      this.addArmature(armature);
    }

    return armature;
  }

  /**
   * Selecting the name that is already shown returns it without re-adding its display or
   * restarting its animation.
   */
  public Armature selectArmature(String name) {
    if (this.myArmature != null && Assertions.equals(this.myArmature.name, name)) {
      return this.myArmature;
    } else {
      if (this.myArmature != null) {
        DisplayObject oldDisplay = this.myArmature.getDisplay();
        if (oldDisplay.parent != null) {
          this.display.removeChild(oldDisplay);
        }

        // The old armature is stopped and cleared only while running; otherwise the field is
        // simply overwritten below.
        if (this.myIsRunning) {
          this.myArmature.getAnimation().stop();
          this.myArmature = null;
        }
      }

      // A null name just deselects; no change is signalled in that case.
      if (name == null) {
        this.myArmature = null;
        return null;
      } else {
        Armature armature = this.requestArmature(name);
        DisplayObjectContainer newDisplay = armature.getDisplay();
        this.display.addChild(newDisplay);
        this.myArmature = armature;
        if (this.myIsRunning) {
          // The animation name may still be null here if setAnimationName was never called.
          armature.getAnimation().gotoAndPlay(this.myAnimationName);
        } else {
          armature.getAnimation().gotoAndStop(this.myAnimationName);
        }

        // The subclass hook runs before listeners are signalled, so listeners see any state the
        // hook sets up.
        this.doAfterArmatureChange();
        this.onArmatureChange.dispatch();
        return armature;
      }
    }
  }

  public void setAnimationName(String animationName) {
    // Compares references, so an equal string in a different instance is still stored; nothing is
    // applied to the current armature until the next select or start.
    if (this.myAnimationName == animationName) {
      return;
    }

    this.myAnimationName = animationName;
  }

  public void setPlay(boolean play) {
    if (this.myIsPlay == play) {
      return;
    }

    this.myIsPlay = play;
  }

  public void setTimeScale(float timeScale) {
    // Example: setTimeScale(2) sets scale 2 on every cached armature, and any armature added later
    // also gets 2 through addArmature.
    if (this.myTimeScale == timeScale) {
      return;
    }

    this.myTimeScale = timeScale;
    Iterator iterator = this.myArmatureMap.entrySet().iterator();

    while(iterator.hasNext()) {
      Map.Entry entry = (Map.Entry)iterator.next();
      ((Armature)entry.getValue()).getAnimation().setTimeScale(timeScale);
    }

  }

  public void startAnimation() {
    if (this.myIsRunning) {
      return;
    }
    // The running flag is set before the check, so with no armature or name yet the container
    // still counts as running and a later selectArmature starts playback.
    this.myIsRunning = true;
    if (this.myArmature == null || this.myAnimationName == null) {
      Log2.error("no armature selected or track name is not set, skipped");
      return;
    }

    // gotoAndPlay is called only when nothing is playing, so an animation that is already playing
    // is not jumped back to the start; the state's play() then resumes it either way.
    if (!this.myArmature.getAnimation().isPlaying()) {
      this.myArmature.getAnimation().gotoAndPlay(this.myAnimationName);
    }

    this.myArmature.getAnimation().getState().play();
  }

  public void stopAnimation() {
    if (!this.myIsRunning) {
      return;
    }
    this.myIsRunning = false;
    // No armature may be selected even while the running flag is set.
    if (this.myArmature != null && this.myArmature.getAnimation().isPlaying()) {
      this.myArmature.getAnimation().stop();
    }
  }
}
