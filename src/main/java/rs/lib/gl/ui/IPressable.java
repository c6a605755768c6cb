package rs.lib.gl.ui;

/**
 * A skin that shows the pressed state of the control it belongs to; controls set it when their
 * press changes and when the skin becomes the active one.
 */
public interface IPressable {
  boolean getPressed();

  void setPressed(boolean value);
}
