/*
 * Draws a film title onto a cinema marquee and keeps its lighting in step with the house.
 * attachMarquee must run first: it caches the marquee's day and night backgrounds and creates the
 * title text. updateLight then relies on those cached fields.
 */
package app.town.house;

import events.FontStyle;

import app.font.TextField;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

public class PosterLabel {

	private DisplayObjectContainer marquee;

	private DisplayObject background;

	private DisplayObject backgroundNight;

	private TextField titleText;

	private CinemaHouse posterHouse;

	public PosterLabel(CinemaHouse house) {
		this.posterHouse = house;
	}

	public void attachMarquee(DisplayObjectContainer marquee, PosterInfo info) {
		this.marquee = marquee;
		this.background = marquee.getChildByNameOrNull("background");
		this.backgroundNight = marquee.getChildByNameOrNull("background_night");

		FontStyle fontStyle = this.posterHouse.getContext().fontStyle;
		TextField titleText = new TextField(fontStyle);
		float nativeFontSize = fontStyle.getSize();
		// The font is scaled so the text is 12 vector units tall at any native size; for example,
		// a vector scale of 2 and a native size of 24 give 24 / 24 = 1.
		float textScale = (this.posterHouse.getVectorScale() * 12) / nativeFontSize;
		titleText.setFiltering(2);
		titleText.setScaleX(textScale);
		titleText.setScaleY(textScale);
		titleText.setColor(0x555555);
		// Spacing is divided by textScale because the field's own scale multiplies it again, which
		// keeps it at 2.5 vector units on screen.
		titleText.setLetterSpacing(2.5f * this.posterHouse.getVectorScale() / textScale);

		marquee.addChild(titleText);

		this.titleText = titleText;

		// The title is upper-cased before measuring, so the width used for centring matches the
		// drawn text.
		String title = info.title.toUpperCase();
		titleText.setText(title);
		// The text is centred in a 160 by 20 vector-unit box by subtracting half the scaled text
		// size from half the box size.
		titleText.setX(this.posterHouse.getVectorScale() * 160 / 2 - titleText.getWidth() * textScale / 2);
		titleText.setY(this.posterHouse.getVectorScale() * 20 / 2 - titleText.getHeight() * textScale / 2);
	}

	public void updateLight(float[] day, float[] night, boolean isOpen) {
		// Exactly one background shows: the night one when lit, the day one otherwise, and only
		// the visible one gets a transform.
		this.background.setVisible(!isOpen);
		this.backgroundNight.setVisible(isOpen);

		if (isOpen)
			this.backgroundNight.setColorTransform(night);
		else
			this.background.setColorTransform(day);

		// The text is reset to its base grey and multiplied by the day transform whether or not
		// the lights are on.
		float[] textColor = this.titleText.requestColorTransform();
		ColorUtils.setColor(textColor, 0x555555);
		ColorUtils.multiply(textColor, day);
		this.titleText.setColorTransform(textColor);
	}
}
