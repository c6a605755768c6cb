/*
 * Runs a touch-driven mini-game in which the player drags a shoe sprite to keep a falling ball in
 * play. A 16 ms periodic timer drives update, which advances the ball, spawns the next one when it
 * is due and spins the life icons. The ball reports back through onBallCaught and onBallLost,
 * which update the score, lives and difficulty. Losing the last life calls gameOver, which brings
 * back the Start and Share buttons. The Start button's listener resets the round. On exit,
 * executeTask holds the closing task until every exit tween has finished.
 */
package app.kick;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;

import androidx.appcompat.app.AlertDialog;

import animation2.AnimatedView;

import app.assets.SoundBase;
import app.backstack.MainFragment;
import app.backstack.ShareController;
import app.config.AppRegistry;
import app.config.StoreLinks;
import app.config2.Analytics;
import app.datetime.PeriodicTimer;
import core.AppContext;
import app.device.DeviceInfo;
import app.display.Tweener;
import app.font.TextField;
import app.host2.WidgetFonts;
import app.host2.WidgetHost;
import app.i18n.Localization;
import app.main.AppBase;
import app.popup.PopupPlaceholder;
import app.screen.ScreenMetrics;
import app.settings2.FootballGame;

import events.FontStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;

import permissions.PermissionResultListener;

import rs.lib.gl.ui.SkinButton;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.display.ValidatedDisplayObject;
import rs.lib.mp.pixi.ColorQuad;
import rs.lib.mp.pixi.Matrix2;
import rs.lib.mp.pixi.PixiEvent;
import rs.lib.mp.pixi.TextureAtlas;
import rs.lib.mp.pixi.TextureQuad;

import yo.lib.mp.gl.core.CoreGlView;

public class FootballScreen extends AnimatedView {
    public VelocityTracker kicker;
    private Tweener kickerTween;

    private PeriodicTimer ticker;
    private Runnable onFinished;
    private int pendingTweens = -1;
    /**
     * Maps the motion event types to handlers: 0 is a touch start, 1 a touch end and 2 a move. It
     * stops bubbling so the touch does not reach views beneath the game.
     */
    private EventListener<Event> touchListener = event -> {
        PixiEvent e = (PixiEvent) event;
        e.bubbles = false;
        switch (e.getType()) {
            case 0:
                onTouchBegan(e);
                break;
            case 1:
                onTouchEnd(e);
                break;
            case 2:
                onTouchMoved(e);
                break;
        }
    };

    private final EventListener<Event> exitListener = (Event event) -> {
        finish();
    };
    /**
     * Converts wall-clock time between ticks into fixed-size update steps, so ball motion stays
     * near 16 ms per step even when frames arrive late.
     */
    private EventListener<Event> frameListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            long t = System.currentTimeMillis();
            long dt = t - lastFrameTime;
            lastFrameTime = t;
            // A gap longer than 250 ms, such as after a pause, is treated as one normal frame, so
            // the ball does not jump.
            if (dt > 250) dt = 1000 / 60; // below 4 fps
            if (dt <= 16) {
                update(dt);
            } else {
                // Integer division makes n the whole number of 16 ms slices. For dt = 40, n = 2
                // and two updates of 20 ms run. Any dt from 17 to 31 gives n = 1 and a single
                // update.
                int n = Math.round(dt / 16);
                dt = dt / n;
                for (int i = 0; i < n; i++) {
                    update(dt);
                }
            }
        }
    };

    /**
     * Posts the share work to the app dispatcher instead of running it inside the GL event.
     */
    private final EventListener<Event> shareListener = (event) -> {
        AppContext.getInstance().getDispatcher().post(()-> FootballScreen.this.onShareTapped());
    };

    /**
     * Starts a session. It logs the start, allows portrait on phones, shows the 100-point goal
     * popup and starts the frame timer. It then builds the kicker, loads the saved high score,
     * lays out, spawns the first ball and plays the entry tweens.
     */
    @Override
    protected void onStart() {
        Map<String, String> event = new HashMap<String, String>();
        event.put("action", "start");
        Analytics.logEvent("game_football", event);

        if (DeviceInfo.isPhone) {
            AppContext.getInstance().getDispatcher().post(()-> FootballScreen.this.unlockPortrait());
        }

        float density = app.getGlHost().getStage().getUiManager().scale;
        TextureAtlas ta = CoreGlView.getThreadInstance().uiAtlas;

        TextureQuad soccerBallSprite = new TextureQuad(ta.findFrame("soccer-ball"));
        float okHeight = getHeight();
        float sbWidth = soccerBallSprite.getWidth();

        PopupPlaceholder popupPlaceholder = createPopup();
        popupPlaceholder.setToScale(3);
        popupPlaceholder.setDuration(5000);
        popupPlaceholder.getView().setText(Localization.format("Score {0} points", "100"));
        popupPlaceholder.start();

        background.setAlpha(0.4f);
        getOnMotion().addEventListener(touchListener);
        ticker = new PeriodicTimer(16);
        // Set before the timer starts so the first tick's dt is small rather than the time since
        // the epoch.
        lastFrameTime = System.currentTimeMillis();
        ticker.tickEvent.addEventListener(frameListener);

        ticker.start();

        TextureQuad kickerSprite = new TextureQuad(ta.findFrame("soccer-shoe"));
        kickerSprite.setInteractive(false);
        addChild(kickerSprite);
        kicker = new VelocityTracker(this, kickerSprite);
        // The same value is used as the sprite's Y pivot below, so the touch point sits a
        // density-scaled distance into the shoe.
        kicker.scaleFactor = density * 15;
        kickerSprite.setPivotX(kickerSprite.getWidth() / 2);
        kickerSprite.setPivotY(kicker.scaleFactor);

        kickerTween = new Tweener(kicker.getSprite());

        highScore = FootballGame.getHighScore();
        refreshScoreLabel();

        // Layout must run before spawnBall, which centres the ball using getWidth.
        invalidate();
        apply();

        spawnBall();

        // The list order matters only for executeTask, which waits on every tween in it. Mode 1
        // brings items in, and mode 2, used in onFinish, takes them out.
        tweens.add(new Tweener(exitButton));
        tweens.add(new Tweener(bottomPanel));
        tweens.add(new Tweener(highScoreLabel));
        tweens.add(kickerTween);
        tweens.add(startTween);
        tweens.add(shareTween);

        int n = tweens.size();
        for (int i = 0; i < n; i++) {
            Tweener tween = tweens.get(i);
            tween.setTarget(this);
            tween.setMode(1);
            tween.start();
        }
    }

    /**
     * Detaches listeners and the frame timer, restores the orientation on phones, and plays the
     * exit tweens for the controls and any live ball.
     */
    @Override
    protected void onFinish() {
        startButton.tapped.removeEventListener(startListener);
        shareButton.tapped.removeEventListener(shareListener);
        exitButton.tapped.removeEventListener(exitListener);
        if (DeviceInfo.isPhone) {
            AppContext.getInstance().getDispatcher().post(()-> FootballScreen.this.lockLandscape());
        }

        ticker.stop();
        ticker.tickEvent.removeEventListener(frameListener);
        ticker = null;

        // Marks the screen busy so executeTask waits for the exit tweens started below instead of
        // running its task at once.
        active = true;
        int n = tweens.size();
        for (int i = 0; i < n; i++) {
            Tweener tween = tweens.get(i);
            tween.setMode(2);
            tween.start();
        }

        getOnMotion().removeEventListener(touchListener);
        if (ball != null) {
            Tweener tween = new Tweener(ball.getSprite());
            tween.setTarget(this);
            tween.setMode(2);
            tween.start();
        }
    }

    /**
     * Clears the ball before the gameOver check, so no ball stays on screen after the game ends.
     */
    public void onBallLost(FootballKick ball) {
        this.ball.reset();
        removeChild(this.ball.getSprite());
        this.ball = null;
        if (gameOver) return;

        livesLeft--;
        refreshLives();

        String sound = "bus_ouch";

        float volume = 10;

        if (livesLeft > 0) {
            // Math.random() * 2 truncates to 0 or 1, so the sound is one of two gasp variants,
            // with suffix 1 or 2.
            sound = "man_gasp-0" + ((int) (Math.random() * 2) + 1);
            volume = 1;
        }
        playSound(sound, volume, Float.NaN);

        if (livesLeft > 0) {
            // A positive nextBallTime arms the spawn check in update, which creates the next ball
            // about one second later.
            nextBallTime = System.currentTimeMillis() + 1000L;
        } else {
            gameOver();
        }
    }

    /**
     * Adds a point and picks at most one popup message. The prize message takes priority at 101
     * points, then the first new-record message, then the plain score on each multiple of 10.
     */
    public void onBallCaught() {
        String message = null;
        score++;
        if (score == 100 + 1) {
            message = Localization.translate("You won!");
            Map<String, String> event = new HashMap<String, String>();
            event.put("action", "prize_score");
            Analytics.logEvent("game_football", event);
        } else {
            // A high score of 0 means no earlier record exists, so the first game never shows the
            // message. highScoreReached makes it show at most once a round.
            if (score > highScore && highScore != 0 && !highScoreReached) {
                highScoreReached = true;
                message = Localization.translate("High Score");
            }
        }
        refreshScoreLabel();

        // Every 10 points raises the difficulty one level. For example, at 10 points level 1
        // becomes 2, and at 40 level 4 brings spawnRate 2 and kickScale 1.2. The live ball's scale
        // then follows the new speedFactor.
        if (score % 10 == 0) {
            if (message == null) {
                message = score + "";
            }
            difficulty.setLevel(difficulty.getLevel() + 1);
            ball.animateScaleTo(difficulty.speedFactor);
        }

        if (message != null) {
            PopupPlaceholder popupPlaceholder = createPopup();
            popupPlaceholder.setToScale(5);
            popupPlaceholder.getView().setText(message);
            popupPlaceholder.start();
            playSound("bus_applause", 10, Float.NaN);
        }
    }

    /**
     * Plays a named sound at a scaled volume with an optional stereo position. NaN for x means
     * centred.
     */
    protected void playSound(String name, float volume, float x) {
        SoundBase sound = app.getGlHost().screen.getLandscapeContext().getSoundBase();
        if (sound == null) return;
        float pan = 0;
        if (!Float.isNaN(x)) {
            // Maps x across the screen width to a pan from -1 to 1: x = 0 gives -1, the centre
            // gives 0 and the right edge gives 1.
            pan = x / getWidth() * 2 - 1;
        }
        // Scales every requested volume down, so 10 becomes 0.8 and 1 becomes 0.08.
        volume *= 0.08f;
        String path = "yolib/" + name;
        sound.startSound(path, volume, pan, 0);
    }

    /**
     * Margins scale with uiScale. shareButton is validated first because its right-aligned X
     * depends on its measured width.
     */
    @Override
    protected void doLayout() {
        background.setSize(getWidth(), getHeight());

        exitButton.setX(Math.round(8 * uiScale));
        exitButton.setY(Math.round(8 * uiScale));

        shareButton.validate();
        shareButton.setX(Math.round(getWidth() - shareButton.getWidth() - 8 * uiScale));
        shareButton.setY(Math.round(8 * uiScale));

        startButton.setX(getWidth() / 2 - startButton.getWidth() / 2);
        startButton.setY(getHeight() - startButton.getHeight() - 40 * uiScale);

        bottomPanel.setX(10 * uiScale);
        bottomPanel.setY(getHeight() - bottomPanel.getHeight());

        float k = 4 * uiScale;
        highScoreLabel.setX(getWidth() / 2);
        highScoreLabel.setY(getHeight() - k);
        highScoreLabel.setPivotX(highScoreLabel.getWidth() / 2);
        highScoreLabel.setPivotY(highScoreLabel.getHeight());

        kicker.setPosition(getWidth() / 2, getHeight() - kicker.getSprite().getHeight());
    }

    /**
     * Without active, the task runs at once. Otherwise pendingTweens counts every tween, and each
     * one that is already idle is counted off right away. For example, with 6 tweens of which 2
     * are idle, the count falls to 4 in the loop and the task runs when the last of the other 4
     * finishes.
     */
    @Override
    protected void executeTask(Runnable task) {
        if (!active) {
            task.run();
            return;
        }
        onFinished = task;
        int n = tweens.size();
        pendingTweens = n;
        for (int i = 0; i < n; i++) {
            Tweener tween = tweens.get(i);
            if (!tween.isActive()) {
                onAllTweensDone();
            } else {
                tween.finishEvent.addOnceEventListener(event -> onTweenEnded(event));
            }
        }
    }

    /**
     * Runs the stored task only when the countdown reaches zero. Each tween's once-listener calls
     * this method exactly one time.
     */
    private void onAllTweensDone() {
        pendingTweens--;
        if (pendingTweens > 0) return;
        onFinished.run();
    }

    /** The same app as the base class's stage field, under the name this screen uses. */
    private final AppBase app;

    /**
     * Builds the static scene: the background, the three buttons, the score panel with its life
     * icons, and the hidden high-score label. shareButton and startButton are created but not
     * added as children here; gameOver attaches them.
     */
    public FootballScreen(AppBase app) {
        super(app);
        this.app = app;
        setInteractive(true);
        TextureAtlas ta = CoreGlView.getThreadInstance().uiAtlas;
        WidgetHost uiManager = app.getGlHost().getStage().getUiManager();
        uiScale = uiManager.scale;

        background = new ColorQuad();
        background.setColor(0x222222);
        background.setAlpha(0.4f);
        addChild(background);


        SkinButton exitButton = this.exitButton = new SkinButton();
        exitButton.hovered = false;
        exitButton.name = "game-button";
        exitButton.setText(Localization.translate("Exit"));
        exitButton.validate();
        exitButton.tapped.addEventListener(exitListener);
        addChild(this.exitButton);

        SkinButton shareButton = this.shareButton = new SkinButton();
        shareButton.hovered = false;
        shareButton.name = "game-button";
        shareButton.setText(Localization.translate("Share"));
        shareButton.validate();
        shareButton.tapped.addEventListener(shareListener);
        shareTween = new Tweener(this.shareButton);


        SkinButton startButton = this.startButton = new SkinButton();
        startButton.hovered = false;
        startButton.name = "game-button";
        startButton.setText(Localization.translate("Start"));
        // startListener is a field initializer, so it already holds its listener here, even though
        // it appears later in the source.
        startButton.tapped.addEventListener(startListener);
        startTween = new Tweener(this.startButton);

        bottomPanel = new ValidatedDisplayObject();
        bottomPanel.name = "bottomLeft";

        FontStyle fontStyle = uiManager.getFontStyles().getTimeFontStyle();
        TextField scoreLabel = this.scoreLabel = new TextField(fontStyle);
        scoreLabel.setInteractive(false);
        scoreLabel.setText("0");
        scoreLabel.name = "score";
        scoreLabel.align = 0;
        scoreLabel.setColor(0xffffff);
        bottomPanel.addChild(scoreLabel);

        float s = 8 * uiScale;
        float x = 0;
        float sbHeight = 0;
        float sbWidth = 0;
        // Lays out three life icons in a row under the score label at 0.4 scale, each spaced by s,
        // starting at random angles.
        for (int i = 0; i < 3; i++) {
            SpinBall spinBall = new SpinBall();
            TextureQuad sb = new TextureQuad(ta.findFrame("soccer-ball"));
            sb.setPivotX(sb.getWidth() / 2);
            sb.setPivotY(sb.getHeight() / 2);
            sb.setScaleX(0.4f);
            sb.setScaleY(0.4f);

            sbWidth = sb.getWidth();
            sbHeight = sb.getHeight();
            spinBalls[i] = spinBall;
            sb.setX(x + sbWidth / 2);
            sb.setY(scoreLabel.getHeight() + sbHeight / 2 + s);
            sb.setRotation((float) (Math.random() * (Math.PI * 2)));
            x += sbWidth + s;
            bottomPanel.addChild(sb);
            spinBall.sprite = sb;
            // Gives each icon a spin of 0.001 to 0.0015 radians per millisecond, so the icons turn
            // at slightly different rates.
            spinBall.spinSpeed = (float) (Math.random() * 0.0005f + 0.001f);
        }
        // The panel height stacks the score label, a gap, one icon row and a bottom gap.
        bottomPanel.setSize(150 * uiScale, scoreLabel.getHeight() + s + sbHeight + s);

        // livesLeft already holds 3 here because field initializers run before the constructor
        // body.
        refreshLives();
        addChild(bottomPanel);

        TextField highScoreLabel = this.highScoreLabel = new TextField(fontStyle);
        highScoreLabel.setInteractive(false);
        highScoreLabel.setText("");
        highScoreLabel.name = "score";
        highScoreLabel.align = 0;
        highScoreLabel.setColor(0xffffff);
        this.highScoreLabel.setScaleX(0.6f);
        this.highScoreLabel.setScaleY(0.6f);
        addChild(this.highScoreLabel);
    }

    /**
     * Creates a popup anchored at the screen centre. Callers set its text, scale or duration
     * before calling start.
     */
    private PopupPlaceholder createPopup() {
        WidgetFonts fontStyles = app.getGlHost().getStage().getUiManager().getFontStyles();
        PopupPlaceholder popupPlaceholder = new PopupPlaceholder(fontStyles, this);
        popupPlaceholder.x = getWidth() / 2;
        popupPlaceholder.y = getHeight() / 2;
        return popupPlaceholder;
    }

    /**
     * Gives orientation back to the user on exit. The Unit return exists only so the method fits
     * the posted lambda, and it is always null.
     */
    private Unit lockLandscape() {
        if (isDisposed()) return null;
        app.getFragment().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        return null;
    }

    /**
     * Switches to portrait only if the screen is live, the app has not locked orientation and a
     * fragment exists to reach the activity.
     */
    private Unit unlockPortrait() {
        if (isDisposed()) return null;
        if (app.isOrientationLocked()) return null;
        if (app.getFragment() == null) return null;
        app.getFragment().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return null;
    }

    /**
     * Begins a new round. It clears the score and high-score state, restores three lives, hides
     * the Start and Share buttons, enables the kicker at the bottom centre, and schedules the
     * first ball one second out through nextBallTime.
     */
    private final EventListener<Event> startListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            gameOver = false;
            highScoreReached = false;
            score = 0;

            PopupPlaceholder popupPlaceholder = createPopup();
            popupPlaceholder.getView().setText(Localization.translate("Start"));
            popupPlaceholder.start();

            livesLeft = 3;
            refreshLives();

            highScoreLabel.setVisible(false);

            shareTween.setMode(2);
            shareTween.start();

            startTween.setMode(2);
            startTween.start();

            kicker.setPosition(getWidth() / 2, getHeight() - kicker.getSprite().getHeight());
            kicker.enabled = true;
            kickerTween.setMode(1);
            kickerTween.start();

            nextBallTime = System.currentTimeMillis() + 1000;

        }
    };

    private void onTweenEnded(Event event) {
        onAllTweensDone();
    }

    private Unit onShareTapped() {
        shareScore();
        return null;
    }

    /**
     * Saves the high score, then grants the one-time prize only for scores above 100 while the
     * trial is still free and the prize was not granted before. gameOver posts this method only on
     * a new record.
     */
    private Unit showAdIfReady() {
        FootballGame.setHighScore(highScore);

        if (score > 100) {
            AppRegistry registry = AppRegistry.INSTANCE;
            if (registry.getTrialState().isFree() && !FootballGame.isPrizeGranted()) {
                FootballGame.grantPrize();
                registry.getTrialState().activate();

                showRewardDialog();

            }
        }
        return null;
    }

    private static void dismissDialog(DialogInterface di, int i) {
        di.dismiss();
    }

    private void gameOver() {
        app.getGlHost().getStage().getUiManager();
        gameOver = true;
        Map<String, String> event = new HashMap<String, String>();
        event.put("level", difficulty.getLevel() + "");
        Analytics.logEvent("game_football_lost", event);

        // The level is logged before it is reset, so the analytics event records the level the
        // player reached.
        difficulty.setLevel(1);

        if (score > highScore) {
            highScore = score;
            AppContext.getInstance().getDispatcher().post(()-> FootballScreen.this.showAdIfReady());
        }

        PopupPlaceholder popupPlaceholder = createPopup();
        popupPlaceholder.setDuration(2000);
        popupPlaceholder.getView().setText(Localization.translate("Game Over"));
        popupPlaceholder.start();

        highScoreLabel.setText(Localization.translate("High Score") + " " + highScore);
        // A high score of 0 means no record exists, so the label stays hidden.
        boolean highScoreVisible = highScore != 0;
        highScoreLabel.setVisible(highScoreVisible);
        if (highScoreVisible) {
            float k = 4 * uiScale;
            highScoreLabel.setX(getWidth() / 2);
            highScoreLabel.setY(getHeight() - k);
            highScoreLabel.setPivotX(highScoreLabel.getWidth() / 2);
            highScoreLabel.setPivotY(highScoreLabel.getHeight());
        }

        kicker.enabled = false;
        kickerTween.setMode(2);
        kickerTween.start();

        // The buttons are detached after the constructor, so they are attached on the first game
        // over and validated before apply, which lets layout use their real sizes.
        if (startButton.parent == null) addChild(startButton);
        startButton.validate();
        if (shareButton.parent == null) addChild(shareButton);
        shareButton.validate();
        invalidate();
        apply();
        shareTween.setMode(1);
        shareTween.start();


        startTween.setMode(1);
        startTween.start();
    }

    /**
     * Touch coordinates are converted into this view's space through the reused touchPoint.
     */
    private void moveKicker(PixiEvent e) {
        touchPoint.x = e.getLocalX();
        touchPoint.y = e.getLocalY();
        globalToLocal(touchPoint, touchPoint);
        if (kicker.enabled) {
            // Offsets the shoe above and left of the finger by fractions of an inch, measured in
            // dots per inch, so the finger does not hide it. At 320 dpi, that is 32 px left and
            // 128 px up.
            float x = touchPoint.x - ScreenMetrics.getDensityDpi() * 0.1f;
            float y = touchPoint.y - ScreenMetrics.getDensityDpi() * 0.4f;
            // Clamps the shoe so at least three quarters of its width stays on screen
            // horizontally, and it never goes above the top or too low to be seen.
            x = Math.min(Math.max(x, kicker.getSprite().getWidth() * 0.25f), getWidth() - kicker.getSprite().getWidth() * 0.25f);
            y = Math.min(Math.max(y, 0), getHeight() - kicker.getSprite().getHeight() * 0.25f);
            kicker.setPosition(x, y);
            // The collision check runs only while the shoe's vertical velocity is below 0.5, so a
            // fast downward drag does not kick.
            if (ball != null) {
                // detect collision with a ball
                if (kicker.getVelocity().y < 0.5) {
                    ball.handleFootCollision();
                }
            }
        }
    }

    /**
     * Marks the first touch as consumed, then handles it like a move so the shoe jumps to the
     * finger.
     */
    private void onTouchBegan(PixiEvent e) {
        e.consumed = true;
        moveKicker(e);
    }

    private void onTouchMoved(PixiEvent e) {
        moveKicker(e);
    }

    private void refreshLives() {
        int n = spinBalls.length;
        for (int i = 0; i < n; i++) {
            // One icon fewer than livesLeft is shown, so the icons count spare balls beyond the
            // one in play. With 3 lives, icons 0 and 1 show. With 1 life, none show.
            spinBalls[i].sprite.setVisible(i < livesLeft - 1);
        }
    }

    private void refreshScoreLabel() {
        scoreLabel.setText("" + score);
    }

    /**
     * Shares only after the storage permission request returns.
     */
    private void shareScore() {
        MainFragment fragment = (MainFragment) app.getFragment();
        ShareController share = fragment.getShareController();

        fragment.requestStoragePermission(new PermissionResultListener() {
            @Override
            public void onResult(int[] grantResults) {
                // A value of 0 is the platform's granted result. An empty or denied result shares
                // nothing.
                if (grantResults.length == 0) return;
                if (grantResults[0] != 0) return;
                String text = "⚽ " + Localization.translate("Football") + ", " + Localization.translate("High Score") + ": " + highScore + ", #" + Localization.translate("YoWindow Weather") + " " + StoreLinks.getShortUrl();
                share.shareText(Localization.translate("YoWindow Weather"), text);
            }
        });


    }

    /**
     * The reward line is added only while the trial state still reports free.
     */
    private void showRewardDialog() {
        String title = Localization.translate("Football");
        String message = Localization.translate("You won!") + "\n";

        if (AppRegistry.INSTANCE.getTrialState().isFree()) {
            message += "\n" + Localization.translate("Your reward") + " - " + Localization.format("No advertising for {0} days", "7");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(app.getContext());
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton("OK", (dialog, which) -> dismissDialog(dialog, which));
        Dialog dialog = builder.create();

        // An outside tap does not close the dialog, but the OK button and the back button do.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void onTouchEnd(PixiEvent e) {

    }

    /**
     * Builds a fresh ball at the top centre. Its collision radius equals its base scale, which is
     * half the sprite width.
     */
    private void spawnBall() {
        TextureAtlas ta = CoreGlView.getThreadInstance().uiAtlas;
        TextureQuad sprite = new TextureQuad(ta.findFrame("soccer-ball"));
        sprite.setPivotX(sprite.getWidth() / 2);
        sprite.setPivotY(sprite.getHeight() / 2);
        ball = new FootballKick(this, sprite);
        sprite.setInteractive(false);
        ball.setBaseScale(sprite.getWidth() / 2);
        ball.setRadius(ball.getBaseScale());
        ball.setX(getWidth() / 2);
        ball.setY(0);

        addChild(ball.getSprite());
        ball.animateScaleTo(difficulty.speedFactor);
    }

    /**
     * Advances one fixed step. The step runs the ball, spawns a scheduled ball once its time
     * passes, and rotates visible life icons by dt times their spin speed; at dt 16 and speed
     * 0.001, that is 0.016 radians.
     */
    private void update(long dt) {
        if (ball != null) {
            ball.update(dt);
        }

        // nextBallTime is reset to -1 before spawning, so each scheduled time yields only one
        // ball.
        if (nextBallTime != -1 && nextBallTime < System.currentTimeMillis()) {
            nextBallTime = -1;
            spawnBall();
        }

        SpinBall[] spinBalls = this.spinBalls;
        int n = spinBalls.length;
        for (int i = 0; i < n; i++) {
            SpinBall spinBall = spinBalls[i];
            if (spinBall.sprite.isVisible()) {
                spinBall.sprite.setRotation(spinBall.sprite.getRotation() + dt * spinBall.spinSpeed);
            }
        }
    }

    public float uiScale;
    public Difficulty difficulty = new Difficulty();
    public FootballKick ball;
    private SkinButton exitButton;
    private SkinButton shareButton;
    private SkinButton startButton;
    private Tweener startTween;
    private Tweener shareTween;
    private ValidatedDisplayObject bottomPanel;
    private ColorQuad background;
    private TextField scoreLabel;
    /**
     * Sized to match the three icons built in the constructor, which refreshLives and update
     * iterate.
     */
    private SpinBall[] spinBalls = new SpinBall[3];
    private long lastFrameTime;
    private ArrayList<Tweener> tweens = new ArrayList<Tweener>();
    private TextField highScoreLabel;
    private boolean gameOver = false;
    private long score = 0;
    private long highScore = 0;
    private boolean highScoreReached = false;
    private int livesLeft = 3;
    /**
     * -1 means no ball is scheduled. Otherwise it is the wall-clock time in milliseconds after
     * which update spawns one.
     */
    private long nextBallTime = -1;

    private Matrix2 touchPoint = new Matrix2();
}
