package yo.lib.gl.town.house.window;

import rs.lib.mp.pixi.ColorQuad;

/**
 * The bluish flicker of a TV seen through a lit window.
 */
public class ClassicWindowBox extends WindowBox {
	private static final int TV_COLOR = 0x8fb8ff;
	private ColorQuad myGlow;
	private long myNextChangeMs = 0;

	public ClassicWindowBox(Window window) {
		super(window);
	}

	@Override
	protected void doAttach() {
		if (myGlow != null) return;
		myGlow = new ColorQuad();
		myGlow.setColor(TV_COLOR);
		myGlow.setAlpha(0.3f);
		addChild(myGlow);
	}

	@Override
	protected void doLayout() {
		if (myGlow == null) return;
		myGlow.setSize(boxWidth, boxHeight);
	}

	@Override
	protected void doTick(long dt) {
		if (myGlow == null) return;
		myNextChangeMs -= dt;
		if (myNextChangeMs > 0) return;
		// A new picture every 0.1 to 0.6 s, brighter or darker.
		myNextChangeMs = (long) (100 + Math.random() * 500);
		myGlow.setAlpha((float) (0.15 + Math.random() * 0.35));
	}
}
