/*
 * A tooltip placed at a target rectangle that fades in and out by tweening its alpha. Whether it
 * shows follows the hovering flag and, when an anchor is set, the anchor's visibility: onRollOver
 * and onRollOut set the flag and updateFade acts on it, while a hidden anchor hides the tooltip at
 * once. When it ends up fully transparent or is removed from stage, it takes itself out of its
 * parent and fires onFinish. The label is built on stage add from the stored text and font style,
 * and an auto-hide timer tick or a touch end act like a roll-out.
 */
package rs.lib.gl.ui;


import animation.Animator2;
import animation.AnimatorListenerAdapter2;
import animation.SingleValueAnimator;
import events.FontStyle;
import layout.FlowLayout;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.Matrix2;
import rs.lib.mp.pixi.PixiEvent;
import rs.lib.mp.pixi.Rectangle;
import rs.lib.mp.event.Signal;
import app.font.TextField;
import app.datetime.PeriodicTimer;
import app.tween.DisplayTweens;

public class Tooltip extends UiSkinContainer {
  public static int ALIGN_ABOVE = 1;
  public static int ALIGN_BELOW = 2;
  private FontStyle fontStyle;
  /**
   * Only ALIGN_ABOVE and ALIGN_BELOW are accepted; positionAt throws on any other value.
   */
  private int align = ALIGN_BELOW;
  /**
   * Padding, margin and gap are in unscaled units and are multiplied by the UI scale where they
   * are used.
   */
  private int paddingX = 8;
  private int margin = 8;
  private int gap = 2;
  private UiControl anchor;
  private long fadeDuration = 1000L;
  private String text;
  private TextLabel label;
  private PeriodicTimer autoHideTimer;
  /**
   * -1 means no auto-hide timer is created.
   */
  private long autoHideDelay = -1L;
  private boolean hovering;
  private EventListener touchListener = new EventListener<Event>() {
    public void onEvent(Event event) {
      if (((PixiEvent)event).isTouchEnd()) {
        // A touch end counts as a press and hides the tooltip like a roll-out.
        Tooltip.this.hoverState = STATE_PRESSED;
        Tooltip.this.onRollOut();
      }

    }
  };
  public static int STATE_HOVERED = 1;
  public static int STATE_PRESSED = 2;
  /**
   * Records what ended the tooltip: STATE_HOVERED for an auto-hide tick, STATE_PRESSED for a touch
   * end.
   */
  public int hoverState;
  private EventListener rollOverListener = new EventListener<Event>() {
    public void onEvent(Event event) {
      Tooltip.this.hoverState = STATE_HOVERED;
      Tooltip.this.onRollOut();
    }
  };
  private EventListener<Event> visibleChangeListener = new EventListener<Event>() {
    public void onEvent(Event event) {
      Tooltip.this.updateFade();
    }
  };
  private SingleValueAnimator fadeTween;
  /**
   * One event instance is reused for every onFinish dispatch.
   */
  private Tooltip.TooltipEvent finishEvent;
  public Signal onFinish;
  private PointerSkin skin;
  private Rectangle target;

  public Tooltip() {
    this.finishEvent = new Tooltip.TooltipEvent();
    this.onFinish = new Signal();
    new Matrix2();
    // The tooltip starts hidden and fully transparent, so the first fade-in starts from alpha 0.
    this.setVisible(false);
    this.setAlpha(0.0F);
  }

  private void finish() {
    // Leaving the parent happens before listeners are told, so they see the tooltip already
    // detached.
    if (this.parent != null) {
      this.parent.removeChild(this);
    }

    this.onFinish.dispatch(this.finishEvent);
  }

  private void fadeTo(boolean show) {
    // Fading out a tooltip that is already hidden does nothing, so no second finish is triggered.
    if (!this.isVisible() && !show) {
      return;
    }

    // A running tween is ended before its target changes, so a fade-out can interrupt a fade-in
    // and the reverse.
    if (this.fadeTween != null && this.fadeTween.isRunning()) {
      this.fadeTween.end();
    }

    // The tween and its end listener are created once and reused for every later fade.
    if (this.fadeTween == null) {
      this.fadeTween = DisplayTweens.alphaTween(this);
      this.fadeTween.setDuration(this.fadeDuration);
      this.fadeTween.addListener(new AnimatorListenerAdapter2() {
        public void onAnimationEnd(Animator2 animator) {
          // Ignores end callbacks while the tween reports itself ended.
          if (animator.getEnded()) {
            return;
          }

          // Visibility follows the final alpha; calling super.setVisible skips this class's
          // override, which would otherwise snap the alpha.
          boolean visible = Tooltip.this.getAlpha() != 0.0F;
          Tooltip.super.setVisible(visible);
          if (!Tooltip.this.isVisible()) {
            Tooltip.this.finish();
          }

        }
      });
    }

    float targetAlpha = show?1.0F:0.0F;
    this.fadeTween.setFloatValue(targetAlpha);
    if (show) {
      // Visibility is turned on before a fade-in so the rising alpha can be seen; on a fade-out it
      // is dropped only in the end callback.
      super.setVisible(true);
    }

    this.fadeTween.start();
  }

  /**
   * Example: hovering true with a hidden anchor gives show false, and the tooltip is hidden at
   * once rather than faded.
   */
  private void updateFade() {
    boolean show = this.hovering;
    if (this.anchor != null) {
      show = show && this.anchor.isVisible();
    }

    if (this.anchor != null && !this.anchor.isVisible()) {
      if (this.fadeTween != null && this.fadeTween.isRunning()) {
        this.fadeTween.end();
      }

      // The override also sets alpha to 0, so the tooltip disappears without a tween.
      this.setVisible(false);
    } else {
      this.fadeTo(show);
    }
  }

  protected void doInit() {
    super.doInit();
    this.setInteractive(true);
  }

  /**
   * Requires the stage for the UI scale; the label is built fresh on every stage add from the
   * stored text and font style.
   */
  protected void doStageAdded() {
    super.doStageAdded();
    float scale = this.getStage().getUiManager().scale;
    TextField txt = new TextField(this.fontStyle);
    this.label = new TextLabel(txt);
    ((FlowLayout)this.label.getLayoutAlgorithm()).setPadding((float)this.paddingX * scale);
    if (this.text != null) {
      this.label.setText(this.text);
    }

    this.setContent(this.label);
    if (!Float.isNaN(this.myMaxWidth)) {
      // The text width leaves room for padding on both sides, e.g. a max width of 200 with padding
      // 8 at scale 2 gives 168.
      this.label.getTxt().setMaxWidth(this.myMaxWidth - (float)(this.paddingX * 2) * scale);
    }

    if (this.autoHideDelay != -1L) {
      this.autoHideTimer = new PeriodicTimer(this.autoHideDelay, 1);
      this.autoHideTimer.onTick.addEventListener(this.rollOverListener);
      this.autoHideTimer.start();
    }

    // The anchor listener is registered only while on stage and is removed in doStageRemoved.
    if (this.anchor != null) {
      this.anchor.onVisibleChange.add(this.visibleChangeListener);
    }

    this.getOnMotion().addEventListener(this.touchListener);
  }

  /**
   * Listeners and the timer are detached and the tween is discarded before onFinish is fired, so
   * nothing fires after finish.
   */
  protected void doStageRemoved() {
    this.getOnMotion().removeEventListener(this.touchListener);
    if (this.autoHideTimer != null) {
      this.autoHideTimer.onTick.removeEventListener(this.rollOverListener);
      this.autoHideTimer = null;
    }

    if (this.fadeTween != null) {
      this.fadeTween.end();
      this.fadeTween.removeAllListeners();
      this.fadeTween = null;
    }

    super.doStageRemoved();
    if (this.anchor != null) {
      this.anchor.onVisibleChange.remove(this.visibleChangeListener);
    }

    this.finish();
  }

  /**
   * With the anchor hidden the tooltip finishes at once, without a fade.
   */
  public void onRollOut() {
    this.hovering = false;
    if (this.anchor != null && !this.anchor.isVisible()) {
      this.finish();
    } else {
      this.updateFade();
    }
  }

  public void onRollOver() {
    this.hovering = true;
    this.updateFade();
  }

  public void setAlign(int align) {
    if (this.align == align) {
      return;
    }

    this.align = align;
    this.invalidate();
  }

  public void setMargin(int margin) {
    if (this.margin == margin) {
      return;
    }

    this.margin = margin;
    this.invalidate();
  }

  /**
   * Requires setSkin to have been called first.
   */
  public void setSkinColor(int color) {
    this.skin.setColor(color);
  }

  /**
   * The visibility listener is moved to the new anchor only while on stage; off stage,
   * doStageAdded attaches it later.
   */
  public void setAnchor(UiControl anchor) {
    if (this.anchor != null && this.getStage() != null) {
      this.anchor.onVisibleChange.remove(this.visibleChangeListener);
    }

    this.anchor = anchor;
    if (this.getStage() != null) {
      anchor.onVisibleChange.add(this.visibleChangeListener);
    }

  }

  /**
   * Requires the stage and a skin; validate runs first so the width and height used below are
   * current.
   */
  public void positionAt(Rectangle target) {
    this.target = target;
    float scale = this.getStage().getUiManager().scale;
    int marginPx = (int)((float)this.margin * scale);
    this.validate();
    // Centres on the target, e.g. a target at left 100 with width 40 and a tooltip of width 60
    // gives x 100 + 20 - 30 = 90.
    int x = (int)(target.getLeft() + target.getWidth() / 2.0F - this.getWidth() / 2.0F);
    int y;
    if (this.align == ALIGN_BELOW) {
      // Below the target, the skin content's height plus the scaled gap is added to the target's
      // bottom edge.
      y = (int)((float)(int)(target.getTop() + target.getHeight()) + (this.skin.getContent().getHeight() + (float)this.gap * scale));
    } else {
      if (this.align != ALIGN_ABOVE) {
        throw new Error("Unexpected align=" + this.align);
      }

      y = (int)((float)(int)(target.getTop() - this.getHeight()) - (this.skin.getContent().getHeight() + (float)this.gap * scale));
    }

    if (x < marginPx) {
      x = marginPx;
    }

    // The right-edge clamp runs after the left one, so a tooltip wider than the stage minus both
    // margins ends up aligned by the right margin.
    if ((float)x > this.getStage().getWidth() - this.getWidth() - (float)marginPx) {
      x = (int)(this.getStage().getWidth() - this.getWidth() - (float)marginPx);
    }

    if (y < marginPx) {
      y = marginPx;
    }

    if ((float)y > this.getStage().getHeight() - this.getHeight() - (float)marginPx) {
      y = (int)(this.getStage().getHeight() - this.getHeight() - (float)marginPx);
    }

    // The arrow offset is the target's centre relative to the clamped x, e.g. 120 - 90 = 30, so
    // the arrow still points at the target after clamping.
    this.skin.setArrowOffset(this.target.getLeft() + this.target.getWidth() / 2.0F - (float)x);
    this.skin.setArrowAlign(this.align);
    this.setX((float)x);
    this.setY((float)y);
  }

  public void setText(String text) {
    // The text is stored for the next stage add and also passed on at once if the label already
    // exists.
    this.text = text;
    if (this.label != null) {
      this.label.setText(text);
    }

  }

  /**
   * The delay is read only in doStageAdded, so a change made while on stage takes effect on the
   * next stage add.
   */
  public void setAutoHideDelay(long autoHideDelay) {
    if (this.autoHideDelay == autoHideDelay) {
      return;
    }

    this.autoHideDelay = autoHideDelay;
  }

  public void setSkin(PointerSkin skin) {
    // Kept as a PointerSkin for the arrow and colour calls and also installed as the default skin.
    this.skin = skin;
    this.setDefaultSkin(skin);
  }

  public void setFontStyle(FontStyle fontStyle) {
    this.fontStyle = fontStyle;
  }

  /**
   * Showing or hiding directly snaps alpha to match, bypassing the fade.
   */
  public void setVisible(boolean visible) {
    super.setVisible(visible);
    this.setAlpha(visible?1.0F:0.0F);
  }

  /**
   * The event carried by onFinish.
   */
  public class TooltipEvent extends Event {
    public TooltipEvent() {
      super("RsTooltip");
    }
  }
}
