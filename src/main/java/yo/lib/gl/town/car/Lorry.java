/*
 * Builds a lorry that carries one decoration, such as pizza, milk or post, together with a colour
 * style matched to it. randomiseStyle, or setDecorationAndStyle, picks a decoration id through
 * weighted chance, picks a style from that decoration's list and stores them in shared fields.
 * doUpdateLight then uses that style to tint the three colour layers and the decoration's lit
 * parts. The decoration id also chooses the tap sound, and setDirection mirrors a neon logo when
 * one exists.
 */
package yo.lib.gl.town.car;

import app.math.HexUtil;

import app.device2.MemoryFormatter;

import app.random.RandomUtils;

import java.util.HashMap;
import java.util.Map;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.color.HslColor;
import rs.lib.mp.pixi.SpriteTree;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

import yo.lib.gl.town.street.WelriVex;

public class Lorry extends Car {
	public static final int beigeDark = 0xc7b390;
	public static final int beigeLight = 0xecd6af;
	public static final int blue = 0x84b8d1;
	public static final int brown = 0xbf8055;
	private static final int dirtyLightOrange = 0xe38168;
	public static final int ice = 0xdbe3ea;
	public static final int milk = 0xf2e8cd;
	public static final int niceBlue = 0x4e7eaf;
	public static final int pink = 0xffb4bf;
	public static final int salad = 0xa4d2a8;
	private static final HslColor ourTempHsl = new HslColor();

	private static final LorryStyle[] STYLES = new LorryStyle[] {
		new LorryStyle(beigeLight, beigeLight, blue),
		new LorryStyle(milk, beigeLight, blue),
		new LorryStyle(brown),
		new LorryStyle(milk),
		new LorryStyle (beigeDark)
	};
	/**
	 * Each decoration has its own style list; a decoration created without a list falls back to
	 * STYLES.
	 */
	private static final LorryStyle[] MILK_STYLES = new LorryStyle[] {
		new LorryStyle(ice),
	};
	private static final LorryStyle[] MEAT_STYLES = new LorryStyle[] {
		new LorryStyle(0xb5595e),
		new LorryStyle(beigeLight),
		new LorryStyle(beigeDark),
	};
	private static final LorryStyle[] PIZZA_STYLES = createPizzaStyles();
	private static final LorryStyle[] ICE_CREAM_STYLES = new LorryStyle[] {
		new LorryStyle(milk, pink, pink),
		new LorryStyle(milk, salad, salad),
		new LorryStyle(milk, blue, blue),
	};
	private static final LorryStyle[] HOT_DOG_STYLES = new LorryStyle[] {
		new LorryStyle(beigeDark),
	};
	private static final LorryStyle[] POST_STYLES = new LorryStyle[] {
		new LorryStyle(niceBlue, blue, blue),
	};
	
	/**
	 * Static fields initialise in textual order, so the ids below come out as 0 to 6 and the
	 * counter ends at 7. ourDecorations must be declared after them, because createDecorations
	 * keys the map by these ids.
	 */
	private static int DECORATION_COUNT = 0;
	public static final int PIZZA = DECORATION_COUNT++;
	public static final int ICE_CREAM = DECORATION_COUNT++;
	public static final int HOT_DOG = DECORATION_COUNT++;
	public static final int BREAD = DECORATION_COUNT++;
	public static final int MILK = DECORATION_COUNT++;
	public static final int MEAT = DECORATION_COUNT++;
	public static final int POST = DECORATION_COUNT++;

	private static final Map<Integer, Decoration> ourDecorations = createDecorations();


	private static HashMap<Integer, Decoration> createDecorations () {
		HashMap<Integer, Decoration> decorations = new HashMap<Integer, Decoration>();
		decorations.put(PIZZA, new Decoration("pizza", -65.75f, -128.05f, PIZZA_STYLES));
		decorations.put(ICE_CREAM, new Decoration("iceCream", -70.3f, -113.65f, ICE_CREAM_STYLES));
		decorations.put(HOT_DOG, new Decoration("hotDog", -109.6f, -138.05f, HOT_DOG_STYLES));
		// Bread uses the three-argument constructor, so it gets the shared STYLES. STYLES is
		// declared above, so it is already set when this runs.
		decorations.put(BREAD, new Decoration("bread", -66.2f, -91.9f));
		decorations.put(MILK, new Decoration("milk", -69.45f, -96.6f, MILK_STYLES));
		decorations.put(MEAT, new Decoration("meat", -75.25f, -96.9f, MEAT_STYLES));
		decorations.put(POST, new Decoration("post", -31.8f, -79, POST_STYLES));
		return decorations;
	}
	
	/**
	 * Holds a decoration's symbol name, its offset in unscaled vector units and the styles it may
	 * use.
	 */
	private static class Decoration {
		public float x;
		public float y;
		public String name;
		public LorryStyle[] styles;
		
		public Decoration (String name, float x, float y) {
			this(name,x, y, STYLES);
		}
		
		public Decoration (String name, float x, float y, LorryStyle[] styles) {
			this.name = name;
			this.x = x;
			this.y = y;
			this.styles = styles;
		}
	}

	/**
	 * One weight per decoration id. The weights need not sum to 1.
	 */
	public float[] styleProbabilities;

	private LorryStyle myStyle;
	private Decoration myDecoration;
	/**
	 * Stays -1 until a decoration is chosen, so no decoration-specific sound plays before then.
	 */
	private int myDecorationId = -1;
	private DisplayObject myDecorationMc;
	private int myPizzaHonkCounter = 0;

	public Lorry (WelriVex welriVex) {
		super(welriVex, "LorrySymbol");
		
		setVectorIdentityWidth(160.55f);
		addHeadlight(72, -27);
		
		// Every id not given a weight below, ICE_CREAM among them, keeps the array default of 0;
		// ICE_CREAM can still be set through setDecorationAndStyle.
		styleProbabilities = new float[DECORATION_COUNT];
		styleProbabilities[PIZZA] = 0.5f;
		styleProbabilities[POST] = 0.5f;
		styleProbabilities[PIZZA] = 0.5f; //pizza
		styleProbabilities [MILK] = 0.5f;
		styleProbabilities[MEAT] = 0.5f;
		styleProbabilities[BREAD] = 0.5f;
		styleProbabilities[HOT_DOG] = 0.1f;
		
		this.honkSoundNames = new String[] { "honk-chrysler" };
	}
	
	private static LorryStyle[] createPizzaStyles() {
		return new LorryStyle[] {
			new LorryStyle(milk, 0x927d58, 0x927d58),
			new LorryStyle(milk),
			new LorryStyle(beigeLight),
			new LorryStyle(beigeDark),
			new LorryStyle(milk, blue, blue),
			new LorryStyle(beigeLight, 0xd96446, 0x388d38)
		};
	}

	/**
	 * Neon parts take airLight, while the flag and pizza parts take light; only hidden parts are
	 * skipped. If no such part is visible, the whole decoration is tinted with light instead.
	 * myDecorationMc must already be built.
	 */
	private void updateDecorationLight () {
		boolean ok = false;
		if (myDecorationMc instanceof DisplayObjectContainer) {
			DisplayObjectContainer c = (DisplayObjectContainer)myDecorationMc;
			DisplayObject neon = c.getChildByNameOrNull("neonLogo");
			if (neon != null && neon.isVisible()) {
				neon.setColorTransform(airLight);
				ok = true;
			}
			DisplayObject flag = c.getChildByNameOrNull("flag");
			if (flag != null && flag.isVisible()) {
				flag.setColorTransform(light);
				ok = true;
			}
			DisplayObject pizza = c.getChildByNameOrNull("pizza");
			if (pizza != null && pizza.isVisible()) {
				pizza.setColorTransform(light);
				ok = true;
			}
		}
		if (!ok) {
			myDecorationMc.setColorTransform(light);
		}
	}

	private void updateLogoDirection () {
		DisplayObject logo = null;
		if (myDecorationMc instanceof DisplayObjectContainer) {
			DisplayObjectContainer c = (DisplayObjectContainer)myDecorationMc;
			logo = c.getChildByNameOrNull("neonLogo");
		}
		if (logo != null) {
			// Direction 2 keeps the neon logo as drawn and any other direction mirrors it.
			logo.setScaleX(getDirection() == 2 ? 1 : -1);
		}
	}

	@Override
	protected void doTapSound () {
		if (myDecorationId == PIZZA) {
			String sound = "tarantella-01";
			if (getState() == 1) {
				// In state 1 the counter alternates the clips: the first tap raises it to 1 and
				// plays 02, the second raises it to 2 and plays 03. Taps in other states play 01
				// and leave the counter unchanged.
				if ((++myPizzaHonkCounter % 2) == 0) {
					sound = "tarantella-03";
				}
				else {
					sound = "tarantella-02";
				}
			}
			honk(sound);
		}
		else if (myDecorationId == ICE_CREAM) {
			String sound = "entertainer-01";
			if (getState() == 1) {
				sound = "entertainer-03";
			}
			// One tap in five plays entertainer-02, whatever the state.
			if (Math.random() < 0.2) {
				sound = "entertainer-02";
			}
			honk(sound);
		}
		else if (myDecorationId == MILK) {
			honk("moo-" + HexUtil.padTwoDigits(RandomUtils.randomIntBetween(1, 4)));
		}
		else {
			super.doTapSound();
		}
	}
	
	@Override
	protected void doUpdateLight () {
		super.doUpdateLight();
		DisplayObject color1Mc = getContainer().getChildByNameOrNull("color1");
		if (color1Mc != null) {
			// v is a reused colour transform: each layer gets its style colour multiplied by the
			// scene light. This needs myStyle to be set by randomiseStyle or
			// setDecorationAndStyle.
			ColorUtils.setColor(v, myStyle.color1);
			ColorUtils.multiply(v, light);
			color1Mc.setColorTransform(v);
		}
		DisplayObject color2Mc = getContainer().getChildByNameOrNull("color2");
		if (color2Mc != null) {
			ColorUtils.setColor(v, myStyle.color2);
			ColorUtils.multiply(v, light);
			color2Mc.setColorTransform(v);
		}
		DisplayObject color3Mc = getContainer().getChildByNameOrNull("color3");
		if (color3Mc != null) {
			ColorUtils.setColor(v, myStyle.color3);
			ColorUtils.multiply(v, light);
			color3Mc.setColorTransform(v);
		}
		updateDecorationLight();
	}
	
	@Override
	public void randomise() {
		// The decoration and style are chosen before the base randomisation runs.
		randomiseStyle();
		super.randomise();
	}
	
	public void randomiseStyle() {
		float scale = getLandscapeVectorScale()*0.85f;

		SpriteTree sp = welriVex.getActorsSpriteTree();
		myDecorationId = RandomUtils.weightedIndex(styleProbabilities);
		myDecoration = ourDecorations.get(myDecorationId);
		LorryStyle[] styles = myDecoration.styles == null ? STYLES : myDecoration.styles;
		myStyle = RandomUtils.randomElement(styles);
		// The symbol key is "Lorry" followed by the capitalised decoration name, so "pizza" looks
		// up the LorryPizza symbol.
		myDecorationMc = sp.buildByKey("Lorry" + MemoryFormatter.instance.capitalize(myDecoration.name));
		myDecorationMc.setX(myDecoration.x*scale);
		myDecorationMc.setY(myDecoration.y*scale);
		getContainer().addChild(myDecorationMc);
		if (myDecorationId == PIZZA) {
			DisplayObject neon = ((DisplayObjectContainer)myDecorationMc).getChildByNameOrNull("neonLogo");
			// The neon logo and the flag are each shown with an even chance, independently of each
			// other.
			neon.setVisible(Math.random() < 0.5);
			DisplayObject flag = ((DisplayObjectContainer)myDecorationMc).getChildByNameOrNull("flag");
			flag.setVisible(Math.random() < 0.5);
			
			if (!flag.isVisible()) {
				// Without the flag, the neon logo moves 8 vector units down on the y axis; at
				// landscape scale 1 that is 6.8.
				neon.setY(neon.getY() + 8*scale);
			}
		}

	}

	/**
	 * Only records the decoration id and the style; unlike randomiseStyle, it builds no display
	 * object. A null style is replaced by a random one from the decoration's list.
	 */
	public void setDecorationAndStyle(int decoration, LorryStyle style) {
		myDecorationId = decoration;
		myDecoration = ourDecorations.get(decoration);
		if (style == null) {
			LorryStyle[] styles = myDecoration.styles == null ? STYLES : myDecoration.styles;
			style = RandomUtils.randomElement(styles);
		}
		myStyle = style;
	}
	
	@Override
	public void setDirection (int value) {
		if (getDirection() == value) return;
		super.setDirection(value);
		updateLogoDirection();
	}
	
}
