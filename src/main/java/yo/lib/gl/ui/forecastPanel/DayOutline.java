package yo.lib.gl.ui.forecastPanel;

import rs.lib.mp.pixi.ColorQuad;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

/**
 * The focus frame of the forecast panel on TV: four bars around the selected day tile, in the
 * panel's coordinates. update() follows the tile after layout or scrolling.
 */
public class DayOutline extends DisplayObjectContainer {
	private final ForecastPanel myPanel;
	private final ColorQuad myTop = new ColorQuad();
	private final ColorQuad myBottom = new ColorQuad();
	private final ColorQuad myLeft = new ColorQuad();
	private final ColorQuad myRight = new ColorQuad();

	public DayOutline(ForecastPanel panel) {
		myPanel = panel;
		setName("dayOutline");
		addChild(myTop);
		addChild(myBottom);
		addChild(myLeft);
		addChild(myRight);
	}

	public void setColor(int color) {
		myTop.setColor(color);
		myBottom.setColor(color);
		myLeft.setColor(color);
		myRight.setColor(color);
	}

	/**
	 * Frames the selected tile, or hides the bars when no tile is selected. The tile's position is
	 * summed up its parents until the panel.
	 */
	public void update() {
		DayTile tile = myPanel.getSelectedTile();
		boolean hasTile = tile != null;
		myTop.setVisible(hasTile);
		myBottom.setVisible(hasTile);
		myLeft.setVisible(hasTile);
		myRight.setVisible(hasTile);
		if (!hasTile) {
			return;
		}
		float x = 0;
		float y = 0;
		DisplayObject d = tile;
		while (d != null && d != myPanel) {
			x += d.getX();
			y += d.getY();
			d = d.getParent();
		}
		float scale = myPanel.getStage() != null ? myPanel.getStage().getUiManager().scale : 1f;
		float t = (float) Math.max(1, Math.floor(2 * scale));
		float w = tile.getWidth();
		float h = tile.getHeight();
		myTop.setX(x);
		myTop.setY(y);
		myTop.setSize(w, t);
		myBottom.setX(x);
		myBottom.setY(y + h - t);
		myBottom.setSize(w, t);
		myLeft.setX(x);
		myLeft.setY(y);
		myLeft.setSize(t, h);
		myRight.setX(x + w - t);
		myRight.setY(y);
		myRight.setSize(t, h);
	}
}
