/*
 * Abstract base for paged inspector controls. The constructor sets defaults, and doInit builds the
 * scrolled page container, a ListScroller for swiping and, if the flag allows, a crumb bar. While
 * the control is on stage it listens to the UI manager's change event; on each change it refreshes
 * the text color and alpha, then calls the doSchemeChange hook. The scroller is attached to the
 * control only between stage addition and removal. Subclasses supply the temperature text field
 * and time label, and the selected page index is read from the scroller's current cell.
 */
package yo.lib.gl.ui.inspector;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.event.Signal;
import app.font.TextField;
import app.host2.WidgetHost;
import layout.DefaultLayout;
import app.moment.MomentModel;

import rs.lib.gl.ui.ListScroller;
import rs.lib.gl.ui.LayoutContainer;
import rs.lib.gl.ui.UiControl;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.DisplayObjectUtils;
import rs.lib.mp.pixi.Rectangle;

import yo.lib.gl.ui.TimeLabel;
import yo.lib.gl.ui.crumbBar.CrumbBar;

/**
 * Common parent for inspectors
 *
 */
public abstract class Inspector extends UiControl {
	public DisplayObjectContainer skin;
	protected LayoutContainer myScrolledContainer;
	protected ListScroller mySwipeController;
    protected CrumbBar myCrumbBar;
    public Signal onAction;
    public Signal onPageChange;
    private boolean myIsCrumbBarVisible;
    private EventListener onSchemeChange;


    /**
     * Allow clip all inspector pages
     */
    public boolean allowClip;
    protected List<UiControl> myPages;
    protected Rectangle myHelperRect;
    protected MomentModel myMomentModel;
	protected int myFlowRowCount;
	protected boolean myIsProviderOnFrontPage;
    private int myTextColor;
    private float myTextAlpha;

    public Inspector(MomentModel momentModel)
    {
        // The listener is kept in a field so the same instance can be removed in doStageRemoved.
        // updateColor runs before doSchemeChange, so subclasses already see the new color and
        // alpha.
        onSchemeChange = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                updateColor();
                doSchemeChange();

            }
        };

        onAction = new Signal();
        onPageChange =  new Signal();
        myIsCrumbBarVisible = true;
        allowClip = true;
        myPages = new ArrayList<UiControl>();
        myHelperRect = new Rectangle();
        myFlowRowCount = 5;
        myIsProviderOnFrontPage = false;
        // Placeholder values until updateColor reads the UI manager when the control reaches the
        // stage.
        myTextColor = 0xffffff;
        myTextAlpha = 0;

        myMomentModel = momentModel;
    }

    @Override
    protected void doDispose() {
        // mySwipeController is only created in doInit, so disposing before init has no scroller to
        // release.
        if(mySwipeController != null)
        {
            mySwipeController.dispose();
        }
    }

    protected abstract TextField doGetTemperatureTxt();

    protected abstract TimeLabel doGetTimeLabel();

    @Override
	protected void doInit() {
        // The skin is added before the container and crumb bar, so it sits beneath them.
        if(skin != null)
        {
            addChild(skin);
        }

		myScrolledContainer = new LayoutContainer(new DefaultLayout());
        myScrolledContainer.name = "container";
        myScrolledContainer.setHideInvisible(false);
        addChild(myScrolledContainer);

        mySwipeController = new ListScroller();
        mySwipeController.dragEnabled = true;
        // The crumb bar is only built here when the flag is set at init time; setCrumbBarVisible
        // creates one later if it is turned on afterwards.
        if(myIsCrumbBarVisible)
        {
            myCrumbBar = new CrumbBar();
            addChild(myCrumbBar);
        }
    }

    protected void doSchemeChange() {

    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // updateColor needs getStage(), so it can only run once attached. Running it before
        // subscribing gives current values even if no change event ever fires.
        updateColor();
        getStage().getUiManager().getChangeEvent().add(onSchemeChange);
        mySwipeController.attachTarget(this);

    }

    @Override
    protected void doStageRemoved() {
        // Unsubscribes the same listener instance added in doStageAdded, so scheme changes no
        // longer reach a control that has left the stage.
        getStage().getUiManager().getChangeEvent().remove(onSchemeChange);
        mySwipeController.detachTarget();
        super.doStageRemoved();
    }

    public CrumbBar getCrumbBar() {
        return myCrumbBar;
    }

    public MomentModel getMomentModel()
    {
        return (myMomentModel);
    }

    public int getSelectedPageIndex()
    {
        // Depends on mySwipeController, which exists only after doInit.
        return (mySwipeController.getCurrentCell());
    }

    public ListScroller getSwipeController()
    {
        return (mySwipeController);
    }

    public TextField getTemperatureTxt()
    {
        return (doGetTemperatureTxt());
    }

    public float getTextAlpha()
    {
        return (myTextAlpha);
    }

    public int getTextColor()
    {
        return (myTextColor);
    }

    public TimeLabel getTimeLabel()
    {
        return (doGetTimeLabel());
    }

    public void setCrumbBarVisible(boolean value) {
        if(myIsCrumbBarVisible == value)return;
        myIsCrumbBarVisible = value;
        if(myCrumbBar == null)
        {
            // Before init, doInit creates the crumb bar from the flag.
            if(!value || myScrolledContainer == null)return;
            myCrumbBar = new CrumbBar();
        }
        // Adds or removes the existing bar according to value. Turning it off keeps the instance,
        // so turning it on again reuses it.
        DisplayObjectUtils.setChildAttachedAtEnd(this, myCrumbBar, value);
    }

    private void updateColor()
    {
        // Reads the "color" and "alpha" properties from the stage's UI manager; the control must
        // be on stage.
        WidgetHost uiManager = getStage().getUiManager();
        myTextColor = uiManager.getIntProperty("color");
        myTextAlpha = uiManager.getFloatProperty("alpha");
    }
}
