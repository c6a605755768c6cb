/*
 * Draws a divider between day tiles with its default skin; selecting it hides it, and setting the
 * same selection again does nothing.
 */
package yo.lib.gl.ui.forecastPanel;

import rs.lib.gl.ui.UiSkinContainer;
import rs.lib.mp.pixi.DisplayObject;

public class DayTileSeparator extends UiSkinContainer {
	private boolean myIsSelected = false;
	public DisplayObject selectedSkin;
	public DayTileSeparator() {
		super(null);
	}

	protected void doInit() {
	}
	
	protected DisplayObject doPickSkin() {
		return getDefaultSkin();
	}
	
	public void setSelected(boolean isSelected) {
		if (myIsSelected == isSelected) return;
		myIsSelected = isSelected;
		setVisible(!isSelected);
		invalidateAll();
	}
}
