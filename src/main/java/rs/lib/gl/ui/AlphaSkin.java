package rs.lib.gl.ui;

/**
 * A skin whose alpha follows the control state: a normal alpha (0 means the skin is never shown
 * dense), a dense look over busy HUD areas, and a pulsing highlight.
 */
public interface AlphaSkin extends IPressable {
  float getNormalAlpha();

  boolean getDense();

  void setDense(boolean value);

  /**
   * Lays the skin out at its current size.
   */
  void apply();

  void startHighlight();

  void stopHighlight();
}
