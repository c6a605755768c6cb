package rs.lib.gl.ui;

import app.config2.Log2;
import events.FontStyle;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.ColorQuad;
import rs.lib.mp.pixi.Matrix2;
import rs.lib.mp.pixi.PixiEvent;
import rs.lib.mp.event.Signal;
import app.font.TextField;
import app.device2.Assertions;

/**
 * Horizontal slider with a thumb on a track and an optional value label; track and thumb exist
 * only while on stage.
 */
public class Slider extends UiControl {
  public static int STATE_DRAGGING = 2;
  public static int STATE_IDLE = 1;
  private static int thumbSize = 8;
  private static int trackHeight = 4;
  private ColorQuad track;
  private ColorQuad thumb;
  private TextField valueLabel;
  private FontStyle fontStyle;
  private Matrix2 touchStartPoint;
  private float dragStartValue;
  private String labelPrefix;
  private boolean enabled;
  private float value;
  private float minValue;
  private float maxValue;
  private ValueFormatter formatter;
  private int state;
  private EventListener touchListener;
  public Signal onValueChange;
  public Signal onDragEnd;
  private Matrix2 scratchPoint;

  public Slider() {
    // Press starts a drag, a move moves it and a touch end ends it; events are ignored while
    // disabled.
    this.touchListener = new EventListener<Event>() {
      public void onEvent(Event event) {
        if (!Slider.this.enabled) {
          return;
        }

        PixiEvent pixiEvent = (PixiEvent)event;
        if (pixiEvent.isPress()) {
          pixiEvent.consumed = true;
          Slider.this.onTouchBegan(pixiEvent);
        } else if (pixiEvent.isMove()) {
          Slider.this.onTouchMove(pixiEvent);
        } else if (pixiEvent.isTouchEnd()) {
          pixiEvent.consumed = true;
          Slider.this.onTouchEnd(pixiEvent);
        }

      }
    };
    this.onValueChange = new Signal();
    this.onDragEnd = new Signal();
    this.scratchPoint = new Matrix2();
    this.enabled = true;
    this.value = 0.0F;
    this.minValue = 0.0F;
    this.maxValue = 1.0F;
    this.state = STATE_IDLE;
    this.setSize(200.0F, 20.0F);
    this.setInteractive(true);
  }

  private void updateThumbPosition() {
    // Maps the value to a 0..1 ratio along the track, e.g. value 0.25 in 0..1 gives ratio 0.25.
    // Equal min and max divide by zero.
    float ratio = (this.value - this.minValue) / (this.maxValue - this.minValue);
    this.thumb.setX(this.track.getX() + this.track.getWidth() * ratio);
    this.thumb.setY(this.track.getY() + this.track.getHeight() / 2.0F - this.thumb.getHeight() / 2.0F);
  }

  private void updateValueFromTouch(PixiEvent event) {
    this.scratchPoint.x = event.getLocalX();
    this.scratchPoint.y = event.getLocalY();
    this.globalToLocal(this.scratchPoint, this.scratchPoint);
    // The offset since the press, as a fraction of track width, scales the value range; e.g. 50 px
    // on a 200 px track over 0..1 adds 0.25.
    float dx = (this.scratchPoint.x - this.touchStartPoint.x) / this.track.getWidth();
    float newValue = this.dragStartValue + dx * (this.maxValue - this.minValue);
    this.setValue(newValue);
  }

  private void updateLabel() {
    String formatted;
    if (this.formatter != null) {
      formatted = this.formatter.format(this.value);
    } else {
      formatted = "" + this.value;
    }

    String text = this.labelPrefix != null ? this.labelPrefix : "";
    text = text + formatted;
    // Labels need the stage, so off-stage updates stop here and the label is built in
    // doStageAdded.
    if (this.getStage() == null) {
      return;
    }

    this.setLabelText(text);
  }

  private void onTouchBegan(PixiEvent event) {
    this.state = STATE_DRAGGING;
    this.touchStartPoint = new Matrix2(event.getLocalX(), event.getLocalY());
    this.globalToLocal(this.touchStartPoint, this.touchStartPoint);
    // The press jumps the value to the point touched on the track, and later moves are measured
    // from it.
    float ratio = (this.touchStartPoint.x - this.track.getX()) / this.track.getWidth();
    this.dragStartValue = this.minValue + ratio * (this.maxValue - this.minValue);
    this.setValue(this.dragStartValue);
  }

  private void onTouchEnd(PixiEvent event) {
    // An end without a started drag dispatches no onDragEnd.
    if (!Assertions.equals(this.state, STATE_DRAGGING)) {
      return;
    }

    this.state = STATE_IDLE;
    this.onDragEnd.dispatch((Object)null);
  }

  private void onTouchMove(PixiEvent event) {
    this.updateValueFromTouch(event);
  }

  private void updateColor() {
    // Off stage there is no thumb yet; doStageAdded colours it.
    if (this.thumb == null) {
      return;
    }

    this.thumb.setColor(this.enabled?5536175:5592405);
  }

  protected void doLayout() {
    // Needs the stage for its scale, so layout only runs while on stage.
    float scale = this.getStage().getUiManager().scale;
    this.track.setY(8.0F * scale);
    this.track.setWidth(this.getWidth());
    this.updateThumbPosition();
    if (this.valueLabel != null) {
      this.valueLabel.setX(0.0F);
      this.valueLabel.setY(this.track.getY() + this.track.getHeight() + 2.0F * scale);
    }

    float trackBottom = this.track.getY() + this.track.getHeight();
    float labelHeight = this.valueLabel != null?this.valueLabel.getHeight():16.0F * scale;
    // Height follows content: track bottom plus the label, or 16 px scaled when there is no label.
    this.setHeight(trackBottom + labelHeight);
  }

  public void doStageAdded() {
    super.doStageAdded();
    float scale = this.getStage().getUiManager().scale;
    // A new track and thumb are built on each add, so those of an earlier add leave first.
    if (this.track != null) {
      this.removeChild(this.track);
      this.removeChild(this.thumb);
    }
    this.track = new ColorQuad();
    this.track.setColor(15658734);
    // Width 4 is provisional; doLayout stretches the track to the slider width.
    this.track.setSize(4.0F, (float)trackHeight * scale);
    this.addChild(this.track);
    this.thumb = new ColorQuad();
    this.updateColor();
    this.thumb.setSize((float)thumbSize * scale, (float)thumbSize * scale);
    this.addChild(this.thumb);
    this.updateLabel();
    this.updateThumbPosition();
    this.getOnMotion().addEventListener(this.touchListener);
  }

  public void doStageRemoved() {
    this.getOnMotion().removeEventListener(this.touchListener);
    super.doStageRemoved();
  }

  public float getValue() {
    return this.value;
  }

  public void setLabelPrefix(String prefix) {
    this.labelPrefix = prefix;
    this.updateLabel();
  }

  public void setLabelText(String text) {
    // Without a font style no label is ever created and the text is dropped.
    if (this.fontStyle == null) {
      return;
    }

    if (this.valueLabel == null) {
      this.valueLabel = new TextField(this.fontStyle);
      this.addChild(this.valueLabel);
    }

    this.valueLabel.setText(text);
    this.invalidate();
  }

  /**
   * Changing bounds does not re-clamp the current value or move the thumb.
   */
  public void setMaxValue(float maxValue) {
    this.maxValue = maxValue;
  }

  public void setMinValue(float minValue) {
    this.minValue = minValue;
  }

  public void setMax(float maxValue) {
    this.setMaxValue(maxValue);
  }

  public void setMin(float minValue) {
    this.setMinValue(minValue);
  }

  public void setValue(float value) {
    // Equal values return before the clamp and produce no signal.
    if (this.value == value) {
      return;
    }

    // NaN is rejected because it would pass both range checks and poison thumb placement.
    if (Float.isNaN(value)) {
      Log2.error("RsSlider.setValue(), value is Float.NaN");
      return;
    }

    if (value < this.minValue) {
      value = this.minValue;
    }

    if (value > this.maxValue) {
      value = this.maxValue;
    }

    this.value = value;
    // Off stage the value is stored but thumb, label and signal wait; doStageAdded refreshes thumb
    // and label.
    if (this.getStage() == null) {
      return;
    }

    this.updateThumbPosition();
    this.updateLabel();
    this.onValueChange.dispatch((Object)null);
  }

  public void setValueFormatter(ValueFormatter formatter) {
    this.formatter = formatter;
    this.updateLabel();
  }

  public void setEnabled(boolean enabled) {
    if (this.enabled == enabled) {
      return;
    }

    this.enabled = enabled;
    this.updateColor();
    this.invalidate();
  }

  public void setFontStyle(FontStyle fontStyle) {
    this.fontStyle = fontStyle;
  }

  public abstract static class ValueFormatter {
    public abstract String format(float value);
  }
}
