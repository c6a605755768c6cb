/*
 * Builds the swipeable weather inspector: the first page holds the temperature line, and named
 * detail lines flow beneath it into fixed-height pages inside a horizontally scrolled container.
 * Line objects are built by reflection from a name-to-class table, cached per name, attached on
 * first layout and refreshed through updateParts. Moment-model, unit and language events call
 * updateParts or totalUpdate, and totalUpdate also recomputes whether the provider line joins the
 * first page. doLayout places each visible line, adds or removes pages, and sizes the swipe
 * controller, crumb bar, clip rect and skin.
 */
package yo.lib.gl.ui.inspector.classic;

import app.device.DeviceInfo;
import app.config2.Log2;
import app.device2.Assertions;
import app.font.TextField;
import app.i18n.Localization;
import layout.HorizontalLayout;
import app.moment.DeltaFlags;
import app.moment.MomentModel;
import data.UnitFormatter;
import events.FontStyle;

import java.util.HashMap;
import java.util.Map;

import rs.lib.gl.ui.ListScroller;
import rs.lib.gl.ui.UiControl;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectUtils;

import yo.lib.gl.ui.TimeLabel;
import yo.lib.gl.ui.crumbBar.CrumbBar;
import yo.lib.gl.ui.inspector.Inspector;

public class ClassicInspector extends Inspector {
    public static final int FONT_COLOR = 0xffffff;
    public static final String FONT_NAME = "medium";
    public static final float GAP = 8;
    /**
     * Rows on the first page taken by the header above the flowing lines; doLayout subtracts this
     * from myFlowRowCount.
     */
    private static final int HEADER_ROW_COUNT = 2;
    public static final float HGAP = 4;
    public static final float WIDTH = 275;

    /**
     * Order in which detail lines flow across pages on non-TV devices; each name must be a key of
     * ourNameToPartClass, or createPart cannot build it.
     */
    private static String[] myFlowItemsModel = new String[]{
            "description",
            "wind",
            "feelsLike",
            "pressure",
            "water",
            "humidity",
            "uvIndex",
            "visibility",
            "dewPoint",
            "updateTime",
            "provider",
            "sunRiseSet",
            "dayLength",
            "moonPhase",
    };
    /**
     * Shorter list used on TV instead; it has no "provider" entry, so there the provider line
     * appears only when doLayout inserts it on the first page.
     */
    private static String[] myTvItems = new String[]{
            "description",
            "wind",
            "feelsLike",
            "water",
            "pressure",
            "humidity",
            "forecastProvider",
    };
    private EventListener onLocaleChange;
    private EventListener onMomentModelChange;
    private EventListener onSwipeIndexChange;
    private EventListener onSwipeScrollX;
    private EventListener onUnitSystemChange;
    public FontStyle fontStyle;
    public FontStyle smallFontStyle;
    public FontStyle temperatureFontStyle;
    public int fontColor;

    private TabletInspectorLine myLocationPart;
    /**
     * Line instances by name, filled lazily by requestPart and emptied in doBeforeChildrenDispose.
     */
    private Map<String, TabletInspectorLine> myNameToPart = new HashMap<>();
    private UiControl myMainPage;
    private TemperatureLine myTemperaturePart;

    /**
     * Name-to-class table read by createPart; newInstance needs each class to have an accessible
     * no-argument constructor.
     */
    private static Map<String, Class<?>> ourNameToPartClass = new HashMap<>();

    static {
        ourNameToPartClass.put("location", LocationLine.class);
        ourNameToPartClass.put("wind", WindLine.class);
        ourNameToPartClass.put("description", DescriptionLine.class);
        ourNameToPartClass.put("feelsLike", FeelsLikeLine.class);
        ourNameToPartClass.put("pressure", PressureLine.class);
        ourNameToPartClass.put("humidity", HumidityLine.class);
        ourNameToPartClass.put("water", WaterLine.class);
        ourNameToPartClass.put("uvIndex", UvIndexLine.class);
        ourNameToPartClass.put("visibility", VisibilityLine.class);
        ourNameToPartClass.put("dewPoint", DewPointLine.class);
        ourNameToPartClass.put("updateTime", UpdateTimeLine.class);
        ourNameToPartClass.put("provider", ProviderLine.class);
        ourNameToPartClass.put("sunRiseSet", SunRiseSetLine.class);
        ourNameToPartClass.put("dayLength", DayLengthLine.class);
        ourNameToPartClass.put("moonPhase", MoonPhaseLine.class);
        ourNameToPartClass.put("forecastProvider", ForecastProviderLine.class);
    }

    public ClassicInspector(MomentModel model) {
        super(model);

        // A timeRange change (or a full change) recomputes the front-page provider flag through
        // totalUpdate; a weather or day change only refreshes the line texts.
        onMomentModelChange = value -> {
            DeltaFlags deltaFlags = (DeltaFlags) ((DeltaEvent) value).delta;
            if (deltaFlags.all || deltaFlags.timeRange != null) {
                totalUpdate();
            }
            else if (deltaFlags.all || deltaFlags.weather || deltaFlags.day) {
                updateParts();
            }
        };

        // Unit and language changes post the refresh to the thread controller rather than updating
        // inline.
        onUnitSystemChange = event -> getThreadController().post(() -> {
            updateParts();
        });

        onLocaleChange = event -> getThreadController().post(() -> {
            updateParts();
        });

        onSwipeScrollX = event -> reflectScrollX(mySwipeController.getScrollPosition());

        // Keeps the crumb bar selection on the swipe's current cell and tells page-change
        // listeners.
        onSwipeIndexChange = event -> {
            if (myCrumbBar != null) {
                myCrumbBar.setSelectedIndex(mySwipeController.getCurrentCell());
            }
            onPageChange.dispatch(null);
        };

        fontColor = FONT_COLOR;
        name = "inspector";
        // Total rows per page; the first page gets this minus HEADER_ROW_COUNT flowing rows, and
        // TV gets one more row than other devices.
        myFlowRowCount = 6;
        if (DeviceInfo.isTv) {
            myFlowRowCount = 7;
        }

    }

    /**
     * Page 0 holds only the temperature line; doLayout flows the other lines beneath it.
     */
    private UiControl createMainPage() {
        UiControl uiControl = new UiControl();
        myTemperaturePart = new TemperatureLine();
        myTemperaturePart.attach(this, uiControl);
        return uiControl;
    }

    private TabletInspectorLine createPart(String name) {
        Class peakPartClass = ourNameToPartClass.get(name);
        try {
            // Checked reflection failures are rethrown unchecked, so a line class without a usable
            // constructor fails on its first request.
            return (TabletInspectorLine) peakPartClass.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private void reflectScrollX(float x) {
        // Flooring keeps the pages on whole pixels; a scroll position of 12.7 moves the container
        // to 12.
        myScrolledContainer.setX((float) Math.floor(x));
    }

    /**
     * Returns the cached line for the name, creating and storing it on the first call, so each
     * name maps to one instance until disposal.
     */
    private TabletInspectorLine requestPart(String name) {
        TabletInspectorLine part = myNameToPart.get(name);
        if (part == null) {
            part = createPart(name);
            myNameToPart.put(name, part);
        }
        return part;
    }


    private void totalUpdate() {
        // The provider line goes onto the first page only when the current weather provider equals
        // "owm"; doLayout reads this flag.
        myIsProviderOnFrontPage = Assertions.areEqual(myMomentModel.getLocation().updater.getWeather().getProvider(), "owm");
        updateParts();
    }

    private void updateParts() {
        // The temperature line is always updated, other lines only once doLayout has attached
        // them; the invalidate override then marks both the inspector and its scrolled container.
        myTemperaturePart.update();
        for (Map.Entry<String, TabletInspectorLine> part : myNameToPart.entrySet()) {
            TabletInspectorLine line = part.getValue();
            if (line.isAttached()) {
                line.update();
            }
        }
        invalidate();
    }

    @Override
    protected void doBeforeChildrenDispose() {
        // Swipe listeners added in doInit are removed, and each attached line is detached so it
        // drops its own subscriptions (LocationLine's location listener, for example).
        if (mySwipeController != null) {
            mySwipeController.cellChangedEvent.removeListener(onSwipeIndexChange);
            mySwipeController.scrollChangedEvent.removeListener(onSwipeScrollX);
            mySwipeController.detachTarget();
        }
        for (Map.Entry<String, TabletInspectorLine> part : myNameToPart.entrySet()) {
            TabletInspectorLine line = part.getValue();
            if (line.isAttached()) {
                line.detach();
            }
        }
        // Clearing the cache makes a later requestPart build fresh line instances.
        myNameToPart.clear();

        super.doBeforeChildrenDispose();
    }

    @Override
    protected TextField doGetTemperatureTxt() {
        return (TextField) myTemperaturePart.getView();
    }

    @Override
    protected TimeLabel doGetTimeLabel() {
        // This layout has no time label.
        return null;
    }

    @Override
    protected void doInit() {
        super.doInit();
        // The UI scale multiplies every fixed size here; at scale 2 the page padding is 16 and the
        // width 550.
        float uiScale = getStage().getUiManager().scale;
        ((HorizontalLayout) myScrolledContainer.getLayout()).setPadding(GAP * uiScale);
        mySwipeController.scrollChangedEvent.add(onSwipeScrollX);
        mySwipeController.cellChangedEvent.add(onSwipeIndexChange);
        // One page is visible at a time, with no base offset.
        mySwipeController.setVisibleCellCount(1);
        mySwipeController.setBaseOffset(0);
        // The temperature page becomes myPages[0] before any layout, so the flow starts on it.
        myMainPage = createMainPage();
        myPages.add(myMainPage);
        myScrolledContainer.addChild(myMainPage);
        setWidth(WIDTH * uiScale);
        myScrolledContainer.setMinHeight(uiScale * 100);
    }


    /**
     * set bounds here to all children
     */
    @Override
    protected void doLayout() {
        ListScroller swipe = mySwipeController;
        // Nothing can be laid out until the swipe controller exists.
        if (swipe == null) {
            return;
        }
        float uiScale = getStage().getUiManager().scale;
        float gap = HGAP * uiScale;
        float pageGap = 25 * uiScale;

        // Page width leaves room for four gaps; at scale 1 and width 275, gap is 4 and w is 259.
        float w = getWidth() - 2 * gap * 2;
        float h;
        float y = 0;

        int vgap = (int) gap;

        //position location line
        if (myLocationPart != null) {
            DisplayObject displayObject = myLocationPart.getView();
            displayObject.setX(w / 2 - DisplayObjectUtils.INSTANCE.widthOf(displayObject) / 2);
            displayObject.setY((float) Math.floor(y));
            y += DisplayObjectUtils.INSTANCE.heightOf(displayObject) + vgap;
        }

        //position temperature in the main page
        h = 0;
        DisplayObject displayObject = myTemperaturePart.getView();
        float x = w / 2 - DisplayObjectUtils.INSTANCE.widthOf(displayObject) / 2;
        // The temperature line is nudged up 4 scaled pixels and is repositioned only while it sits
        // on the main page, but the flow below always starts under its current bottom.
        y += -4 * uiScale;

        if (displayObject.parent == myMainPage) {
            displayObject.setX((float) Math.floor(x));
            displayObject.setY((float) Math.floor(y));
        }

        y = displayObject.getY() + DisplayObjectUtils.INSTANCE.heightOf(displayObject);

        // Index of the last row on the first page: with myFlowRowCount 6, rowMax is 4, so rows 0
        // to 4 give five visible lines, or six with the provider flag; later pages use rowMax =
        // myFlowRowCount.
        int rowMax = myFlowRowCount - HEADER_ROW_COUNT;
        //if provider is shown on front page we need one more row
        if (myIsProviderOnFrontPage) rowMax++;
        int pageIndex = 0;
        int pageRow = 0;
        UiControl page = null;
        // Fetched up front so it can be inserted when the first page reaches its last row.
        TabletInspectorLine providerLine = requestPart("provider");
        //probe items
        boolean providerAdded = false;
        String[] items = myFlowItemsModel;
        if (DeviceInfo.isTv) items = myTvItems;
        for (int k = 0, n = items.length; k < n; k++) {
            String itemName = items[k];
            boolean lastRow = false;
            boolean addProvider;
            // On the first page's last row the provider line takes the slot, and k-- makes the
            // loop retry the displaced item next; the provider's own list entry is skipped later.
            addProvider = myIsProviderOnFrontPage && pageIndex == 0 && pageRow == rowMax;
            TabletInspectorLine part = requestPart(itemName);

            if (addProvider) {
                if (!providerAdded) {
                    providerAdded = true;
                    part = providerLine;
                    k--;
                }
            }
            else {
                if (part == providerLine && providerAdded) {
                    continue;
                }
            }

            // Reuses the page at this index, or appends a new one to the scrolled container.
            if (pageIndex < myPages.size()) {
                page = myPages.get(pageIndex);
            }
            else {
                page = new UiControl();
                myScrolledContainer.addChild(page);
                myPages.add(page);
            }

            if (!part.isAttached()) {
                part.attach(this, page);
            }
            displayObject = part.getView();

            // A hidden line, such as a weather line with no weather, takes no row because pageRow
            // is not advanced.
            if (!displayObject.isVisible()) continue;

            if (displayObject.parent == null) {
                throw new RuntimeException("view.parent is null, view=" + displayObject + ", part=" + part + ", attached=" + part.isAttached());
            }
            // A line attached to an earlier page moves to the page it now falls on, since
            // pagination shifts as lines hide or show.
            if (displayObject.parent != page) {
                displayObject.parent.removeChild(displayObject);
                page.addChild(displayObject);
            }
            // Validating first lets widthOf and heightOf report the line's current size.
            if (displayObject instanceof UiControl) {
                ((UiControl) displayObject).validate();
            }

            //setting position
            if (!Localization.isRtl) {
                // Left-aligned at gap; in right-to-left locales it is right-aligned at w minus its
                // width minus gap.
                displayObject.setX((float) Math.floor(gap));
            }
            else {
                displayObject.setX((float) Math.floor(w - DisplayObjectUtils.INSTANCE.widthOf(displayObject) - gap));
            }

            displayObject.setY(y);
            y += (int) Math.max(0, DisplayObjectUtils.INSTANCE.heightOf(displayObject));
            y += vgap;
            // h keeps the largest y reached on any page and becomes the last page's height.
            h = Math.max(h, y);

            //checking if it is the last row in the page
            if (pageRow == rowMax && k + 1 < n) {
                lastRow = true;
            }

            // A page closes only when more items follow. Its height is y without the trailing gap,
            // and the next page starts at y = vgap with the full rowMax, so the final page is
            // sized after the loop.
            if (lastRow) {
                page.setSize(w, y - vgap);
                page.validate();
                pageIndex++;
                pageRow = 0;
                rowMax = myFlowRowCount;
                y = vgap;
                continue;
            }


            pageRow++;
        }

        // The last page in use gets height h.
        page.setSize(w, h);
        page.validate();

        //removing unused pages
        for (int i = pageIndex + 1, n = myPages.size(); i < n; i++) {
            // Pages after pageIndex are left over from a longer earlier layout; i and n step back
            // because the list shrinks. Removing the main page is only logged.
            page = myPages.get(i);
            myScrolledContainer.removeChild(page);
            if (myMainPage == page) {
                Log2.log("main page removed");
            }
            myPages.remove(i);
            i--;
            n--;
        }

        // Swipe cells match the pages: each is w wide, and they sit pageGap (25 scaled) apart, the
        // same gap the container layout uses.
        mySwipeController.setCellCount(myPages.size());
        mySwipeController.setCellGap(pageGap);
        mySwipeController.setCellSize(w);

        HorizontalLayout scrollLayout = (HorizontalLayout) myScrolledContainer.getLayout();
        scrollLayout.setGap(pageGap);


        // Validating now gives the container's real height, which together with the crumb bar
        // below it sets the inspector height.
        myScrolledContainer.invalidate();
        myScrolledContainer.validate();
        h = (int) myScrolledContainer.getHeight();
        if (myCrumbBar != null && myCrumbBar.parent != null) {
            myCrumbBar.setCount(myPages.size());
            myCrumbBar.setY(myScrolledContainer.getHeight());
            myCrumbBar.setWidth(getWidth());
            myCrumbBar.validate();
            h = (int) (h + myCrumbBar.getHeight());
        }
        // If removing pages left the current cell past the end, scroll back to the last page.
        if (mySwipeController.getCurrentCell() > myPages.size() - 1) {
            mySwipeController.scrollToPage(myPages.size() - 1);
        }

        // When clipping is allowed, the clip rect covers the full width and the computed height.
        if (allowClip) {
            myHelperRect.setLeft(0);
            myHelperRect.setTop(0);
            myHelperRect.setWidth(getWidth());
            myHelperRect.setHeight(h);
            setClipRect(myHelperRect);
        }

        // The skin and the inspector itself take the computed width and height.
        DisplayObjectUtils.INSTANCE.setSizedSize(skin, getWidth(), h);
        setSizeInternal(getWidth(), h, false);

    }

    @Override
    protected void doSchemeChange() {
        // Only the temperature line and attached lines get the new colors now; unattached text
        // lines pick them up in updateColor on their next update.
        myTemperaturePart.onSchemeChange();
        for (Map.Entry<String, TabletInspectorLine> part : myNameToPart.entrySet()) {
            TabletInspectorLine line = part.getValue();
            if (line.isAttached()) {
                line.onSchemeChange();
            }
        }
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // Subscribes to model, unit and language changes while on stage, then refreshes once
        // through totalUpdate so the provider flag and texts are current.
        myMomentModel.getChangeEvent().add(onMomentModelChange);

        UnitFormatter.onChange.add(onUnitSystemChange);
        Localization.languageListeners.add(onLocaleChange);

        totalUpdate();
    }

    @Override
    protected void doStageRemoved() {
        // Mirrors doStageAdded, so no global listener outlives the stage.
        myMomentModel.getChangeEvent().remove(onMomentModelChange);
        UnitFormatter.onChange.remove(onUnitSystemChange);
        Localization.languageListeners.remove(onLocaleChange);
        super.doStageRemoved();
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // The scrolled container is also invalidated; the null check covers calls made before it
        // exists.
        if (myScrolledContainer != null) {
            myScrolledContainer.invalidate();
        }
    }

}
