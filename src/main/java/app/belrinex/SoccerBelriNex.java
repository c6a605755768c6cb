/*
 * Badge that shows a spinning soccer ball with a day countdown before an event window and a dimmed
 * ball during it; tapping starts a football game screen and marks the game seen. doStageAdded
 * subscribes to day changes, to the tick timer that spins the ball, and to HUD layout, which keeps
 * the tooltip placed; doStageRemoved removes those subscriptions. A one-time tooltip hint is
 * scheduled from doStageAdded and fired by the tick listener.
 */
package app.belrinex;

import core.AppContext;
import app.device.DeviceInfo;
import app.datetime.Calendar2;
import app.datetime.PeriodicTimer;
import app.datetime.TimeUtils;
import app.display.DropShadow;
import app.display.TapListener;
import app.font.TextField;
import app.game.GameController;
import rs.lib.gl.ui.UiManager;
import app.host2.WidgetFonts;
import app.i18n.Localization;
import app.kick.FootballScreen;
import app.landscape3.UiThemeBuilder;
import app.main.AppBase;
import app.moment.MomentModel;
import app.config2.CalendarFactory;
import app.config2.DebugFlags;
import app.settings2.FootballGame;
import app.settings2.GeneralOptions;
import events.FontStyle;
import rs.lib.gl.ui.Tooltip;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Matrix2;
import rs.lib.mp.pixi.PixiEvent;
import rs.lib.mp.pixi.Rectangle;
import rs.lib.mp.pixi.TextureAtlas;
import rs.lib.mp.pixi.TextureQuad;
import yo.lib.mp.gl.core.CoreGlView;

public class SoccerBelriNex extends Badge {
    /**
     * Set by update and reported through isActive; it is true while either the countdown or the
     * event window applies.
     */
    private boolean myActive;
    private Tooltip hintPopup;
    /**
     * Runs after each HUD layout. It keeps an open hint attached to the ball while the parent is
     * visible, and disposes the hint once the parent is hidden.
     */
    private EventListener visibilityListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            if (hintPopup == null) return;
            if (parent.isVisible() || hintPopup == null) {
                updateHintPosition();
            } else {
                hintPopup.dispose();
                hintPopup = null;
            }
        }
    };
    private EventListener rotationListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // Each tick adds π/720 radians, a quarter degree, so a full turn takes 1440 ticks.
            ballSprite.setRotation(ballSprite.getRotation() + rotationSpeed);
            // The ticker also serves as the delay timer for the first-time hint: -1 means nothing
            // is pending, and the hint appears only if the badge is still visible when the
            // deadline passes.
            if (actionDeadline != -1 && System.currentTimeMillis() > actionDeadline) {
                actionDeadline = -1;
                if (isVisible()) {
                    showHint();
                }
            }
        }
    };
    private float rotationSpeed = (float)Math.PI / 720;
    private long actionDeadline = -1;
    private float ballSize;
    private PeriodicTimer ticker;
    private TextField timeText;
    private long eventStart;
    private long eventEnd;
    private TextureQuad ballSprite;
    private Matrix2 tmpPoint = new Matrix2();
    private AppBase host;
    private MomentModel momentModel;

    public SoccerBelriNex(AppBase host) {
        this.host = host;
        TextureAtlas atlas = CoreGlView.getThreadInstance().uiAtlas;
        this.momentModel = this.host.getModel().getMomentModel();
        UiManager uiManager = (UiManager) this.host.getGlHost().getStage().getUiManager();
        float scale = uiManager.scale;
        ballSprite = new TextureQuad(atlas.findFrame("soccer-ball"));
        ballSprite.name = "ball";
        // With the pivot at the centre, the ball spins in place; doLayout and updateHintPosition
        // offset by half the size because of this.
        ballSprite.setPivotX(ballSprite.getWidth() / 2);
        ballSprite.setPivotY(ballSprite.getHeight() / 2);
        setInteractive(true);
        // touchHandler and touchListener are field initializers, which run before this constructor
        // body, so both are already set here.
        touchHandler.attach(this, touchListener);
        this.minTouchWidth = 50 * scale;
        this.minTouchHeight = 50 * scale;
        addChild(ballSprite);
        FontStyle fontStyle = uiManager.getFontStyles().getTimeFontStyle();
        TextField timeText = new TextField(fontStyle);
        timeText.setText("?");
        timeText.align = 0;
        DropShadow dropShadow = new DropShadow(0x888888, 0.8f);
        dropShadow.offsetY = 2;
        dropShadow.offsetX = 2;
        timeText.setShadow(dropShadow);
        addChild(timeText);
        this.timeText = timeText;
        addChild(this.timeText);
        // Scales the ball so its height equals fontStyle.b(); ballSize is then the scaled width
        // used by layout.
        float k = ((float)fontStyle.b()) * 1f / ballSprite.getHeight();
        this.ballSprite.setScaleX(k);
        this.ballSprite.setScaleY(k);
        ballSize = ballSprite.getWidth();
        ticker = new PeriodicTimer(16);
        // Start and end of the period in which the ball is shown
        Calendar2 calendar = CalendarFactory.a();
        calendar.set(1, 2018);
        calendar.set(2, 5);
        calendar.set(5, 14);
        eventStart = calendar.getMillis();
        calendar.set(1, 2018);
        calendar.set(2, 6);
        calendar.set(5, 14);
        eventEnd = calendar.getMillis();
        boolean debugFlag = DebugFlags.a;
    }

    private void action() {
        if (DeviceInfo.d) {
            return;
        }
        // A tap cancels a pending delayed hint and rolls out one that is already showing.
        if (actionDeadline != -1) {
            actionDeadline = -1;
        }
        if (hintPopup != null) {
            hintPopup.onRollOut();
        }
        GameController dataManager = host.getPromoController();
        // A new game screen is started only when the promo controller holds no game.
        if (dataManager.getGameOrNull() == null) {
            dataManager.startGame(new FootballScreen(host));
        }
        AppContext.i().g().e(() -> emptyHandler());
    }

    private static kotlin.Unit emptyHandler() {
        FootballGame.markSeen();
        return null;
    }

    private void onTouch(PixiEvent e) {
        action();
    }

    private TapListener touchHandler = new TapListener();
    private final TapListener.TapHandler touchListener = event-> {
        onTouch(event);
    };

    private void updateHintPosition() {
        DisplayObjectContainer uiContainer = host.getGlHost().hudStage;
        Matrix2 p = tmpPoint;
        // Subtracting half the width and height from the centre-pivoted position gives the ball's
        // top-left corner in badge coordinates. That corner is converted to global and then to
        // hudStage coordinates, reusing tmpPoint for both steps.
        p.set(ballSprite.getX() - ballSprite.getWidth() / 2, ballSprite.getY() - ballSprite.getHeight() / 2);
        p = localToGlobal(p, p);
        p = uiContainer.globalToLocal(p, p);

        // Places the tooltip against a ball-sized rectangle in HUD space; hintPopup must be
        // non-null when this runs.
        Rectangle r = new Rectangle(p.x, p.y, ballSprite.getWidth(), ballSprite.getHeight());
        hintPopup.positionAt(r);
    }



    private void showHint() {
        // Disposing any existing tooltip keeps at most one hint on screen.
        if (hintPopup != null)
            hintPopup.dispose();
        hintPopup = new Tooltip();
        hintPopup.setAlign(Tooltip.ALIGN_ABOVE);
        hintPopup.setMargin(0);
        hintPopup.setText(Localization.translate("Tap the ball to play"));
        hintPopup.setAutoHideDelay(5000);
        hintPopup.init();
        DisplayObjectContainer uiContainer = host.getGlHost().hudStage;
        WidgetFonts uiManager = (UiThemeBuilder)host.getGlHost().getStage().getUiManager().getFontStyles();
        hintPopup.setFontStyle(uiManager.getSmallFontStyle());
        uiContainer.addChild(hintPopup);
        updateHintPosition();
        hintPopup.onRollOver();
        hintPopup.onFinish.add(hintDismissListener);
    }

    private EventListener hintDismissListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // If the tooltip finished while pressed, the game is marked seen. The reference is
            // cleared in either case so the other listeners see no open hint.
            if (hintPopup.hoverState == Tooltip.STATE_PRESSED) {
                AppContext.i().g().e(() -> {
                    FootballGame.markSeen();
                    return null;
                });
            }
            hintPopup = null;
        }
    };

    private void update() {
        long timeZoneOffset = TimeUtils.getLocalNow(momentModel.moment.getTimeZone());
        long startCountdown = TimeUtils.deltaDays(eventStart, timeZoneOffset);
        long finalRest = TimeUtils.deltaDays(eventEnd, timeZoneOffset);

        // Example: startCountdown 2 makes timer true, shows "2" and keeps full alpha.
        // startCountdown 0 with finalRest 5 makes inProgress true, hides the text and dims the
        // ball to 0.6. Any other combination hides both.
        boolean inProgress = startCountdown <= 0 && finalRest >= 0;
        boolean timer = startCountdown > 0 && startCountdown <= 3f;
        myActive = inProgress || timer;
        boolean showBall = timer || inProgress;
        ballSprite.setVisible(showBall);
        if (showBall) {
            ballSprite.setAlpha(1f);
            if (inProgress) {
                ballSprite.setAlpha(0.6f);
            }
        }
        timeText.setVisible(timer);
        if (timer) {
            timeText.setText("" + startCountdown);
        }

        invalidate();
    }

    @Override
    public boolean isActive() {
        return myActive;

    }

    @Override
    protected void doDispose() {
        touchHandler.detach();
        // The tooltip lives on hudStage, outside this badge, so it has to be disposed explicitly.
        if (hintPopup != null) {
            hintPopup.dispose();
            hintPopup = null;
        }
        super.doDispose();
    }

    @Override
    protected void doLayout() {
        float scale = this.host.getGlHost().getStage().getUiManager().scale;
        float padding = 4 * scale;
        // Example with scale 2 and ballSize 30: the ball's centre lands at (31, 15) with its left
        // edge at 16. The text starts at 31 + 15 + 8 = 54, and the badge width is 30 + 16 + the
        // text width.
        this.ballSprite.setX((int) ((8 * scale) + ballSize / 2));
        this.ballSprite.setY((int) (ballSize / 2));
        this.timeText.setX((int) (ballSprite.getX() + ballSize / 2 + padding));
        this.timeText.setY((int) (ballSprite.getY() - this.timeText.getHeight() / 2));
        setSize(ballSize + 2 * padding + timeText.getWidth(), ballSize + padding);
    }

    @Override
    protected void doStageAdded() {
        this.momentModel.day.getOnChange().add(updateListener);
        ticker.onTick.add(rotationListener);
        ticker.start();
        // update runs right away so visibility and text are correct before the first day change.
        update();
        if (!FootballGame.isSeen() && GeneralOptions.isTutorialFinished()) {
            // The first-time hint is set for one second later, only when the game hasn't been seen
            // and the tutorial is finished; rotationListener fires it.
            actionDeadline = System.currentTimeMillis() + 1000;
        }
        this.host.getGlHost().hudStage.getOnAfterLayout().add(visibilityListener);
    }

    @Override
    protected void doStageRemoved() {
        // Stopping the ticker pauses both the spin and any pending hint deadline while the badge
        // is off stage.
        this.host.getGlHost().hudStage.getOnAfterLayout().remove(visibilityListener);
        this.momentModel.day.getOnChange().remove(updateListener);
        ticker.onTick.remove(rotationListener);
        ticker.stop();
    }

    private EventListener updateListener = e -> {
        update();
    };

    @Override
    public void start() {
        update();
    }

}
