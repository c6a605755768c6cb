/*
 * Builds the phone weather inspector: a header with time, temperature and wind on the first page,
 * then fourteen named detail parts flowed two per row across swipeable pages. Detail parts are
 * created by reflection from a name-to-class table the first time they are requested, cached by
 * name and reused across layouts. The header parts are kept in their own fields instead. Adding
 * the inspector to a stage subscribes to moment, unit-system and locale changes; each one updates
 * the parts and invalidates. doLayout then re-places everything, grows or trims the page list, and
 * sizes the swipe controller, crumb bar, clip and skin.
 */
package yo.lib.gl.ui.inspector.phone;

import app.datetime.ClockFormatter;

import app.device2.Assertions;

import app.display.DisplayUtil;

import app.font.TextField;

import app.i18n.Localization;

import layout.LayoutAlgorithm;

import app.moment.MomentModel;
import app.moment.DeltaFlags;

import events.FontStyle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import rs.lib.gl.ui.UiControl;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.DisplayObjectUtils;

import data.UnitFormatter;

import yo.lib.gl.ui.TimeLabel;
import yo.lib.gl.ui.crumbBar.CrumbBar;
import yo.lib.gl.ui.inspector.Inspector;

public class PhoneInspector extends Inspector {
    public static final int FONT_COLOR = 0xffffff;
    public static final float HGAP = 4f;
    /**
     * Rows the header takes on the first page. doLayout subtracts this from myFlowRowCount (4), so
     * page 0 holds 2 flow rows of two parts each, or 3 rows when the provider is forced onto the
     * front page.
     */
    private static final int HEADER_ROW_COUNT = 2;
    /**
     * Order in which doLayout places detail parts, left column then right. Every name must be a
     * key of ourNameToPartClass, or createPart cannot build it.
     */
    private static String[] myFlowItemsModel = new String[]{
            "description",
            "feelsLike",
            "pressure",
            "water",
            "humidity",
            "uvIndex",
            "visibility",
            "dewPoint",
            "updateTime",
            "provider",
            "sunRise",
            "sunSet",
            "dayLength",
            "moonPhase"
    };
    /**
     * Maps each flow item name to the class that createPart instantiates through its no-argument
     * constructor.
     */
    private static Map<String, Class<?>> ourNameToPartClass = new HashMap<String, Class<?>>();

    static {
        ourNameToPartClass.put("description", DescriptionPart.class);
        ourNameToPartClass.put("feelsLike", FeelsLikePart.class);
        ourNameToPartClass.put("pressure", PressurePart.class);
        ourNameToPartClass.put("humidity", HumidityPart.class);
        ourNameToPartClass.put("water", WaterPart.class);
        ourNameToPartClass.put("uvIndex", UvIndexPart.class);
        ourNameToPartClass.put("visibility", VisibilityPart.class);
        ourNameToPartClass.put("dewPoint", DewPointPart.class);
        ourNameToPartClass.put("updateTime", UpdateTimePart.class);
        ourNameToPartClass.put("provider", ProviderPart.class);
        ourNameToPartClass.put("sunRise", SunrisePart.class);
        ourNameToPartClass.put("sunSet", SunsetPart.class);
        ourNameToPartClass.put("dayLength", DayLengthPart.class);
        ourNameToPartClass.put("moonPhase", MoonPhasePart.class);
    }

    public FontStyle fontStyle;
    public FontStyle smallFontStyle;
    public FontStyle temperatureFontStyle;
    public FontStyle windFontStyle;
    public int fontColor = FONT_COLOR;
    private UiControl myMainPage;
    private TimePart myTimePart;
    private TemperaturePart myTemperaturePart;
    private WindPart myWindPart;
    /**
     * Set to 48 * scale by createMainPage. Used as the wind part height and as the y of the first
     * flow row on page 0.
     */
    private int myHeaderHeight;
    /**
     * Cache filled by requestPart. It holds only detail parts, not the time, temperature and wind
     * parts, which is why doSchemeChange and updateParts handle those separately.
     */
    private Map<String, PhoneInspectorPart> myNameToPart = new HashMap<String, PhoneInspectorPart>();

    public PhoneInspector(MomentModel momentModel) {
        super(momentModel);
        this.name = "PhoneInspector";
        // Rows per page for flow parts; pages after the first use all of them.
        this.myFlowRowCount = 4;
    }

    /**
     * Needs a stage, since it reads the UI scale. Each attach builds the part's view, fills it
     * with data and adds it to the main page.
     */
    private UiControl createMainPage() {
        float scale = getStage().getUiManager().scale;
        UiControl result = new UiControl();
        result.name = "mainPage";
        myHeaderHeight = (int) (48 * scale);

        // time
        myTimePart = new TimePart();
        myTimePart.attach(this, result);

        //temperature
        myTemperaturePart = new TemperaturePart();
        myTemperaturePart.attach(this, result);

        //wind
        myWindPart = new WindPart();
        myWindPart.attach(this, result);

        return result;
    }

    /**
     * A name missing from ourNameToPartClass leaves cl null, and the call throws
     * NullPointerException. Reflective failures are rethrown unchecked.
     */
    private PhoneInspectorPart createPart(String modelName) {
        Class<?> cl = ourNameToPartClass.get(modelName);
        try {
            return (PhoneInspectorPart) cl.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a text field in the inspector font and color.
     */
    public TextField createSimpleTextField() {
        return createSimpleTextField("");
    }

    public TextField createSimpleTextField(String text) {
        TextField result = new TextField(this.fontStyle);
        result.setColor(this.fontColor);
        return result;
    }

    @Override
    protected void doBeforeChildrenDispose() {
        // Removes the swipe listeners registered in doInit before parts and children are torn
        // down. The null check covers a controller that is absent here.
        if (this.mySwipeController != null) {
            this.mySwipeController.cellChangedEvent.removeListener(onSwipeIndexChange);
            this.mySwipeController.scrollChangedEvent.removeListener(onSwipeScrollX);
            this.mySwipeController.detachTarget();
        }
        // Detaches every cached part, so each runs its doDetach and leaves its parent. The cache
        // is then cleared, so a later layout would create fresh parts.
        Iterator<Map.Entry<String, PhoneInspectorPart>> i = myNameToPart.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, PhoneInspectorPart> e = i.next();
            PhoneInspectorPart part = e.getValue();
            if (part.isAttached()) {
                part.detach();
            }
        }
        myNameToPart.clear();
        super.doBeforeChildrenDispose();
    }

    @Override
    protected TextField doGetTemperatureTxt() {
        return (TextField) myTemperaturePart.getView();
    }

    @Override
    protected TimeLabel doGetTimeLabel() {
        // Returns null until doInit has built the header.
        return myTimePart == null ? null : (TimeLabel) myTimePart.getView();
    }

    @Override
    protected void doInit() {
        super.doInit();
        float scale = getStage().getUiManager().scale;
        //swipe
        this.mySwipeController.scrollChangedEvent.add(onSwipeScrollX);
        this.mySwipeController.cellChangedEvent.add(onSwipeIndexChange);
        // One page fills the visible area at a time, starting on the main page.
        this.mySwipeController.setCurrentCell(0);
        this.mySwipeController.setVisibleCellCount(1);
        this.mySwipeController.setBaseOffset(0);
        myMainPage = createMainPage();
        // The main page is always page 0 of myPages; doLayout adds later pages after it.
        myPages.add(myMainPage);
        this.myScrolledContainer.addChild(myMainPage);
    }

    @Override
    protected void doLayout() {
        if ((getStage() == null) || (this.myMainPage == null)) {
            return;
        }
        float scale = getStage().getUiManager().scale;
        float F = HGAP * scale;
        float gap = 10 * scale;
        float w = getWidth();
        float timeX = 95 * scale;
        // A clock that is not 24-hour gives the time part 25 * scale more width.
        if (!ClockFormatter.getInstance().is24Hour()) {
            timeX += (25 * scale);
        }
        //time
        DisplayObjectUtils.INSTANCE.setSizedSize(myTimePart.getView(), timeX, 37 * scale);
        myTimePart.getView().setX((float) Math.floor(0));
        myTimePart.getView().setY((float) Math.floor(F));
        //temperature
        float temperatureW = 82 * scale;
        // Centers the temperature horizontally at the top of the header. It is only moved while it
        // still sits on the main page.
        float tmpX = w / 2f - DisplayObjectUtils.INSTANCE.widthOf(myTemperaturePart.getView()) / 2f;
        float HH = DisplayObjectUtils.INSTANCE.heightOf(this.myTemperaturePart.getView());
        float tmpY = F - F;
        DisplayObject temperaturePartView = this.myTemperaturePart.getView();
        if (temperaturePartView.parent == this.myMainPage) {
            temperaturePartView.setX((float) Math.floor(tmpX));
            temperaturePartView.setY((float) Math.floor(tmpY));
        }
        //wind
        float windContainerW = (this.getWidth() - temperatureW) / 2;
        DisplayObjectUtils.INSTANCE.setSizedSize(myWindPart.getView(), windContainerW, (float) myHeaderHeight);
        DisplayUtil.INSTANCE.validate2(myWindPart.getView());
        float windX = w - DisplayObjectUtils.INSTANCE.widthOf(myWindPart.getView());
        myWindPart.getView().setX((float) Math.floor(windX));
        myWindPart.getView().setY((float) Math.floor(F));

        // With myFlowRowCount 4 this gives 2 flow rows on page 0, or 3 when the provider belongs
        // on the front page.
        int maxRowsPerPage = myFlowRowCount - HEADER_ROW_COUNT;
        if (this.myIsProviderOnFrontPage) {
            maxRowsPerPage++;
        }
        //find out x and y
        int col = 0;
        int row = 0;
        int page = 0;
        UiControl partHost = null;
        int itemsLength = myFlowItemsModel.length;
        float partY = myHeaderHeight;
        int rowHeight = 0;
        float pageHeight = 0f;
        boolean providerPlaced = false;
        // Resolved once so the loop can recognize the provider by identity when it reaches the
        // provider's own position in the list.
        PhoneInspectorPart provider = this.requestPart("provider");
        for (int i = 0; i < itemsLength; i++) {
            // False only in one slot: front page, last row, right column, when the provider
            // belongs on the front page. There the provider is forced in.
            boolean isRegularSlot = !this.myIsProviderOnFrontPage || ((page != 0) || (row != (maxRowsPerPage - 1)) || (col != 1));
            PhoneInspectorPart part = this.requestPart(myFlowItemsModel[i]);
            // Two cases. In a regular slot, meeting the provider after it was forced in skips it.
            // In the special slot, before the provider is placed, the provider is swapped in and i
            // is decremented so the loop's increment retries the displaced item. Example with the
            // provider on the front page: humidity takes row 2 left; at uvIndex (i=5) the slot is
            // special, so the provider goes right and i returns to 4; uvIndex then starts page 1,
            // and at i=9 the provider is skipped.
            if ((isRegularSlot && ((part == provider) && providerPlaced))
                    || ((!isRegularSlot) && (!providerPlaced))) {
                if (isRegularSlot) {
                    continue;
                }
                else {
                    i--;
                    part = provider;
                    providerPlaced = true;
                }
            }
            // Pages from earlier layouts are reused. A new page host is created only when the flow
            // runs past them.
            if (page < myPages.size()) {
                partHost = myPages.get(page);
            }
            else {
                partHost = new UiControl();
                partHost.name = "page";
                this.myScrolledContainer.addChild(partHost);
                myPages.add(partHost);
            }
            // First use creates the part's view under the current page. Later layouts may move an
            // existing view to a different page when the split changes.
            if (!part.isAttached()) {
                part.attach(this, partHost);
            }
            DisplayObject e = part.getView();
            // Invisible parts take no slot: col, row and partY stay unchanged.
            if (!e.isVisible()) {
                continue;
            }
            DisplayObjectContainer pp = e.parent;
            if (pp != partHost) {
                pp.removeChild(e);
                partHost.addChild(e);
            }
            // Validates before measuring, so widthOf and heightOf reflect current content.
            if (e instanceof UiControl) {
                ((UiControl) e).validate();
            }
            if (col == 0) {
                e.setX((float) Math.floor(F));
            }
            else {
                // Right-column parts are right-aligned with an F inset from the edge.
                e.setX((float) Math.floor(w - DisplayObjectUtils.INSTANCE.widthOf(e) - F));
            }
            e.setY(partY);
            rowHeight = (int) Math.max(rowHeight, DisplayObjectUtils.INSTANCE.heightOf(e));
            col++;
            // A completed row advances partY by its tallest part. pageHeight records the bottom
            // before the F gap is added.
            if (col == 2) {
                row++;
                partY += rowHeight;
                pageHeight = partY;
                partY += (int) F;
                col = 0;
                rowHeight = 0;
            }
            boolean isLastPage = false;
            // When isLastPage is true, the current page is closed and the next one starts. A full
            // page closes unless this was the last item. Otherwise, if the next item is sunRise
            // and fewer than two slots remain, the page closes early, so sunRise never takes a
            // page's last single slot. Example without the forced provider: page 1 holds humidity
            // through provider in three rows, rowsLeft = 8 - 6 - 0 = 2, so sunRise stays on page
            // 1.
            if (row == maxRowsPerPage) {
                isLastPage = (i + 1) < itemsLength;
            }
            else {
                int rowsLeft = maxRowsPerPage * 2 - row * 2 - col;
                String next = (i + 1) < myFlowItemsModel.length ? myFlowItemsModel[i + 1] : null;
                if ((Assertions.areEqual(next, "sunRise")) && (rowsLeft < 2)) {
                    isLastPage = true;
                }
            }
            if (!isLastPage) {
                continue;
            }
            //prepare next page
            partHost.setSize(w, pageHeight);
            partHost.validate();
            col = 0;
            pageHeight = 0;
            row = 0;
            // Later pages start at an F inset instead of below a header, and use every flow row.
            partY = (int) F;
            maxRowsPerPage = myFlowRowCount; // following pages have no header rows
            page++;
        }
        // The final page's height includes a row that may be only half filled.
        partHost.setSize(w, partY + rowHeight);
        partHost.validate();
        int pageCount = this.myPages.size();
        // Drops pages left over from a previous layout that needed more. i and pageCount step back
        // after each removal so the next page is not skipped.
        for (int i = page + 1; i < pageCount; i++) {
            UiControl part = myPages.get(i);
            this.myScrolledContainer.removeChild(part);
            myPages.remove(i);
            i--;
            pageCount--;
        }
        LayoutAlgorithm containerLayout = this.myScrolledContainer.getLayout();
        this.mySwipeController.setCellGap(gap);
        // Each swipe cell is the inspector width minus F on both sides, with gap between cells.
        this.mySwipeController.setCellSize((this.getWidth() - F * 2));
        this.myScrolledContainer.invalidate();
        this.mySwipeController.setCellCount(this.myPages.size());
        this.myScrolledContainer.validate();

        // The inspector height comes from page 0 plus F, whatever the heights of later pages.
        int h = (int) (myPages.get(0).getHeight() + F);
        CrumbBar crumbBar = myCrumbBar;
        // A shown crumb bar overlaps the page bottom by 80% of its height and adds the remaining
        // 20%. With crHeight 20, y is h - 16 and h grows by 4. Without a crumb bar, a further F is
        // added instead.
        if ((crumbBar != null) && (crumbBar.parent != null)) {
            this.myCrumbBar.setCount(this.myPages.size());
            this.myCrumbBar.setWidth(getWidth());
            this.myCrumbBar.validate();
            int crHeight = (int) this.myCrumbBar.getHeight();
            this.myCrumbBar.setY(h - crHeight * 0.8f);
            h += (int) (crHeight - (crHeight * 0.8f));
        }
        else {
            h += (int) F;
        }
        // The page count may have shrunk, so the current cell is kept in range.
        if (this.mySwipeController.getCurrentCell() > (this.myPages.size() - 1)) {
            this.mySwipeController.scrollToPage(this.myPages.size() - 1);
        }
        if (allowClip) {
            myHelperRect.setLeft(0);
            myHelperRect.setTop(0);
            myHelperRect.setWidth(getWidth());
            myHelperRect.setHeight(h);
            this.setClipRect(this.myHelperRect);
        }
        DisplayObjectUtils.INSTANCE.setSizedSize(this.skin, getWidth(), h);
        setSizeInternal(getWidth(), h, false);
    }

    @Override
    protected void doSchemeChange() {
        // Header parts live outside myNameToPart and are notified directly. The time part is not
        // notified here.
        myTemperaturePart.onSchemeChange();
        myWindPart.onSchemeChange();
        Iterator<Map.Entry<String, PhoneInspectorPart>> e = myNameToPart.entrySet().iterator();
        while (e.hasNext()) {
            Map.Entry<String, PhoneInspectorPart> e2 = e.next();
            PhoneInspectorPart part = e2.getValue();
            if (part.isAttached()) {
                part.onSchemeChange();
            }
        }
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // Each subscription here is removed in doStageRemoved. totalUpdate then fills the parts
        // with current data.
        myMomentModel.getChangeEvent().add(onMomentModelChange);
        UnitFormatter.systemChangeSignal.add(onUnitSystemChange);
        Localization.languageListeners.add(onLocaleChange);
        totalUpdate();
    }

    @Override
    protected void doStageRemoved() {
        myMomentModel.getChangeEvent().remove(onMomentModelChange);
        UnitFormatter.systemChangeSignal.remove(onUnitSystemChange);
        Localization.languageListeners.remove(onLocaleChange);
        super.doStageRemoved();
    }

    /**
     * Mirrors the swipe controller's scroll position onto the scrolled container, snapped to whole
     * pixels.
     */
    private void reflectScrollX(float value) {
        float scale = getStage().getUiManager().scale;
        value += 0;
        this.myScrolledContainer.setX((float) Math.floor(value));
    }

    /**
     * Returns one instance per name for the inspector's lifetime, until dispose clears the cache.
     */
    private PhoneInspectorPart requestPart(String modelName) {
        PhoneInspectorPart result = myNameToPart.get(modelName);
        if (result == null) {
            result = createPart(modelName);
            myNameToPart.put(modelName, result);
        }
        return result;
    }

    /**
     * Whole-model or time-range changes also recompute provider placement through totalUpdate.
     * Weather or day changes only refresh part contents.
     */
    private EventListener onMomentModelChange = (EventListener<Event>) event -> {
        DeltaFlags delta = (DeltaFlags) ((DeltaEvent) event).delta;
        if (delta.all || (delta.timeRange != null)) {
            totalUpdate();
        }
        else {
            if (delta.all || delta.weather || delta.day) {
                updateParts();
            }
        }
    };
    /**
     * Posted to the inspector's thread controller instead of refreshing inside the signal
     * callback.
     */
    private EventListener onUnitSystemChange = (EventListener<Event>) e -> {
        getThreadController().post(() -> {
            updateParts();
            return null;
        });
    };
    private EventListener onLocaleChange = (EventListener<Event>) e -> {
        getThreadController().post(() -> {
            updateParts();
            return null;
        });
    };
    private EventListener onSwipeScrollX = (EventListener<Event>) e -> {
        reflectScrollX(mySwipeController.getScrollPosition());
    };
    /**
     * Keeps the crumb bar selection in step with the swipe cell and notifies onPageChange
     * listeners.
     */
    private EventListener onSwipeIndexChange = (EventListener<Event>) e -> {
        if (myCrumbBar != null) {
            myCrumbBar.setSelectedIndex(mySwipeController.getCurrentCell());
        }
        onPageChange.dispatch(null);
    };

    private void totalUpdate() {
        // The provider goes on the front page only when the weather provider id equals "owm". The
        // flag is set before updateParts, because updateParts invalidates and the next doLayout
        // reads it.
        this.myIsProviderOnFrontPage = Assertions.areEqual(myMomentModel.getLocation().updater.getWeather().getProvider(), "owm");
        updateParts();
    }

    private void updateParts() {
        // Refreshes the header parts (except time) and the attached detail parts, then invalidates
        // so layout picks up new sizes.
        myTemperaturePart.update();
        myWindPart.update();
        Iterator<Map.Entry<String, PhoneInspectorPart>> it = this.myNameToPart.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, PhoneInspectorPart> e = it.next();
            PhoneInspectorPart part = e.getValue();
            if (part.isAttached()) {
                part.update();
            }
        }
        this.invalidate();
    }
}
