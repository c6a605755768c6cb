/*
 * Shows a location's forecast as a horizontal, swipeable strip of day tiles, one per day counted
 * from the forecast's today date, and highlights the tile whose day matches the panel's Moment.
 * Location, unit, locale and debug-GMT events and a day-rollover timer call update() or
 * dropTiles() plus invalidateAll(). doLayout() then sizes the cells, builds or reuses tiles
 * through updateContent(), configures the ListScroller and refreshes the selection. Scroller
 * events shift the scrolled container and hide off-screen tiles. doInit() must run before layout,
 * because it creates the scroller and the timer that layout and update() use.
 */
package yo.lib.gl.ui.forecastPanel;

import app.datetime.PeriodicTimer;
import app.datetime.TimeUtils;
import app.config2.DebugFlags;
import app.gradient.InputEvent;
import app.host2.WidgetHost;
import app.i18n.Localization;
import layout.FlowLayout;
import app.location.LocationController;
import app.location.PendingUpdates;
import app.device.DeviceInfo;
import app.config2.Log2;
import data.UnitFormatter;

import java.util.ArrayList;

import rs.lib.gl.ui.FocusManager;
import rs.lib.gl.ui.ListScroller;
import rs.lib.gl.ui.UiControl;
import rs.lib.gl.ui.LayoutContainer;
import rs.lib.mp.color.HslColor;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ValueEvent;
import rs.lib.mp.pixi.ColorQuad;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Rectangle;
import rs.lib.mp.pixi.SubTextureMovieClip;
import rs.lib.mp.time.Moment;
import yo.lib.mp.gl.core.CoreGlView;

public class ForecastPanel extends UiControl {
  public static float BUTTON_HOVER_BACKGROUND_ALPHA = 0.4f;
  public static float BUTTON_SELECTED_BACKGROUND_ALPHA = 0.8f;
  public static float BUTTON_PRESSED_BACKGROUND_ALPHA = 0.5f;
  public static int BUTTON_SELECTED_BACKGROUND = 16777215;
  public static Rectangle sHelperRect;
  public static float SIDE_GAP;
  public static float STRIPE_VECTOR_HEIGHT;
  /**
   * Width of one day cell in pixels, set by doLayout(). It may be fractional, so each tile gets an
   * integer width taken from floored running positions.
   */
  private float myCellWidth;
  private DayOutline myDayOutline;
  private LocationController myLocation;
  private Moment myMoment;
  private ColorQuad myLeftField;
  private ColorQuad myRightField;
  private boolean myIsAutoSwipeToSelection;
  /**
   * Number of days the forecast reports. myDayCount, the number of tiles laid out, can be raised
   * above it to fill a page.
   */
  private int myForecastDayCount;
  private int myDayCount;
  /**
   * -1 when no tile is selected.
   */
  private int mySelectedDayIndex;
  /**
   * -1 means no limit. Otherwise tiles from this index up to the forecast day count are flagged
   * limitedDay.
   */
  private int myLimitedDayCount;
  private ListScroller mySwipeController;
  private DayTile mySelectedTile;
  private ColorQuad mySelectionUnderline;
  private PeriodicTimer myLiveDateChangeTimer;
  private boolean myIsRoundTop;
  private boolean myIsTileFocused;
  private boolean myIsFocusKeyListened;
  /**
   * Total width of all tiles after updateContent(); layoutMargins() places the right field at this
   * position.
   */
  private float myTilesWidth;
  private int myPageCellCount;
  /**
   * Day of the first tile; each following tile is one TimeUtils.DAY_MS later.
   */
  private long myTodayDate;
  /**
   * Every tile ever created, kept by position so a rebuild after dropTiles() reuses tiles instead
   * of allocating new ones.
   */
  private ArrayList<UiControl> myDayTilesCache;
  public boolean isFixedWidth;
  public int topMargin;
  public int sideMargin;
  public boolean showSideFields;
  public float minCellWidth;
  public int background;
  public float backgroundAlpha;
  public HslColor tempHsl;
  public SubTextureMovieClip smallWeatherIconMc;
  private EventListener<Object> onKey;
  private EventListener<Event> onSwipeScrollX;
  private EventListener<Event> onSwipeIndexChange;
  private EventListener<Event> onUnitSystemChange;
  private EventListener<Event> onLocaleChange;
  private EventListener<Event> onDebugGmtChange;
  private EventListener<Event> onLocationChange;
  private EventListener<Event> onMomentChange;
  private EventListener<Event> onLiveDateChangeTick;
  private EventListener<Event> onSchemeChange;
  private UiControl myTileContainer;
  private DisplayObjectContainer myScrolledContainer;
  private DisplayObjectContainer myContent;
  private DisplayObjectContainer myContentContainer;
  private UiControl myTimeBar;
  
  /**
   * Listeners are created once and stored in fields, so the same instances can later be removed
   * from the events they were added to.
   */
  public ForecastPanel(LocationController location) {
    this.isFixedWidth = false;
    this.topMargin = 0;
    this.sideMargin = 0;
    this.showSideFields = true;
    this.minCellWidth = 150.0f;
    this.background = 16777215;
    this.backgroundAlpha = 0.5f;
    this.tempHsl = new HslColor();
    this.myIsAutoSwipeToSelection = false;
    this.myForecastDayCount = 0;
    this.myDayCount = 0;
    this.mySelectedDayIndex = -1;
    this.myLimitedDayCount = -1;
    this.myIsRoundTop = false;
    this.myIsTileFocused = false;
    this.myIsFocusKeyListened = false;
    // Stage key handler, attached only while the panel or one of its tiles has focus. Only action
    // codes 0 and 2 are handled; anything else returns without consuming the event.
    this.onKey = ev -> {
      int keyCode = ((InputEvent)ev).getKeyCode();
      int type = ((InputEvent)ev).getAction();
      if (type != 0 && type != 2) {
        return;
      }
      // 21 is the d-pad left key, 22 the d-pad right key
      if (keyCode == 21) {
        onLeft((InputEvent)ev);
        ((InputEvent)ev).consumed = true;
      }
      else if (keyCode == 22) {
        onRight();
        ((InputEvent)ev).consumed = true;
      }
    };
    this.onSwipeScrollX = new EventListener<Event>() {
      @Override
      public void onEvent(Event event) {
        reflectScrollX(mySwipeController.getScrollPosition());
      }
    };
    this.onSwipeIndexChange = ev -> {
    };
    // The rebuild is posted through the thread controller. Tiles are dropped so every tile is
    // rebuilt on the next layout.
    this.onUnitSystemChange = ev -> getThreadController().post(() -> {
      dropTiles();
      invalidateAll();
      return null;
    });
    this.onLocaleChange = ev -> getThreadController().post(() -> {
      dropTiles();
      invalidateAll();
      return null;
    });
    // Re-reads the forecast's today date before rebuilding, because every tile's date is counted
    // from it.
    this.onDebugGmtChange = new EventListener<Event>() {
      @Override
      public void onEvent(Event event) {
        getThreadController().post(() -> {
          myTodayDate = myLocation.updater.getForecast().getTodayDate();
          dropTiles();
          invalidateAll();
          return null;
        });
      }
    };
    // Ignores the change unless everything, the info, or the weather's all-or-forecast flag
    // changed. A null weatherChanged counts as no weather change.
    this.onLocationChange = ev -> {
      PendingUpdates pendingUpdates = (PendingUpdates)((ValueEvent)ev).getValue();
      if (!pendingUpdates.allChanged && !pendingUpdates.infoChanged && (pendingUpdates.weatherChanged == null || (!pendingUpdates.weatherChanged.getAll() && !pendingUpdates.weatherChanged.getForecast()))) {
        return;
      }
      update();
    };
    // A Moment change only moves the highlight; the tiles are not rebuilt.
    this.onMomentChange = ev -> updateSelection();
    // update() also re-arms the timer for the next day boundary.
    this.onLiveDateChangeTick = ev -> update();
    this.onSchemeChange = ev -> updateColor();
    this.myLocation = location;
    this.name = "ForecastPanel";
    this.setInteractive(true);
    this.setFocusable(true);
    this.myMoment = new Moment();
    this.myDayTilesCache = new ArrayList<>();
    // Hierarchy: content container, then the scrolled container that reflectScrollX() shifts, then
    // content holding the tile container and the side fields.
    this.myContentContainer = new DisplayObjectContainer();
    this.addChild(myContentContainer);
    this.myScrolledContainer = new DisplayObjectContainer();
    this.myContentContainer.addChild(myScrolledContainer);
    this.myContent = new DisplayObjectContainer();
    this.myContent.name = "content";
    this.myScrolledContainer.addChild(myContent);
    FlowLayout params = new FlowLayout();
    params.horizontal = true;
    params.setGap(0.0f);
    LayoutContainer layout = new LayoutContainer(params);
    layout.setHideInvisible(false);
    this.myTileContainer = layout;
    this.myTileContainer.name = "tileContainer";
    this.myContent.addChild(myTileContainer);
    this.smallWeatherIconMc = new SubTextureMovieClip(CoreGlView.getThreadInstance().uiAtlas.getRegions("weather_icon"));
  }
  
  /**
   * Called by tiles so the key listener stays attached while focus sits on a tile rather than on
   * the panel.
   */
  public void afterTileFocused(boolean focused) {
    this.myIsTileFocused = focused;
    this.updateFocusKeyListener();
  }
  
  /**
   * Width is sideMargin; the callers in updateContent() replace the height with the tile
   * container's height.
   */
  private ColorQuad createMargin() {
    WidgetHost host = this.getStage().getUiManager();
    float scale = host.scale;
    ColorQuad f = new ColorQuad();
    f.setSize((float)this.sideMargin, (float)(Math.floor(40.0f)));
    return f;
  }
  
  /**
   * Removes the listeners that doInit() added to static events, under the same debug guard, and
   * stops the day-rollover timer.
   */
  @Override
  protected void doDispose() {
    if (this.mySwipeController != null) {
      this.mySwipeController.cellChangedEvent.removeListener(this.onSwipeIndexChange);
      this.mySwipeController.scrollChangedEvent.removeListener(this.onSwipeScrollX);
      this.mySwipeController.detachTarget();
      this.mySwipeController.dispose();
      this.mySwipeController = null;
    }
    UnitFormatter.unitSystemChangeEvent.remove(onUnitSystemChange);
    Localization.languageListeners.remove(onLocaleChange);
    if (DebugFlags.isDebug) {
      TimeUtils.debugGmtChangeEvent.remove(onDebugGmtChange);
    }
    if (this.myLiveDateChangeTimer != null) {
      this.myLiveDateChangeTimer.onTick.remove(onLiveDateChangeTick);
      this.myLiveDateChangeTimer.stop();
    }
    myLocation = null;
  }
  
  /**
   * The scroller is attached to the panel itself, so drags on the panel scroll the tiles. The
   * timer's 1000 ms delay is replaced by update().
   */
  @Override
  protected void doInit() {
    this.mySwipeController = new ListScroller();
    this.mySwipeController.scrollChangedEvent.add(onSwipeScrollX);
    this.mySwipeController.cellChangedEvent.add(onSwipeIndexChange);
    this.mySwipeController.snapEnabled = true;
    this.mySwipeController.dragEnabled = true;
    this.mySwipeController.reversed = true;
    this.mySwipeController.setFriction(this.sideMargin);
    this.mySwipeController.attachTarget(this);
    UnitFormatter.unitSystemChangeEvent.add(onUnitSystemChange);
    Localization.languageListeners.add(onLocaleChange);
    if (DebugFlags.isDebug) {
      TimeUtils.debugGmtChangeEvent.add(onDebugGmtChange);
    }
    (this.myLiveDateChangeTimer = new PeriodicTimer(1000L)).onTick.add(onLiveDateChangeTick);
    float scale = getStage().getUiManager().scale;
    // For example, scale 2 gives a height of 140, or 96 on phones.
    float h = (float)Math.floor(70.0f * scale);
    if (DeviceInfo.isPhone) {
      h = (float)Math.floor(48.0f * scale);
    }
    this.setHeight(h);
  }
  
  /**
   * Cell metrics and tiles are rebuilt only when everything or the size is invalid. Otherwise only
   * the selection and the hit area are laid out.
   */
  @Override
  protected void doLayout() {
    if (!this.isVisible()) {
      return;
    }
    if (this.getStage() == null) {
      return;
    }
    float scale = this.getStage().getUiManager().scale;
    if (this.isAllInvalid || this.isSizeInvalid) {
      // The minimum cell width is 74 on phones, 94 in portrait and 114 in landscape, times scale,
      // floored.
      this.minCellWidth = (float)Math.floor(74.0f * scale);
      if (!DeviceInfo.isPhone) {
        if (this.getStage().isPortraitOrientation()) {
          this.minCellWidth = (float)Math.floor(94.0f * scale);
        }
        else {
          this.minCellWidth = (float)Math.floor(114.0f * scale);
        }
      }
      // Leaves room for half a cell. For example, width 800 and minCellWidth 150 give
      // floor(725/150) = 4 cells of 800/4.5 ≈ 177.8, so half of a fifth tile peeks in at a base
      // offset of ≈ 88.9. With a fixed width or at most 4 days, dayCount becomes 4 with 200-pixel
      // cells and no offset.
      int cellCount = (int)Math.floor((this.getWidth() - this.minCellWidth / 2.0f) / this.minCellWidth);
      float baseOffset = 0.0f;
      this.myDayCount = this.myForecastDayCount;
      this.myCellWidth = this.getWidth() / (cellCount + 0.5f);
      baseOffset = this.myCellWidth / 2.0f;
      if (this.isFixedWidth || this.myDayCount <= cellCount) {
        this.myDayCount = cellCount;
        this.myCellWidth = this.getWidth() / cellCount;
        baseOffset = 0.0f;
      }
      if (this.myPageCellCount != cellCount) {
        this.myPageCellCount = cellCount;
      }
      this.myTileContainer.setHeight(this.getHeight());
      // Tiles read the container height, so it is set before updateContent().
      this.updateContent();
      this.myTileContainer.validate();
      float x = 0.0f;
      // In right-to-left locales the container's x is the panel's right edge. layoutMargins() and
      // updateTileVisibility() compute positions from that edge.
      if (Localization.isRtl) {
        x = this.getWidth();
      }
      this.myTileContainer.setX(x);
      // The scroller gets the same cell count, size and offset as the tiles, so snapping lands on
      // tile boundaries.
      this.mySwipeController.setCellCount(this.myDayCount);
      this.mySwipeController.setCellSize(this.myCellWidth);
      this.mySwipeController.setVisibleCellCount(this.myPageCellCount);
      this.mySwipeController.setBaseOffset(baseOffset);
      this.mySwipeController.setViewSizeOverride(this.getWidth());
      // The selection is refreshed first because revealSelectionFar() scrolls to
      // mySelectedDayIndex.
      this.updateSelection();
      this.revealSelectionFar();
    }
    this.layoutSelection();
    boolean isVerbose = DebugFlags.isVerbose;
    // The hit area covers the whole panel.
    if (this.hitRect == null) {
      this.hitRect = new Rectangle(0.0f, 0.0f, this.getWidth(), this.getHeight());
    }
    else {
      this.hitRect.setWidth(this.getWidth());
      this.hitRect.setHeight(this.getHeight());
    }
  }
  
  /**
   * The day outline exists only on TV outside touch mode and stays hidden until the panel gains
   * focus. These subscriptions need the stage, which is why they are made here.
   */
  @Override
  protected void doStageAdded() {
    super.doStageAdded();
    if (DeviceInfo.isTv && !DebugFlags.isTouchMode && this.myDayOutline == null) {
      this.myDayOutline = new DayOutline(this);
      this.myDayOutline.setVisible(false);
      this.addChild(myDayOutline);
    }
    this.getStage().getUiManager().getChangeEvent().add(onSchemeChange);
    this.myMoment.onChange.add(onMomentChange);
    this.myLocation.changeEvent.add(onLocationChange);
    this.update();
    this.updateFocusKeyListener();
  }
  
  /**
   * The key listener is removed while getStage() is still available, before the base class
   * detaches.
   */
  @Override
  protected void doStageRemoved() {
    this.getStage().getUiManager().getChangeEvent().remove(onSchemeChange);
    this.myMoment.onChange.remove(onMomentChange);
    this.myLocation.changeEvent.remove(onLocationChange);
    if (this.myIsFocusKeyListened) {
      this.getStage().getOnKey().remove(onKey);
      this.myIsFocusKeyListened = false;
    }
    super.doStageRemoved();
  }
  
  public LocationController getLocation() {
    return myLocation;
  }
  
  public Moment getMoment() {
    return myMoment;
  }
  
  public DayTile getSelectedTile() {
    return mySelectedTile;
  }
  
  public UiControl getTileContainer() {
    return myTileContainer;
  }
  
  /**
   * setTimeBar() must have been called first.
   */
  public int getTimeBarHeight() {
    return (int)this.myTimeBar.getHeight();
  }
  
  public boolean isRoundTop() {
    return myIsRoundTop;
  }
  
  /**
   * A tap only scrolls; the selection itself follows the Moment.
   */
  public void onTileTap(DayTile tile) {
    this.revealSelectionFar();
  }
  
  /**
   * Before doInit() or after doDispose() there is no scroller, so the call is logged and skipped.
   */
  public void resetPage() {
    if (this.mySwipeController == null) {
      Log2.warning("ForecastPanel.resetPage(), mySwipeController missing, skipped");
      return;
    }
    this.mySwipeController.scrollToPage(0);
  }
  
  /**
   * Turning the option on scrolls to the current selection immediately.
   */
  public void setAutoSwipeToSelection(boolean value) {
    if (this.myIsAutoSwipeToSelection == value) {
      return;
    }
    this.myIsAutoSwipeToSelection = value;
    if (this.myIsAutoSwipeToSelection) {
      this.revealSelectionFar();
    }
  }
  
  /**
   * When focused, focus is handed to the selected tile. The panel takes focus itself only when no
   * tile is selected.
   */
  @Override
  public void setFocused(boolean isFocused) {
    if (_isFocused == isFocused) {
      return;
    }
    if (!isFocused) {
      super.setFocused(false);
    }
    else {
      DayTile selectedTile = this.mySelectedTile;
      if (selectedTile != null) {
        this.mySelectedTile.setFocused(true);
      }
      else {
        super.setFocused(true);
      }
    }
    this.updateFocusKeyListener();
    this.invalidate();
  }
  
  /**
   * Tiles are dropped so every tile is rebuilt with the new limitedDay flags on the next layout.
   */
  public void setLimitedDayCount(int value) {
    if (this.myLimitedDayCount == value) {
      return;
    }
    this.myLimitedDayCount = value;
    this.invalidateAll();
    this.dropTiles();
  }
  
  public void setRoundTop(boolean roundTop) {
    if (this.myIsRoundTop == roundTop) {
      return;
    }
    this.myIsRoundTop = roundTop;
    this.invalidateAll();
    this.dropTiles();
  }
  
  public void setTimeBar(UiControl timeBar) {
    this.myTimeBar = timeBar;
  }
  
  /**
   * doLayout() does nothing while the panel is hidden, so showing an attached panel refetches the
   * forecast and invalidates.
   */
  @Override
  public void setVisible(boolean visible) {
    if (this.isVisible() == visible) {
      return;
    }
    super.setVisible(visible);
    if (this.parent == null) {
      return;
    }
    if (visible) {
      this.update();
    }
  }
  
  /**
   * Removes the tiles from the container, last first. They stay in myDayTilesCache for reuse.
   */
  private void dropTiles() {
    UiControl container = this.myTileContainer;
    while (container.getChildren().size() != 0) {
      container.removeChild(container.getChildAt(container.getChildren().size() - 1));
    }
  }
  
  private int findForecastDayCount() {
    return this.myLocation.updater.getForecast().getDayCount();
  }
  
  /**
   * Milliseconds until one second past the next local midnight. For example, 23:00 gives 1 h + 1 s
   * = 3,601,000, so the tick lands inside the new day.
   */
  private long findNextDateDelayMs(long ms) {
    return TimeUtils.getDayStart(ms) + TimeUtils.DAY_MS + 1000L - ms;
  }
  
  /**
   * Whole days between the Moment's local time and the first tile's day. For example, 2 days later
   * with 5 tiles gives 2; 6 days later or any earlier day gives -1.
   */
  private int findSelectedDayIndex() {
    long dayDelta = TimeUtils.getDayDelta(this.myMoment.getCurrentLocalTime(), this.myTodayDate);
    if (dayDelta < 0L || dayDelta > this.myDayCount - 1) {
      return -1;
    }
    return (int)dayDelta;
  }
  
  /**
   * The left field sits just left of the first tile and the right field right after the last one,
   * mirrored in right-to-left locales. Both fields are created together, so only the left one is
   * checked.
   */
  private void layoutMargins() {
    boolean rtl = Localization.isRtl;
    if (this.myLeftField != null) {
      float x = (float)Math.floor(-this.myLeftField.getWidth());
      if (rtl) {
        x = this.myTileContainer.getX() - this.myTileContainer.getWidth() - (float)Math.floor(this.myLeftField.getWidth());
      }
      this.myLeftField.setX(x);
      x = (float)Math.floor(this.myTilesWidth);
      if (rtl) {
        x = this.myTileContainer.getX();
      }
      this.myRightField.setX(x);
    }
  }
  
  /**
   * The underline is 2·scale pixels tall, runs along the bottom edge and spans the tile including
   * its padding. While focus is in the panel, focus is then re-applied to the selected tile.
   */
  private void layoutSelection() {
    DayTile selectedTile = this.mySelectedTile;
    WidgetHost host = this.getStage().getUiManager();
    float scale = host.scale;
    if (this.mySelectionUnderline != null) {
      this.mySelectionUnderline.setVisible(selectedTile != null);
      if (selectedTile != null) {
        this.mySelectionUnderline.setX(selectedTile.getX() - selectedTile.paddingLeft);
        this.mySelectionUnderline.setY(this.getHeight() - (int)(2.0f * scale));
        this.mySelectionUnderline.setSize(selectedTile.getWidth() + selectedTile.paddingLeft + selectedTile.paddingRight, (int)(2.0f * scale));
      }
    }
    layoutMargins();
    if (this._isFocused || this.myIsTileFocused) {
      if (this.mySelectedTile != null) {
        this.mySelectedTile.setFocused(true);
      }
      else if (this.myIsTileFocused) {
        this.setFocused(true);
      }
      if (this.myDayOutline != null) {
        this.myDayOutline.update();
      }
    }
  }
  
  /**
   * Steps the Moment back one day unless that would reach today or earlier. In that case a live
   * Moment on a non-repeated key press moves focus to the previous control, and any other Moment
   * returns to live. Holding the key therefore stops at today.
   */
  private void onLeft(InputEvent event) {
    long todayTime = TimeUtils.getLocalNow(this.myMoment.getTimeZone());
    long todayMs = TimeUtils.getDayStart(todayTime);
    long nextMs = this.myMoment.getLocalTimeMs() - TimeUtils.DAY_MS;
    if (nextMs <= todayMs + TimeUtils.DAY_MS) {
      if (this.myMoment.isLive() && event.getRepeatCount() == 0) {
        ((FocusManager) this.getStage().getUiManager().getController()).focusPrevious();
      }
      else {
        this.myMoment.setLive();
      }
    }
    else {
      this.myMoment.setLocalDay(nextMs);
      this.myMoment.notifyChanged();
    }
  }
  
  /**
   * No upper bound is applied here; past the last tile findSelectedDayIndex() returns -1 and
   * nothing is highlighted.
   */
  private void onRight() {
    this.myMoment.setLocalDay(this.myMoment.getLocalTimeMs() + TimeUtils.DAY_MS);
    this.myMoment.notifyChanged();
  }
  
  /**
   * Scroll positions are floored to whole pixels before moving the tiles.
   */
  private void reflectScrollX(float x) {
    this.myScrolledContainer.setX((float)Math.floor(x));
    this.updateTilesVisibility();
  }
  
  private void revealSelectionFar() {
    if (this.mySwipeController == null) {
      return;
    }
    if (this.mySelectedDayIndex == -1) {
      return;
    }
    float side = mySwipeController.compareCellToView(mySelectedDayIndex);
    if (mySelectedDayIndex == -1) {
      mySwipeController.updatePosition();
      return;
    }
    if (side == 0.0f) {
      return;
    }
    // side gives the side on which the selected cell is off screen; moving by one page less one
    // cell keeps the selection on screen while showing the most days beyond it. The result is
    // clamped to the valid cell range.
    int targetCell = (int)(mySelectedDayIndex + side * (myPageCellCount - 1));
    // For example, selected index 7, side 1 and 4 cells per page give 10; with 9 days this is
    // clamped to 8.
    if (targetCell < 0) {
      targetCell = 0;
    }
    if (targetCell > myDayCount - 1) {
      targetCell = myDayCount - 1;
    }
    mySwipeController.scrollToCell(targetCell);
  }
  
  /**
   * Throws when there is no current location id. Returns quietly until the location info is
   * loaded.
   */
  private void update() {
    if (this.myLocation.getCurrentLocationId() == null) {
      throw new RuntimeException("locationId is null");
    }
    if (this.myLocation.getCurrentInfo() == null) {
      return;
    }
    this.updateLiveDateChangeTimer();
    this.myTodayDate = this.myLocation.updater.getForecast().getTodayDate();
    this.myForecastDayCount = this.findForecastDayCount();
    this.invalidateAll();
  }
  
  /**
   * Colors come from host properties and are reapplied on every scheme change and when the side
   * fields are first created.
   */
  private void updateColor() {
    if (this.getStage() == null) {
      return;
    }
    WidgetHost host = this.getStage().getUiManager();
    if (this.myLeftField != null) {
      this.myLeftField.setColor(host.getIntProperty("darkBackgroundColor"));
      this.myLeftField.setAlpha(host.getFloatProperty("darkBackgroundAlpha"));
    }
    if (this.myRightField != null) {
      this.myRightField.setColor(host.getIntProperty("darkBackgroundColor"));
      this.myRightField.setAlpha(host.getFloatProperty("darkBackgroundAlpha"));
    }
    if (this.myDayOutline != null) {
      this.myDayOutline.setColor(host.getIntProperty("focusColor"));
    }
  }
  
  /**
   * Reuses tiles from the container, then from the cache, and creates new ones only past both. New
   * tiles start hidden until updateTilesVisibility() shows them.
   */
  private void updateContent() {
    float tz = this.myLocation.getCurrentInfo().getTimeOffsetHours();
    long date = this.myTodayDate;
    int dayCount = this.myDayCount;
    UiControl tileContainer = this.myTileContainer;
    // Only removes surplus tiles when dayCount is positive.
    if (dayCount != -1 && dayCount != 0) {
      while (tileContainer.getChildren().size() > dayCount) {
        tileContainer.removeChild(tileContainer.getChildAt(tileContainer.getChildren().size() - 1));
      }
    }
    // The side fields are created once, on the first content build with showSideFields set.
    if (this.myLeftField == null && this.showSideFields) {
      this.myLeftField = this.createMargin();
      this.myLeftField.name = "leftMargin";
      this.myLeftField.setHeight(this.myTileContainer.getHeight());
      this.myContent.addChild(this.myLeftField);
      this.myRightField = this.createMargin();
      this.myRightField.name = "rightMargin";
      this.myRightField.setHeight(this.myTileContainer.getHeight());
      this.myContent.addChild(this.myRightField);
      this.updateColor();
    }
    float x = 0.0f;
    for (int i = 0; i < dayCount; ++i) {
      DayTile tile;
      if (i < tileContainer.getChildren().size()) {
        tile = (DayTile)tileContainer.getChildAt(i);
      }
      else {
        if (i < this.myDayTilesCache.size()) {
          tile = (DayTile)this.myDayTilesCache.get(i);
        }
        else {
          tile = new DayTile(this);
          tile.isToday = (i == 0);
          tile.setVisible(false);
          this.myDayTilesCache.add(tile);
        }
        tileContainer.addChild(tile);
      }
      if (tile == null) {
        Log2.warning("ForecastPanel.updateContent(), tile is null, i=" + i + ", this.update skipped, date=" + date);
        return;
      }
      float nextX = x + this.myCellWidth;
      // Floored running edges keep tiles gap-free. With a cell width of ≈177.8, widths come out as
      // 177, 178, 178, and so on, summing to the floored total.
      int width = (int)(Math.floor(nextX) - Math.floor(x));
      tile.firstTile = (i == 0);
      tile.lastTile = (i == dayCount - 1);
      tile.setWidth(width);
      x = nextX;
      tile.setHeight(this.myTileContainer.getHeight());
      // For example, a limit of 3 with 10 forecast days flags tiles 3 to 9. Padding tiles beyond
      // the forecast are not flagged.
      tile.limitedDay = (this.myLimitedDayCount != -1 && i >= this.myLimitedDayCount && i < this.myForecastDayCount);
      Moment moment = tile.getMoment();
      // Each tile's Moment is fixed to its own local day in the location's time zone and locked.
      moment.setTimeZone(tz);
      moment.setLocalDay(date);
      moment.setLocalLock(true);
      moment.notifyChanged();
      tile.invalidateContent();
      tile.validate();
      date += TimeUtils.DAY_MS;
    }
    this.myTilesWidth = x;
    this.layoutMargins();
    tileContainer.invalidate();
    tileContainer.validate();
    this.updateTilesVisibility();
  }
  
  /**
   * Attaches or removes the stage key handler only when the combined focus state changes, so the
   * handler is never added twice.
   */
  private void updateFocusKeyListener() {
    if (this.getStage() == null) {
      return;
    }
    boolean isFocused = this._isFocused || this.myIsTileFocused;
    if (this.myIsFocusKeyListened == isFocused) {
      return;
    }
    this.myIsFocusKeyListened = isFocused;
    if (this.myDayOutline != null) {
      this.myDayOutline.setVisible(isFocused);
    }
    if (isFocused) {
      this.getStage().getOnKey().add(onKey);
    }
    else {
      this.getStage().getOnKey().remove(onKey);
    }
  }
  
  /**
   * Restarts the timer to fire just after the next local midnight in the Moment's time zone.
   */
  private void updateLiveDateChangeTimer() {
    this.myLiveDateChangeTimer.stop();
    long ms = TimeUtils.getLocalNow(this.myMoment.getTimeZone());
    long delay = this.findNextDateDelayMs(ms);
    this.myLiveDateChangeTimer.setDelay(delay);
    this.myLiveDateChangeTimer.start();
  }
  
  /**
   * Does nothing when the index is unchanged. If no tile exists at the index, the selection is
   * cleared and the index becomes -1.
   */
  private void updateSelection() {
    int selectedDayIndex = this.findSelectedDayIndex();
    int dayIndex = selectedDayIndex;
    if (this.mySelectedDayIndex != -1 && this.mySelectedDayIndex == dayIndex) {
      return;
    }
    if (dayIndex == -1) {
      dayIndex = -1;
    }
    DayTile tile = null;
    if (dayIndex != -1 && this.myTileContainer.getChildren().size() != 0) {
      tile = (DayTile)this.myTileContainer.getChildAt(dayIndex);
    }
    if (this.mySelectedTile == tile) {
      return;
    }
    if (this.mySelectedTile != null) {
      this.mySelectedTile.setSelected(false);
    }
    if (tile != null) {
      tile.setSelected(true);
    }
    else {
      dayIndex = -1;
    }
    this.mySelectedTile = tile;
    this.mySelectedDayIndex = dayIndex;
    if (this.mySelectedTile != null && this.myIsAutoSwipeToSelection) {
      this.revealSelectionFar();
    }
    this.layoutSelection();
  }
  
  /**
   * Pressed tiles keep their current visibility.
   */
  private void updateTilesVisibility() {
    DisplayObjectContainer tileContainer = this.myTileContainer;
    for (int i = 0; i < this.myDayCount; ++i) {
      DayTile tile = (DayTile)tileContainer.getChildAt(i);
      if (tile == null) {
        Log2.warning("ForecastPanel, tile missing, i=" + i);
      }
      else {
        if (tile.isPressed()) {
          continue;
        }
        this.updateTileVisibility(tile);
      }
    }
  }
  
  /**
   * A tile is visible when any part of it overlaps 0 to the panel width. For example, x -100 with
   * width 177 ends at 77, so it is shown. A tile that becomes visible is validated.
   */
  public void updateTileVisibility(DayTile tile) {
    float tileX = this.myScrolledContainer.getX() + this.myTileContainer.getX() + tile.getX();
    if (Localization.isRtl) {
      tileX = this.myScrolledContainer.getX() + this.getWidth() + tile.getX();
    }
    float xx = tileX;
    float margin = 0.0f;
    boolean visible = xx + tile.getWidth() >= -margin && xx <= this.getWidth() + margin;
    if (tile.isVisible() != visible) {
      tile.setVisible(visible);
      if (visible) {
        tile.validate();
      }
    }
  }
  
  static {
    sHelperRect = new Rectangle();
    SIDE_GAP = 120.0f;
    STRIPE_VECTOR_HEIGHT = 5.0f;
  }
}
