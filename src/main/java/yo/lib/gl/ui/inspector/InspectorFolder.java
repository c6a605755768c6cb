/*
 * Folder control that shows either a full Inspector when open or a compact TemperatureIndicator
 * when closed, and morphs between the two. Motion events arm a press, and releasing over the
 * control dispatches onAction. setOpen swaps the active view at once. startExpanding and
 * startShrinking, or startManualMorph, instead prepare skin-rectangle and temperature-text
 * animations that setMorphingPhase drives and finishManualMorph completes. doLayout right-aligns
 * the active view and skin, spanning the width on phones when open. Afterwards the skin's dense
 * state is recomputed against an optional HUD conflict index.
 */
package yo.lib.gl.ui.inspector;

import rs.lib.mp.event.Signal;
import app.animation.FloatProperty;
import app.animation.PointAnimation;
import app.animation.RectAnimation;
import app.device.DeviceInfo;

import rs.lib.gl.ui.HighlightableComponent;
import rs.lib.gl.ui.IndexHolder;
import rs.lib.gl.ui.UiControl;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.display.ValidatedDisplayObject;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectUtils;
import rs.lib.mp.pixi.Matrix2;
import rs.lib.mp.pixi.PixiEvent;

import yo.lib.gl.ui.TemperatureIndicator;

/**
 * Controller to folder-like container with pressable title.
 * Contains two views: full and mini
 *
 */
public class InspectorFolder extends UiControl {
    /**
     * doLayout repositions the view and skin only in STATE_IDLE, so layout passes during a morph
     * don't overwrite the animated skin rectangle.
     */
    private static int STATE_IDLE = 1;
    private static int STATE_MORPHING = 2;
    public HighlightableComponent skin;
	private Inspector myFullView;
	private TemperatureIndicator myMiniView;
	private UiControl myView;
    /**
     * doLayout sets the view's width, which can fire onResize. The myIsLayingOut guard stops that
     * from invalidating the folder again mid-layout.
     */
    private EventListener onResizeView = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            if(myIsLayingOut) return;
            invalidate();
        }
    };

    private RectAnimation mySkinRectangleTransition;
	private PointAnimation myTemperatureTransition;
	private UiControl myFullTxtParent;
    public Signal onAction;
    public Signal onOpenStateChange;

	/**
	 * Horizontal space from stage side in pixels
	 */
	private int myStageHorizontalGap;
	private boolean myIsOpen;
    /**
     * Optional holder of a vertical coordinate. When the folder's bottom edge passes below it, the
     * skin is made dense.
     */
    private IndexHolder myHudReadConflict;
    private int myState;
    private boolean myIsPressed;
    private FloatProperty myFullAlphaTransition;
    private FloatProperty myMiniAlphaTransition;
    private boolean myIsLayingOut;
    /**
     * Reused scratch point for the coordinate conversions in the morph setup.
     */
    private Matrix2 myTempPoint;
    private EventListener handleMotion;
    private EventListener onConflictChange;
    private boolean myWasRotated;


    public InspectorFolder(Inspector fullView, TemperatureIndicator miniView) {
        myIsOpen = false;
        myState = STATE_IDLE;
        myIsPressed = false;
        myIsLayingOut = false;
        myTempPoint = new Matrix2();

        // Routes press, move and touch-end to their handlers, then marks the event as bubbling so
        // ancestors still receive it.
        handleMotion = new EventListener<Event>() {
               @Override
               public void onEvent(Event event) {
                   PixiEvent pEvent = (PixiEvent) event;

                   if (pEvent.isPress()) {
                       onTouchBegan(pEvent);
                   } else if (pEvent.isMove()) {
                       onTouchMove(pEvent);
                   } else if (pEvent.isTouchEnd()) {
                       onTouchEnd(pEvent);
                   }

                   pEvent.bubbles = true;
               }
        };

        onConflictChange = new EventListener<Event>() {

            @Override
            public void onEvent(Event event) {
                reflectHudConflict();
            }
        };

        onAction = new Signal();
        onOpenStateChange = new Signal();

        myFullView = fullView;
        myMiniView = miniView;
        // Each view's alpha transition runs from 0 to 1; setMorphingPhase maps the phase onto
        // these ranges.
        myFullAlphaTransition = new FloatProperty(myFullView, "alpha");
        myFullAlphaTransition.setStart(0);
        myFullAlphaTransition.setEnd(1);
        myMiniAlphaTransition = new FloatProperty(myMiniView, "alpha");
        myMiniAlphaTransition.setStart(0);
        myMiniAlphaTransition.setEnd(1);

        setInteractive(true);
	}

    /**
     * When the full view shows a page other than the first, the temperature text is not flown
     * between views. The morph then uses only alpha and skin animations.
     */
    private boolean isInstantTemperatureMotion()
    {
        return (myFullView.getSelectedPageIndex() > 0);
    }

    /**
     * Ends a morph. If the temperature text was borrowed into this folder, it goes back to its
     * original parent at the origin and the mini text reappears. The full view is then re-enabled,
     * and the view matching myIsOpen ends at alpha 1 while the other is hidden.
     */
    private void onMorphFinish()
    {
        if(myTemperatureTransition != null)
        {
	        DisplayObject txt = myFullView.getTemperatureTxt();
            myMiniView.getTxt().setVisible(true);
	        txt.setX(0);
	        txt.setY(0);
            // myFullTxtParent was saved by startExpanding or startShrinking when the text was
            // reparented for the flight.
            myFullTxtParent.addChild(txt);
	        myFullTxtParent.invalidate();
            myFullTxtParent.validate();
        }

        myFullView.setInteractive(true);
        myFullView.invalidate();
        myFullView.validate();

        if(myIsOpen)
        {
            myFullView.setAlpha(1);
            myMiniView.setVisible(false);
        }
        else
        {
            myMiniView.setAlpha(1);
            myFullView.setVisible(false);
        }

        // Back to idle, so the next doLayout positions the view and skin again.
        myState = STATE_IDLE;
    }


	private void onTouchBegan(PixiEvent e)
    {
        // A press already consumed by a child does not arm this folder.
        if(e.consumed) return;
        setPressed(true);
    }

    private void onTouchEnd(PixiEvent e)
    {
        // The action fires only if the press began here, the pointer is still over the control,
        // the end event was not consumed and its type is not 3.
        if(myIsPressed && isHit() && !e.consumed && e.getType() != 3)
        {
            onAction.dispatch(null);
        }

        setPressed(false);
    }

    private void onTouchMove(PixiEvent e)
    {
        reflectPress();
    }

    private void reflectHudConflict()
    {
        boolean value = false;
        IndexHolder conflict = myHudReadConflict;
        if(conflict != null && conflict.getIndex() != -1)
        {
            // Adds the height to entry 5 of the world transform and compares the result with the
            // conflict index. For example, entry 40 and height 60 give 100, so a conflict index of
            // 90 makes the skin dense.
            float row1Bottom = getWorldTransform()[5] + getHeight();
            value = (row1Bottom > conflict.getIndex());
        }

        skin.setDense(value);

    }


    private void reflectPress()
    {
        // The skin shows pressed only while a press is armed and the pointer is over the control.
        // Move events re-evaluate this, so dragging off the control un-presses the skin.
        boolean value = myIsPressed && isHit();
        skin.setPressed(value);
    }

	public void cancelPress()
	{
        setPressed(false);
	}
	
    @Override
    protected void doDispose()
    {
        getOnMotion().remove(handleMotion);
        // The isDisposed checks keep either view from being disposed a second time.
        if(!myFullView.isDisposed())
        {
            myFullView.dispose();
        }

        if(!myMiniView.isDisposed())
        {
            myMiniView.dispose();
        }
    }

    @Override
    protected void doInit() {
        if(skin != null)
        {
            // Index 0 keeps the skin behind the views added later. The rect animation is created
            // only here, so the morph methods need a skin set before init.
            addChildAt(skin, 0);
            mySkinRectangleTransition = new RectAnimation(skin);
        }

        getOnMotion().add(handleMotion);
    }

    @Override
	protected void doLayout() {
        myIsLayingOut = true;
        int viewX;
        int viewY;
        int viewWidth;
        int viewHeight;
        // Open: on phones the view spans the width minus a gap on each side; elsewhere it keeps
        // its own width and is right-aligned. Example: width 1000, gap 16 and view width 300 give
        // x=684; on a phone the view is 968 wide at x=16.
        if(myIsOpen)
        {
            viewY = 0;
            viewX = myStageHorizontalGap;
            if(!DeviceInfo.isPhone)
            {
                myView.validate();
                viewWidth  = (int) myView.getWidth();
                viewX = (int) (getWidth() - viewWidth - myStageHorizontalGap);
            }
            else
            {
                viewWidth = (int) getWidth() - myStageHorizontalGap * 2;
                myView.validate();
            }

            myView.setWidth(viewWidth);
        }
        else
        {
            // Closed: the mini view keeps its own width and is right-aligned by the same gap.
            myView.validate();
            viewX = (int) (getWidth() - myView.getWidth() - myStageHorizontalGap);
            viewY = 0;
            viewWidth = (int) myView.getWidth();
        }

        viewHeight = (int) myView.getHeight();
        if(myState == STATE_IDLE)
        {
            myView.setX(viewX);
            myView.setY(viewY);
            skin.setX(viewX);
            skin.setY(viewY);
            DisplayObjectUtils.INSTANCE.setSizedSize(skin, viewWidth, viewHeight);
            if(skin instanceof ValidatedDisplayObject)
            {
                ((ValidatedDisplayObject)skin).apply();
            }
        }

        // The folder keeps its width but takes the active view's height.
        setSizeInternal(getWidth(), viewHeight, false);

        myIsLayingOut = false;
        myWasRotated = false;
        // The height may have changed, so the conflict check runs again.
        reflectHudConflict();
	}

	@Override
    protected void doStageAdded() {
        super.doStageAdded();
        // The active view is only a child while on stage, and myView is null while off stage.
        // hitTest and doLayout both rely on it being set.
        UiControl view = myIsOpen ? myFullView : myMiniView;
        myView = view;
        addChild(myView);
    }

	@Override
	protected void doStageRemoved() {
		DisplayObject child = ((DisplayObject)myView);
		if(child.parent == this) removeChild(child);
		myView = null;
        super.doStageRemoved();
	}
	
	@Override
	public void dragged() {
		super.dragged();
		cancelPress();
	}

    public void finishManualMorph()
	{
		onMorphFinish();
	}
	
	public Inspector getFullView()
	{
		return myFullView;
	}

    public UiControl getView()
    {
        return (myView);
    }

	@Override
	public boolean hitTest(float localX, float localY)
	{
        UiControl view = myView;
		// Converts to the view's local coordinates, so only the active view's area counts as a
		// hit, not the whole folder width.
		return view.hitTest(localX - view.getX(), localY - view.getY());
	}

    public boolean isOpen()
	{
		return myIsOpen;
	}
	
	//---------------------
	//	Public helper functions
	//---------------------

    public void setHudReadConflict(IndexHolder value)
    {
        // Re-setting the same holder does nothing. A null value only detaches the old listener; a
        // new holder is subscribed and applied at once.
        if(myHudReadConflict == value) return;
        if(myHudReadConflict != null)
        {
            myHudReadConflict.onIndexChange.removeListener(onConflictChange);
        }

        myHudReadConflict = value;
        if(value == null) return;
        value.onIndexChange.add(onConflictChange);

        reflectHudConflict();
    }

    public void setMorphingPhase(float value)
    {
        // Full alpha stays 0 until phase 0.9375 and reaches 1 at phase 1; for example, phase
        // 0.96875 gives 0.5. Mini alpha is 1 at phase 0 and reaches 0 at 0.125; 0.0625 gives 0.5.
        // Reversing the phase when open means phase 0 always maps to the mini geometry and phase 1
        // to the full one, for expanding from closed and shrinking from open alike.
        myFullAlphaTransition.animate(Math.max(0, (value - 0.9375f) * 1 / 0.0625f));
        myMiniAlphaTransition.animate(Math.min(1, Math.max(0, (-(value) + 0.125f) * 1 / 0.125f)));
	    mySkinRectangleTransition.animate(myIsOpen ? 1 - value : value);
	    if(myTemperatureTransition != null)
	    {
		    myTemperatureTransition.animate(myIsOpen ? 1 - value : value);
	    }
    }

    public void setOpen(boolean value)
	{
		// After the swap, invalidate and apply lay the folder out immediately, before
		// onOpenStateChange fires.
		if(myIsOpen == value) return;
		myIsOpen = value;
		UiControl toView = myIsOpen ? myFullView : myMiniView;
		UiControl fromView = myView;
		if(fromView != toView)
		{
			if(fromView != null)
			{
				// The outgoing view stops triggering relayouts and is hidden; the incoming one is
				// shown at full alpha and subscribed.
				fromView.onResize.removeListener(onResizeView);
                fromView.setVisible(false);
			}

			if(toView != null)
			{
				DisplayObject child = (DisplayObject)toView;
				if(child.parent != this) addChild(child);
			}
			
			toView.setVisible(true);
			toView.setAlpha(1);
			
			myView = toView;
			toView.onResize.add(onResizeView);
		}

		invalidate();
		apply();
        onOpenStateChange.dispatch(null);
	}

    /**
	 * Sets the pressed state and updates the skin.
	 */
	public void setPressed(boolean value)
	{
		if(myIsPressed == value) return;
		myIsPressed = value;
		reflectPress();
	}
	
	/**
	 * @param value the horizontal space from the stage side in pixels
	 */
	public void setStageHorizontalMargin(int value)
	{
		// A new margin shifts every view position, so layout is invalidated.
		if(myStageHorizontalGap == value) return;
		myStageHorizontalGap = value;
		invalidate();
	}

	public void startExpanding()
	{
	    // STATE_MORPHING freezes doLayout's positioning, so the skin animation owns the skin
	    // rectangle.
	    myState = STATE_MORPHING;

		DisplayObject view = (DisplayObject)myFullView;
		if(view.parent != this) addChild(view);
		myFullView.setVisible(true);

		// Same geometry as doLayout's open branch, so the animation ends where the idle layout
		// will place the view.
		int viewY = 0;
		int viewX = myStageHorizontalGap;
        int viewWidth;
        if(!DeviceInfo.isPhone)
        {
            myFullView.validate();
            viewWidth = (int) myFullView.getWidth();
            viewX = (int) (getWidth() - viewWidth - myStageHorizontalGap);
        }
        else
        {
            viewWidth = (int) getWidth() - myStageHorizontalGap * 2;
            myFullView.validate();
        }
		myFullView.setX(viewX);
		myFullView.setWidth(viewWidth);
		myFullView.validate();

		int viewHeight = (int) myFullView.getHeight();

		mySkinRectangleTransition.setStartRect(skin.getX(), skin.getY(), skin.getWidth(), skin.getHeight());
		mySkinRectangleTransition.setEndRect(viewX, viewY, viewWidth, viewHeight);

		DisplayObject fullTxt = myFullView.getTemperatureTxt();
		DisplayObject miniTxt = myMiniView.getTxt();

        // The full text's current position becomes the flight's end point. The text is then moved
        // into this folder and placed over the mini text, so the flight starts from the mini
        // reading.
        if(!isInstantTemperatureMotion())
        {
            myTempPoint.x = 0;
            myTempPoint.y = 0;
            fullTxt.localToGlobal(myTempPoint, myTempPoint);
            globalToLocal(myTempPoint, myTempPoint);
            float startX = myTempPoint.x;
            float startY = myTempPoint.y;
            myFullTxtParent = (UiControl) fullTxt.parent;
            myFullTxtParent.removeChild(fullTxt);
            addChild(fullTxt);

            myTempPoint.x = 0;
            myTempPoint.y = 0;
            miniTxt.localToGlobal(myTempPoint, myTempPoint);
            globalToLocal(myTempPoint, myTempPoint);

            fullTxt.setX(myTempPoint.x);
            fullTxt.setY(myTempPoint.y);

            if(myTemperatureTransition == null)
            {
                myTemperatureTransition = new PointAnimation(fullTxt);
            }

            myTemperatureTransition.setStartPoint(fullTxt.getX(), fullTxt.getY());
            myTemperatureTransition.setEndPoint(startX, startY);

            miniTxt.setVisible(false);
        }
        else
        {
            myTemperatureTransition = null;
        }

		// The full view starts transparent; setMorphingPhase fades it in only near the end.
		myFullView.setAlpha(0);

		invalidate();
	}
	
	public void startManualMorph(boolean isExpanding)
	{
		// The full view ignores input during the morph; onMorphFinish re-enables it.
		myFullView.setInteractive(false);
		if(isExpanding)
		{
			startExpanding();
		}
		else
		{
			startShrinking();
		}
	}
	
	public void startShrinking()
	{
        myState = STATE_MORPHING;

		DisplayObject view = (DisplayObject)myMiniView;
		if(view.parent != this) addChild(view);
		myMiniView.setVisible(true);

        myMiniView.validate();
        int viewX = (int) (getWidth() - myMiniView.getWidth() - myStageHorizontalGap);
		int viewY = 0;
		int viewWidth = (int) myMiniView.getWidth();
		int viewHeight = (int) myMiniView.getHeight();

		myMiniView.setX(viewX);
		myMiniView.setY(viewY);

		mySkinRectangleTransition.setStartRect(skin.getX(), skin.getY(), skin.getWidth(), skin.getHeight());
		mySkinRectangleTransition.setEndRect(viewX, viewY, viewWidth, viewHeight);

        // For shrinking, the text is reparented into this folder at its current spot and flies
        // toward the mini text's position, which stays hidden until onMorphFinish.
        if(!isInstantTemperatureMotion())
        {
            DisplayObject fullTxt = myFullView.getTemperatureTxt();
            DisplayObject miniTxt = myMiniView.getTxt();

            miniTxt.setVisible(false);
            myTempPoint.x = 0;
            myTempPoint.y = 0;
            fullTxt.localToGlobal(myTempPoint, myTempPoint);
            globalToLocal(myTempPoint, myTempPoint);
            fullTxt.setX( myTempPoint.x);
            fullTxt.setY( myTempPoint.y);
            myFullTxtParent = (UiControl) fullTxt.parent;
            myFullTxtParent.removeChild(fullTxt);
            addChild(fullTxt);
            myTempPoint.x = 0;
            myTempPoint.y = 0;
            miniTxt.localToGlobal(myTempPoint, myTempPoint);
            globalToLocal(myTempPoint, myTempPoint);

            if(myTemperatureTransition == null)
            {
                myTemperatureTransition = new PointAnimation(fullTxt);
            }

            myTemperatureTransition.setStartPoint(fullTxt.getX(), fullTxt.getY());
            myTemperatureTransition.setEndPoint(myTempPoint.x, myTempPoint.y);
        }
        else
        {
            myTemperatureTransition = null;
        }

		// Both views stay visible during the shrink: full at alpha 1 and mini at 0, crossfaded by
		// setMorphingPhase.
		myFullView.setVisible(true);
		myFullView.setAlpha(1);
		myMiniView.setAlpha(0);

		invalidate();
	}

    @Override
    protected void updateWorldTransform() {
        super.updateWorldTransform();
        // Any change to the world transform moves the bottom edge, so the conflict is rechecked.
        reflectHudConflict();
    }

    public void wasRotated() {
        myWasRotated = true;
    }
}
