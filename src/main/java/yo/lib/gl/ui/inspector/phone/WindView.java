/*
 * Lays out the wind readout: a speed field, a rotating arrow, a direction or state field and a
 * units field, all created in the constructor. The wind part sets their texts and visibilities;
 * doLayout then right-aligns whatever is visible inside the control's width and fixes its height
 * at 24 UI units.
 */
package yo.lib.gl.ui.inspector.phone;

import app.font.TextField;

import rs.lib.gl.ui.UiControl;
import rs.lib.mp.pixi.TextureQuad;

import yo.lib.gl.ui.ArrowControl;
import yo.lib.mp.gl.core.CoreGlView;

public class WindView extends UiControl {
	private PhoneInspector myHost;

	public TextField speedTxt;

	public TextField stateTxt;
	public TextField unitsTxt;
	public ArrowControl arrow;

	public WindView(PhoneInspector host) {
		myHost = host;
		speedTxt = new TextField(host.windFontStyle);
		this.addChild(speedTxt);

		TextField txt = new TextField(host.smallFontStyle);
		txt.align = 0;
		stateTxt = txt;
		this.addChild(stateTxt);

		txt = new TextField(host.smallFontStyle);
		txt.align = 0;
		unitsTxt = txt;
		this.addChild(unitsTxt);


		TextureQuad arrowTex = CoreGlView.getThreadInstance().uiAtlas.requireRegion("arrow1");
		arrowTex.setFiltering(2);
		arrow = new ArrowControl(arrowTex);
		// The arrow starts at π/6 radians until the wind part sets a real direction.
		arrow.setDirection((float)Math.PI/6);
		addChild(arrow);
	}

	@Override
	protected void doLayout() {
		float u = getStage().getUiManager().scale;
		TextField txt;

		float ww;
		// The total content width is speed + 3u + the larger of the units width and the state
		// column, which is at least 24u and includes 3u + arrow width when the arrow shows.
		float w = speedTxt.isVisible() ? speedTxt.getWidth() : 0;
		ww = w;

		TextField stateTxt = this.stateTxt;
		float h = 0;
		if (stateTxt.isVisible()) {
			h = stateTxt.getWidth();
			h = Math.max(h, 24 * u);
			if (arrow.isVisible()) {
				h += 3 * u + arrow.getWidth();
			}
		}
		ww += 3 * u;
		ww += Math.max(h, unitsTxt.isVisible() ? unitsTxt.getWidth() : 0);
		// Content starts at width minus that total, so it ends at the right edge; with u = 1,
		// width 100, speed 20, state 30, arrow 10, the total is 66 and the speed field starts at
		// 34.
		w = getWidth() - ww;

		txt = speedTxt;
		if (txt.isVisible()) {
			txt.setX((float)Math.floor(w));
			txt.setY((float)Math.floor(u));
			w += txt.getWidth() + 2 * u;
		}
		if (arrow.isVisible()) {
			w += u;
			arrow.setX((float)Math.floor(w));
			w += arrow.getWidth() + u + u;
			arrow.setY((float)Math.floor(u));
		}
		txt = this.stateTxt;
		float y = u;
		if (txt.isVisible()) {
			txt.setX((float)Math.floor(w));
			txt.setY((float)Math.floor(u));
			y = u + txt.getHeight();
		}
		// Units sit below the state field, starting 3u right of the speed field's end, or at the
		// running x when speed is hidden.
		w = speedTxt.isVisible() ? speedTxt.getX() + speedTxt.getWidth() + 3*u : w;

		txt = this.unitsTxt;
		if (txt.isVisible()) {
			txt.setX((float)Math.floor(w));
			txt.setY((float)Math.floor(y));
			txt.getHeight();
		}
		// Height is fixed at 24u whatever the fields measure.
		h =  24 * u;

		setHeight(h);
	}
}
