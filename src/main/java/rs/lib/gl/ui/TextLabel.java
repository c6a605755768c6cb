/*
 * A LayoutContainer that uses a two-column FlowLayout to place an optional icon beside a text
 * field. setText passes the text to the field and re-lays-out only when it changes.
 */
package rs.lib.gl.ui;

import layout.FlowLayout;
import rs.lib.mp.pixi.TextureQuad;
import app.font.TextField;
import app.device2.Assertions;

public class TextLabel extends LayoutContainer {
  private TextField txt;
  /** Marks the label as a button, as pixi's buttonMode (a pointer-cursor hint); touch handling does not read it. */
  public boolean buttonMode;

  public TextLabel(TextField txt) {
    this((TextureQuad)null, txt);
  }

  public TextLabel(TextureQuad icon, TextField txt) {
    super(new FlowLayout());
    ((FlowLayout)this.layoutAlgorithm).setColumnCount(2);
    if (icon != null) {
      this.addChild(icon);
    }

    this.addChild(txt);
    this.txt = txt;
  }

  /**
   * The cast holds because the constructor always installs a FlowLayout.
   */
  public void setGap(float gap) {
    ((FlowLayout)this.layoutAlgorithm).setGap(gap);
  }

  public void setText(String text) {
    if (Assertions.equals(this.txt.getText(), text)) {
      return;
    }

    this.txt.setText(text);
    // New text can change the field's size, so the label lays itself out again.
    this.invalidate();
  }

  public TextField getTxt() {
    return this.txt;
  }
}
