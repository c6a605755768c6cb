/*
 * Paints a balloon clip with a random pattern by coloring the dots of its body_mc child, which are
 * named p<row>_<column> on a 5-by-9 grid numbered from 1. randomiseBalloon is the single entry
 * point: it toggles the sign, then picks rainbow cells, rainbow bands, a flag, two-color bands or
 * a solid color. Each fill helper walks the same 45 dot names, skips any dot that is missing, and
 * sets each dot's color from its row, its column, a matrix or a random pick. The landscape context
 * is the only instance state, and only the flag choice reads it.
 */
package yo.lib.gl.stage.landscape.parts.balloon;

import app.landscape4.LandscapeContext;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

import core.Engine;
import locale.LocaleUtil;
import random.RandomUtil;

public class BalloonFactory {
	private static final int PASTEL_RED = 0xdc6569;
	private static final int PASTEL_GREEN = 0x69b24c;
	private static final int PASTEL_PURPLE = 0x8b75a5;
	private static final int PASTEL_BLUE = 0x1d89d5;
	private static final int PASTEL_YELLOW = 0xf6ea38;
	private static final int PASTEL_ORANGE = 0xfeaa42;
	private static final int PASTEL_BLACK = 0x3f3f3f;
	private static final int WHITE = 0xffffff;
	private final LandscapeContext landscapeContext;

	public BalloonFactory(LandscapeContext landscapeContext) {
		this.landscapeContext = landscapeContext;
	}

	/**
	 * A cell set to 1 in the matrix gets color1 and any other value gets color2; the matrix must
	 * have at least 5 rows of 9 entries.
	 */
	private static void fillMatrix(DisplayObjectContainer clip, int[][] matrix, int color1, int color2) {
		DisplayObjectContainer bodyMc = (DisplayObjectContainer)clip.getChildByNameOrNull("body_mc");
		for (int row = 0; row < 5; row++) {
			for (int column = 0; column < 9; column++) {
				String linkage = "p" + (row + 1) + "_" + (column + 1);
				DisplayObject dot = bodyMc.getChildByNameOrNull(linkage);
				if (dot == null) continue;
				boolean isThrough = matrix[row][column] == 1;
				int color = isThrough ? color1 : color2;
				dot.setColor(color);
			}
		}
	}

	private static void fillRandomCells(DisplayObjectContainer clip, int[] colors) {
		DisplayObjectContainer bodyMc = (DisplayObjectContainer)clip.getChildByNameOrNull("body_mc");
		for (int row = 0; row < 5; row++) {
			for (int column = 0; column < 9; column++) {
				String linkage = "p" + (row + 1) + "_" + (column + 1);
				DisplayObject dot = bodyMc.getChildByNameOrNull(linkage);
				if (dot == null) continue;
				// Each dot independently gets a uniformly random palette entry, so neighboring
				// dots can share a color.
				int colorIndex = (int)Math.floor(Math.random() * colors.length);
				int color = colors[colorIndex];
				dot.setColor(color);
			}
		}
	}

	private static void fillStripes(DisplayObjectContainer clip, int[] colors, boolean isVertical) {
		fillStripes(clip, colors, isVertical, false);
	}

	private static void fillStripes(DisplayObjectContainer clip, int[] colors, boolean isVertical, boolean isRandomStart) {
		int offset = 0;
		if (isRandomStart) {
			offset = (int)(Math.random() * colors.length);
		}
		DisplayObjectContainer bodyMc = (DisplayObjectContainer)clip.getChildByNameOrNull("body_mc");
		for (int row = 0; row < 5; row++) {
			for (int column = 0; column < 9; column++) {
				String linkage = "p" + (row + 1) + "_" + (column + 1);
				DisplayObject dot = bodyMc.getChildByNameOrNull(linkage);
				if (dot == null) continue;
				// When isVertical is true the color comes from the row, so each row is one band;
				// otherwise each column is. For example, with 6 colors and offset 2, column 5 uses
				// colors[(5+2)%6], which is colors[1].
				int stripeIndex = isVertical ? row : column;
				int colorIndex = (stripeIndex + offset) % colors.length;
				int color = colors[colorIndex];
				dot.setColor(color);
			}
		}
	}

	private static void fillUsa(DisplayObjectContainer mc) {
		DisplayObjectContainer bodyMc = (DisplayObjectContainer)mc.getChildByNameOrNull("body_mc");
		for (int row = 0; row < 5; row++) {
			for (int column = 0; column < 9; column++) {
				String linkage = "p" + (row + 1) + "_" + (column + 1);
				DisplayObject dot = bodyMc.getChildByNameOrNull(linkage);
				if (dot == null) continue;
				int color;
				// The top two rows are blue; the lower three rows alternate white on even columns
				// (0, 2, 4, 6, 8) with red on odd columns.
				if (row > 1) {
					color = 0xdd2853;
					boolean isEven = column % 2 == 0;
					if (isEven) color = WHITE;
				}
				else {
					color = 0x0263b4;
				}
				dot.setColor(color);
			}
		}
	}

	private static void paintRainbowSquares(DisplayObjectContainer clip) {
		int[] colors = new int[] { PASTEL_RED, PASTEL_ORANGE, PASTEL_YELLOW, PASTEL_GREEN, PASTEL_BLUE,
				PASTEL_PURPLE };
		fillRandomCells(clip, colors);
	}

	private static void paintRainbowStripes(DisplayObjectContainer clip) {
		boolean isVertical = Math.random() < 0.5;
		int[] colors = new int[] { PASTEL_RED, PASTEL_ORANGE, PASTEL_YELLOW, PASTEL_GREEN, PASTEL_BLUE,
				PASTEL_PURPLE };
		fillStripes(clip, colors, isVertical, true);
	}

	private static void paintSolid(DisplayObjectContainer clip) {
		int color = RandomUtil.pickInt(SOLID_COLORS);
		// A one-color palette makes every index modulo 1 equal 0, so all dots get the same color.
		fillStripes(clip, new int[] { color }, false);
	}

	private static void paintStripes(DisplayObjectContainer clip) {
		// PAIR_PATTERNS holds int arrays as Objects, so the pick is cast back to an int array of
		// two colors that alternate from a random start.
		int[] colors = (int[])RandomUtil.pick(PAIR_PATTERNS);
		boolean isVertical = Math.random() < 0.5;
		fillStripes(clip, colors, isVertical, true);
	}

	private void paintRandomFlag(DisplayObjectContainer clip) {
		// Picks one of nine layouts with equal chance; floor of a value below 1 times 9 stays
		// within 0..8.
		int flagIndex = (int)Math.floor(Math.random() * 9);

		// the flag at INDEX_RUSSIA is replaced in Russia and for the "uk" locale
		if (flagIndex == 5) {
			if (
				this.landscapeContext.getEnvironmentModel().getLocation().isRussia() ||
					LocaleUtil.getLocale().toLowerCase().indexOf("uk") != -1
				) {
				// When the replacement applies, layout 4 takes the place of layout 5, so layout 4
				// becomes twice as likely as each of the others.
				flagIndex = 4;
			}
		}

		switch (flagIndex) {
		case 0:
			// Row bands: with 5 colors for 5 rows, each row maps to one entry, here red, red,
			// white, red, red from top to bottom.
			fillStripes(clip, new int[] { PASTEL_RED, PASTEL_RED, WHITE, PASTEL_RED, PASTEL_RED }, true);
			break;
		case 1:
			// Column bands: 9 entries for 9 columns give three columns each of red, white and
			// blue.
			fillStripes(clip, new int[] { PASTEL_RED, PASTEL_RED, PASTEL_RED, WHITE, WHITE, WHITE, PASTEL_BLUE, PASTEL_BLUE,
					PASTEL_BLUE }, false);
			break;
		case 2:
			fillStripes(clip, new int[] { PASTEL_BLACK, PASTEL_BLACK, PASTEL_RED, PASTEL_YELLOW, PASTEL_YELLOW }, true);
			break;
		case 3:
			fillStripes(clip, new int[] { PASTEL_GREEN, PASTEL_GREEN, PASTEL_GREEN, WHITE, WHITE, WHITE, PASTEL_RED,
					PASTEL_RED, PASTEL_RED }, false);
			break;
		case 4:
			fillStripes(clip, new int[] { PASTEL_RED, PASTEL_RED, WHITE, PASTEL_BLUE, PASTEL_BLUE }, true);
			break;
		case 5:
			fillStripes(clip, new int[] { WHITE, WHITE, PASTEL_BLUE, PASTEL_RED, PASTEL_RED }, true);
			break;
		case 6:
			// CROSS colors the two middle columns and the middle row with the first color and the
			// rest with the second.
			fillMatrix(clip, CROSS, PASTEL_YELLOW, PASTEL_BLUE);
			break;
		case 7:
			fillMatrix(clip, CROSS, PASTEL_BLUE, PASTEL_RED);
			break;
		case 8:
			fillUsa(clip);
			break;
		default:
			Engine.logWarning("Unexpected balloon flag");
			break;
		}
	}

	public void randomiseBalloon(DisplayObjectContainer clip) {
		// The sign is shown on about one balloon in five.
		boolean isSignVisible = Math.random() < 0.2;
		clip.getChildByNameOrNull("sign_mc").setVisible(isSignVisible);
		float fillerIndex = (float)Math.random();
		// Values below 0.2 paint rainbow squares or rainbow stripes with equal chance.
		// Values from 0.2 up to 0.7 paint a flag, and the remaining 30% paint stripes or a solid
		// color.
		if (fillerIndex < 0.2) {
			if (Math.random() < 0.5) {
				paintRainbowSquares(clip);
			} else {
				paintRainbowStripes(clip);
			}
		} else if (fillerIndex < 0.7) {
			paintRandomFlag(clip);
		} else {
			// Without the sign the range is 1, so fillerType is always 0 and the balloon gets
			// two-color stripes; with the sign, stripes and a solid color are equally likely, so
			// solid balloons only appear together with a sign.
			float countRandomiser = isSignVisible ? 2 : 1;
			int fillerType = (int)Math.floor(Math.random() * countRandomiser);
			if (fillerType == 0) {
				paintStripes(clip);
			} else if (fillerType == 1) {
				paintSolid(clip);
			}
		}
	}

	/**
	 * Rows 3 and columns 4–5 (counting from 1) are set to 1, forming a cross on the 5-by-9 grid.
	 */
	private static final int[][] CROSS = new int[][] { new int[] { 0, 0, 0, 1, 1, 0, 0, 0, 0 },
			new int[] { 0, 0, 0, 1, 1, 0, 0, 0, 0 }, new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1 },
			new int[] { 0, 0, 0, 1, 1, 0, 0, 0, 0 }, new int[] { 0, 0, 0, 1, 1, 0, 0, 0, 0 } };

	/**
	 * The six colors a solid balloon can take.
	 */
	private static int[] SOLID_COLORS = new int[] { PASTEL_BLUE, PASTEL_RED, PASTEL_GREEN, WHITE, PASTEL_PURPLE,
			PASTEL_ORANGE };

	private static final int INDEX_RUSSIA = 5;

	/**
	 * Six two-color palettes; three pair a base color with its ColorUtils.lighten variant at 0.2.
	 */
	private static Object[] PAIR_PATTERNS = new Object[] { new int[] { PASTEL_ORANGE, WHITE },
			new int[] { PASTEL_GREEN, ColorUtils.lighten(PASTEL_GREEN, 0.2f) },
			new int[] { PASTEL_BLUE, ColorUtils.lighten(PASTEL_BLUE, 0.2f) },
			new int[] { PASTEL_RED, ColorUtils.lighten(PASTEL_RED, 0.2f) },
			new int[] { PASTEL_BLUE, PASTEL_RED },
			new int[] { PASTEL_RED, WHITE } };
}
